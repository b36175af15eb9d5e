/*
 * Captures the current GL framebuffer as a picture and saves it to disk through
 * RemoteImageManager, then reports progress and completion to listeners on the main thread.
 * saveFrame reads the pixels into a Bitmap and reorients it. savePicture hands the Bitmap, the
 * save path and the inner callback object to RemoteImageManager and starts it. The callbacks then
 * finish the file: they decode the image or take the screenshot, apply the optional filter and
 * zoom and the optional resize, add the watermark and write a JPEG. They read the singleton's
 * settings when each callback runs, not when the capture starts, so setters called in between
 * affect the saved image.
 */
package com.valdelix.baselibrary.connect.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.util.GlUtils;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.helper.PixelHelper;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnSavePicturesListener;
import com.valdelix.baselibrary.listeners.onRemotePicturesListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.FileUtils;
import com.valdelix.baselibrary.utils.LogRecordUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.OpenglJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照工具类
 */

public class TakePictureManager {
    private static TakePictureManager mInstance;
    /**
     * When true, onSuccess scales the decoded image to PixelHelper's width and height after any
     * rendering.
     */
    private boolean isRemoteImageResize = false;//是否将远端图片resize
    /**
     * When true, onSuccess redraws the decoded image with the filter, zoom and translation fields
     * below; those fields have no effect otherwise.
     */
    private boolean isRemoteImageRenderer = false;//是否将远端图片渲染

    private Watermark mWatermark;//水印

    /**
     * 滤镜
     */
    private FilterType mFilterType = FilterType.SOURCE;//渲染类型

    /**
     * 缩放
     */
    private Zoom mZoom = Zoom.CENTER_VARIABLE;
    private float mZoomScale = 1f;
    private float translationX;
    private float translationY;

    private OnSavePicturesListener mOnSavePicturesListener;
    /**
     * Kept alongside the single listener; every callback notifies both, the single one first.
     */
    private ArrayList<OnSavePicturesListener> mOnSavePicturesListeners;//多个监听器输出执行结果
    private OnPhotographListener mOnPhotographListener;

    private TakePictureManager() {

    }

    /**
     * Lazily creates the shared instance on first call, so all settings and listeners are global
     * to the process.
     */
    public static TakePictureManager getInstance() {
        if (mInstance == null) {
            mInstance = new TakePictureManager();
        }
        return mInstance;
    }

    public void setRemoteImageResize(boolean remoteImageResize) {
        isRemoteImageResize = remoteImageResize;
    }

    public void setRemoteImageRenderer(boolean remoteImageRenderer) {
        isRemoteImageRenderer = remoteImageRenderer;
    }

    /**
     * 绘制水印
     */
    public void setWatermark(Watermark watermark) {
        mWatermark = watermark;
    }

    public void setFilterType(FilterType filterType) {
        mFilterType = filterType;
    }

    /**
     * The zoom mode and scale are stored together and read together by
     * RemoteImageHelper.drawRemoteImage.
     */
    public void setZoomScale(Zoom zoom, float zoomScale) {
        mZoom = zoom;
        mZoomScale = zoomScale;
    }

    public void setTranslation(float translationX, float translationY) {
        this.translationX = translationX;
        this.translationY = translationY;
    }

    public void setOnSavePicturesListener(OnSavePicturesListener onSavePicturesListener) {
        mOnSavePicturesListener = onSavePicturesListener;
    }

    /**
     * The list is created on the first add; a listener already present (by equals) is not added
     * twice, so it is notified once per event.
     */
    public void addOnSavePicturesListener(OnSavePicturesListener onSavePicturesListener) {
        if (mOnSavePicturesListeners == null) {
            mOnSavePicturesListeners = new ArrayList<>();
        }
        if (!mOnSavePicturesListeners.contains(onSavePicturesListener)) {
            mOnSavePicturesListeners.add(onSavePicturesListener);
        }
    }

    public void setOnPhotographListener(OnPhotographListener onPhotographListener) {
        mOnPhotographListener = onPhotographListener;
    }

    /**
     * 从FBO中提取图片
     *
     * @param file   　文件
     */
    public void saveFrame(File file, int width, int height) {
        // Must run on the thread that owns the current GL context, since glReadPixels reads from
        // the framebuffer bound there.
        String filename = file.getPath();
        // Four bytes per RGBA pixel, so a 1920x1080 frame needs 1920*1080*4 = 8,294,400 bytes of
        // direct memory.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
        GlUtils.checkGlError("glReadPixels");
        // copyPixelsFromBuffer reads from the buffer's current position, so the position is reset
        // to zero first.
        buf.rewind();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        //旋转180度后再翻转
        savePicture(BitmapUtils.getFlipBitmap(BitmapUtils.getRotatedBitmap(bmp, 180)), filename);
    }


    private void savePicture(final Bitmap bmp, final String fileName) {
        // The manager is reset and given its path, source bitmap and callback before start(), so
        // start sees this capture's values.
        RemoteImageManager.getInstance().init();
        RemoteImageManager.getInstance().setSavePath(fileName);
        RemoteImageManager.getInstance().setScreenshotsBitmap(bmp);//截屏图片
        RemoteImageManager.getInstance().setOnRemotePicturesListener(onRemotePicturesListener);
        RemoteImageManager.getInstance().start();
        // Posted as soon as start() returns, without waiting for this class's onComplete
        // callbacks, so it signals the capture rather than a finished file.
        if (mOnPhotographListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mOnPhotographListener.onSuccess();
                }
            });
        }
    }

    /**
     * Receives RemoteImageManager's results; each callback forwards to the save listeners through
     * a main-looper Handler so listeners can touch views.
     */
    private final onRemotePicturesListener onRemotePicturesListener = new onRemotePicturesListener() {

        @Override
        public void onStart(final Bitmap screenshots) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mOnSavePicturesListener != null) {
                        mOnSavePicturesListener.onStartAnim(screenshots);
                    }
                    if (mOnSavePicturesListeners != null) {
                        for (OnSavePicturesListener onSavePicturesListener : mOnSavePicturesListeners) {
                            onSavePicturesListener.onStartAnim(screenshots);
                        }
                    }
                }
            });
        }

        @Override
        public void onProgress(final int value) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mOnSavePicturesListener != null) {
                        mOnSavePicturesListener.onProgress(value);
                    }
                    if (mOnSavePicturesListeners != null) {
                        for (OnSavePicturesListener onSavePicturesListener : mOnSavePicturesListeners) {
                            onSavePicturesListener.onProgress(value);
                        }
                    }
                }
            });
        }

        @Override
        public void onSuccess(byte[] temp, String fileName) {
            // temp holds encoded image bytes; decoding turns them back into a Bitmap that can be
            // filtered, resized and watermarked.
            Bitmap rBmp = BitmapFactory.decodeByteArray(temp, 0, temp.length);
            LogRecordUtils.addLog("拍照原图分辨率:" + rBmp.getWidth() + "x" + rBmp.getHeight());

            // Rendering runs before resizing, so the filter and zoom act on the full decoded
            // resolution.
            if (isRemoteImageRenderer) {//远端照片存在滤镜处理
                rBmp = RemoteImageHelper.drawRemoteImage(rBmp, mFilterType, mZoom, mZoomScale, translationX, translationY);
            }
            if (isRemoteImageResize) {
                rBmp = BitmapUtils.resize(rBmp, PixelHelper.PIXEL_WIDTH, PixelHelper.PIXEL_HEIGHT);
            }
            LogUtils.d("分辨率", PixelHelper.PIXEL_WIDTH, PixelHelper.PIXEL_HEIGHT,isRemoteImageResize);

            try {
                Bitmap bitmap = BitmapUtils.getWatermarkBitmap(rBmp, mWatermark);
                FileOutputStream bos = new FileOutputStream(fileName);
                // Quality 100 keeps JPEG loss to a minimum; the watermarked bitmap is recycled
                // only after the stream is closed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.close();
                bitmap.recycle();

                //将相机参数写到图片exif中
                if (!TextUtils.isEmpty(ConfigureInfo.IMAGE_CAMERA_NAME)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
                    // The native call writes from fileName to a path with every hyphen replaced by
                    // an underscore, e.g. IMG-01.jpg becomes IMG_01.jpg.
                    String path = fileName.replace("-", "_");
                    OpenglJni.addCameraParam(fileName, path, "Maginon", "QC 90 GPS", sdf.format(new Date()));

                    //删除原图
                    if (!path.equals(fileName)) {
                        new File(fileName).delete();
                    }
                    // Reassigned so the media database refresh below points at the file that still
                    // exists.
                    fileName = path;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtils.refreshDatabase(fileName);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mOnSavePicturesListener != null) {
                        mOnSavePicturesListener.onComplete();
                    }
                    if (mOnSavePicturesListeners != null) {
                        for (OnSavePicturesListener onSavePicturesListener : mOnSavePicturesListeners) {
                            onSavePicturesListener.onComplete();
                        }
                    }
                }
            });
        }

        @Override
        public void onScreenshots(Bitmap screenBmp, String savePath) {
            // Unlike onSuccess, a screenshot is always resized to PixelHelper's size, with no flag
            // check and no filter pass.
            Bitmap rBmp = BitmapUtils.resize(screenBmp, PixelHelper.PIXEL_WIDTH, PixelHelper.PIXEL_HEIGHT);
            LogUtils.d("分辨率 onScreenshots", PixelHelper.PIXEL_WIDTH, PixelHelper.PIXEL_HEIGHT);
            try {
                Bitmap bitmap = BitmapUtils.getWatermarkBitmap(rBmp, mWatermark);
                FileOutputStream bos = new FileOutputStream(savePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtils.refreshDatabase(savePath);
            // No progress steps are reported on this path, so 100 is sent before onComplete to let
            // listeners close any progress display.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mOnSavePicturesListener != null) {
                        mOnSavePicturesListener.onProgress(100);
                        mOnSavePicturesListener.onComplete();
                    }
                    if (mOnSavePicturesListeners != null) {
                        for (OnSavePicturesListener onSavePicturesListener : mOnSavePicturesListeners) {
                            onSavePicturesListener.onProgress(100);
                            onSavePicturesListener.onComplete();
                        }
                    }
                }

            });
        }
    };

}
