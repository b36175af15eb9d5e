package com.valdelix.baselibrary.model;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One video frame on its way to the renderer and the recorder: either three planar YUV buffers
 * (Y, U, V, each at position 0) with a null bitmap, or a decoded bitmap with null buffers.
 */
public class DataPacket {
    private ByteBuffer[] buffers;
    private Bitmap bitmap;
    private int width;
    private int height;

    public ByteBuffer[] getBuffers() {
        return buffers;
    }

    public void setBuffers(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
