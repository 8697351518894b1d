package com.selranex.socketjw;

import java.io.File;
import java.nio.file.Files;

public final class RequestTracker {

    private RequestTracker() {
    }

    /**
     * Deletes the files in dir, its subdirectories too when recurse is set (links are removed, not
     * followed), and then dir itself, which only goes when it ended up empty.
     */
    public static void deleteDirectory(File dir, boolean recurse) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                    if (recurse) {
                        deleteDirectory(f, true);
                    }
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }
}
