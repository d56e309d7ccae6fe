/*
 * Checks whether a path exists and reads a whole file as UTF-8 text, wrapping an IOException in a
 * UnifyException that names the file.
 */
package com.cytetor.common.util;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * @return 文件是否存在
     */
    public static boolean exists(String file) {
        // Also true for directories, not only regular files.
        return new File(file).exists();
    }

    /**
     * @return 以UTF-8读取的文件全部内容
     */
    public static String read(String file) {
        try {
            // The whole file is loaded into memory at once.
            return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "读取文件[" + file + "]失败", e);
        }
    }
}
