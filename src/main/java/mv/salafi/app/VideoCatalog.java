/*
 * Talks to the portal's JSON video API on a single background thread and hands results back on the
 * main thread. list() and detail() fetch and parse catalogue data, and pass the listener null on
 * any failure. recordView() queues a view report in SharedPreferences. syncViews() drains that
 * queue in batches, with backoff on errors, and tells view observers the new counts. pendingSync
 * and retrySeconds are only touched from worker tasks, so the single thread keeps scheduling
 * consistent.
 */
package mv.salafi.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoCatalog {
    private static final String ENDPOINT =
            "https://portal.example/index.php?option=com_salafivideo&format=json&task=api.";
    private static final String INSTALLATION = "installation";
    private static final String PENDING = "pending.";
    private static final String COUNTED = "counted.";
    /**
     * One sync pass sends at most this many reports before it schedules an immediate follow-up
     * pass.
     */
    private static final int MAX_BATCH = 12;
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private static VideoCatalog instance;

    /**
     * Immutable result. thumbnail, media and link hold either a checked https URL or "".
     */
    static final class Video {
        final long id, views;
        final String title, description, thumbnail, media, link, publishedAt;

        Video(long id, String title, String description, String thumbnail,
                String media, String link, String publishedAt, long views) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.thumbnail = thumbnail;
            this.media = media;
            this.link = link;
            this.publishedAt = publishedAt;
            this.views = views;
        }
    }

    static final class Page {
        final List<Video> videos;
        /**
         * Comes from the server's "hasMore" flag and is false when the flag is missing.
         */
        final boolean hasMore;

        Page(List<Video> videos, boolean hasMore) {
            this.videos = videos;
            this.hasMore = hasMore;
        }
    }

    private static final class Response {
        final int status;
        /**
         * Null whenever status is not 200, because the body is never read in that case.
         */
        final JSONObject data;

        Response(int status, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }

    private final SharedPreferences storage;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BiConsumer<Long, Long>> viewObservers = new ArrayList<>();
    /**
     * Non-null while a sync is queued, which stops scheduleSync() from queueing a second one.
     */
    private ScheduledFuture<?> pendingSync;
    /**
     * Backoff in seconds: it doubles 15, 30, 60, 120, 240 and then caps at 300, and goes back to
     * 15 after a pass finishes without a retry.
     */
    private int retrySeconds = 15;

    private VideoCatalog(Context context) {
        storage = context.getSharedPreferences("salafi_video_views", Context.MODE_PRIVATE);
        // Sends any reports left over from a previous run as soon as the catalog is created.
        worker.execute(() -> scheduleSync(0));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            try {
                // When the network comes back, any backoff wait is cancelled and a sync starts at
                // once. cancel(false) never interrupts a pass already running. Failures to
                // register are ignored, and sync then relies on retries alone.
                connectivity.registerDefaultNetworkCallback(
                        new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                worker.execute(() -> {
                                    if (pendingSync != null) pendingSync.cancel(false);
                                    pendingSync = null;
                                    scheduleSync(0);
                                });
                            }
                        });
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Created lazily with the application context, so the process-wide instance never keeps an
     * activity alive.
     */
    static synchronized VideoCatalog get(Context context) {
        if (instance == null) instance = new VideoCatalog(context.getApplicationContext());
        return instance;
    }

    /**
     * The listener gets null on a network error, a non-200 status or a malformed body. Entries
     * that parseVideo() rejects are skipped, so a page can hold fewer videos than the server sent.
     */
    void list(int page, Consumer<Page> listener) {
        worker.execute(() -> {
            Page result = null;
            try {
                Response response = request("catalog&page=" + page, null);
                if (response.status == HttpURLConnection.HTTP_OK) {
                    JSONArray values = response.data.getJSONArray("videos");
                    List<Video> videos = new ArrayList<>();
                    for (int i = 0; i < values.length(); i++) {
                        Video video = parseVideo(values.optJSONObject(i));
                        if (video != null) videos.add(video);
                    }
                    result = new Page(videos, response.data.optBoolean("hasMore"));
                }
            } catch (IOException | JSONException ignored) {
            }
            Page loaded = result;
            main.post(() -> listener.accept(loaded));
        });
    }

    /**
     * Works like list(): the listener gets null on any failure or when the "video" object is
     * missing or invalid.
     */
    void detail(long id, Consumer<Video> listener) {
        worker.execute(() -> {
            Video result = null;
            try {
                Response response = request("detail&id=" + id, null);
                if (response.status == HttpURLConnection.HTTP_OK)
                    result = parseVideo(response.data.optJSONObject("video"));
            } catch (IOException | JSONException ignored) {
            }
            Video loaded = result;
            main.post(() -> listener.accept(loaded));
        });
    }

    void addViewObserver(BiConsumer<Long, Long> observer) {
        viewObservers.add(observer);
    }

    void removeViewObserver(BiConsumer<Long, Long> observer) {
        viewObservers.remove(observer);
    }

    /**
     * Only the first report per id is stored. Later calls are ignored while that report is
     * pending, and after it has been counted, for as long as storage persists. A negative duration
     * is clamped to 0, and a sync is always requested.
     */
    void recordView(long id, long playedMs, long durationMs, boolean completed) {
        worker.execute(() -> {
            if (!storage.getBoolean(COUNTED + id, false)
                    && !storage.contains(PENDING + id)) {
                String parameters = "&played_ms=" + playedMs
                        + "&completed=" + (completed ? 1 : 0)
                        + "&duration_ms=" + Math.max(0, durationMs);
                storage.edit().putString(PENDING + id, parameters).apply();
            }
            scheduleSync(0);
        });
    }

    /**
     * Does nothing if a sync is already queued, so repeated requests merge, and a shorter delay
     * never replaces a longer backoff that is already pending.
     */
    private void scheduleSync(int delay) {
        if (pendingSync == null)
            pendingSync = worker.schedule(this::syncViews, delay, TimeUnit.SECONDS);
    }

    private void syncViews() {
        // Cleared first, so that scheduleSync() calls made during this pass can queue the next
        // one.
        pendingSync = null;
        int sent = 0;
        for (Map.Entry<String, ?> entry : storage.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PENDING)
                    || !(entry.getValue() instanceof String)) continue;
            // Reaching a thirteenth pending entry ends the pass and queues another one right away.
            if (sent == MAX_BATCH) {
                scheduleSync(0);
                return;
            }
            long id = Long.parseLong(entry.getKey().substring(PENDING.length()));
            // The stored parameters already begin with "&", so they attach directly after the
            // platform field.
            String body = "id=" + id + "&installation=" + installation() + "&platform=android"
                    + entry.getValue();
            try {
                Response response = request("view", body);
                // A report counts as accepted only if the reply echoes the same id and includes
                // viewCount. The pending key is then removed and the counted flag set in a single
                // edit.
                if (response.status == HttpURLConnection.HTTP_OK && response.data.optLong("id") == id
                        && response.data.has("viewCount")) {
                    long views = response.data.getLong("viewCount");
                    storage.edit().remove(entry.getKey()).putBoolean(COUNTED + id, true).apply();
                    // Observers run on a copy of the list, so one of them can remove itself during
                    // the callback without disturbing the loop.
                    main.post(() -> {
                        for (BiConsumer<Long, Long> observer : new ArrayList<>(viewObservers))
                            observer.accept(id, views);
                    });
                } else if (response.status == HttpURLConnection.HTTP_BAD_REQUEST
                        || response.status == HttpURLConnection.HTTP_NOT_FOUND
                        || response.status == HttpURLConnection.HTTP_GONE || response.status == 422) {
                    // The server rejected this view for good; drop it instead of retrying.
                    storage.edit().remove(entry.getKey()).apply();
                } else {
                    // Any other status, including 5xx, 429 and redirects (which are not followed),
                    // triggers backoff and stops the pass; the remaining entries wait.
                    retrySync();
                    return;
                }
                // Accepted and rejected reports both count toward the batch limit.
                sent++;
            } catch (IOException | JSONException ignored) {
                retrySync();
                return;
            }
        }
        retrySeconds = 15;
    }

    /**
     * Schedules the retry at the current delay, then doubles the delay for the next failure.
     */
    private void retrySync() {
        scheduleSync(retrySeconds);
        retrySeconds = Math.min(300, retrySeconds * 2);
    }

    /**
     * Generates a random identifier on first use and persists it, so every later report carries
     * the same value.
     */
    private String installation() {
        String value = storage.getString(INSTALLATION, "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            storage.edit().putString(INSTALLATION, value).apply();
        }
        return value;
    }

    /**
     * A video is kept only if it has a positive id, a non-blank title and a media URL that passes
     * https(). A negative view count is clamped to 0, and missing strings become "".
     */
    private static Video parseVideo(JSONObject object) {
        if (object == null) return null;
        long id = object.optLong("id");
        String title = object.optString("title").trim();
        String media = https(object.optString("mediaUrl"));
        if (id <= 0 || title.isEmpty() || media.isEmpty()) return null;
        return new Video(
                id,
                title,
                object.optString("description"),
                https(object.optString("thumbnailUrl")),
                media,
                https(object.optString("shareUrl")),
                object.optString("publishedAt"),
                Math.max(0L, object.optLong("viewCount")));
    }

    /**
     * Returns the string unchanged only if it is https, has a host, has no user info, uses the
     * default port or 443, and is at most 4096 characters; otherwise it returns "".
     */
    private static String https(String value) {
        if (value.isEmpty() || value.length() > 4096) return "";
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return "";
        } catch (URISyntaxException exception) {
            return "";
        }
        return value;
    }

    /**
     * Uses GET unless a body is given, in which case it POSTs form data. Redirects are not
     * followed, so a 3xx comes back as a plain status. On 200 the reply must be declared JSON and
     * is read up to the size cap. The connection is disconnected on every path.
     */
    private static Response request(String task, String body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + task)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8");
                connection.setRequestProperty("X-Salafi-Video", "1");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return new Response(status, null);
            String type = connection.getContentType();
            if (type == null || !type.startsWith("application/json"))
                throw new IOException("Expected JSON video response");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The size is checked before each write, so any chunk that would pass 1 MiB
                    // aborts the whole read.
                    if (out.size() + count > MAX_RESPONSE_BYTES)
                        throw new IOException("Video response exceeded the limit");
                    out.write(buffer, 0, count);
                }
                return new Response(status, new JSONObject(
                        new String(out.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            connection.disconnect();
        }
    }
}
