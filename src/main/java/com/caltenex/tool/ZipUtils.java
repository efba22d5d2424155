/*
 * Extracts every entry of a zip archive into a directory named after the archive's full path plus
 * "_unzip", so a.zip becomes a.zip_unzip beside it.
 */
package com.caltenex.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.Okio;

public class ZipUtils {

    /**
     * 解压到压缩包旁的 "<文件名>_unzip" 目录，返回该目录
     */
    public static File unZip(File zipFile) throws IOException {
        File destDir = new File(zipFile.getPath() + "_unzip");
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are made for each file, since an archive may hold file
                // entries without their directory entries.
                file.getParentFile().mkdirs();
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    // The source reads only the current entry's bytes, and the zip stream moves on
                    // at the next getNextEntry. A file that already exists is overwritten.
                    sink.writeAll(Okio.source(zis));
                }
            }
        }
        // For an archive with no entries the directory is never created, so the returned File may
        // not exist.
        return destDir;
    }
}
