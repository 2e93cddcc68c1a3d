/*
 * Stand-in web server (test code): stands in for the app's web API (the calls of
 * shared/inventory/api.md) and for the geocoding web service, which cannot be reached here. A
 * JDK com.sun.net.httpserver server on the loopback address with an in-memory store loaded from
 * data.json. Tests start it in-process on a free port; by hand:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer -Dexec.args=8765
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    final HttpServer server;
    final ExecutorService executor;
    final Store store;

    StubServer(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    /** Starts a server with a fresh store on the loopback address; port 0 takes a free port. */
    public static StubServer start(int port) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) {
                throw new IllegalStateException("/stubserver/data.json is not on the class path");
            }
            Store store = Store.load(in);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Router router = new Router(store);
            server.createContext("/", router);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            router.port = server.getAddress().getPort();
            return new StubServer(server, executor, store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, e.g. http://127.0.0.1:8765 (the value for the renbezo.api.url property). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The live store; lock it (synchronized (store)) while reading it from a test. */
    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves on args[0] (default 8765) until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = start(port);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
