/*
 * Draws an external texture through a model-view-projection uniform. The view and projection
 * matrices start as identity, and callers replace them by copy. Each draw multiplies them into the
 * uniform before the quad is drawn. Sampling uses samplerExternalOES, and getTextureType makes the
 * base draw bind the external target.
 */
package com.valdelix.baselibrary.egl.filter.data;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.valdelix.baselibrary.egl.filter.base.AFilter;

/**
 * Draws the external (OES) texture of a SurfaceTexture, through a view and a projection matrix,
 * once or side by side for VR.
 */
public class VideoFilter extends AFilter {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Owned copies: the setters copy into them, so callers may reuse their own arrays.
     */
    private final float[] mViewMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mMVPMatrix = new float[16];
    private int uMVPMatrix;

    public VideoFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        // Identity by default, so the filter draws like the base filter until matrices are set.
        initMatrix();
    }

    /**
     * Resets the view and the projection to identity.
     */
    public void initMatrix() {
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
    }

    public void setViewMatrix(float[] viewMatrix) {
        // Copies exactly 16 floats; a shorter array throws.
        System.arraycopy(viewMatrix, 0, mViewMatrix, 0, 16);
    }

    public void setProjectionMatrix(float[] projectionMatrix) {
        System.arraycopy(projectionMatrix, 0, mProjectionMatrix, 0, 16);
    }

    @Override
    public int getTextureType() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected void onInitialized() {
        uMVPMatrix = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
    }

    @Override
    protected void onDrawArraysPre() {
        // Projection times view, so a vertex is transformed by the view first; with both at
        // identity the quad is drawn unchanged.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mMVPMatrix, 0);
    }
}
