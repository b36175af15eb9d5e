/*
 * Static helpers that decode an image file into a Bitmap and grab one frame of a video file to use
 * as its thumbnail.
 */
package com.bravetra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

public class BitmapUtils {

    public static Bitmap loadFile(String url){
        return BitmapFactory.decodeFile(url);
    }

    /**
     * Returns a frame picked by the retriever, or null when the path cannot be opened or read; the
     * finally block releases the retriever on both paths, after the return value has been taken.
     */
    public static Bitmap getVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
