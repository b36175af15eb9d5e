/*
 * Decodes H.264 into raw YUV bytes with MediaCodec and no output surface, passing each decoded
 * frame to a callback. initCodec sizes the decoder from PlayInfo.frameWidth and frameHeight and
 * must succeed before decode() is used; release() ends it. Set the callback before initCodec so it
 * also receives the frame size. decode() feeds one input chunk and then drains every ready output
 * buffer, all on the caller's thread.
 */
package com.valdelix.baselibrary.utils;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.fh.lib.Define;
import com.fh.lib.PlayInfo;

import java.nio.ByteBuffer;

public class DecodeH264Utils {


    private static final String MIME_TYPE = "video/avc";
    private MediaCodec mCodec;
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * Timeout in microseconds (10 ms) for each dequeue of an input or output buffer.
     */
    private static final long DEFAULT_TIMEOUT_US = 10000;

    private Define.YUVDataCallBackInterface yuvDataCallBackInterface;

    public void initCodec(Activity activity) {
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            bufferInfo = new MediaCodec.BufferInfo();
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, PlayInfo.frameWidth, PlayInfo.frameHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            mCodec.configure(format, null, null, 0);
            mCodec.start();

            if (yuvDataCallBackInterface != null)
                yuvDataCallBackInterface.update(PlayInfo.frameWidth, PlayInfo.frameHeight);
            getOutFormat();
        } catch (Throwable th) {
            LogRecordUtils.addLog("initCodec error:" + th.toString());
            PlayInfo.decodeType = 0;
            LogUtils.e(th);
            th.printStackTrace();
            if (activity != null) {
                activity.recreate();
            }
        }
    }

    public void release() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            // Nulling the field lets a second release() pass harmlessly, but decode() after
            // release throws NullPointerException.
            mCodec = null;
        }
    }


    private void getOutFormat() {
        MediaFormat outputFormat = mCodec.getOutputFormat();
        int colorFormat = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        LogRecordUtils.addLog("MediaCodec colorFormat:" + colorFormat);
        switch (colorFormat) {
        }
    }

    public void setYuvDataCallBackInterface(Define.YUVDataCallBackInterface yuvDataCallBackInterface) {
        this.yuvDataCallBackInterface = yuvDataCallBackInterface;
    }

    public void decode(byte[] data) {
        // If no input buffer frees up within the timeout, this chunk is dropped without notice.
        int inputBufferId = mCodec.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
        if (inputBufferId >= 0) {
            ByteBuffer inputBuffer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = mCodec.getInputBuffer(inputBufferId);
            } else {
                inputBuffer = mCodec.getInputBuffers()[inputBufferId];
            }
            if (inputBuffer != null) {
                inputBuffer.clear();
                // Throws BufferOverflowException if data is larger than the input buffer's
                // capacity.
                inputBuffer.put(data, 0, data.length);
                mCodec.queueInputBuffer(inputBufferId, 0, data.length, 0, 0);
            }
        }
        int outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        // Negative ids end the loop: try-again, format-changed and buffers-changed. Output left
        // behind is read on the next decode() call.
        while (outputBufferId >= 0) {
            ByteBuffer outputBuffer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                outputBuffer = mCodec.getOutputBuffer(outputBufferId);
            } else {
                outputBuffer = mCodec.getOutputBuffers()[outputBufferId];
            }
            if (outputBuffer != null) {
                outputBuffer.position(0);
                // Position 0 with limit offset+size copies the frame from the buffer start,
                // including any bytes before offset.
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                byte[] out = new byte[outputBuffer.remaining()];
                outputBuffer.get(out);
                if (yuvDataCallBackInterface != null)
                    yuvDataCallBackInterface.update(out);

                // render is false because no surface was configured. The buffer goes back to the
                // codec only after its bytes were copied out.
                mCodec.releaseOutputBuffer(outputBufferId, false);
                outputBuffer.clear();

            }
            outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
        }
    }


}
