/*
 * Fronts one GLSurfaceView and its SurfaceRenderer so the rest of the app can drive preview
 * rendering without holding either one. init must run first: it selects GLES 2, attaches the
 * renderer in render-when-dirty mode and shares the view's context with ParamsManager. Setters
 * forward to the renderer, and the filter and frame setters queue their work onto the GL thread
 * and then request a render. Getters return fixed defaults while no renderer is attached, so
 * callers such as VideoManager can read preview state at any time. release drops the singleton, so
 * the next getInstance needs a fresh init.
 */
package com.valdelix.baselibrary.egl.manager;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.render.SurfaceRenderer;
import com.valdelix.baselibrary.egl.util.TextureRotationUtils;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.model.DataPacket;

import java.io.File;

public class RendererManager {

    private String TAG = RendererManager.class.getSimpleName();

    //单例
    private static RendererManager mInstance;
    private Context mContext;

    public static RendererManager getInstance() {
        if (mInstance == null) {
            mInstance = new RendererManager();
        }
        return mInstance;
    }

    private RendererManager() {
    }

    /**
     * Both are set only by init and stay null until then; every method that forwards to the
     * renderer checks mSurfaceRender first and returns, or falls back to a default, while it is
     * null.
     */
    private GLSurfaceView mSurfaceView;
    private SurfaceRenderer mSurfaceRender;
    //是否开启渲染
    private boolean isStartRender = true;

    public void init(GLSurfaceView mSurfaceView, SurfaceRenderer mSurfaceRender) {
        this.mSurfaceView = mSurfaceView;
        this.mSurfaceRender = mSurfaceRender;
        // The client version has to be chosen before setRenderer, because GLSurfaceView rejects it
        // once a renderer is attached.
        this.mSurfaceView.setEGLContextClientVersion(2);
        this.mSurfaceView.setRenderer(mSurfaceRender);
        // WHEN_DIRTY means a new image appears only after requestRender, which is why the filter
        // and frame setters call it after queuing their change.
        this.mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mContext = mSurfaceView.getContext();
        ParamsManager.context = mContext;
    }

    /**
     * 置换VR模式
     *
     * @param isVR
     */
    public void switchVR(boolean isVR) {
        if (mSurfaceRender == null) {
            return;
        }
        mSurfaceRender.switchVR(isVR);
    }

    /**
     * 设置渲染开关
     *
     * @param startRender
     */
    public void setStartRender(boolean startRender) {
        isStartRender = startRender;
    }

    /**
     * 设置滤镜
     *
     * @param filterType
     */
    public void setFilterType(final FilterType filterType) {

        // The field is stored even without a renderer, and the queued event reads this field
        // rather than the parameter, so if several calls land before the GL thread runs, every
        // event applies the latest value.
        this.mFilterType = filterType;

        if (mSurfaceRender == null) {
            return;
        }

        // Renderer state is changed through queueEvent so it is applied on the GL thread, between
        // draws rather than during one.
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRender.setFilterType(mFilterType);
                mSurfaceView.requestRender();
            }
        });

    }

    /**
     * 获取滤镜
     * @return
     */
    public FilterType getFilterType() {
        return mSurfaceRender != null?mSurfaceRender.getFilterType():FilterType.SOURCE;
    }

    /**
     * 设置放大倍数
     *
     * @param zoomScale
     */
    public void setZoomScale(Zoom type, float zoomScale, boolean force) {
        if (mSurfaceRender == null) {
            return;
        }
        mSurfaceRender.setZoomScale(type, zoomScale, force);
    }

    /**
     * 获得放大类型
     * @return
     */
    public Zoom getZoom() {
        // Before init these report an unzoomed, untranslated state: CENTER_INVARIANT, scale 1.0
        // and offsets of 0.
        return mSurfaceRender == null ? Zoom.CENTER_INVARIANT:mSurfaceRender.getZoom();
    }

    /**
     * 获取缩放比例
     * @return
     */
    public float getZoomScale() {
        return mSurfaceRender == null ? 1.0f:mSurfaceRender.getZoomScale();
    }

    /**
     * 获取X轴偏移量
     * @return
     */
    public float getTranslationX() {
        return mSurfaceRender == null ? 0.0f:mSurfaceRender.getTranslationX();
    }

    /**
     * 获取Y轴偏移量
     * @return
     */
    public float getTranslationY() {
        return mSurfaceRender == null ? 0.0f:mSurfaceRender.getTranslationY();
    }

    /**
     * 是否预览
     * @return
     */
    public boolean isPreview() {
        if (mSurfaceRender == null) {
            return false;
        }
        return mSurfaceRender.isPreview();
    }


    /**
     * 设置偏移量 （设置正方形网格顶点偏移量）
     *
     * @param translationX
     * @param translationY
     * @param force
     */
    public void setTranslation(float translationX, float translationY, boolean force) {
        if (mSurfaceRender == null) {
            return;
        }
        mSurfaceRender.setTranslation(translationX, translationY, force);
    }

    /**
     * 设置纹理顶点数组 （设置图片翻转）
     *
     * @param texCoordArray
     */
    public void setTexCoordArray(float[] texCoordArray) {
        if (mSurfaceRender == null) {
            return ;
        }
        mSurfaceRender.setTexCoordArray(texCoordArray);
    }

    /**
     * 设置正方形网格顶点 （设置旋转镜像）
     *
     * @param vertexArray
     */
    public void setVertexArray(float[] vertexArray) {
        if (mSurfaceRender == null) {
            return ;
        }
        mSurfaceRender.setVertexArray(vertexArray);
    }

    /**
     * 获取正方形网格顶点
     */
    public float[] getVertexArray(){
        // Without a renderer the shared static arrays from TextureRotationUtils are returned by
        // reference, not copied.
        return mSurfaceRender == null ? TextureRotationUtils.CubeVertices:mSurfaceRender.getVertexArray();
    }

    /**
     * 获取纹理顶点数组
     */
    public float[] getTexCoordArray(){
        return mSurfaceRender == null ? TextureRotationUtils.TextureVertices:mSurfaceRender.getTexCoordArray();
    }

    /**
     * 截图
     *
     * @param savePathFile
     */
    public void onTakePicture(File savePathFile) {
        if (mSurfaceRender == null) {
            return;
        }
        mSurfaceRender.callTakePicture(savePathFile);
    }

    private DataPacket mDataPacket;

    public void setFrameBuffer(DataPacket dataPacket) {
        // A frame is dropped before init, while setStartRender(false) is in effect, or when the
        // packet is null; mDataPacket then keeps the previous frame.
        if (mSurfaceRender == null || !isStartRender || dataPacket == null) {
            return;
        }

        this.mDataPacket = dataPacket;

        // The size is published to PlayInfo on the calling thread before drawing is queued, so
        // PlayInfo shows the new size even before the GL thread uploads the frame.
        setFrameSize(mDataPacket.getWidth(), mDataPacket.getHeight());

        // release() may clear the field before the GL thread runs the event, and a later frame
        // replaces mDataPacket
        final GLSurfaceView surfaceView = mSurfaceView;
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRender.setFrameBuffer(dataPacket, dataPacket.getWidth(), dataPacket.getHeight());
                surfaceView.requestRender();
            }
        });
    }


    public void setFrameSize(int frameWidth, int frameHeight) {
        // These are static fields on PlayInfo, overwritten by every accepted frame.
        PlayInfo.frameWidth = frameWidth;
        PlayInfo.frameHeight = frameHeight;
    }



    private FilterType mFilterType;

    //---------------------------- 截图配置 START----------------------------------
    public void setOnBitmapListener(SurfaceRenderer.onBitmapListener onBitmapListener) {
        if (mSurfaceRender == null) {
            return;
        }
        mSurfaceRender.setOnBitmapListener(onBitmapListener);
    }


    public void setGainBitmap(boolean isGainBitmap) {
        if (mSurfaceRender == null) {
            return;
        }
        mSurfaceRender.setGainBitmap(isGainBitmap);
    }
    //---------------------------- 截图配置 END----------------------------------


    /**
     * 判断视频尺寸是否变化
     * @return
     */
    public boolean isFrameChange(){
        // Reports a change while no renderer exists.
        return mSurfaceRender==null ? true:mSurfaceRender.isFrameChange();
    }

    /**
     * 释放
     */
    public void release() {
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
        // With mInstance cleared, the next getInstance builds a new manager with no view or
        // renderer, so init has to run again before any setter has an effect.
        mInstance = null;
    }

}
