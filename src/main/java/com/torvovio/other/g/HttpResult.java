/*
 * Carries one request's outcome: either a failure code with its exception, or the kept response
 * headers and raw body with code left at 0.
 */
package com.torvovio.other.g;

import java.util.Map;

public class HttpResult {
    public Map<String, String> headers;
    public byte[] body;
    public int code = 0;  // 0:成功  1:连接异常  2:超时  3:其他异常
    public Exception exception;

    public HttpResult(int code, Exception exception) {
        this.code = code;
        this.exception = exception;
    }

    public HttpResult(Map<String, String> headers, byte[] body) {
        this.headers = headers;
        this.body = body;
    }
}
