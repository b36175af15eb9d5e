/*
 * Reads a text asset as UTF-8 and returns its lines joined without line breaks.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoadAssetsUtils {
    /**
     * "a\nb" comes back as "ab". On an I/O error, whatever was read so far is returned, or an
     * empty string.
     */
    public static String getString(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        //获取assets资源管理器
        AssetManager assetManager = context.getAssets();
        //通过管理器打开文件并读取
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName), "utf-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
