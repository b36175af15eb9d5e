/*
 * Sets up an AVC encoder fed through a Surface instead of queued buffers. prepare stores the codec
 * in the inherited mCodec, callers draw into the surface from getInputSurface, and end of stream
 * and release act on that surface too.
 */
package com.valdelix.baselibrary.egl.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * The H.264 track of a recording; frames are drawn into its input surface.
 */
public class MediaVideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Key-frame interval in seconds, so at 30 fps there is one I-frame every 30 frames.
     */
    private static final int I_FRAME_INTERVAL = 1;

    private Surface mInputSurface;

    public MediaVideoEncoder(Muxer muxer) {
        super(muxer);
    }

    /**
     * MediaCodec requires this order: configure, then createInputSurface, then start.
     */
    public void prepare(int width, int height, int frameRate, int bitRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mCodec.createInputSurface();
        mCodec.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Hands what is encoded so far to the muxer, after each frame.
     */
    public void drain() {
        drain(false);
    }

    @Override
    protected void signalEndOfStream() {
        // With surface input there is no input buffer to flag, so end of stream is signalled on
        // the codec itself.
        mCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        super.release();
        // The null check and the reset make a second release leave the surface alone.
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }
}
