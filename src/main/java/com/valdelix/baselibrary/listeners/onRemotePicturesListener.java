package com.valdelix.baselibrary.listeners;

import android.graphics.Bitmap;

public interface onRemotePicturesListener {
    /**
     * 远程图片截图成功
     *
     * @param screenshot 截图
     * @param savePath   保存路径
     */
    void onScreenshots(Bitmap screenshot, String savePath);

    /**
     * 远程图片开始下载
     *
     * @param screenshot 截图
     */
    void onStart(Bitmap screenshot);

    /**
     * 远程图片下载成功
     *
     * @param data     图片数据
     * @param fileName 图片名称
     */
    void onSuccess(byte[] data, String fileName);

    /**
     * 远程图片下载进度
     *
     * @param progress 下载进度
     */
    void onProgress(int progress);

}
