/*
 * Holds album-wide configuration in public static fields that adapters and fragments read
 * directly, so they use whatever values are set at the moment they read them. The overloads build
 * on one another: the six-argument form adds the file-name flag to the five-argument one. The
 * grid-flag form also sets gridVideo but passes null for the RTSP and hardware-decoding player
 * classes. Nothing is validated, so null classes are stored as given.
 */
package com.bravetra.entity;

import java.util.Locale;

public class Setting {

    public static Class rtspPlayActivity;
    public static Class mp4PlayActivity;
    public static Class h264PlayActivity;
    public static Class mjMp4PlayActivity;
    public static Locale locale;
    /**
     * Read once in each grid view holder's constructor, so a change affects only view holders
     * created afterwards.
     */
    public static boolean showImageName;
    public static boolean gridVideo;
    /**
     * No init overload assigns savePath, yet both fragments build a File from it on every scan.
     * new File(null) throws NullPointerException, so savePath has to be assigned separately before
     * the first refresh.
     */
    public static String savePath;

    /**
     * 初始化相册相关配置
     *
     * @param locale              当前语言
     * @param rtspPlayActivity    rtsp直连播放视频时所使用的播放器
     * @param mp4PlayActivity     mp4文件播放所使用的播放器
     * @param mjMp4PlayActivity   播放mp4文件所使用的播放器(硬解)
     * @param h264PlayActivity    h264、avi、mov文件播放所使用的播放器
     */
    public static void init(Locale locale, Class rtspPlayActivity, Class mp4PlayActivity, Class mjMp4PlayActivity,
                            Class h264PlayActivity) {
        Setting.locale = locale;
        Setting.rtspPlayActivity = rtspPlayActivity;
        Setting.mp4PlayActivity = mp4PlayActivity;
        Setting.mjMp4PlayActivity = mjMp4PlayActivity;
        Setting.h264PlayActivity = h264PlayActivity;
    }

    /**
     * 初始化相册相关配置
     *
     * @param locale              当前语言
     * @param rtspPlayActivity           rtsp直连播放视频时所使用的播放器
     * @param mp4PlayActivity            mp4文件播放所使用的播放器
     * @param mjMp4PlayActivity          播放mp4文件所使用的播放器(硬解)
     * @param h264PlayActivity           h264、avi、mov文件播放所使用的播放器
     * @param showImageName       是否在图片下面显示文件名
     */
    public static void init(Locale locale, Class rtspPlayActivity, Class mp4PlayActivity, Class mjMp4PlayActivity,
                            Class h264PlayActivity, boolean showImageName) {
        init(locale, rtspPlayActivity, mp4PlayActivity, mjMp4PlayActivity, h264PlayActivity);
        Setting.showImageName = showImageName;
    }

    /**
     * 初始化相册相关配置
     *
     * @param locale              当前语言
     * @param mp4PlayActivity            mp4文件播放所使用的播放器
     * @param h264PlayActivity           h264、avi、mov文件播放所使用的播放器
     * @param showImageName       是否在图片下面显示文件名
     * @param gridVideo           是否以网格形式显示视频列表(false 显示列表)
     */
    public static void init(Locale locale, Class mp4PlayActivity, Class h264PlayActivity, boolean showImageName,
                            boolean gridVideo) {
        // Delegates with null for the RTSP and hardware-decoding players. After this overload,
        // Setting.rtspPlayActivity and Setting.mjMp4PlayActivity are null even if an earlier init
        // had set them.
        init(locale, null, mp4PlayActivity, null, h264PlayActivity);
        Setting.showImageName = showImageName;
        Setting.gridVideo = gridVideo;
    }


}
