/*
 * Stand-in for the subscription (licence) server that SubscriptionCanvas asks before the game
 * starts. It is not the real service and it always refuses: every request is answered "X".
 * It listens on this machine only. Start: java -cp target/classes SubscriptionServer [port]
 * (port 8765 by default, the one stubs/subscription.jad points at).
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class SubscriptionServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream query = exchange.getRequestBody();
                while (query.read() != -1) {
                    // the posted query string is read and ignored
                }
                byte[] refusal = {'X'};
                exchange.sendResponseHeaders(200, refusal.length);
                OutputStream out = exchange.getResponseBody();
                out.write(refusal);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
