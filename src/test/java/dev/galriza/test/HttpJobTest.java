package dev.galriza.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Job 17: asynchronous http requests, allowed hosts, timeout and size limits. */
class HttpJobTest {

    /**
     * Sends status 200 with the exact UTF-8 byte length as the content length, then closes the
     * exchange, which ends the response.
     */
    private static void reply(HttpExchange ex, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    void httpBlocksRunWithTheResponseAndTheConfigLimitsHold(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back below to build the
        // base URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        web.setExecutor(pool);
        // The echo reply carries the method, the X-Token header, the request Content-Type and the
        // body, so one log line proves both the json and headers options.
        web.createContext("/echo", ex -> reply(ex, "text/plain", ex.getRequestMethod() + " "
            + ex.getRequestHeaders().getFirst("X-Token") + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        web.createContext("/big", ex -> reply(ex, "text/plain", "x".repeat(200)));
        web.createContext("/slow", ex -> {
            try {
                // Three seconds is well past http.timeout-seconds=1, so the script's request gives
                // up first.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so pool.shutdownNow can still stop this thread.
                Thread.currentThread().interrupt();
            }
            reply(ex, "text/plain", "late");
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        String fetch = """
            #! command fetch
            http POST %1$s/echo [json={a: 1},headers={X-Token: abc},as=r] {
              log info echo ${r.status} ${r.ok} ${r.body} ${r.headers["content-type"]} for ${name()}
            }
            log info sent
            http GET %1$s/big [as=b] {
              log info big ok=${b.ok} ${b.error}
            }
            http GET %1$s/slow [as=w] {
              log info slow ok=${w.ok} status=${w.status} ${w.error}
            }
            """.formatted(base);
        try (Server s = Server.start(dir,
                "config.properties", "http.enabled=true\nhttp.allowed-hosts=127.0.0.1\nhttp.timeout-seconds=1\nhttp.max-response-bytes=100\n",
                "scripts/fetch.galriza", fetch,
                "scripts/away.galriza", "http GET http://example.com/ {\n  log info never\n}\n")) {
            s.run("join Steve", "Steve: /fetch", "/galriza run away");
            s.expect("[Galriza] INFO: sent", "away:1: http: host 'example.com' is not in http.allowed-hosts");
            // The header lookup uses the lowercase key content-type and gets the text/plain that
            // reply set.
            s.await("echo 200 true POST abc application/json {\"a\":1} text/plain for Steve");
            s.await("big ok=false http: the response is larger than http.max-response-bytes (100)");
            s.await("slow ok=false status=0 http: " + base + "/slow: request timed out");
            s.expect("[Galriza] WARNING: http GET " + base + "/slow failed: http: " + base + "/slow: request timed out");
        } finally {
            // These run in finally, so the web server and its threads stop even when an assertion
            // fails.
            web.stop(0);
            pool.shutdownNow();
        }
    }
}
