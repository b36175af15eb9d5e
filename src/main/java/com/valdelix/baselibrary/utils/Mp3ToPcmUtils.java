/*
 * Decodes the first audio track of a file and writes the decoded bytes straight to an output file,
 * running once on its own thread. The constructor opens the extractor, codec and output stream.
 * run returns at once if the codec or the stream could not be created. Otherwise it feeds and
 * drains the codec until the end-of-stream flag comes out, then closes the file and releases both
 * objects. No header is written, only the bytes the codec outputs.
 */
package com.valdelix.baselibrary.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Mp3ToPcmUtils extends Thread {

    private MediaCodec mediaDecode;
    private MediaExtractor mediaExtractor;
    private FileOutputStream fileOutputStream;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo decodeBufferInfo;
    private boolean decode = true;
    private String filePath;


    public Mp3ToPcmUtils(String filePath, String outputPath) {
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(filePath);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);
                    mediaDecode = MediaCodec.createDecoderByType(mime);
                    mediaDecode.configure(format, null, null, 0);
                    break;
                }
            }
            // Opened only after the track search, so if setDataSource or codec creation throws,
            // this line is skipped and the stream stays null.
            fileOutputStream = new FileOutputStream(outputPath);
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
        if (mediaDecode == null || fileOutputStream == null) {
            return;
        }
        LogUtils.i("-----开始解码----");

        try {
            // Starts at 1 so the loop's first test passes before anything is read.
            int sampleSize = 1;

            // Ends only when the extractor has run dry (sampleSize not above zero) and the last
            // dequeued output carried the end-of-stream flag. decodeBufferInfo is refilled by each
            // dequeueOutputBuffer.
            while (sampleSize > 0 || (decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                int inputBufferIndex = mediaDecode.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    if (sampleSize > 0) {
                        mediaDecode.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0, 0);
                        mediaExtractor.advance();
                    } else {
                        // Queues an empty buffer marked end of stream so the codec emits its
                        // remaining output and then the flag the loop waits for.
                        mediaDecode.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        LogUtils.i("数据取完啦");
                    }
                }

                int outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
                while (outputIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputIndex];
                    if(decodeBufferInfo.size != 0){
                        // Copies exactly size bytes from the buffer's current position before the
                        // buffer is released back to the codec.
                        byte[] outData = new byte[decodeBufferInfo.size];
                        outputBuffer.get(outData);
                        fileOutputStream.write(outData);
                    }
                    mediaDecode.releaseOutputBuffer(outputIndex, false);
                    outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
                }
            }

            LogUtils.i("----解码完成---");

            // These closes and releases sit inside the try, so they run only when the loop
            // finishes without an IOException.
            fileOutputStream.flush();
            fileOutputStream.close();
            mediaExtractor.release();
            mediaDecode.stop();
            mediaDecode.release();
        }catch (IOException e){
            e.printStackTrace();
        }

    }
}
