/*
 * Turns one decoded frame into an RGB texture. drawFrameBuffer(packet, ids) uploads either the
 * bitmap or the Y, U and V planes, records which kind it was, then runs the inherited framebuffer
 * draw. During that draw onDrawArraysPre sets uIsRgb and binds the chroma textures.
 */
package com.valdelix.baselibrary.egl.filter.data;

import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valdelix.baselibrary.egl.filter.base.AFilter;
import com.valdelix.baselibrary.model.DataPacket;

import java.nio.ByteBuffer;

/**
 * The first stage: uploads a frame (three planar YUV buffers, or a decoded bitmap) into the
 * textures and draws it as RGB into its framebuffer. YUV is converted with BT.601 video range.
 */
public class DataFilter extends AFilter {

    /**
     * Luma is rescaled so byte 16 maps to about 0 and byte 235 to about 1: 235/255 = 0.922, minus
     * 0.0625 is 0.859, times 1.164 is 1.000. Chroma is centred on 0.5 before the matrix.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uTextureU;\n" +
            "uniform sampler2D uTextureV;\n" +
            "uniform float uIsRgb;\n" +
            "void main() {\n" +
            "    if (uIsRgb > 0.5) {\n" +
            "        gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "    } else {\n" +
            "        float y = 1.164 * (texture2D(uTexture, vTexCoord).r - 0.0625);\n" +
            "        float u = texture2D(uTextureU, vTexCoord).r - 0.5;\n" +
            "        float v = texture2D(uTextureV, vTexCoord).r - 0.5;\n" +
            "        gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "    }\n" +
            "}\n";

    private int uTextureU, uTextureV, uIsRgb;
    private int[] mTextureIds;
    private boolean mIsRgb;

    public DataFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void onInitialized() {
        uTextureU = GLES20.glGetUniformLocation(mProgram, "uTextureU");
        uTextureV = GLES20.glGetUniformLocation(mProgram, "uTextureV");
        uIsRgb = GLES20.glGetUniformLocation(mProgram, "uIsRgb");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform1f(uIsRgb, mIsRgb ? 1f : 0f);
        // A bitmap frame uses only unit 0, so the chroma textures are bound only for YUV.
        if (!mIsRgb) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            // mTextureIds comes from the latest drawFrameBuffer(packet, ids) call, which must come
            // before this draw.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[1]);
            GLES20.glUniform1i(uTextureU, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[2]);
            GLES20.glUniform1i(uTextureV, 2);
            // Unit 0 is made active again because draw unbinds its texture on the active unit
            // after drawing.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    /**
     * Uploads the packet into the textures (Y, U, V; a bitmap goes into the first) and returns the
     * framebuffer texture that holds it as RGB.
     */
    public int drawFrameBuffer(DataPacket packet, int[] textureIds) {
        mTextureIds = textureIds;
        mIsRgb = packet.getBitmap() != null;
        if (mIsRgb) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, packet.getBitmap(), 0);
        } else {
            ByteBuffer[] planes = packet.getBuffers();
            int w = packet.getWidth();
            int h = packet.getHeight();
            // Rows are tightly packed bytes; with the default alignment of 4, a plane 318 bytes
            // wide would be read with padded rows and shear.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            uploadPlane(textureIds[0], planes[0], w, h);
            // Chroma planes are half size in each direction: a 640x480 frame has 320x240 U and V
            // planes.
            uploadPlane(textureIds[1], planes[1], w / 2, h / 2);
            uploadPlane(textureIds[2], planes[2], w / 2, h / 2);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Returns the framebuffer texture, or textureIds[0] itself when no framebuffer was built.
        return drawFrameBuffer(textureIds[0]);
    }

    private void uploadPlane(int textureId, ByteBuffer plane, int width, int height) {
        // glTexImage2D reads from the buffer's position, so the buffer is rewound first; each
        // plane must hold width*height bytes.
        plane.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }
}
