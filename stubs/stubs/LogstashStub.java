package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a Logstash server with an http input: it keeps the body of every request it receives and answers
 * 200 "ok". Listens on 127.0.0.1.
 */
public class LogstashStub implements AutoCloseable {

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<String>();

    private LogstashStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            System.out.println("logstash-stub received: " + body);
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** @param port the port to listen on, 0 for a free one */
    public static LogstashStub start(int port) throws IOException {
        return new LogstashStub(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> getReceived() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the stand-in by hand: <code>java stubs.LogstashStub [port]</code>, port 8080 by default. */
    public static void main(String[] args) throws IOException {
        LogstashStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Logstash stand-in listening at " + stub.getUrl());
    }
}
