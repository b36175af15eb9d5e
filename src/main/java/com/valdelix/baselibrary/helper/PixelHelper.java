/*
 * Keeps the current output width and height in two shared static fields, which start at 1280x720,
 * and recomputes them from a resolution preset. setMediaPixel first applies the PlayInfo stream
 * mode and ConfigureInfo.SUB_CAMERA_SCALE. It then maps the preset to fixed dimensions, or falls
 * back to the PlayInfo frame size when nothing matches. Last, it narrows the width for the cropped
 * screen scale types. Code that reads PIXEL_WIDTH and PIXEL_HEIGHT sees the values from the latest
 * call.
 */
package com.valdelix.baselibrary.helper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.ScreenScaleType;
import com.valdelix.baselibrary.utils.LogUtils;

public class PixelHelper {
    public static int PIXEL_WIDTH = 1280;
    public static int PIXEL_HEIGHT = 720;

    public static void setMediaPixel(MediaPixel mediaPixel) {
        // With streamMode 1 and sub camera scaling off, the preset is dropped, so the final else
        // branch takes the decoded frame size instead.
        if (PlayInfo.streamMode == 1 && !ConfigureInfo.SUB_CAMERA_SCALE)
            mediaPixel = null;
        if (MediaPixel.P_VGA == mediaPixel) {
            PIXEL_WIDTH = 640;
            PIXEL_HEIGHT = 360;
        } else if (MediaPixel.P_480 == mediaPixel) {
            PIXEL_WIDTH = 640;
            PIXEL_HEIGHT = 480;
        } else if (MediaPixel.P_720 == mediaPixel) {
            PIXEL_WIDTH = 1280;
            PIXEL_HEIGHT = 720;
        } else if (MediaPixel.P_1080 == mediaPixel) {
            PIXEL_WIDTH = 1920;
            PIXEL_HEIGHT = 1080;
        } else if (MediaPixel.P_2K_2048 == mediaPixel) {
            PIXEL_WIDTH = 2048;
            PIXEL_HEIGHT = 1152;
        } else if (MediaPixel.P_2K == mediaPixel) {
            PIXEL_WIDTH = 2592;
            PIXEL_HEIGHT = 1520;
        } else if (MediaPixel.P_27K == mediaPixel) {
            PIXEL_WIDTH = 2720;
            PIXEL_HEIGHT = 1530;
        } else if (MediaPixel.P_4K == mediaPixel) {
            PIXEL_WIDTH = 3840;
            PIXEL_HEIGHT = 2160;
        } else if (MediaPixel.P_4K_4096_3072 == mediaPixel) {
            PIXEL_WIDTH = 4096;
            PIXEL_HEIGHT = 3072;
        } else if (MediaPixel.P_4K_4096_2160 == mediaPixel) {
            PIXEL_WIDTH = 4096;
            PIXEL_HEIGHT = 2160;
        } else if (MediaPixel.P_4K_4800_2700 == mediaPixel) {
            PIXEL_WIDTH = 4800;
            PIXEL_HEIGHT = 2700;
        } else if (MediaPixel.P_4K_5184_3040 == mediaPixel) {
            PIXEL_WIDTH = 5184;
            PIXEL_HEIGHT = 3040;
        } else if (MediaPixel.P_6K_6144_3456 == mediaPixel) {
            PIXEL_WIDTH = 6144;
            PIXEL_HEIGHT = 3456;
        } else if (MediaPixel.CUSTOM == mediaPixel) {
            // CUSTOM is a single enum constant, so these are the values from the most recent
            // MediaPixel.setCustom call.
            PIXEL_WIDTH = mediaPixel.customWidth;
            PIXEL_HEIGHT = mediaPixel.customHeight;
        } else {
            // Reached for null, including the case forced above. A zero frame size gives 0x0 here.
            PIXEL_WIDTH = PlayInfo.frameWidth;
            PIXEL_HEIGHT = PlayInfo.frameHeight;
        }
        if (PlayInfo.screenScaleType == ScreenScaleType.CUT_1_TO_1) {
            PIXEL_WIDTH = PIXEL_HEIGHT;
        } else if (PlayInfo.screenScaleType == ScreenScaleType.CUT_3_TO_4) {
            // Division happens before multiplication, so the width is truncated: height 1080 gives
            // 1080/4=270, then 270*3=810; height 1530 gives 382*3=1146, not 1147.5.
            PIXEL_WIDTH = PIXEL_HEIGHT / 4 * 3;
        } else if (PlayInfo.screenScaleType == ScreenScaleType.CUT_9_TO_16) {
            // Same truncation here: height 1080 gives 1080/16=67, then 67*9=603 instead of 607.5.
            PIXEL_WIDTH = PIXEL_HEIGHT / 16 * 9;
        }
        LogUtils.d("分辨率", mediaPixel, PIXEL_WIDTH, PIXEL_HEIGHT);
    }
}
