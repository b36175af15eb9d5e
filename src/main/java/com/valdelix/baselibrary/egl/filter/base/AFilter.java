package com.valdelix.baselibrary.egl.filter.base;

import android.opengl.GLES20;

import com.valdelix.baselibrary.egl.util.GlUtils;
import com.valdelix.baselibrary.egl.util.TextureRotationUtils;
import com.valdelix.baselibrary.egl.util.Zoom;

import java.nio.FloatBuffer;

/**
 * A filter draws a texture through its shader program, either into the current surface
 * (drawFrame) or into its own framebuffer texture (drawFrameBuffer). Zoom and translation move the
 * window of the texture that is drawn. The program is built at the first draw, on the GL thread.
 * Framebuffer textures keep the first row of the picture at t=0, as uploaded textures do.
 */
public abstract class AFilter {

    protected static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    protected static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * The quad turned upside down: drawn into a framebuffer, the picture's first row lands at t=0.
     */
    private static final float[] FRAMEBUFFER_VERTICES = {-1, -1, -1, 1, 1, -1, 1, 1};

    private final String mVertexShader;
    private final String mFragmentShader;
    protected int mProgram;
    protected int aPosition;
    protected int aTexCoord;
    protected int uTexture;

    private FloatBuffer mVertexBuffer = GlUtils.createFloatBuffer(TextureRotationUtils.CubeVertices);
    private final FloatBuffer mFramebufferVertexBuffer = GlUtils.createFloatBuffer(FRAMEBUFFER_VERTICES);
    private float[] mTexCoords = TextureRotationUtils.TextureVertices;
    private FloatBuffer mDrawTexCoordBuffer = GlUtils.createFloatBuffer(mTexCoords);

    protected int mInputWidth, mInputHeight;
    protected int mDisplayWidth, mDisplayHeight;
    private int mFramebuffer;
    private int mFramebufferTexture;

    private Zoom mZoom = Zoom.CENTER_INVARIANT;
    private float mZoomScale = 1f;
    private float mTranslationX, mTranslationY;

    protected AFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    protected AFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    private void initProgram() {
        if (mProgram != 0) {
            return;
        }
        mProgram = GlUtils.createProgram(mVertexShader, mFragmentShader);
        aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture");
        onInitialized();
    }

    /**
     * Reads the subclass's own uniform locations once the program exists.
     */
    protected void onInitialized() {
    }

    /**
     * Sets the subclass's uniforms and binds its extra textures before the quad is drawn.
     */
    protected void onDrawArraysPre() {
    }

    public int getTextureType() {
        return GLES20.GL_TEXTURE_2D;
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    public void onDisplayChanged(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    /**
     * Builds the framebuffer that drawFrameBuffer draws into, of the given size.
     */
    public void initFramebuffer(int width, int height) {
        destroyFramebuffer();
        mFramebufferTexture = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFramebufferTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        mFramebuffer = framebuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFramebufferTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtils.checkGlError("initFramebuffer");
    }

    private void destroyFramebuffer() {
        if (mFramebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{mFramebufferTexture}, 0);
            mFramebuffer = 0;
            mFramebufferTexture = 0;
        }
    }

    public void setVertexArray(FloatBuffer vertexBuffer) {
        mVertexBuffer = vertexBuffer;
    }

    /**
     * The vertex array in use, as a new view at position 0.
     */
    public FloatBuffer getVertexArray() {
        FloatBuffer buffer = mVertexBuffer.duplicate();
        buffer.position(0);
        return buffer;
    }

    public void setTexCoordArray(FloatBuffer texCoordBuffer) {
        FloatBuffer buffer = texCoordBuffer.duplicate();
        buffer.position(0);
        mTexCoords = new float[buffer.limit()];
        buffer.get(mTexCoords);
        updateTexCoords();
    }

    /**
     * The texture coordinates as set, before zoom and translation, at position 0.
     */
    public FloatBuffer getTexCoordArray() {
        return GlUtils.createFloatBuffer(mTexCoords);
    }

    public void setZoomScale(Zoom zoom, float zoomScale) {
        mZoom = zoom;
        mZoomScale = zoomScale;
        updateTexCoords();
    }

    public void setTranslation(float translationX, float translationY) {
        mTranslationX = translationX;
        mTranslationY = translationY;
        updateTexCoords();
    }

    /**
     * Shrinks the texture window by the zoom scale about its centre; with CENTER_VARIABLE the
     * centre moves against the translation (a fraction of the picture), as far as the window stays
     * inside the picture.
     */
    private void updateTexCoords() {
        float scale = Math.max(mZoomScale, 1f);
        float limit = 0.5f - 0.5f / scale;
        float dx = 0, dy = 0;
        if (mZoom == Zoom.CENTER_VARIABLE) {
            dx = Math.max(-limit, Math.min(limit, -mTranslationX));
            dy = Math.max(-limit, Math.min(limit, -mTranslationY));
        }
        float[] coords = new float[mTexCoords.length];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = 0.5f + (mTexCoords[i] - 0.5f) / scale + (i % 2 == 0 ? dx : dy);
        }
        mDrawTexCoordBuffer = GlUtils.createFloatBuffer(coords);
    }

    /**
     * Clears the current surface and draws the texture into it, in the viewport the caller set.
     */
    public void drawFrame(int textureId) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        draw(textureId, mVertexBuffer);
    }

    /**
     * Draws the texture into this filter's framebuffer and returns the framebuffer's texture, or
     * the input texture when no framebuffer was built.
     */
    public int drawFrameBuffer(int textureId) {
        if (mFramebuffer == 0) {
            return textureId;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glViewport(0, 0, mInputWidth, mInputHeight);
        draw(textureId, mFramebufferVertexBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFramebufferTexture;
    }

    /**
     * Draws the picture twice, in the left and the right half of the display, each time as large
     * as fits the half with the picture's aspect ratio (VR); it sets its own viewports.
     */
    public void drawFrameSplit(int textureId) {
        int half = mDisplayWidth / 2;
        int width = half;
        int height = mDisplayHeight;
        if (mInputWidth > 0 && mInputHeight > 0) {
            height = Math.min(mDisplayHeight, half * mInputHeight / mInputWidth);
            width = height * mInputWidth / mInputHeight;
        }
        int x = (half - width) / 2;
        int y = (mDisplayHeight - height) / 2;
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(x, y, width, height);
        draw(textureId, mVertexBuffer);
        GLES20.glViewport(half + x, y, width, height);
        draw(textureId, mVertexBuffer);
    }

    private void draw(int textureId, FloatBuffer vertexBuffer) {
        initProgram();
        GLES20.glUseProgram(mProgram);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);
        mDrawTexCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, mDrawTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureType(), textureId);
        GLES20.glUniform1i(uTexture, 0);
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glBindTexture(getTextureType(), 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        destroyFramebuffer();
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
