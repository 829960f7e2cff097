/*
 * Sends one signed POST from the command line: the URL and signature come from the first two
 * arguments, the optional body from the third, and every field of the returned result is printed.
 */
package com.torvovio;

import com.torvovio.other.e.PermissionChecker;
import com.torvovio.other.f.RandomSource;
import com.torvovio.other.g.HttpClient;
import com.torvovio.other.g.HttpResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例：调用方如何使用本SDK
 * 参数：URL SIGNATURE [CONTENT]
 */
public class Example {

    public static void main(String[] args) {
        System.out.println("permissions: " + PermissionChecker.Holder.INSTANCE.permissions);

        Map<String, String> headers = new HashMap<>();
        // A fresh nonce per run: a random long in hex, 1 to 16 digits, so 255 would give ff.
        headers.put("nonceStr", Long.toHexString(RandomSource.random.nextLong()));
        headers.put("signature", args[1]);
        HttpResult result = HttpClient.post(args[0], headers, args.length > 2 ? args[2] : "");

        System.out.println("code: " + result.code);
        System.out.println("headers: " + result.headers);
        System.out.println("body: " + (result.body == null ? null : new String(result.body, StandardCharsets.UTF_8)));
        System.out.println("exception: " + result.exception);
    }

}
