package com.valdelix.baselibrary.egl.util;

/**
 * The vertex and texture coordinate arrays of the quad every filter draws, as a triangle strip
 * top-left, bottom-left, top-right, bottom-right. Texture t=0 is the first (top) row of a picture.
 */
public class TextureRotationUtils {

    public static final float[] CubeVertices = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f,
    };

    public static final float[] TextureVertices = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /**
     * The picture turned 90 degrees clockwise.
     */
    public static final float[] TextureVerticesPositive = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * The picture turned 90 degrees counter-clockwise.
     */
    public static final float[] TextureVerticesReverse = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };
}
