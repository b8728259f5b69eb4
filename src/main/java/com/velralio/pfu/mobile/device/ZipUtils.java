/*
 * Writes the listed files into one zip archive at the output path. Each file becomes a top-level
 * entry named by its own file name, with its folders dropped. Any failure, including a missing
 * input file, is rethrown as a RuntimeException.
 */
package com.velralio.pfu.mobile.device;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩相关工具
 */

public abstract class ZipUtils {
    /**
     * 压缩文件
     *
     * @param filePaths     待压缩的文件路径
     * @param zipOutputPath 压缩后的文件输出路径
     */
    public static void zipFiles(List<String> filePaths, String zipOutputPath) {
        try (FileOutputStream fos = new FileOutputStream(zipOutputPath);
             ZipOutputStream zipOut = new ZipOutputStream(fos)) {
            // 对每个需要压缩的文件
            for (String filePath : filePaths) {
                FileInputStream fis = new FileInputStream(filePath);
                ZipEntry zipEntry = null;

                // java.nio.file.Paths exists from API 26 (O). Older devices take the text after
                // the last separator instead, so /a/b/c.jpg gives c.jpg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Path path = Paths.get(filePath);
                    zipEntry = new ZipEntry(path.getFileName().toString());
                } else {
                    String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                    if (!TextUtils.isEmpty(fileName)) {
                        zipEntry = new ZipEntry(fileName);
                    }
                }
                // putNextEntry closes the previous entry itself, so one closeEntry after the loop
                // is enough. Two inputs with the same file name make it throw a ZipException for
                // the duplicate entry.
                zipOut.putNextEntry(zipEntry);

                // 写入文件内容
                byte[] bytes = new byte[1024];
                int length;
                // read returns -1 at the end of the file, which ends the copy; data moves through
                // a 1024-byte buffer.
                while ((length = fis.read(bytes)) > 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }
            zipOut.closeEntry();
            zipOut.close();
            fos.close();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
