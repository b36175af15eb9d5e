/*
 * Wraps one EGL surface of an EglCore together with the size it was made for, and passes each call
 * to that core. getFrameBitmap reads the current surface back into a Bitmap, so makeCurrent must
 * come before drawing or reading.
 */
package com.valdelix.baselibrary.egl.gles;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL surface of an EglCore: off screen (a pbuffer of a given size) or on a Surface, such as a
 * MediaCodec input surface.
 */
public class WindowSurface {

    private final EglCore mEglCore;
    private EGLSurface mEglSurface;
    /**
     * Used only to size the pixel read; for a Surface they are taken as given, not queried.
     */
    private final int mWidth, mHeight;

    public WindowSurface(EglCore eglCore, int width, int height) {
        mEglCore = eglCore;
        mWidth = width;
        mHeight = height;
        mEglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public WindowSurface(EglCore eglCore, Surface surface, int width, int height) {
        mEglCore = eglCore;
        mWidth = width;
        mHeight = height;
        mEglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEglSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEglSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEglSurface, nsecs);
    }

    /**
     * Reads the surface back into a bitmap, first row at the top.
     */
    public Bitmap getFrameBitmap() {
        // Four bytes per RGBA pixel: 1280x720 needs 3,686,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.LITTLE_ENDIAN);
        // glReadPixels starts at the bottom row, so the bitmap is upside down until the flip
        // below.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, flip, false);
        // The unflipped copy is freed at once; only the upright one is returned.
        bitmap.recycle();
        return upright;
    }

    public void release() {
        // A second release does nothing.
        if (mEglSurface != null) {
            mEglCore.releaseSurface(mEglSurface);
            mEglSurface = null;
        }
    }
}
