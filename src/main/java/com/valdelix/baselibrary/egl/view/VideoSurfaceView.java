package com.valdelix.baselibrary.egl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.valdelix.baselibrary.egl.render.VideoSurfaceRenderer;

/**
 * The surface a local video plays on: OpenGL ES 2 with a VideoSurfaceRenderer, drawn only when
 * asked (each decoded frame calls requestRender).
 */
public class VideoSurfaceView extends GLSurfaceView {

    private final VideoSurfaceRenderer mSurfaceRenderer;

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        mSurfaceRenderer = new VideoSurfaceRenderer(context);
        setRenderer(mSurfaceRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public VideoSurfaceRenderer getSurfaceRenderer() {
        return mSurfaceRenderer;
    }
}
