/*
 * Prints log lines to standard output, errors to standard error, formatting only when arguments
 * are given.
 */
package com.torvovio.utils.log;

/**
 * 日志输出
 */
public class Logger {

    /**
     * 调试日志
     */
    public static void debug(String message) {
        System.out.println(message);
    }

    /**
     * 信息日志，有参数时才格式化
     */
    public static void info(String format, Object... args) {
        System.out.println(format(format, args));
    }

    /**
     * 错误日志，有参数时才格式化
     */
    public static void error(String format, Object... args) {
        System.err.println(format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text prints unchanged, so a % in it is never parsed as a pattern.
        return args.length == 0 ? format : String.format(format, args);
    }

}
