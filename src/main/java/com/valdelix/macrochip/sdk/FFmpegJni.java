/*
 * Static bridge to native code that loads FHComponent and then FFmpeg-xs when the class first
 * initializes.
 */
package com.valdelix.macrochip.sdk;

public class FFmpegJni {
    static {
        System.loadLibrary("FHComponent");
        System.loadLibrary("FFmpeg-xs");
    }
    public native static String getVersion();

    public static native int addBgMusic(String pathVideo, String pathAudio, String outputFile);
}
