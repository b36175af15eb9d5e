package et.song.utils;

import android.content.Context;

import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.sdk.JNIManage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The hand-gesture detector's model file: copied out of the assets into the app's files folder,
 * where the native detector reads it, and its path handed to the detector.
 */
public class HandRecUtils {

    public static final String HAND_MODEL = "hand_model.txt";

    public static void initHandFile(Context context) {
        File file = new File(context.getFilesDir(), HAND_MODEL);
        try (InputStream in = context.getAssets().open(HAND_MODEL); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            LogUtils.e("hand model not copied", e);
            return;
        }
        JNIManage.initHandFilePath(file.getAbsolutePath());
    }
}
