/*
 * Records the microphone into an AAC track of a shared Muxer. The order is prepare, then
 * startRecording, then stopRecording. prepare starts the encoder and opens AudioRecord.
 * startRecording starts a reader thread that feeds 2048-byte PCM chunks to the codec, stamped
 * relative to the start time, and drains the output after each chunk. stopRecording ends that loop
 * and joins the thread before the base class sends end of stream, drains it and calls release.
 * That release stops the microphone, then frees the codec and this track's share of the muxer.
 */
package com.valdelix.baselibrary.egl.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The AAC track of a recording: the microphone (44.1 kHz mono, 16 bit), read and encoded on its
 * own thread.
 */
public class MediaAudioEncoder extends MediaEncoder implements Runnable {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;

    private AudioRecord mAudioRecord;
    private Thread mThread;
    /**
     * Written by the caller's thread and read by the reader thread, so volatile makes the stop
     * visible to the loop.
     */
    private volatile boolean mRunning;
    /**
     * Zero point for every presentation time this track queues.
     */
    private long mStartNanos;

    public MediaAudioEncoder(Muxer muxer) {
        super(muxer);
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is four times the larger of the platform minimum and 4096: a minimum of 3584
        // gives 16384 bytes.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 4);
        // The constructor does not throw on failure, so the state is checked; the recorder is
        // released and the caller gets IOException.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            mAudioRecord = null;
            throw new IOException("the microphone cannot be opened");
        }
    }

    public void startRecording() {
        // Taken before the microphone starts, so the first chunk is stamped just after zero.
        mStartNanos = System.nanoTime();
        mAudioRecord.startRecording();
        mRunning = true;
        mThread = new Thread(this, "MediaAudioEncoder");
        mThread.start();
    }

    @Override
    public void run() {
        byte[] pcm = new byte[2048];
        while (mRunning) {
            // Blocks until audio arrives; 2048 bytes are 1024 mono 16-bit samples, about 23 ms at
            // 44.1 kHz.
            int read = mAudioRecord.read(pcm, 0, pcm.length);
            if (read > 0) {
                queue(pcm, read, 0);
                // drain(false) returns as soon as the codec has nothing more ready.
                drain(false);
            }
        }
    }

    private void queue(byte[] pcm, int length, int flags) {
        // Waits up to TIMEOUT_US (10 ms) for an input buffer; if none is free, the chunk is
        // dropped.
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer input = mCodec.getInputBuffer(index);
        input.clear();
        // A chunk larger than the free space in the buffer is cut to fit.
        length = Math.min(length, input.remaining());
        input.put(pcm, 0, length);
        // Nanoseconds since start divided by 1000 give the microseconds the codec expects.
        mCodec.queueInputBuffer(index, 0, length, (System.nanoTime() - mStartNanos) / 1000, flags);
    }

    /**
     * Stops reading the microphone, then ends and drains the track.
     */
    @Override
    public void stopRecording() {
        mRunning = false;
        try {
            if (mThread != null) {
                // Joining first keeps the reader thread from queueing audio while or after the end
                // of stream is queued.
                mThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs signalEndOfStream, drain(true) and release in that order, with release in a finally
        // block.
        super.stopRecording();
    }

    @Override
    protected void signalEndOfStream() {
        // An empty buffer carrying only the end-of-stream flag. If no input buffer frees within 10
        // ms, it is not queued and drain(true) gives up after its time limit.
        queue(new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    protected void release() {
        if (mAudioRecord != null) {
            // Stop is called only while recording, since prepare may have run without
            // startRecording.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        // Runs after the microphone is freed; the base class ignores repeat calls and counts this
        // track as stopped in the muxer.
        super.release();
    }
}
