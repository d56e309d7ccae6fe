/*
 * Null-or-empty check; a whitespace-only string counts as non-empty.
 */
package com.cytetor.common.util;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * @return 字符串为null或""时返回true
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
