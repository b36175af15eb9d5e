/*
 * Renders video frames that arrive as DataPacket objects through a three-stage OpenGL ES filter
 * chain and draws the result on the GLSurfaceView. Any thread can call setFrameBuffer, which
 * records the frame size and queues the packet. On the GL thread, onDrawFrame drains the queue.
 * For each packet, DataFilter uploads the packet into the textures, the real-time filter group
 * applies the selected effect, zoom and translation, and DisplayFilter draws to the screen.
 * Between those steps the renderer can save a picture file or read the frame back into a Bitmap
 * for a listener. Zoom and translation settings are mirrored into TakePictureManager.
 */
package com.valdelix.baselibrary.egl.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.connect.image.TakePictureManager;
import com.valdelix.baselibrary.egl.filter.base.AFilterGroup;
import com.valdelix.baselibrary.egl.filter.color.DisplayFilter;
import com.valdelix.baselibrary.egl.filter.data.DataFilter;
import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.manager.FilterManager;
import com.valdelix.baselibrary.egl.util.GlUtils;
import com.valdelix.baselibrary.egl.util.TextureRotationUtils;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.model.DataPacket;
import com.valdelix.baselibrary.utils.BitmapUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <pre>
 *     desc   : OpenGl ES 渲染器
 * </pre>
 */
public class SurfaceRenderer implements GLSurfaceView.Renderer {

    /**
     * Created from the data filter's texture type in onSurfaceCreated and passed to DataFilter on
     * every packet; release sets it to null.
     */
    private int[] textureId = new int[3];
    /**
     * Output texture of the most recent pipeline stage, used as the input of the next stage.
     */
    private int mCurrentTextureId = 0;
    private DataFilter mDataFilter;//数据滤镜
    private DisplayFilter mDisplayFilter;//显示滤镜
    private AFilterGroup mRealTimeFilter;//效果滤镜
    private int mTextureWidth, mTextureHeight;//数据纹理宽度、高度
    private int mDisplayWidth, mDisplayHeight;//显示纹理宽度、高度
    /**
     * One-shot request set by callTakePicture and cleared after the next processed packet has been
     * saved.
     */
    private boolean isTakePicture = false;//是否拍照
    private boolean isVr = false;
    private File mPictureFile = null;
    private boolean isGainBitmap = false;
    private onBitmapListener mOnBitmapListener;

    private Zoom mZoom = Zoom.CENTER_VARIABLE;//放大缩小移动策略：中部不规则
    private float mZoomScale = 1f;
    private float translationX;
    private float translationY;
    private boolean isPreview;

    /**
     * Stays false until the filters exist, so setFrameBuffer drops packets that arrive before
     * onSurfaceCreated.
     */
    private boolean isCreated = false;

    // 等待处理的数据队列
    private final LinkedBlockingQueue<DataPacket> mQueuePackets = new LinkedBlockingQueue<>();

    public interface onBitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The filters need a current GL context, so they are built here; until then the filter
        // fields are null and every setter skips them.
        mDataFilter = new DataFilter();
        textureId = GlUtils.createTextureYUV(mDataFilter.getTextureType());
        mRealTimeFilter = FilterManager.getFilterGroup();
        mDisplayFilter = new DisplayFilter();
        if (PlayInfo.screenScaleType != null)
            FunctionHelper.setScreenScale(PlayInfo.screenScaleType);
        // A surface made again (a lost GL context) has new filters: the next packet's size reaches
        // them even when it is unchanged.
        mTextureWidth = 0;
        mTextureHeight = 0;
        isCreated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        onDisplaySizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The texture size is zero until the first setFrameBuffer call, and again after release or
        // a new surface, so nothing is drawn.
        if (mTextureWidth == 0 || mTextureHeight == 0) return;
        // Every queued packet is drawn fully in turn, so a burst of packets is processed within
        // one frame callback and the last one stays on screen.
        while (mQueuePackets.size() > 0) {
            if (mDataFilter != null) {
                mCurrentTextureId = mDataFilter.drawFrameBuffer(mQueuePackets.poll(), textureId);
            }

            if (mRealTimeFilter != null) {
                mCurrentTextureId = mRealTimeFilter.drawFrameBuffer(mCurrentTextureId);
            }

            // A temporary display filter draws the frame after the effect stage, using the current
            // texture coordinates but none of DisplayFilter's own zoom or translation, and then
            // saveFrame reads it; the normal draw below overwrites it on screen.
            if (isTakePicture && mPictureFile != null) {
                DisplayFilter displayFilterTmp = new DisplayFilter();
                displayFilterTmp.onInputSizeChanged(mTextureWidth, mTextureHeight);
                displayFilterTmp.onDisplayChanged(mDisplayWidth, mDisplayHeight);
                displayFilterTmp.setTexCoordArray(GlUtils.createFloatBuffer(getTexCoordArray()));
                GLES30.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
                displayFilterTmp.drawFrame(mCurrentTextureId);
                TakePictureManager.getInstance().saveFrame(mPictureFile, mDisplayWidth, mDisplayHeight);
                displayFilterTmp.release();
                isTakePicture = false;
            }
            // The split draw sets no viewport here, unlike the normal path.
            if (isVr) {
                mDisplayFilter.drawFrameSplit(mCurrentTextureId);
            } else {
                GLES30.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
                mDisplayFilter.drawFrame(mCurrentTextureId);
            }

            if (mOnBitmapListener != null && isGainBitmap) {
                // Four bytes per RGBA pixel, so a 1280x720 display needs 3,686,400 bytes per read.
                ByteBuffer buffer = ByteBuffer.allocateDirect(mDisplayWidth * mDisplayHeight * 4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                GLES30.glReadPixels(0, 0, mDisplayWidth, mDisplayHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buffer);
                GlUtils.checkGlError("glReadPixels");
                buffer.rewind();
                Bitmap bitmap = Bitmap.createBitmap(mDisplayWidth, mDisplayHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // The buffer is read from the bottom-left origin that glReadPixels uses; the
                // bitmap is rotated 180 degrees and passed through getFlipBitmap before delivery.
                // A new bitmap is made for each packet while the flag stays set.
                Bitmap flippedBitmap = BitmapUtils.getFlipBitmap(BitmapUtils.getRotatedBitmap(bitmap, 180));
                mOnBitmapListener.onBitmap(flippedBitmap);
            }

        }
    }

    protected void onInputSizeChanged(int width, int height) {
        // Returning early on an unchanged size stops the data filter's framebuffer from being
        // rebuilt for every packet.
        if (mTextureWidth == width && mTextureHeight == height)
            return;
        mTextureWidth = width;
        mTextureHeight = height;
        if (mDataFilter != null) {
            mDataFilter.onInputSizeChanged(width, height);
            mDataFilter.initFramebuffer(width, height);
        }
        if (mRealTimeFilter != null) {
            mRealTimeFilter.onInputSizeChanged(width, height);
        }
        if (mDisplayFilter != null) {
            mDisplayFilter.onInputSizeChanged(width, height);
        }
    }

    /**
     * Unlike the input size, the display size is pushed to all filters even when it is unchanged.
     */
    protected void onDisplaySizeChanged(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
        if (mDataFilter != null) {
            mDataFilter.onDisplayChanged(width, height);
        }
        if (mRealTimeFilter != null) {
            mRealTimeFilter.onDisplayChanged(width, height);
        }
        if (mDisplayFilter != null) {
            mDisplayFilter.onDisplayChanged(width, height);
        }
    }

    public void setFrameBuffer(DataPacket dataPacket, int width, int height) {
        if (!isCreated) return;
        // The size is applied before queuing, so onDrawFrame always sees the size that matches the
        // queued packet.
        onInputSizeChanged(width, height);
        mQueuePackets.offer(dataPacket);

    }

    public void callTakePicture(File mPictureFile) {
        isTakePicture = true;
        this.mPictureFile = mPictureFile;
    }

    public void switchVR(boolean vr) {
        this.isVr = vr;
    }

    public void setFilterType(FilterType filterType) {
        if (mRealTimeFilter != null) {
            mRealTimeFilter.changeFilter(filterType);
        }
        TakePictureManager.getInstance().setFilterType(filterType);
    }

    /**
     * Preview zoom affects only DisplayFilter, so it is shown on screen but not in saved pictures.
     * Non-preview zoom goes into the effect stage, which the capture path draws from.
     */
    public void setZoomScale(Zoom zoom, float zoomScale, boolean isPreview) {
        if (isPreview) {
            if (mDisplayFilter != null) {
                mDisplayFilter.setZoomScale(zoom, zoomScale);
            }
        } else {
            if (mRealTimeFilter != null) {
                mRealTimeFilter.changeZoomScale(zoom, zoomScale);
            }
        }
        this.mZoom = zoom;
        this.mZoomScale = zoomScale;
        this.isPreview = isPreview;
        TakePictureManager.getInstance().setZoomScale(mZoom, zoomScale);
    }

    /**
     * Translation fields are stored only in non-preview mode, so isFrameChange and the getters
     * ignore preview panning, while zoom is stored in both modes.
     */
    public void setTranslation(float translationX, float translationY, boolean isPreview) {
        if (isPreview) {
            if (mDisplayFilter != null) {
                mDisplayFilter.setTranslation(translationX, translationY);
            }
        } else {
            if (mRealTimeFilter != null) {
                mRealTimeFilter.changeTranslation(translationX, translationY);
            }
            this.translationX = translationX;
            this.translationY = translationY;
        }
        TakePictureManager.getInstance().setTranslation(translationX, translationY);
    }

    /**
     * Texture coordinates also reach saved pictures, because the capture path copies them through
     * getTexCoordArray; vertex arrays do not.
     */
    public void setTexCoordArray(float[] textureArray) {
        if (mDisplayFilter != null) {
            mDisplayFilter.setTexCoordArray(GlUtils.createFloatBuffer(textureArray));
        }
    }

    public void setVertexArray(float[] vertexArray) {
        if (mDisplayFilter != null) {
            mDisplayFilter.setVertexArray(GlUtils.createFloatBuffer(vertexArray));
        }
    }

    /**
     * Copies the display filter's buffer into a new array sized to its limit; the default cube
     * vertices are returned before the filter exists.
     */
    public float[] getVertexArray() {
        if (mDisplayFilter == null) {
            return TextureRotationUtils.CubeVertices;
        }
        FloatBuffer verBuffer = mDisplayFilter.getVertexArray();
        float[] arr = new float[verBuffer.limit()];
        verBuffer.get(arr);
        return arr;
    }

    public float[] getTexCoordArray() {
        if (mDisplayFilter == null) {
            return TextureRotationUtils.TextureVertices;
        }
        FloatBuffer texBuffer = mDisplayFilter.getTexCoordArray();
        float[] arr = new float[texBuffer.limit()];
        texBuffer.get(arr);
        return arr;
    }

    public void setGainBitmap(boolean gainBitmap) {
        isGainBitmap = gainBitmap;
    }

    public FilterType getFilterType() {
        return mRealTimeFilter != null ? mRealTimeFilter.getFilterType() : FilterType.SOURCE;
    }

    /**
     * True only when no effect filter is set, the stored scale is exactly 1 and both stored
     * translations are exactly 0.
     */
    public boolean isFrameChange() {
        return getFilterType() == FilterType.SOURCE
                && mZoomScale == 1.0f
                && translationX == 0.0f
                && translationY == 0.0f;
    }

    public Zoom getZoom() {
        return mZoom;
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public float getTranslationX() {
        return translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public void setOnBitmapListener(onBitmapListener onBitmapListener) {
        mOnBitmapListener = onBitmapListener;
    }

    /**
     * Zeroing the sizes makes onDrawFrame return early until setFrameBuffer supplies a size again;
     * isCreated stays true.
     */
    public void release() {
        if (mDataFilter != null) mDataFilter.release();
        if (mRealTimeFilter != null) mRealTimeFilter.release();
        if (mDisplayFilter != null) mDisplayFilter.release();
        mQueuePackets.clear();
        if (textureId != null) GLES20.glDeleteTextures(textureId.length, textureId, 0);
        textureId=null;
        mTextureWidth=0;
        mTextureHeight=0;
        mDisplayWidth=0;
        mDisplayHeight=0;
    }

}
