/*
 * Drives HttpClient.post over real sockets and checks its result code per outcome: 0 for a good
 * reply, 1 for a refused connection, 2 when no reply comes in time, 3 for an error status, a bad
 * URL or a failed TLS handshake. One SdkServer on a free port serves most tests; the HTTPS test
 * starts its own.
 */
package com.torvovio.other.g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torvovio.stubs.SdkServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
        // run loops on accept in this thread until close in stopServer makes it end.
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
        // Non-ASCII text checks that the body is sent as UTF-8 and comes back unzipped, since the
        // server gzips the bytes it receives.
        String content = "{\"name\":\"张三\",\"amount\":1}";
        HttpResult result = HttpClient.post(url, headers, content);
        assertEquals(0, result.code);
        // Map equality: result.headers must hold just the two echoed headers, not Content-Encoding
        // or Content-Length.
        assertEquals(headers, result.headers);
        assertArrayEquals(content.getBytes(StandardCharsets.UTF_8), result.body);
    }

    @Test
    public void postWithEmptyContentWritesNothingAndReportsTheErrorStatus() {
        HttpResult result = HttpClient.post(url, headers, "");
        assertEquals(3, result.code);
        assertEquals("响应码:400", result.exception.getMessage());
    }

    @Test
    public void postFailuresGiveTheirCodes() throws Exception {
        int port;
        // Port 0 picks a free port; closing it at once leaves nothing listening there, so the
        // connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpResult refused = HttpClient.post("http://127.0.0.1:" + port + "/", headers, "{}");
        assertEquals(1, refused.code);
        assertTrue(refused.exception instanceof ConnectException);

        // A string with no scheme fails before any connection and also gives 3.
        assertEquals(3, HttpClient.post("no-scheme%zz", headers, "{}").code);
    }

    @Test
    public void postTimesOutWhenTheServerNeverAnswers() throws Exception {
        // The bound socket completes the connect from its backlog but never answers, so post waits
        // out its read timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals(2, HttpClient.post("http://127.0.0.1:" + silent.getLocalPort() + "/", headers, "{}").code);
        }
    }

    @Test
    public void httpsPostTrustsTheSystemStoreAsItIsAtEachCall() throws Exception {
        // 测试时用 keytool 生成 127.0.0.1 的自签名证书
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "store.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        // Unlike SdkServer, this echo is not gzipped.
        https.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
        String httpsUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        try {
            // 系统信任库中没有该证书，握手被拒绝
            assertEquals(3, HttpClient.post(httpsUrl, headers, "{}").code);

            // The server's own store becomes the trust store; this call passes only if post reads
            // these properties anew instead of reusing the first call's trust.
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            HttpResult result = HttpClient.post(httpsUrl, headers, "{\"amount\":1}");
            assertEquals(0, result.code);
            assertArrayEquals("{\"amount\":1}".getBytes(StandardCharsets.UTF_8), result.body);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
            store.delete();
            dir.delete();
        }
    }

}
