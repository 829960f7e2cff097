/*
 * Sends POST requests over HTTP or HTTPS and turns every outcome into an HttpResult instead of
 * throwing. post picks a setup path by URL scheme: both set shared headers and timeouts through
 * setCommonHeaders, and the HTTPS path also installs a socket factory whose trust manager is an
 * HttpClient instance handing each certificate check to the platform default. After connecting,
 * post writes the body, and on status 200 keeps only the nonceStr and signature response headers
 * and reads the body, inflating it when gzip-encoded. All configuration must happen before
 * connect.
 */
package com.torvovio.other.g;

import com.torvovio.core.SDKConfig;
import com.torvovio.other.e.TextUtils;
import com.torvovio.utils.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * http请求
 */
public class HttpClient implements X509TrustManager {
    /**
     * Fetches the platform default verifier on each call and delegates to it, so whatever default
     * is set at check time decides the match.
     */
    public static HostnameVerifier hv = new HostnameVerifier() {
        public boolean verify(String urlHostName, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
        }
    };

    /**
     * 发起post请求
     *
     * @param urlAddress url地址
     * @param headers    请求头
     * @param content    发送内容
     */
    public static HttpResult post(String urlAddress, Map<String, String> headers, String content) {
        Logger.debug("请求地址：" + urlAddress);
        Logger.debug("请求报文头：" + headers);
        Logger.debug("请求报文体：" + content);

        // Returned only on a 200 status. Any other status gives code 3.
        Map<String, String> resultHeaders = new HashMap<>();
        byte[] resultBody = null;
        HttpURLConnection connection = null;
        try {
            // 创建url
            URL url = new URL(urlAddress);
            if (url.getProtocol().equalsIgnoreCase("https")) {
                HttpsURLConnection sslConnection = (HttpsURLConnection) url.openConnection();
                connection = sslConnection;
                setSslHeaders(sslConnection, headers);
            } else {
                connection = (HttpURLConnection) url.openConnection();
                configureConnection(connection, headers);
            }

            // 发送请求
            connection.setRequestMethod("POST");
            connection.connect();
            // 发送数据
            if (!TextUtils.isEmpty(content)) {
                // When TextUtils.isEmpty reports the content empty, no body is written; otherwise
                // it goes out as UTF-8, matching the Accept-Charset header, and closing the writer
                // ends the request body before the status is read.
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                out.write(content);
                out.flush();
                out.close();
            }

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("网络异常:%s", "响应码:" + connection.getResponseCode());
                // This IOException is built, not thrown, so it skips the catch blocks below and
                // reaches the caller only inside the result.
                return new HttpResult(3, new IOException("响应码:" + connection.getResponseCode()));
            } else {
                // 获取响应头并加入map
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // Only these two headers are kept, each as its first value; every other response
                // header is dropped, and a missing one is simply absent from the map.
                if (headerFields.get("nonceStr") != null) {
                    resultHeaders.put("nonceStr", headerFields.get("nonceStr").get(0));
                }
                if (headerFields.get("signature") != null) {
                    resultHeaders.put("signature", headerFields.get("signature").get(0));
                }
                Logger.info("响应头:%s", resultHeaders);

                // 解压缩
                String contentEncoding = connection.getContentEncoding();
                InputStream inputStream = connection.getInputStream();
                // The request advertises gzip in Accept-Encoding, so a gzip Content-Encoding means
                // the body must be inflated here; otherwise the raw stream is read as is.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                }

                // 从服务读取数据
                BufferedInputStream reader = new BufferedInputStream(inputStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte body,
                // for example, arrives as 1024, 1024 and 452.
                while ((len = reader.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                resultBody = out.toByteArray();
                out.close();
            }
        } catch (ConnectException e) {
            // ConnectException and SocketTimeoutException extend IOException, so their handlers
            // must stay above the IOException one or the code will not compile. Code 1 marks a
            // failed connect, 2 a connect or read past 30 seconds, 3 everything else.
            e.printStackTrace();
            return new HttpResult(1, e);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return new HttpResult(2, e);
        } catch (MalformedURLException e) {
            Logger.error("网络地址解析错误:" + e.getMessage());
            e.printStackTrace();
            return new HttpResult(3, e);
        } catch (IOException e) {
            Logger.error("网络输出流打开失败:" + e.getMessage());
            e.printStackTrace();
            return new HttpResult(3, e);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("协议名错误:" + e.getMessage());
            e.printStackTrace();
            return new HttpResult(3, e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return new HttpResult(3, e);
        } catch (Exception e) {
            // Also catches runtime failures, such as a NullPointerException from a null headers
            // map in setCommonHeaders, turning them into code 3.
            e.printStackTrace();
            return new HttpResult(3, e);
        } finally {
            if (connection != null) {
                // Runs on every return above, error results included, so the connection is
                // released however post ends.
                connection.disconnect();
            }
        }
        // Reached only through the 200 branch, with resultBody holding the whole body, possibly
        // empty but never null.
        return new HttpResult(resultHeaders, resultBody);
    }

    /**
     * 设置公共请求头信息
     */
    public static void setCommonHeaders(HttpURLConnection connection, Map<String, String> headers) {
        // 设置通用的请求属性
        connection.setReadTimeout(30000);
        // Both limits are 30000 ms; exceeding either raises SocketTimeoutException, which post
        // reports as code 2.
        connection.setConnectTimeout(30000);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        // 加入请求头
        connection.setRequestProperty("signType", SDKConfig.signType);
        // Values come from the caller's map by key, so that map must be non-null; a key it lacks
        // yields a null property value.
        connection.setRequestProperty("nonceStr", headers.get("nonceStr"));
        connection.setRequestProperty("signature", headers.get("signature"));
    }

    /**
     * 设置SSL相关请求头（比普通请求头多支持https）
     */
    public static void setSslHeaders(HttpsURLConnection connection, Map<String, String> headers) throws KeyManagementException, NoSuchAlgorithmException {
        // 设置公共部分
        setCommonHeaders(connection, headers);

        SSLContext sc = SSLContext.getInstance("SSL");
        // The context's only trust manager is a fresh HttpClient, whose check methods hand each
        // certificate chain to the platform default trust manager.
        sc.init(null, new X509TrustManager[]{new HttpClient()}, new SecureRandom());

        connection.setHostnameVerifier(hv);
        connection.setSSLSocketFactory(sc.getSocketFactory());
        // Same flags as configureConnection: doOutput lets post write the body, and caching is
        // turned off.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
    }

    /**
     * 设置普通请求头
     */
    public static void configureConnection(HttpURLConnection connection, Map<String, String> headers) {
        // 设置公共部分
        setCommonHeaders(connection, headers);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
    }

    /**
     * 系统默认的证书校验
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            // Initializing with a null KeyStore loads the platform's default trust anchors; the
            // first X509TrustManager found is returned.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wrapping keeps failures within the declared CertificateException, so a setup error
            // rejects the chain rather than escaping as another type.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A new factory and manager are built for every check, in both this method and
        // checkServerTrusted; nothing is cached between connections.
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }
}
