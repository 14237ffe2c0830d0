/*
 * Extracts zip archives into a directory, either synchronously from a file path or on a background
 * thread from a stream that reports its outcome through a Handler. Both paths pass every entry
 * name through resolveEntryPath before creating files or folders. Both copy entry data with a
 * reused 1 MB buffer. Two name lists let callers decide, by exact file name, whether an archive
 * needs extracting and whether a target directory should be created.
 */
package com.zalvidor.shentu.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

    //不需要解压的文件
    private static final String[] File_NOT_NEED_UNZIP = {"map.zip", "map45.zip", "map60.zip","map61.zip","GUILayout.zip","GUIScript.zip","tex.zip"};
    //解压时不需要创建解压目录的名称
    private static final String[] NOT_CREAT_DIR = {"resource","resource2","resource3","resource4"};

    public static int progressValue = 0;

    /**
     * Returns the joined, non-canonical path, but throws when its canonical form leaves the output
     * directory. Example: base /data/out with entry ../x resolves to /data/x, which lacks the
     * /data/out/ prefix, so it throws. Appending the separator keeps /data/outer from passing as
     * inside /data/out.
     */
    private static String resolveEntryPath(String pOutputDirectory, String pEntryName) throws IOException {
        String aEntryPath = pOutputDirectory + File.separator + pEntryName;
        String aBasePath = new File(pOutputDirectory).getCanonicalPath();
        String aTargetPath = new File(aEntryPath).getCanonicalPath();
        String aBasePrefix = aBasePath.endsWith(File.separator) ? aBasePath : aBasePath + File.separator;
        if (!aTargetPath.equals(aBasePath) && !aTargetPath.startsWith(aBasePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + pEntryName);
        }
        return aEntryPath;
    }

    public static boolean unZip(String pZipFile, String pOutputDirectory, boolean pIsCreateSubDir) {

        File aOutputDir = FileUtil.createDir(pOutputDirectory);
        if (aOutputDir == null) {
            return false;
        }

        try (InputStream aInputStream = new FileInputStream(pZipFile);
             ZipInputStream aInputZip = new ZipInputStream(aInputStream)) {
            ZipEntry aZipEntry = aInputZip.getNextEntry();
            byte aData[] = new byte[1024 * 1024];

            // The subfolder is added only when the first entry is a file. An archive whose first
            // entry is a directory extracts straight into the output directory.
            if (aZipEntry != null && !aZipEntry.isDirectory()) {
                // The kept leading "/" lets the appended name form a subfolder: /sd/map.zip gives
                // /map, so the output becomes <output>/map. A path without "/" or a name without
                // "." makes substring throw, and the method returns false.
                String aJustZipName = pZipFile.substring(pZipFile.lastIndexOf("/"));
                String aDirName = aJustZipName.substring(0, aJustZipName.lastIndexOf("."));

                if (pIsCreateSubDir) {
                    pOutputDirectory += aDirName;

                    File aInnerDirFile = FileUtil.createDir(pOutputDirectory);
                    if (aInnerDirFile == null) {
                        return false;
                    }
                }
            }

            while (aZipEntry != null) {
                if (!aZipEntry.isDirectory()) {
                    File aTmpFile = FileUtil.createFile(resolveEntryPath(pOutputDirectory, aZipEntry.getName()));
                    //生成文件
                    try (FileOutputStream aOutputStream = new FileOutputStream(aTmpFile)) {
                        int aCount = 0;
                        // read returns -1 at the end of the current entry, ending the copy for
                        // that entry only.
                        while ((aCount = aInputZip.read(aData)) > 0) {
                            aOutputStream.write(aData, 0, aCount);
                        }
                    }
                } else {
                    //生成目录
                    FileUtil.createDir(resolveEntryPath(pOutputDirectory, aZipEntry.getName()));
                }
                aZipEntry = aInputZip.getNextEntry();
            }
        } catch (Exception e) {
            // Any failure stops extraction and returns false. Files already written stay on disk.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as the worker thread starts. Completion is signalled by a message with
     * what=1 and obj=pZipbaseName. On failure the error is logged and what=0 is sent instead.
     */
    public static boolean unZip(final InputStream pInputStream, final String pOutputDirectory, final String pZipbaseName, final Handler handler) {
        // The directory is created even when the stream is null and false is returned.
        File aOutputDir = FileUtil.createDir(pOutputDirectory);
        if (aOutputDir == null) {
            return false;
        }

        if (pInputStream == null)
            return false;

        progressValue = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the ZipInputStream also closes pInputStream, so the stream is closed on
                // both the success and the failure path.
                try (ZipInputStream aInputZip = new ZipInputStream(pInputStream)) {
                    String outputDirectory = pOutputDirectory;
                    ZipEntry aZipEntry = aInputZip.getNextEntry();
                    byte aData[] = new byte[1024 * 1024];

                    while (aZipEntry != null) {
                        if (!aZipEntry.isDirectory()) {
                            File aTmpFile = FileUtil.createFile(resolveEntryPath(outputDirectory, aZipEntry.getName()));
                            //生成文件
                            try (FileOutputStream aOutputStream = new FileOutputStream(aTmpFile)) {
                                int aCount = 0;
                                while ((aCount = aInputZip.read(aData)) > 0) {
                                    aOutputStream.write(aData, 0, aCount);
                                }
                            }
                        } else {
                            //生成目录
                            FileUtil.createDir(resolveEntryPath(outputDirectory, aZipEntry.getName()));
                        }
                        aZipEntry = aInputZip.getNextEntry();
                    }
                    aInputZip.close();
                    pInputStream.close();

                    //通过handler通知解压完成
                    Message msg = new Message();
                    msg.obj = pZipbaseName;
                    msg.what = 1;
                    // The message is processed on the handler's looper thread, not on this worker
                    // thread.
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    CommonUtil.printExceptionInfo(e);
                    //通知解压失败
                    handler.sendMessage(handler.obtainMessage(0, pZipbaseName));
                }
            }
        }).start();

        return true;
    }

    /**
     * This is an exact, case-sensitive match on the bare file name. "map.zip" returns false, while
     * "Map.zip" or "a/map.zip" returns true.
     */
    public static boolean isNeedUnzip(String fileName) {
        for (int i = 0; i < File_NOT_NEED_UNZIP.length; i++) {
            if (fileName.equals(File_NOT_NEED_UNZIP[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same exact-match rule applies: "resource2" returns false, and any other name returns
     * true.
     */
    public static boolean isCreateDir(String fileName) {
        for (int i = 0; i < NOT_CREAT_DIR.length; i++) {
            if (fileName.equals(NOT_CREAT_DIR[i])) {
                return false;
            }
        }
        return true;
    }
}
