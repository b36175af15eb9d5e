/*
 * Builds time-stamped paths for photos and recordings under a caller-given directory. It also
 * deletes files together with their MediaStore rows, formats byte counts and asks the media
 * scanner to index new files. The create methods never create the file itself, and names have
 * one-second resolution, so two calls in the same second give the same name. Errors from
 * canonical-path resolution and writing are printed and become a null result or nothing; they are
 * not thrown.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static File createImageFile(String storageDir) {
        // In SimpleDateFormat "sss" is seconds padded to three digits, so second 7 appears as 007.
        // The builders using "ss" write 07.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_" + date + ".jpg";
        // A null storageDir leaves the File without a parent, so getParentFile() returns null and
        // the exists() check throws NullPointerException.
        File file = new File(storageDir, imageFileName);
        //若其父目录不存在，新建多级目录
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * Same naming and directory handling as createImageFile, with a TEST_ prefix.
     */
    public static File createTestImageFile(String storageDir){
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH).format(new Date());
        String imageFileName = "TEST_" + date + ".jpg";
        File file = new File(storageDir, imageFileName);
        //若其父目录不存在，新建多级目录
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public static File createImageVGA2File(String storageDir) {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_VGA2_" + date + ".jpg";
        File file = new File(storageDir, imageFileName);
        //若其父目录不存在，新建多级目录
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public static String createH264VideoFile(String storageDir) {
        // No Locale is passed, so digits follow the default locale, unlike the image names fixed
        // to English.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        String videoFileName = date + ".h264";
        File file = new File(storageDir, videoFileName);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        try {
            // On IOException this returns null, so callers must check the result before use.
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createVideoFile(String storageDir) {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = date + ".mp4";
        File file = new File(storageDir, videoFileName);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String createVideoFileByScale(String storageDir) {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "Video_" + date + ".mp4";
        File file = new File(storageDir, videoFileName);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createVideoFileByGL(String storageDir) {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "GL_" + date + ".mp4";
        File file = new File(storageDir, videoFileName);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createRTSPVideoFile(String storageDir) {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        String videoFileName = date + "RTSP.avi";
        File file = new File(storageDir, videoFileName);
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only a stem, with no directory or extension; callers must supply both.
     */
    public static String createMjVideoFileName(){
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        return date + "MJ";
    }


    /**
     * Unlike the other video builders, this one creates no directories.
     */
    public static String createTimeLapseVideoFile(String storageDir) {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = "TimeLapse_" + date + ".mp4";
        File file = new File(storageDir, videoFileName);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }




    /**
     * mkdir() creates only the last level. If the parent is missing, the directory stays absent
     * and the canonical path is still returned.
     */
    public static String createMjVideoDir(String storageDir){
        File file = new File(storageDir);
        if (!file.exists()){
            //noinspection ResultOfMethodCallIgnored
            file.mkdir();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createMjImageFileName(){
        String date = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        return date + "MJ";
    }

    public static String createMjImageDir(String storageDir){
        File file = new File(storageDir);
        if (!file.exists()){
            //noinspection ResultOfMethodCallIgnored
            file.mkdir();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false both when the file is absent and when delete() fails.
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static boolean deleteImageFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean delete = file.delete();
            // Removes MediaStore image rows whose DATA column starts with this path, so the
            // gallery drops the entry. The method returns the file deletion result, not the row
            // count.
            String where = MediaStore.Images.Media.DATA + " like ?";
            int count = BaseApplication.getInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{file.getPath() + "%"}) ;
            if(count > 0) {
                LogUtils.d("刷新相册成功");
            }
            return delete;
        }
        return false;
    }

    /**
     * Same steps as deleteImageFile, against the video table.
     */
    public static boolean deleteVideoFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean delete = file.delete();
            String where = MediaStore.Video.Media.DATA + " like ?";
            int count = BaseApplication.getInstance().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{file.getPath() + "%"});
            if(count > 0) {
                LogUtils.d("刷新相册成功");
            }
            return delete;
        }
        return false;
    }

    //根据字节长度，计算实际文件大小
    public static String getFileSize(long size) {
        // Pattern "#.00" always gives two decimals: 512 gives "512.00B", 1536 gives "1.50KB", and
        // 5242880 gives "5.00MB".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        // Zero is a special case because "#.00" has no required integer digit and would print
        // ".00".
        if (size == 0) {
            fileSizeString = "0B";
        } else if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    public static void refreshMediaFile(Context context, File file) {

        // Broadcasts a single-file scan request with a file URI built from the File; the scan runs
        // after this returns.
        Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        context.sendBroadcast(intentBc);

    }

    public static void refreshDatabase(final String imgPath) {
        if (TextUtils.isEmpty(imgPath)) return;
        // Scans asynchronously with a null MIME array, so the type comes from the file. The
        // callback only logs.
        MediaScannerConnection.scanFile(
                BaseApplication.getInstance(),
                new String[]{imgPath},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null) {
                            LogUtils.d("刷新相册成功", path, uri.getPath());
                        }
                    }
                });
    }


    /**
     * 保存文件
     *
     * @param path      保存路径
     * @param getBuffer 接收到的帧数据
     */
    public static void saveBytesToFile(final String path, final byte[] getBuffer) {

        // The name is the current time in milliseconds plus .jpg inside path. The directory is not
        // created, so a missing one ends in FileNotFoundException, which is printed like every
        // other error and never reaches the caller.
        File nFile = new File(path + "/" + System.currentTimeMillis() + ".jpg");

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(nFile));
            bos.write(getBuffer); // 将字节流写入文件

            bos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    // close() runs after a failed write too, and its own IOException is printed
                    // rather than thrown.
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }


}
