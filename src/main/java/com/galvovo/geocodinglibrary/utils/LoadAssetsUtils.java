/*
 * Reads an asset file as UTF-8 text into one string, returning null if it cannot be opened or
 * read.
 */
package com.galvovo.geocodinglibrary.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoadAssetsUtils {

    public static String getString(Context context, String fileName){

        StringBuilder builder = new StringBuilder();
        AssetManager manager = context.getAssets();

        // Lines are joined without their line breaks, so a file holding "a" and "b" on two lines
        // comes back as "ab"; try-with-resources closes the stream on both paths.
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(manager.open(fileName), "utf-8"))) {

            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return builder.toString();
    }
}
