package net.brivarix.common.events;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import net.brivarix.common.http.HttpTransport;

/**
 * The quest-event endpoints of the backend. Each call is one attempt; the {@link QuestCore}
 * sender retries on its next run. JSON names are snake_case ({@code player_uuid},
 * {@code block_types}, {@code hold_items}, {@code min_count}, ...).
 */
public class HttpEventApiClient {

    /**
     * Also writes and reads the spool. Numbers inside a payload read back as long when whole, so a
     * spooled event is sent with the same values it was submitted with.
     */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    /** Outcome of {@link #sendEvents}: REJECTED is a 4xx (resending cannot help), FAILED anything else. */
    public enum SendResult { ACCEPTED, REJECTED, FAILED }

    private final HttpTransport transport;

    public HttpEventApiClient(String baseUrl, String token, String userAgent) {
        // The client built here carries HttpTransport's connect timeout.
        this.transport = new HttpTransport(baseUrl, token, userAgent,
                HttpClient.newBuilder().connectTimeout(HttpTransport.CONNECT_TIMEOUT).build());
    }

    /** GET /api/v1/plugin/events/manifest; null when the request fails or is not a 2xx. */
    public Manifest fetchManifest() {
        try {
            HttpResponse<String> res = transport.send(
                    transport.request("/api/v1/plugin/events/manifest").GET().build());
            // A non-2xx answer is treated like a network failure, so QuestCore keeps its previous
            // manifest.
            if (res.statusCode() < 200 || res.statusCode() >= 300) return null;
            // Malformed JSON throws and is caught below, also giving null. An empty body makes
            // Gson return null as well.
            return GSON.fromJson(res.body(), Manifest.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** POST /api/v1/plugin/events with {@code {"events":[...]}}. */
    public SendResult sendEvents(List<Event> events) {
        // Serialization happens before the try. An error here reaches the caller instead of
        // becoming FAILED.
        String body = GSON.toJson(new Envelope(events));
        try {
            HttpResponse<String> res = transport.send(transport.request("/api/v1/plugin/events")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build());
            if (res.statusCode() >= 200 && res.statusCode() < 300) return SendResult.ACCEPTED;
            // QuestCore drops a REJECTED batch instead of resending it.
            if (res.statusCode() >= 400 && res.statusCode() < 500) return SendResult.REJECTED;
            // 1xx, 3xx and 5xx answers land here, so the batch stays queued for the next run.
            return SendResult.FAILED;
        } catch (Exception e) {
            // Timeouts and connection errors end up here, and the events stay queued.
            return SendResult.FAILED;
        }
    }

    /**
     * The component name becomes the top-level JSON key "events".
     */
    private record Envelope(List<Event> events) {}
}
