/*
 * Unlike a full HTTP/1.1 server, it serves one connection at a time, ignores the method and path,
 * reads a body only by Content-Length and closes each connection after one reply.
 */
package com.torvovio.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * SDK后端服务器的替身（stand-in），真实的服务器在此无法获得，仅供示例与测试使用。
 * 每个 POST：报文体为空时回 400；否则回 200，原名带回请求头 nonceStr、signature，报文体经 gzip 压缩后原样返回。
 * 单独运行：java stubs/com/torvovio/stubs/SdkServer.java 8080
 */
public class SdkServer implements Runnable {

    private final ServerSocket server;

    /**
     * 在 127.0.0.1 上监听
     *
     * @param port 端口，0 表示任取一个空闲端口
     */
    public SdkServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * 逐个处理连接，直到关闭
     */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // 请求头名不区分大小写，值按收到的原样保存
        Map<String, String> headers = new HashMap<>();
        readLine(in);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

        OutputStream out = socket.getOutputStream();
        if (body.length == 0) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            for (String name : new String[]{"nonceStr", "signature"}) {
                if (headers.containsKey(name.toLowerCase())) {
                    head.append(name).append(": ").append(headers.get(name.toLowerCase())).append("\r\n");
                }
            }
            head.append("Content-Encoding: gzip\r\nContent-Length: ").append(zipped.size()).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            zipped.writeTo(out);
        }
        out.flush();
    }

    /**
     * 读一行（以 CRLF 结尾），连接关闭时返回空串
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = new SdkServer(Integer.parseInt(args[0]));
        System.out.println("SdkServer listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

}
