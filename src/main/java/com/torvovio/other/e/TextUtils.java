/*
 * Tells whether text is null or has no characters, treating both as empty.
 */
package com.torvovio.other.e;

/**
 * 文本工具
 */
public class TextUtils {

    /**
     * 判断文本是否为空
     *
     * @param str 文本
     * @return null 或长度为 0 时返回 true
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

}
