/*
 * Lazily created single instance that owns one RemoteImageThread. init must be called first:
 * before it, start only logs and the setters do nothing. Each init replaces the worker with a new
 * one that has no path, bitmap or listener, so the setters should follow init and precede start,
 * since the worker's run reads them.
 */
package com.valdelix.baselibrary.connect.image;

import android.graphics.Bitmap;

import com.valdelix.baselibrary.listeners.onRemotePicturesListener;
import com.valdelix.baselibrary.utils.LogUtils;

public class RemoteImageManager {

    private static RemoteImageManager mInstance;

    private RemoteImageThread mImageThread;

    public static RemoteImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new RemoteImageManager();
        }
        return mInstance;
    }
    
    private RemoteImageManager() {
    }

    public void init() {
        mImageThread = new RemoteImageThread();
    }

    public void start() {
        if (mImageThread == null) {
            LogUtils.d("未初始化");
            return;
        }
        // Each call launches a new thread over the same worker state.
        mImageThread.start();
    }

    public void setSavePath(String mSavePath) {
        if (mImageThread == null) {
            return;
        }
        mImageThread.setSavePath(mSavePath);
    }

    public void setScreenshotsBitmap(Bitmap bitmap) {
        if (mImageThread == null) {
            return;
        }
        mImageThread.setScreenshotsBitmap(bitmap);
    }

    public void setOnRemotePicturesListener(onRemotePicturesListener listener) {
        if (mImageThread == null) {
            return;
        }
        mImageThread.setOnRemotePicturesListener(listener);
    }

}
