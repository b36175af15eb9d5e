/*
 * Both public methods turn every file into a file Uri and send them in one multiple-send intent,
 * through the system chooser. They differ only in the MIME type they set.
 */
package com.bravetra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends album files to other apps: one ACTION_SEND_MULTIPLE with every file's Uri, through the
 * system chooser.
 */
public class ShareUtils {

    public static void shareMultipleImage(Context context, List<File> files) {
        shareMultiple(context, files, "image/*");
    }

    public static void shareMultipleVideo(Context context, List<File> files) {
        shareMultiple(context, files, "video/*");
    }

    private static void shareMultiple(Context context, List<File> files, String type) {
        // One Uri per file, in list order; an empty list still opens the chooser with an empty
        // stream list.
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType(type);
        // The chooser is titled "share", and the call starts it from the given context.
        context.startActivity(Intent.createChooser(intent, "share"));
    }
}
