/*
 * Resolution presets; only CUSTOM is meant to carry width and height, which PixelHelper reads.
 */
package com.valdelix.baselibrary.model;

public enum MediaPixel {
    P_VGA,
    P_480,
    P_720,
    P_1080,
    P_2K,
    P_2K_2048,
    P_27K,
    P_4K,
    P_4K_4096_3072,
    P_4K_4096_2160,
    P_4K_4800_2700,
    P_4K_5184_3040,
    P_6K_6144_3456,
    CUSTOM;
    public int customWidth;
    public int customHeight;

    /**
     * Enum constants are singletons, so this mutates the shared CUSTOM constant and returns it.
     * Every holder of CUSTOM sees the latest values, and the fields on the other constants stay 0.
     */
    public static MediaPixel setCustom(int customWidth, int customHeight) {
        MediaPixel mediaPixel = CUSTOM;
        mediaPixel.customWidth = customWidth;
        mediaPixel.customHeight = customHeight;
        return mediaPixel;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public int getCustomHeight() {
        return customHeight;
    }
}
