package com.alraro.lollicam;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the content server stand-in (stubs/server) for the tests on 127.0.0.1:8739, the address
 * the api_get_* resources name: the path names the file, the query is ignored.
 */
public final class ContentServer {

    /** The bytes the server answers for a file: its own, or changed as a test needs. */
    public interface Answer {
        byte[] body(File file, byte[] bytes) throws IOException;
    }

    private ContentServer() {
    }

    /** Serves the files as they are. */
    public static HttpServer start() throws Exception {
        return start((file, bytes) -> bytes);
    }

    /** Serves each file through answer; waits up to three minutes while another run holds the port. */
    public static HttpServer start(Answer answer) throws Exception {
        final File root = new File("stubs/server").getAbsoluteFile();
        HttpServer server = null;
        for (long end = System.currentTimeMillis() + 180000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8739), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? answer.body(file, Files.readAllBytes(file.toPath())) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
