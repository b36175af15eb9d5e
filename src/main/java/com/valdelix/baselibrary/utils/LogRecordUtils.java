/*
 * Keeps an in-memory text log and appends it to a file in a "Logcat" folder under the app's
 * external cache directory. The static block picks that file once, when the class is first used.
 * addLog collects entries in a shared buffer and calls save once the buffer reaches 1000
 * characters, and save appends the buffer to the file and empties it. getFiles and toString list
 * the stored logs newest first and read them back as text. Entries still below the threshold reach
 * disk only when a caller invokes save.
 */
package com.valdelix.baselibrary.utils;

import com.bravetra.utils.ObjectUtils;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.ConfigureInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class LogRecordUtils {

    private static String FOLDER_NAME = "Logcat";
    public static String SUFFIX = ".db";
    private final static int SIZE = 1000;

    private static File saveFile;
    /**
     * Pending entries shared by all callers; emptied after every save attempt.
     */
    private static StringBuffer msg = new StringBuffer();

    static {
        SimpleDateFormat sdf;
        // With type 0 the name holds only the day, so every launch on that day appends to one
        // file; any other value adds the time to the second, giving each class load its own file.
        if(ConfigureInfo.LOG_SAVE_TYPE == 0){
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }else{
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
        String name = sdf.format(new Date(System.currentTimeMillis())) + SUFFIX;
        File dirFile = new File(BaseApplication.getInstance().getExternalCacheDir(),FOLDER_NAME);
        if (!dirFile.exists()) {
            // mkdir creates only this last folder, so the cache directory itself must already
            // exist.
            dirFile.mkdir();
        }
        saveFile = new File(dirFile, name);
        if (!saveFile.exists()) {
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static void addLog(String msg){
        addLog(true, msg);
    }

    public static void addLog(boolean printTime, String msg) {

        if(printTime){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            String timestr = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            // A newline goes only between entries, so the first entry after a save starts the
            // buffer with no leading blank line.
            if(!ObjectUtils.isEmpty(LogRecordUtils.msg.toString())){
                LogRecordUtils.msg.append("\n");
            }
            LogRecordUtils.msg.append(timestr).append("   ").append(msg);
        }else{
            if(!ObjectUtils.isEmpty(LogRecordUtils.msg.toString())){
                LogRecordUtils.msg.append("\n");
            }
            LogRecordUtils.msg.append(msg);
        }

        // Example: a buffer at 985 characters, plus a newline and a 14-character entry, reaches
        // 1000 and is written at once.
        if(LogRecordUtils.msg.length() >= SIZE){
            save();
        }
    }

    public static void save() {
        if (saveFile != null) {
            if(msg.length() > 0){
                try {
                    FileWriter fileWriter = new FileWriter(saveFile, true);

                    PrintWriter printWriter = new PrintWriter(fileWriter);
                    printWriter.println(msg);
                    printWriter.flush();
                    fileWriter.flush();
                    printWriter.close();
                    fileWriter.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs even after a failed write, so that batch is dropped rather than retried.
                msg.setLength(0);
            }
        }
    }

    public static File[] getFiles(){
        File dirFile = new File(BaseApplication.getInstance().getExternalCacheDir(),FOLDER_NAME);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        File[] files = dirFile.listFiles();
        // Newest first: a larger lastModified sorts earlier. Every file in the folder is listed,
        // whatever its suffix.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long diff = o1.lastModified() - o2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        return files;
    }

    public static String toString(File file){
        StringBuilder sb = new StringBuilder();
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String tempString;
            // Every line gets a trailing newline; if reading fails, the text read so far is
            // returned.
            while ((tempString = bufferedReader.readLine()) != null) {
                sb.append(tempString).append("\n");
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
