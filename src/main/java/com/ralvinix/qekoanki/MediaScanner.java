/*
 * Lists the files placed directly in the fixed /sdcard/Movies/ folder whose lower-cased names end
 * in one of the VIDEO_EXT extensions. Subfolders are not searched. A missing or unreadable folder
 * gives an empty list.
 */
package com.ralvinix.qekoanki;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    private static final String[] VIDEO_EXT = {
            ".mp4", ".mkv", ".avi", ".mov"
    };

    public static List<File> scanMovies() {
        List<File> result = new ArrayList<>();

        File moviesDir = new File("/sdcard/Movies/");
        if (!moviesDir.exists()) return result;

        Log.d("TAG", "scanMovies: ");
        File[] files = moviesDir.listFiles();
        if (files == null) return result;

        for (File f : files) {
            if (!f.isFile()) continue;

            // Lower-casing uses the default locale.
            String name = f.getName().toLowerCase();

            boolean isVideo = false;
            // The first matching extension ends the loop; for example "Trip.MOV" becomes
            // "trip.mov" and matches ".mov".
            for (String ext : VIDEO_EXT) {
                Log.d("TAG", "scanMovies: "+name);
                if (name.endsWith(ext)) {
                    isVideo = true;
                    break;
                }
            }
            if (!isVideo) continue;

            result.add(f);
        }

        return result;
    }
}
