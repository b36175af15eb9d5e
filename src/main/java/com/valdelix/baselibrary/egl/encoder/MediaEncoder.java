package com.valdelix.baselibrary.egl.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec encoder whose output goes to the recording's Muxer.
 */
public abstract class MediaEncoder {

    /**
     * The life of a recording, reported with its video encoder.
     */
    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStarted(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);

        void onReleased(MediaEncoder encoder);
    }

    /**
     * The mp4 file of one recording, shared by its encoders: it starts once every track is added
     * and is finished when every track has stopped. Samples that come before the start are dropped.
     */
    public static class Muxer {
        private final MediaMuxer mMuxer;
        private final int mTrackCount;
        private int mAdded, mStopped;
        private boolean mStarted;

        public Muxer(String path, int trackCount) throws IOException {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackCount = trackCount;
        }

        synchronized int addTrack(MediaFormat format) {
            int track = mMuxer.addTrack(format);
            if (++mAdded == mTrackCount) {
                mMuxer.start();
                mStarted = true;
            }
            return track;
        }

        synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            if (mStarted) {
                mMuxer.writeSampleData(track, data, info);
            }
        }

        /**
         * Called once by each encoder; the last call closes the file.
         */
        synchronized void stop() {
            if (++mStopped < mTrackCount) {
                return;
            }
            try {
                if (mStarted) {
                    mMuxer.stop();
                }
            } finally {
                mMuxer.release();
            }
        }
    }

    protected static final long TIMEOUT_US = 10000;
    /**
     * How long drain(true) waits for the end of the stream before giving up.
     */
    private static final long END_TIMEOUT_MS = 2000;

    protected final Muxer mMuxer;
    protected MediaCodec mCodec;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private int mTrack = -1;
    private long mLastPresentationTimeUs;
    private boolean mReleased;

    protected MediaEncoder(Muxer muxer) {
        mMuxer = muxer;
    }

    /**
     * Moves what the codec has encoded into the muxer. With endOfStream it goes on until the
     * codec's end of stream.
     */
    protected void drain(boolean endOfStream) {
        long end = System.currentTimeMillis() + END_TIMEOUT_MS;
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || System.currentTimeMillis() > end) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = mCodec.getOutputBuffer(index);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mInfo.size = 0;
                }
                if (mInfo.size > 0 && mTrack >= 0 && data != null) {
                    // The muxer wants rising timestamps.
                    mInfo.presentationTimeUs = Math.max(mInfo.presentationTimeUs, mLastPresentationTimeUs + 1);
                    mLastPresentationTimeUs = mInfo.presentationTimeUs;
                    data.position(mInfo.offset);
                    data.limit(mInfo.offset + mInfo.size);
                    mMuxer.writeSampleData(mTrack, data, mInfo);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Ends the stream, drains it and releases the codec and this encoder's share of the muxer.
     */
    public void stopRecording() {
        try {
            signalEndOfStream();
            drain(true);
        } finally {
            release();
        }
    }

    protected abstract void signalEndOfStream();

    protected void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }
        } finally {
            mMuxer.stop();
        }
    }
}
