/*
 * Stand-in for the video SDK's PlayInfo (outside code, not on Maven Central): the static state the
 * app reads about the connected device. The defaults describe one plain device (a 1280x720 UDP
 * camera, transMode 0); system properties switch them so that a run or a test can take the other
 * paths (see README, "Settings"). targetIpAddr is the drone's address: the `drone.host` setting,
 * 172.16.10.1 (the drone's own address) when it is not set.
 */
package com.fh.lib;

import com.valdelix.baselibrary.model.ScreenScaleType;

public class PlayInfo {

    public enum DeviceType {
        UDP_720, UDP_1080, UDP_2K, UDP_2_7K, UDP_4K, I_1080, HZ_5G_1080_1, HI2K, HI25K, HI4K,
        FH8856_8812cu_4000_1280, VGA2, VGA2_872AT_640_640, VGA2_872ET_320_320,
        Mr100_8801_2048_2048, Mr100_8801_4000_1280, Mr100_8801_4000_1920, Mr100_8801_4000_2048,
        Mr100_ssv6x5x_2048_2048, Mr100_ssv6x5x_4000_1280, Mr100_ssv6x5x_4000_1920, Mr100_ssv6x5x_4000_2048
    }

    public enum DeviceId {
        _872_720(60), _872_DOUBLE_CAMERA(61), _8626_5G_8801_8603_1080P(62);

        private final int id;

        DeviceId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum Band {
        _8822CS_58G_202(202);

        private final int id;

        Band(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum MRDirection {NONE, POSITIVE, REVERSE}

    public static String targetIpAddr = System.getProperty("drone.host", "172.16.10.1");
    /** 0: the UDP control link only; 1: also the TCP command link on 8888. */
    public static int transMode = Integer.getInteger("playinfo.transMode", 0);
    /** 0: no recording; 7: MJPEG/RTSP through the ijk player; 10/11: JPEG frames; others: I420. */
    public static int udpDevType = Integer.getInteger("playinfo.udpDevType", 1);
    public static DeviceType deviceType = DeviceType.valueOf(System.getProperty("playinfo.deviceType", "UDP_720"));
    public static int deviceId = Integer.getInteger("playinfo.deviceId", 0);
    public static int bandId = Integer.getInteger("playinfo.bandId", 0);
    public static int pixelId = Integer.getInteger("playinfo.pixelId", 20);
    public static String firmwareVer = System.getProperty("playinfo.firmware", "V1.0.0");
    public static String firVersion = firmwareVer;
    public static int frameWidth = Integer.getInteger("playinfo.width", 1280);
    public static int frameHeight = Integer.getInteger("playinfo.height", 720);
    public static int frameRate = Integer.getInteger("playinfo.frameRate", 25);
    public static int doubleCameraType = Integer.getInteger("playinfo.doubleCameraType", 0);
    public static String RTSPUrl = System.getProperty("playinfo.rtspUrl", "rtsp://" + targetIpAddr + ":7070/webcam");
    public static int streamMode = 0;
    public static int frameCacheNum = 0;
    public static int decodeType = 0;
    public static boolean mirror = false;
    public static MRDirection mrDirection = MRDirection.NONE;
    public static ScreenScaleType screenScaleType;
    /** Local playback (VideoPlayH264Activity): a playType other than 0 and the file to play. */
    public static int playType = 0;
    public static String pbRecFilePath;

    private static final boolean IS_5G = Boolean.getBoolean("playinfo.is5G");

    public PlayInfo() {
    }

    public static boolean is5G() {
        return IS_5G || bandId == Band._8822CS_58G_202.getId();
    }

    /** The 872/VGA chips. */
    public static boolean isVGA() {
        return deviceType == DeviceType.VGA2 || deviceType == DeviceType.VGA2_872AT_640_640
                || deviceType == DeviceType.VGA2_872ET_320_320
                || deviceId == DeviceId._872_720.getId() || deviceId == DeviceId._872_DOUBLE_CAMERA.getId();
    }

    public static boolean isMr100() {
        return deviceType != null && deviceType.name().startsWith("Mr100");
    }

    public static String string() {
        return "PlayInfo{target=" + targetIpAddr + " transMode=" + transMode + " udpDevType=" + udpDevType
                + " deviceType=" + deviceType + " deviceId=" + deviceId + " bandId=" + bandId + " pixelId=" + pixelId
                + " firmware=" + firmwareVer + " " + frameWidth + "x" + frameHeight + "@" + frameRate
                + " streamMode=" + streamMode + "}";
    }
}
