/*
 * Gathers the regular files of a folder and its hidden counterpart into one list, in a stable
 * order that callers can step through.
 */
package com.ralleto.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileFinder {

    /**
     * The files of the folder and of its hidden counterpart, folders left out: each folder's files
     * sorted by name, the visible folder's first. A missing folder adds nothing.
     */
    public static ArrayList<File> findFiles(String folder, String hiddenFolder) {
        ArrayList<File> found = new ArrayList<>();
        for (String path : new String[]{folder, hiddenFolder}) {
            File[] files = new File(path).listFiles();
            if (files == null) {
                continue;
            }
            // File compares whole paths, and here every entry shares one parent, so a.mp4 sorts
            // before b.jpg.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    found.add(file);
                }
            }
        }
        return found;
    }
}
