/*
 * Screen scale modes, each with an integer code for lookup in both directions, plus a default
 * chosen from the current PlayInfo frame size.
 */
package com.valdelix.baselibrary.model;

import com.fh.lib.PlayInfo;

public enum ScreenScaleType {
    FULL(0), FULL_16_TO_9(5), FULL_4_TO_3(10),
    CUT_9_TO_16(14), CUT_3_TO_4(15), CUT_1_TO_1(20);

    private final int value;

    ScreenScaleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear search by code; an unknown code such as 7 returns null.
     */
    public static ScreenScaleType valueOf(int value) {
        for (ScreenScaleType screenScaleType : ScreenScaleType.values()) {
            if (screenScaleType.value == value) {
                return screenScaleType;
            }
        }
        return null;
    }

    public static ScreenScaleType getDefault() {
        // Skips the ratio check when either dimension is zero, which also avoids dividing by zero.
        if (PlayInfo.frameWidth != 0 && PlayInfo.frameHeight != 0) {
            float scaleFractional = ((float) PlayInfo.frameWidth) / ((float) PlayInfo.frameHeight);
            // The tolerance is 0.2: 1920x1080 gives 1.777, so FULL_16_TO_9; 640x480 gives 1.333,
            // so FULL_4_TO_3; a square frame (1.0) misses both and falls through to FULL_16_TO_9.
            if (Math.abs(scaleFractional - 1.77f) < 0.2) {
                return FULL_16_TO_9;
            } else if (Math.abs(scaleFractional - 1.33f) < 0.2) {
                return FULL_4_TO_3;
            }
        }
        return FULL_16_TO_9;
    }

}
