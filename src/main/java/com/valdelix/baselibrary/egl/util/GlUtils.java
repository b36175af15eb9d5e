/*
 * Creates GL textures, direct float buffers and linked shader programs for the filters, all
 * through GLES20 calls that act on the GL context current on the calling thread. createTexture is
 * the base that createTextureYUV and createOESTexture repeat, and createProgram compiles both
 * shaders with loadShader before linking. Compile and link failures, like pending GL errors, are
 * only logged, so callers always get a handle back and never an exception.
 */
package com.valdelix.baselibrary.egl.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdelix.baselibrary.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Textures, buffers and programs for the filters; every method needs a current GL context.
 */
public class GlUtils {

    /**
     * Parameters are set while the new texture is bound, and binding 0 afterwards leaves no
     * texture of that type bound. Linear filtering without a mipmap mode means no mipmap levels
     * are needed.
     */
    public static int createTexture(int textureType) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureType, textures[0]);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(textureType, 0);
        // Only one pending error is read, and it may come from a GL call made before this method.
        checkGlError("createTexture");
        return textures[0];
    }

    /**
     * Three textures, for the Y, U and V planes (a decoded bitmap goes into the first).
     */
    public static int[] createTextureYUV(int textureType) {
        return new int[]{createTexture(textureType), createTexture(textureType), createTexture(textureType)};
    }

    public static int createOESTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * A direct buffer in native order holding the values, at position 0.
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // Four bytes per float, so 8 values take 32 bytes; GL reads the buffer from native code,
        // hence direct memory in native order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // After put the position sits past the last value; a draw would read from there without
        // this rewind.
        buffer.position(0);
        return buffer;
    }

    /**
     * A failed compile or link still returns the program handle, with the reason only in the log.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtils.e("GlUtils", "link failed", GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    /**
     * The shader handle comes back even when compiling fails; the info log is what gets logged.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtils.e("GlUtils", "compile failed", GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Logs a pending GL error with the operation that raised it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        // toHexString gives lowercase digits without leading zeros, so an error of 1282 is logged
        // as 0x502.
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.e("GlUtils", op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
