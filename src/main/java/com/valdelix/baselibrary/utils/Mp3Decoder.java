/*
 * Decodes the first audio track of a file on its own thread and hands each non-empty decoded chunk
 * to a listener, pacing itself by how many bytes it has produced. The constructor sets up the
 * extractor and codec and starts the codec, so only the thread needs starting, and setListeners
 * must come first because onDecode is called on every non-empty output. run keeps feeding and
 * draining the codec until stopDecode clears the flag, then releases both objects.
 */
package com.valdelix.baselibrary.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Mp3Decoder extends Thread {

    private MediaCodec mediaDecode;
    private MediaExtractor mediaExtractor;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo decodeBufferInfo;
    private boolean decode = true;
    private String filePath;
    private OnDecodeListeners listeners;

    private long readSize;//每秒读取到的字节大小
    private long lastReadTime;//上一次读取数据的时间
    private long READ_MAX_SIZE = 176400;//最大读取字节大小
    private int bufferCount = 0;


    public Mp3Decoder(String filePath) {
        this.filePath = filePath;
        initMediaDecode();
    }



    /**
     * Selects the first track whose MIME type starts with "audio". If none is found or setup
     * throws, decode is set false, so run skips its loop and only releases the extractor.
     */
    private void initMediaDecode() {
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(filePath);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                LogUtils.i("format", format.toString());
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);
                    mediaDecode = MediaCodec.createDecoderByType(mime);
                    mediaDecode.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //解码器创建失败
        if (mediaDecode == null) {
            LogUtils.i("create mediaDecode failed");
            decode = false;
        }else{
            decode = true;
            mediaDecode.start();
            inputBuffers = mediaDecode.getInputBuffers();
            outputBuffers = mediaDecode.getOutputBuffers();
            decodeBufferInfo = new MediaCodec.BufferInfo();
        }

    }

    @Override
    public void run() {
        super.run();

        while (decode){

            //最大字节读取量大于1秒时暂停读取
            if (readSize >= READ_MAX_SIZE){
                long now = System.currentTimeMillis();//毫秒
                long pauseTime = now - lastReadTime;
                if (pauseTime > 1000){
                    //间隔时间也大于1s
                    LogUtils.i("一秒数据", readSize, bufferCount);
                    lastReadTime = now;
                    readSize = 0L;
                    bufferCount = 0;
                }
                continue;
            }

            // Waits up to 10 ms (10000 µs) for a free input slot; if none is free, this pass only
            // drains output.
            final int inputBufferIndex = mediaDecode.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize > 0) {
                    mediaDecode.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0, 0);
                    mediaExtractor.advance();
                } else {
                    // An empty read means the extractor is exhausted, so an empty buffer flagged
                    // end of stream is queued. The outer loop still runs until stopDecode.
                    mediaDecode.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    LogUtils.i("数据取完啦");
                }
            }

            int outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
            // Drains every output buffer that becomes ready within 10 ms. Any negative index,
            // including the codec's status codes, ends the inner loop.
            while (outputIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputIndex];
                readSize += decodeBufferInfo.size;
                if(decodeBufferInfo.size != 0){
                    bufferCount++;

                    // The buffer goes back to the codec right after this call, so the listener
                    // must copy what it needs before returning.
                    listeners.onDecode(decodeBufferInfo.size, outputBuffer);
                }

                mediaDecode.releaseOutputBuffer(outputIndex, false);
                outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
            }
        }

        mediaExtractor.release();
        if (mediaDecode != null) {
            mediaDecode.stop();
            mediaDecode.release();
        }
    }

    public void stopDecode(){
        // The flag is read only at the top of each pass, so the thread finishes its current pass
        // and then releases the extractor and codec itself.
        this.decode = false;
    }



    public void setListeners(OnDecodeListeners listeners) {
        this.listeners = listeners;
    }

    public interface OnDecodeListeners{
        void onDecode(int size, ByteBuffer byteBuffer);
    }
}
