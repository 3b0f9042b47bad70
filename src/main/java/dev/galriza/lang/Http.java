/*
 * Validates and sends HTTP requests for scripts on a worker pool and returns a future of the
 * Response. send checks the method, the URL scheme and the host against the allow list on the
 * caller's thread, then builds the request. The transfer then runs on the pool, where a host name
 * admitted only by * is resolved and checked before any connection is made. The body is read up to
 * one byte past the configured maximum, so an oversized response is detected without reading all
 * of it. Failures inside the pool become GalrizaException and complete the future exceptionally.
 */
package dev.galriza.lang;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Outgoing HTTP requests for the {@code http} command. Requests run on the given pool, never on
 * the server thread, and only reach the hosts in {@code http.allowed-hosts}: {@code *} allows any
 * public host, so loopback, site-local, link-local and any-local addresses must be named. Redirects
 * are never followed, and {@code http.timeout-seconds} and {@code http.max-response-bytes} hold.
 */
public final class Http {

    /**
     * Methods are compared after upper-casing, so get is accepted as GET.
     */
    private static final Set<String> METHODS = Set.of("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD");

    private final Config config;
    private final ExecutorService pool;
    private final HttpClient client;

    public Http(Config config, ExecutorService pool) {
        this.config = config;
        this.pool = pool;
        // With redirects off, a 3xx answer comes back as an ordinary Response with its own status
        // and headers. A configured timeout below 1 second is raised to 1.
        this.client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(Math.max(1, config.httpTimeoutSeconds)))
            .build();
    }

    /** A finished request. */
    public record Response(long status, String body, Map<String, String> headers) {

        /** {@code {status, ok, body, headers}} for a script variable; ok is true for a 2xx status. */
        public Map<String, Object> toValue() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", status);
            m.put("ok", status >= 200 && status < 300);
            m.put("body", body);
            // The headers are copied into a new map of Object values, the form a script value
            // takes.
            m.put("headers", new LinkedHashMap<String, Object>(headers));
            return m;
        }
    }

    /**
     * Starts a request. What can be checked without the network (method, URL, an unlisted host, an
     * address literal that is not public) throws here; network failures, a named host that
     * resolves to a non-public address under {@code *}, and a too large response complete the
     * future exceptionally.
     */
    public CompletableFuture<Response> send(String method, String url, String body, Map<String, String> headers) {
        // A null method becomes the empty string, which is rejected just below.
        String m = method == null ? "" : method.toUpperCase(Locale.ROOT);
        if (!METHODS.contains(m)) {
            throw new GalrizaException("http: unknown method '" + method + "' (GET, POST, PUT, PATCH, DELETE, HEAD)");
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException | NullPointerException e) {
            throw new GalrizaException("http: bad url '" + url + "'");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new GalrizaException("http: only http:// and https:// urls are allowed (got '" + url + "')");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) throw new GalrizaException("http: bad url '" + url + "' (no host)");
        host = host.toLowerCase(Locale.ROOT);
        // The URI reports an IPv6 host inside brackets; bare drops them, so either [::1] or ::1 in
        // the allow list matches.
        String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        List<String> allowed = config.httpAllowedHosts;
        // A host listed by name, with or without brackets, is taken as it is: no address check
        // runs for it later.
        boolean named = allowed.contains(host) || allowed.contains(bare);
        if (!named && !allowed.contains("*")) {
            throw new GalrizaException("http: host '" + bare + "' is not in http.allowed-hosts (plugins/Galriza/config.properties)");
        }
        // Under "*" an address literal is checked now; a name is resolved on the pool.
        boolean checkResolved = !named;
        // For an address literal, getAllByName parses the text without a lookup, so the check can
        // run right here, and the pool then has nothing left to check.
        if (checkResolved && isLiteral(bare)) {
            try {
                checkPublic(bare, InetAddress.getAllByName(bare));
            } catch (UnknownHostException e) {
                throw new GalrizaException("http: bad address '" + bare + "'");
            }
            checkResolved = false;
        }

        HttpRequest request;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(Math.max(1, config.httpTimeoutSeconds)))
                .method(m, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            // A header name or value the client refuses makes the builder throw
            // IllegalArgumentException, which is caught below.
            if (headers != null) headers.forEach(b::header);
            request = b.build();
        } catch (IllegalArgumentException e) {
            throw new GalrizaException("http: " + e.getMessage());
        }

        boolean resolve = checkResolved;
        long max = config.httpMaxResponseBytes;
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    // This runs on the pool because resolving a name can block, and it must pass
                    // before client.send is reached.
                    if (resolve) checkPublic(bare, InetAddress.getAllByName(bare));
                    HttpResponse<InputStream> resp = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                    byte[] bytes;
                    try (InputStream in = resp.body()) {
                        // Reads at most max + 1 bytes, capped just under the largest array size.
                        // With a limit of 1000, reading 1001 bytes proves the body is too large.
                        bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
                    }
                    if (bytes.length > max) {
                        throw new GalrizaException("http: the response is larger than http.max-response-bytes (" + max + ")");
                    }
                    Map<String, String> h = new LinkedHashMap<>();
                    resp.headers().map().forEach((k, v) -> {
                        // Only the first value of each header is kept.
                        if (!v.isEmpty()) h.put(k, v.get(0));
                    });
                    return new Response(resp.statusCode(), new String(bytes, StandardCharsets.UTF_8), h);
                } catch (GalrizaException e) {
                    // GalrizaException passes through with its message unchanged; supplyAsync
                    // wraps it in a CompletionException for the future.
                    throw e;
                } catch (UnknownHostException e) {
                    throw new GalrizaException("http: unknown host '" + bare + "'");
                } catch (IOException e) {
                    throw new GalrizaException("http: " + url + ": " + describe(e));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the future is failed.
                    Thread.currentThread().interrupt();
                    throw new CompletionException(new GalrizaException("http: interrupted"));
                }
            }, pool);
        } catch (RejectedExecutionException e) {
            // supplyAsync throws this at once when the pool refuses the task.
            throw new GalrizaException("http is not available (the request pool is shut down)");
        }
    }

    /** The first message along the cause chain (the client often wraps the useful one). */
    private static String describe(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            // Null or blank messages are skipped at each level of the cause chain.
            if (t.getMessage() != null && !t.getMessage().isBlank()) return t.getMessage();
        }
        return e instanceof java.net.ConnectException ? "could not connect" : e.getClass().getSimpleName();
    }

    /** Whether a host is an IPv4 or IPv6 address literal rather than a name. */
    private static boolean isLiteral(String host) {
        // Any colon marks an IPv6 literal. An IPv4 literal needs exactly four dot-separated groups
        // of 1 to 3 digits, so a name such as 1.2.3.4.example does not count as one.
        return host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /** Under "*": every address of the host must be public, or the host must be named in the list. */
    private static void checkPublic(String host, InetAddress[] addresses) {
        for (InetAddress a : addresses) {
            if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
                    || a.isMulticastAddress() || a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc) {
                throw new GalrizaException("http: '" + host + "' is not a public address (" + a.getHostAddress()
                    + "); name it in http.allowed-hosts to reach it");
            }
        }
    }
}
