/*
 * Creates directories and files, making missing parents as needed.
 */
package com.zalvidor.shentu.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    public static File createDir(String path) {
        File dir = new File(path);
        // Returns null when the path is not a directory and cannot be made, for example when a
        // plain file already sits there.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static File createFile(String path) throws IOException {
        File file = new File(path);
        // The path needs a parent part; an existing file is returned unchanged.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }
}
