package net.brivarix.common.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Shared HTTP plumbing for the backend clients: builds authenticated requests against the
 * API base URL and sends them with the injected {@link HttpClient}.
 */
public final class HttpTransport {

    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Set on each request and covers waiting for the response, separately from CONNECT_TIMEOUT.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /** Backoff before the second attempt; each further attempt waits twice as long. */
    private static final long BASE_BACKOFF_MS = 500L;

    private final String baseUrl;
    private final String token;
    private final String userAgent;
    private final HttpClient http;

    public HttpTransport(String baseUrl, String token, String userAgent, HttpClient http) {
        this.baseUrl = baseUrl;
        this.token = token;
        this.userAgent = userAgent;
        this.http = http;
    }

    /** Request builder for {@code baseUrl + path} with the bearer token, user agent and timeout. */
    public HttpRequest.Builder request(String path) {
        // The path is appended as is, so it needs a leading slash unless baseUrl ends with one.
        // URI.create throws IllegalArgumentException on an invalid result.
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", userAgent)
                .timeout(REQUEST_TIMEOUT);
    }

    public HttpResponse<String> send(HttpRequest req) throws IOException, InterruptedException {
        return http.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /** Pause between retries; an interrupt ends it early and stays set on the thread. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Wait before retrying after failed attempt {@code attempt} (1-based): 500 ms, 1 s, 2 s... */
    public static long backoffMs(int attempt) {
        // Attempt 1 gives 500 << 0 = 500 ms and attempt 3 gives 500 << 2 = 2000 ms. Attempt 0 or
        // below is clamped to a shift of 0, which gives 500 ms.
        return BASE_BACKOFF_MS << Math.max(0, attempt - 1);
    }
}
