/*
 * Draws video from a SurfaceTexture bound to an OES texture. onSurfaceCreated creates the texture
 * and hands the SurfaceTexture to a listener, which must be registered before the surface is
 * created. The caller reports how many frames are available through setUpdateTexImageCounter.
 * onDrawFrame latches that many images and draws them through VideoFilter, either as a split view
 * or with an orthographic projection that keeps the video's aspect ratio.
 */
package com.valdelix.baselibrary.egl.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.valdelix.baselibrary.egl.filter.data.VideoFilter;
import com.valdelix.baselibrary.egl.util.GlUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <pre>
 *     desc   : OpenGl ES 渲染器
 * </pre>
 */
public class VideoSurfaceRenderer implements GLSurfaceView.Renderer {

    private static String TAG = "VideoSurfaceRenderer";

    private VideoFilter mFilter;

    private int mTextureWidth, mTextureHeight;//数据纹理宽度、高度
    private int mDisplayWidth, mDisplayHeight;//显示纹理宽度、高度
    private OnSurfaceTextureListener mOnSurfaceTextureListener;
    private float[] projection = new float[16];
    private float[] camera = new float[16];
    private Context mContext;
    private int textureId;
    private SurfaceTexture mSurfaceTexture;

    private boolean mUpdateSurface;
    /**
     * The counter is set from outside; the compare value counts the updateTexImage calls already
     * made, and the two are equal when nothing is pending.
     */
    private int updateTexImageCounter;
    private int updateTexImageCompare;
    private boolean isVr;

    public VideoSurfaceRenderer(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mFilter = new VideoFilter();
        textureId = GlUtils.createOESTexture();
        // The previous surface's SurfaceTexture is released before its replacement is built.
        if (mSurfaceTexture != null)
            mSurfaceTexture.release();
        // The SurfaceTexture is built on the GL thread and only announced to the listener; a
        // listener set later never receives it.
        mSurfaceTexture = new SurfaceTexture(textureId);
        if (mOnSurfaceTextureListener != null) {
            mOnSurfaceTextureListener.onSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Resets the texture size to 0x0, so drawing stays off until onInputSizeChanged is called
        // with the real video size.
        onInputSizeChanged(0, 0);
        onDisplaySizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mTextureWidth == 0 || mTextureHeight == 0) return;

        if (mSurfaceTexture != null && updateTexImageCompare != updateTexImageCounter) {
            // Latches one image per reported frame, for example counter 5 and compare 3 gives two
            // updateTexImage calls.
            while (updateTexImageCompare != updateTexImageCounter) {
                mSurfaceTexture.updateTexImage();
                updateTexImageCompare++;
            }
        }

        if (mFilter != null) {
            if (isVr) {
                // The split path resets the filter's matrices and skips the aspect projection and
                // viewport below.
                mFilter.initMatrix();
                mFilter.drawFrameSplit(textureId);
            }else{
                if (this.mTextureWidth > 0 && this.mTextureHeight > 0 && this.mDisplayWidth > 0 && this.mDisplayHeight > 0) {
                    // For a 1080x1920 display sPortrait is 0.5625, and for 1920x1080 video
                    // sTexture is about 1.78. The texture is wider, so sScale is about 3.16 and
                    // the vertical range becomes plus or minus 3.16: the video fills the width and
                    // is letterboxed top and bottom.
                    float sPortrait = (float) this.mDisplayWidth / (float) this.mDisplayHeight;
                    float sTexture = (float) this.mTextureWidth / (float) this.mTextureHeight;
                    if (sTexture > sPortrait) {
                        float sScale = sTexture / sPortrait;
                        Matrix.orthoM(projection, 0, -1.0F, 1.0F, -sScale, sScale, 1.0F, 3.0F);
                    } else {
                        float sScale = sPortrait / sTexture;
                        Matrix.orthoM(projection, 0, -sScale, sScale, -1.0F, 1.0F, 1.0F, 3.0F);
                    }
                    // The camera sits at z=1 looking at the origin with y up, so the quad lies
                    // inside the 1 to 3 depth range set by orthoM.
                    Matrix.setLookAtM(this.camera, 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
                    mFilter.setViewMatrix(camera);
                    mFilter.setProjectionMatrix(projection);
                }
                GLES30.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
                mFilter.drawFrame(textureId);
            }
        }
    }

    public void onInputSizeChanged(final int width, final int height) {
        // An unchanged size returns early, so the filter is told only on a real change.
        if (mTextureWidth == width && mTextureHeight == height)
            return;
        mTextureWidth = width;
        mTextureHeight = height;
        if (mFilter != null)
            mFilter.onInputSizeChanged(width, height);
    }

    public void onDisplaySizeChanged( int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
        if (mFilter != null)
            mFilter.onDisplayChanged(width, height);
    }

    public void setOnSurfaceTextureListener(OnSurfaceTextureListener onSurfaceTextureListener) {
        mOnSurfaceTextureListener = onSurfaceTextureListener;
    }

    /**
     * Only stores the value; the pending images are latched on the next onDrawFrame.
     */
    public void setUpdateTexImageCounter(int updateTexImageCounter) {
        this.updateTexImageCounter = updateTexImageCounter;
    }

    public interface OnSurfaceTextureListener{
        void onSurfaceTexture(SurfaceTexture surface);
    }

    public void setVr(boolean vr) {
        isVr = vr;
    }
}
