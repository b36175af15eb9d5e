/*
 * Local playback of the video SDK stand-in (FHSDK; VideoPlayH264Activity plays a recording this
 * way): a raw H.264 recording (Annex B elementary stream) is decoded by jcodec and played from its
 * start at PlayInfo.frameRate, as a raw stream carries no time stamps. Each frame goes out as
 * planar I420 through update(w, h) / update(yuv); then the PTS (ms played, as the screen reads
 * getCurrentPts) is set and cb_data(3) sent. The recording's range (µs, 0 to its frame count at
 * that rate) is what Define.PBRecTime reads.
 */
package com.fh.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

final class LocalPlayer {

    /** The range of the recording played last (µs). */
    static volatile long recStart, recStop;

    private LocalPlayer() {
    }

    static void play(FHSDK.Player player, String path) {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            System.err.println("FHSDK: cannot read " + path + ": " + e);
            return;
        }
        int fps = Math.max(1, PlayInfo.frameRate);
        BufferH264ES stream = new BufferH264ES(ByteBuffer.wrap(file));
        int frames = 0;
        while (stream.nextFrame() != null)
            frames++;
        if (frames == 0 || stream.getSps().length == 0)
            return;
        recStart = 0;
        recStop = frames * 1000000L / fps;
        Size size = H264Utils.getPicSize(stream.getSps()[0]);
        // the decoder writes whole 16x16 macroblocks; the frames are cropped to the picture's size
        byte[][] buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
        H264Decoder decoder = new H264Decoder();
        stream = new BufferH264ES(ByteBuffer.wrap(file));
        long start = 0;
        int width = -1, height = -1;
        Packet packet;
        for (int i = 0; !player.stopped && (packet = stream.nextFrame()) != null; i++) {
            Picture picture = decoder.decodeFrame(packet.getData(), buffer);
            if (picture == null)
                continue;
            picture = picture.cropped();
            byte[] yuv = toI420(picture);
            if (i == 0)
                start = System.nanoTime(); // the clock starts with the first frame shown
            long wait = (start + i * 1000000000L / fps - System.nanoTime()) / 1000000;
            if (wait > 0)
                FHSDK.Player.sleep(wait);
            Define.YUVDataCallBackInterface cb = player.update;
            if (cb != null) {
                if (picture.getWidth() != width || picture.getHeight() != height)
                    cb.update(picture.getWidth(), picture.getHeight());
                width = picture.getWidth();
                height = picture.getHeight();
                cb.update(yuv);
            }
            player.pts = (i + 1) * 1000L / fps;
            player.notifyApp(3);
        }
    }

    /** jcodec keeps samples as value - 128; the app wants plain bytes, Y then U then V. */
    private static byte[] toI420(Picture picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] out = new byte[w * h + 2 * (w / 2) * (h / 2)];
        int n = 0;
        for (int plane = 0; plane < 3; plane++) {
            byte[] data = picture.getPlaneData(plane);
            int len = plane == 0 ? w * h : (w / 2) * (h / 2);
            for (int i = 0; i < len; i++)
                out[n++] = (byte) (data[i] + 128);
        }
        return out;
    }
}
