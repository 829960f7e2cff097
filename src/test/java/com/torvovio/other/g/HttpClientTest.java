package com.torvovio.other.g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovio.stubs.SdkServer;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * http请求测试，对端为 SDK 服务器的替身
 */
public class HttpClientTest {

    private static SdkServer server;
    private static String url;
    private static final Map<String, String> headers = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SdkServer(0);
        new Thread(server).start();
        url = "http://127.0.0.1:" + server.getPort() + "/";
        headers.put("nonceStr", "a1b2c3");
        headers.put("signature", "SIG==");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void postSendsBodyAndHeadersAndUnzipsTheAnswer() {
        String content = "{\"name\":\"张三\",\"amount\":1}";
        HttpResult result = HttpClient.post(url, headers, content);
        assertEquals(0, result.code);
        assertEquals(headers, result.headers);
        assertArrayEquals(content.getBytes(StandardCharsets.UTF_8), result.body);
    }

    @Test
    public void postWithEmptyContentWritesNothingAndKeepsAnErrorStatusEmpty() {
        HttpResult result = HttpClient.post(url, headers, "");
        assertEquals(0, result.code);
        assertTrue(result.headers.isEmpty());
        assertEquals(0, result.body.length);
    }

    @Test
    public void postFailuresGiveTheirCodes() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpResult refused = HttpClient.post("http://127.0.0.1:" + port + "/", headers, "{}");
        assertEquals(1, refused.code);
        assertTrue(refused.exception instanceof ConnectException);

        assertEquals(3, HttpClient.post("no-scheme%zz", headers, "{}").code);
    }

    @Test
    public void postTimesOutWhenTheServerNeverAnswers() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals(2, HttpClient.post("http://127.0.0.1:" + silent.getLocalPort() + "/", headers, "{}").code);
        }
    }

}
