package com.ralnotor.troposphere.utils;

import android.content.Context;

import java.io.File;

/**
 * Files the app hands to other apps through its FileProvider (res/xml/file_paths.xml).
 */
public class IOUtil {

    /**
     * The documents folder, or a folder inside it, made when missing.
     */
    public static File getDocumentDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "documents");
        if (name != null) {
            dir = new File(dir, name);
        }
        dir.mkdirs();
        return dir;
    }
}
