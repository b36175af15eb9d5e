/*
 * Static helpers for taking a picture from the camera side. Three builders produce fixed request
 * byte arrays that RemoteImageThread sends over TCP. An offscreen GL pass runs a bitmap through a
 * chosen filter. The last helper picks how a photo is saved from the current PlayInfo state and
 * renderer.
 */
package com.valdelix.baselibrary.connect.image;

import android.graphics.Bitmap;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.egl.filter.base.AFilter;
import com.valdelix.baselibrary.egl.filter.data.BitmapFilter;
import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.gles.EglCore;
import com.valdelix.baselibrary.egl.gles.WindowSurface;
import com.valdelix.baselibrary.egl.manager.FilterManager;
import com.valdelix.baselibrary.egl.manager.RendererManager;
import com.valdelix.baselibrary.egl.util.GlUtils;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.utils.LogRecordUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.bravetra.utils.ObjectUtils;

public class RemoteImageHelper {

    /**
     * Returns a new 14-byte array copied from a fixed table; each call allocates a fresh array, so
     * callers may change it.
     */
    public static byte[] remote() {
        byte data[];
        int sendData[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 17, 0, 0};
        data = new byte[14];
        for (int i = 0; i < 14; i++)
            data[i] = (byte) sendData[i];
        return data;
    }

    /**
     * Same fixed pattern as remote, but 12 bytes long with a different final pair.
     */
    public static byte[] remote16() {
        byte data[];
        int sendData[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x16, 0x16};
        data = new byte[12];
        for (int i = 0; i < 12; i++)
            data[i] = (byte) sendData[i];
        return data;
    }

    /**
     * The layout is the 12 fixed bytes, one byte holding the name length, then the ASCII name, so
     * an N-byte name gives 13 + N bytes.
     */
    public static byte[] remote17() {
        byte remoteName[] = ObjectUtils.parseAscii("name=Maginon&model=QC 90 GPS");
        byte[] data;
        int sendData[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x17, 0x17};
        data = new byte[12 + 1 + remoteName.length];
        for (int i = 0; i < 12; i++)
            data[i] = (byte) sendData[i];
        data[12] = (byte) remoteName.length;
        System.arraycopy(remoteName, 0, data, 13, remoteName.length);
        return data;
    }

    /**
     * 保存照片形式
     */
    public enum SaveType {
        LOCAL_ONLY, // 仅本地保存
        LOCAL_REMOTE, // 本地保存与相机效果渲染
        LOCAL_REMOTE_ORIGINAL // 保存本地与相机原图
    }

    /**
     * Creates an EGL context and a surface of the bitmap's size, and draws the bitmap into a
     * framebuffer through BitmapFilter. It then runs the filter for type over that texture, reads
     * the surface back into a new bitmap, and releases the filters, surface and context. Returns
     * null for a null bitmap.
     */
    public static Bitmap drawRemoteImage(Bitmap bitmap, FilterType type, Zoom zoom, float zoomScale, float translationX, float translationY) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        EglCore mEglCore = new EglCore();
        WindowSurface mDrawSurface = new WindowSurface(mEglCore, width, height);
        mDrawSurface.makeCurrent();
        BitmapFilter mBitmapFilter = new BitmapFilter();
        mBitmapFilter.setBitmap(bitmap, width, height);
        AFilter mAFilter = FilterManager.getFilter(type);
        int textureId = GlUtils.createTexture(mBitmapFilter.getTextureType());
        mBitmapFilter.onInputSizeChanged(width, height);
        mBitmapFilter.initFramebuffer(width, height);
        mBitmapFilter.onDisplayChanged(width, height);
        mAFilter.onInputSizeChanged(width, height);
        mAFilter.onDisplayChanged(width, height);
        mDrawSurface.makeCurrent();
        mAFilter.drawFrame(mBitmapFilter.drawFrameBuffer(textureId));
        Bitmap outbitmap = mDrawSurface.getFrameBitmap();
        mBitmapFilter.release();
        mAFilter.release();
        mDrawSurface.release();
        mEglCore.release();
        return outbitmap;
    }

    /**
     * 获取默认保存类型
     */
    public static SaveType getDefaultSaveType() {
        // Checks run in order and the first match wins. Listed device types and ids, then one
        // device type with two firmware versions, then streamMode 1 all force LOCAL_ONLY. A
        // renderer reporting no frame change forces LOCAL_REMOTE. Otherwise
        // ConfigureInfo.IMAGE_SAVE_TYPE is used.
        if (PlayInfo.deviceType == PlayInfo.DeviceType.VGA2 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.VGA2_872ET_320_320
                || PlayInfo.deviceType == PlayInfo.DeviceType.VGA2_872AT_640_640 || PlayInfo.deviceId == PlayInfo.DeviceId._872_720.getId() ||
                PlayInfo.deviceId == PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()) {

            LogUtils.i("872仅本地拍照");
            LogRecordUtils.addLog("872仅本地拍照");
            return SaveType.LOCAL_ONLY;
        }

        //错误过渡程序
        if (PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_ssv6x5x_2048_2048 && ("V3.2.6".equals(PlayInfo.firVersion) || "V3.2.5".equals(PlayInfo.firVersion))) {
            LogRecordUtils.addLog("错误过渡程序仅本地拍照");
            return SaveType.LOCAL_ONLY;
        }
        if (PlayInfo.streamMode == 1) {
            LogUtils.i("非主镜头仅本地拍照");
            LogRecordUtils.addLog("非主镜头仅本地拍照");
            return SaveType.LOCAL_ONLY;
        }
        if (!RendererManager.getInstance().isFrameChange()) {
            LogUtils.i("效果渲染中不取原图");
            LogRecordUtils.addLog("效果渲染中不取原图");
            return SaveType.LOCAL_REMOTE;
        }
        //一般情况
        return ConfigureInfo.IMAGE_SAVE_TYPE;
    }
}
