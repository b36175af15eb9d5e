package com.valdelix.baselibrary.egl.filter.data;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valdelix.baselibrary.egl.filter.base.AFilter;

/**
 * The first stage for a still picture: uploads a bitmap into a texture and draws it into its
 * framebuffer.
 */
public class BitmapFilter extends AFilter {

    private Bitmap mBitmap;

    public void setBitmap(Bitmap bitmap, int width, int height) {
        mBitmap = bitmap;
        onInputSizeChanged(width, height);
    }

    @Override
    public int drawFrameBuffer(int textureId) {
        if (mBitmap != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return super.drawFrameBuffer(textureId);
    }
}
