/*
 * Holds one effect filter and the state it needs, so changeFilter can swap the filter without
 * losing the input size, display size, zoom or translation. Each setter stores its value here and
 * forwards it to the current filter. Calls that touch GL, such as a size change or a swap, must
 * run on the GL thread.
 */
package com.valdelix.baselibrary.egl.filter.base;

import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.manager.FilterManager;
import com.valdelix.baselibrary.egl.util.Zoom;

/**
 * The real-time effect stage: the filter of the chosen FilterType, with the zoom and translation
 * that pictures and recordings keep, drawn into its framebuffer.
 */
public class AFilterGroup {

    private FilterType mFilterType = FilterType.SOURCE;
    private AFilter mFilter = FilterManager.getFilter(mFilterType);
    private int mInputWidth, mInputHeight;
    private int mDisplayWidth, mDisplayHeight;
    /**
     * Reaches a filter only through changeZoomScale or changeFilter; until then the first filter
     * keeps its own default zoom.
     */
    private Zoom mZoom = Zoom.CENTER_VARIABLE;
    private float mZoomScale = 1f;
    private float mTranslationX, mTranslationY;

    /**
     * Before any input size arrives the filter has no framebuffer, and the input texture comes
     * back unchanged.
     */
    public int drawFrameBuffer(int textureId) {
        return mFilter.drawFrameBuffer(textureId);
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
        mFilter.onInputSizeChanged(width, height);
        // initFramebuffer deletes the old framebuffer first, so each size change rebuilds it at
        // the new size.
        mFilter.initFramebuffer(width, height);
    }

    public void onDisplayChanged(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
        mFilter.onDisplayChanged(width, height);
    }

    /**
     * Replaces the effect filter on the GL thread; the new one takes the sizes, zoom and
     * translation of the old.
     */
    public void changeFilter(FilterType filterType) {
        if (filterType == null || filterType == mFilterType) {
            return;
        }
        // Frees the old filter's program and framebuffer before the new filter replaces it.
        mFilter.release();
        mFilterType = filterType;
        mFilter = FilterManager.getFilter(filterType);
        // With no size yet the new filter gets no framebuffer; a later onInputSizeChanged builds
        // it.
        if (mInputWidth > 0 && mInputHeight > 0) {
            onInputSizeChanged(mInputWidth, mInputHeight);
        }
        onDisplayChanged(mDisplayWidth, mDisplayHeight);
        mFilter.setZoomScale(mZoom, mZoomScale);
        mFilter.setTranslation(mTranslationX, mTranslationY);
    }

    public void changeZoomScale(Zoom zoom, float zoomScale) {
        mZoom = zoom;
        mZoomScale = zoomScale;
        mFilter.setZoomScale(zoom, zoomScale);
    }

    public void changeTranslation(float translationX, float translationY) {
        mTranslationX = translationX;
        mTranslationY = translationY;
        mFilter.setTranslation(translationX, translationY);
    }

    public FilterType getFilterType() {
        return mFilterType;
    }

    public void release() {
        mFilter.release();
    }
}
