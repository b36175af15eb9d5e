/*
 * Global mutable static settings read across the library, for example SUB_CAMERA_SCALE in
 * PixelHelper and exitAppDelayed in ActivityLifecycleListener. exitAppDelayed is the delay in
 * milliseconds passed to sendEmptyMessageDelayed, so the default 0 posts the exit message at once
 * when the last activity stops. Changes take effect at the next read.
 */
package com.valdelix.baselibrary.model;

import com.valdelix.baselibrary.connect.image.RemoteImageHelper;

import java.util.Locale;

public class ConfigureInfo {
    // 是否捕获异常
    public static boolean CAUGHT_EXCEPTION = true;
    public static boolean NETWORK_TRANSPORT_CONTROL = false;
    // 是否需要TCP连接检查
    public static boolean checkTcp = true;
    public static boolean mj720p = false;
    // 版本标记
    @Deprecated
    public static String version = "1.4.5";
    // 当前语言
    public static Locale locale = Locale.getDefault();

    // 远程拍照相机名称与模式
    public static String IMAGE_CAMERA_NAME;
    public static String IMAGE_CAMERA_MODE;
    /**
     * Remote image save type, which stays LOCAL_REMOTE_ORIGINAL unless reassigned.
     */
    public static RemoteImageHelper.SaveType
            IMAGE_SAVE_TYPE = RemoteImageHelper.SaveType.LOCAL_REMOTE_ORIGINAL;

    // 导出日志存放属性
    public static int LOG_SAVE_TYPE;

    // 导出日志是否需要删除按钮
    public static boolean LOG_SHOW_DELETE_ALL = true;

    // 导出日志是否需要输入密码
    public static boolean LOG_SHOW_PASSWORD = false;

    // 子摄像头是否缩放
    public static boolean SUB_CAMERA_SCALE = true;

    public static boolean ORIGINAL_FILTER = true;

    // 最小化退出app时间
    public static int exitAppDelayed = 0;
}
