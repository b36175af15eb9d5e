/*
 * Stand-in for the video SDK's Define (outside code, not on Maven Central): the callback
 * interfaces the app implements and the two holder types it names.
 */
package com.fh.lib;

public class Define {

    /** Notifications: 0 photo saved (data = path), 1 save failed, 2 stream info, 3 PTS, 4 I-frame wanted, 5 hide the cover, 6 fly info. */
    public interface CbDataInterface {
        void cb_data(int type, byte[] data, int len);
    }

    /** update(w, h) comes before the frames; each frame is planar I420. */
    public interface YUVDataCallBackInterface {
        void update(byte[] yuv);

        void update(int width, int height);
    }

    /** Undecoded frames (the JPEG frames of udpDevType 10/11). */
    public interface StreamDataCallBackInterface {
        void StreamDataCallBack(int type, int subType, FrameHead frameHead, byte[] data, int len);
    }

    public class FrameHead {
    }

    /** The start and stop time of the local recording being played (µs). */
    public class PBRecTime {
        public long pbStartTime;
        public long pbStopTime;

        public PBRecTime() {
            pbStartTime = LocalPlayer.recStart;
            pbStopTime = LocalPlayer.recStop;
        }
    }
}
