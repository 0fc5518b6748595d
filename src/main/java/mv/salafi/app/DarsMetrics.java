/*
 * Counts listens and downloads for lessons and lesson series, keeps them in a local SQLite
 * database and sends queued events to a remote HTTP endpoint. Each listen or download is stored as
 * a row keyed by episode and kind, then uploaded one at a time by the single worker thread, either
 * right away when a network is up or from DarsMetricsSyncJob. Upload responses and batched count
 * fetches update a cached map that UI code reads through episode() and series(). Listeners are
 * told of changes on the main thread. All queue, timer and job state is touched only on the worker
 * thread, while the cached map and listener list are guarded by the instance lock.
 */
package mv.salafi.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class DarsMetrics {
    private static final String ENDPOINT = "https://lessons.example/index.php?option=com_salafiaudio&format=raw&task=metrics.";
    private static final String TAG = "DarsMetrics";
    private static final String EPISODE = "lesson-";
    private static final String SERIES = "series-";
    private static final String LISTEN = "listen";
    private static final String DOWNLOAD = "download";
    /**
     * A listen counts only once at least this much playback has been reported, and this same value
     * is what gets stored as played_ms.
     */
    private static final int MINIMUM_LISTEN_MS = 10000;
    private static final int MAX_RESPONSE_BYTES = 65536;
    private static final int BATCH_SIZE = 25;
    private static final long INITIAL_RETRY_SECONDS = 10;
    /**
     * Upper bound for the upload retry delay; the delay doubles from 10 as 10, 20, 40, 80, 160,
     * 320, 640 and then stops at 900.
     */
    private static final long MAX_RETRY_SECONDS = 15 * 60;
    private static DarsMetrics instance;

    /**
     * Immutable pair of totals as returned by the server for one lesson or one series.
     */
    static final class Counts {
        public final long listens;
        public final long downloads;

        Counts(long listens, long downloads) {
            this.listens = listens;
            this.downloads = downloads;
        }
    }

    private final Context context;
    private final MetricsDatabase database;
    private final ConnectivityManager connectivity;
    private final ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cached totals keyed by prefixed ids such as "lesson-42" or "series-7", filled from the
     * database at start and from server replies.
     */
    private final Map<String, Counts> known = new HashMap<>();
    /**
     * Held weakly, so a caller must keep its own strong reference or the listener is dropped.
     */
    private final ArrayList<WeakReference<Runnable>> listeners = new ArrayList<>();
    /**
     * Ids waiting for a count fetch; insertion order decides which 25 go first, and the set drops
     * duplicates.
     */
    private final LinkedHashSet<Long> pendingSeries = new LinkedHashSet<>();
    private final LinkedHashSet<Long> pendingEpisodes = new LinkedHashSet<>();
    /**
     * Per-install token loaded or created by storeInstallation before any event is sent.
     */
    private String installation;
    /**
     * Set only while a scheduled job is running; finishScheduledSync hands the result back to the
     * job and clears it.
     */
    private Consumer<Boolean> completeJob;
    private Network jobNetwork;
    private ScheduledFuture<?> nextFetch;
    private ScheduledFuture<?> nextUpload;
    private long uploadBackoff = INITIAL_RETRY_SECONDS;
    /**
     * Coalesces several publish calls into one posted notifyListeners until that post runs.
     */
    private boolean notificationScheduled;

    /**
     * Status and parsed body of one HTTP call; data is null when the reply is not JSON or has no
     * body.
     */
    private static final class Response {
        final int status;
        final JSONObject data;

        Response(int status, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }

    private static final class MetricsDatabase extends SQLiteOpenHelper {
        MetricsDatabase(Context context) {
            super(context, "salafi-dars-metrics.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite key (episode, kind) allows at most one listen and one download row per
            // lesson; rows marked done stay, so later repeats are ignored.
            db.execSQL("CREATE TABLE installation (id INTEGER PRIMARY KEY, token TEXT NOT NULL)");
            db.execSQL("CREATE TABLE events (episode INTEGER NOT NULL, kind TEXT NOT NULL, "
                + "played_ms INTEGER NOT NULL, done INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (episode, kind))");
            db.execSQL("CREATE INDEX pending_dars_metrics ON events(done)");
            db.execSQL("CREATE TABLE counts (entry TEXT PRIMARY KEY, listens INTEGER NOT NULL, "
                + "downloads INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only schema version 1 exists, so any upgrade fails loudly instead of guessing a
            // migration.
            throw new IllegalStateException("Unrecognized lesson metrics schema.");
        }
    }

    private static final class Event {
        final long episodeId;
        final String kind;
        final int playedMs;

        Event(long episodeId, String kind, int playedMs) {
            this.episodeId = episodeId;
            this.kind = kind;
            this.playedMs = playedMs;
        }

        /**
         * Bind arguments for the "episode = ? AND kind = ?" clause used to update or delete this
         * row.
         */
        String[] key() {
            return new String[] {
                Long.toString(episodeId),
                kind,
            };
        }
    }

    /**
     * Lazily creates one shared instance bound to the application context, so an Activity passed
     * in is not retained.
     */
    static synchronized DarsMetrics get(Context context) {
        if (instance == null) {
            instance = new DarsMetrics(context.getApplicationContext());
        }
        return instance;
    }

    private DarsMetrics(Context context) {
        this.context = context;
        database = new MetricsDatabase(context);
        connectivity = context.getSystemService(ConnectivityManager.class);
        // The count cache is loaded on the worker, so episode() and series() may return null until
        // it completes.
        worker.execute(this::initialize);
        if (connectivity != null) {
            try {
                connectivity.registerDefaultNetworkCallback(
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            onConnection();
                        }

                        @Override
                        public void onCapabilitiesChanged(
                            Network network, NetworkCapabilities capabilities) {
                            // A network becoming validated also resets the backoff, so a queue
                            // stalled on a captive or unready network is retried promptly.
                            if (capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                onConnection();
                            }
                        }
                    });
            } catch (RuntimeException ignored) {
                // Without the callback, uploads are only retried on schedule.
            }
        }
    }

    /**
     * Returns null when the uid is malformed or no total is known yet.
     */
    synchronized Counts episode(String uid) {
        return known.get(canonical(uid, EPISODE));
    }

    synchronized Counts series(String uid) {
        return known.get(canonical(uid, SERIES));
    }

    /**
     * Matches by identity, skips duplicates and prunes references whose listeners were already
     * collected.
     */
    synchronized void addListener(Runnable listener) {
        var references = listeners.iterator();
        while (references.hasNext()) {
            var current = references.next().get();
            if (current == listener) return;
            if (current == null) references.remove();
        }
        listeners.add(new WeakReference<>(listener));
    }

    synchronized void removeListener(Runnable listener) {
        listeners.removeIf(reference -> {
            var current = reference.get();
            return current == null || current == listener;
        });
    }

    /**
     * Parses ids on the caller's thread, then queues them on the worker and schedules a fetch 120
     * ms later so calls made close together share one request.
     */
    void refresh(Collection<String> seriesUids, Collection<String> episodeUids) {
        var series = numbers(seriesUids, SERIES);
        var episodes = numbers(episodeUids, EPISODE);
        if (series.isEmpty() && episodes.isEmpty()) return;
        worker.execute(() -> {
            pendingSeries.addAll(series);
            pendingEpisodes.addAll(episodes);
            scheduleFetch(120);
            ensureUpload();
        });
    }

    void recordListen(String episodeUid, long playedMs) {
        if (playedMs < MINIMUM_LISTEN_MS) return;
        // For example, 95000 ms of playback is recorded as a listen of 10000 ms; 9000 ms records
        // nothing.
        enqueue(episodeUid, LISTEN, MINIMUM_LISTEN_MS);
    }

    void recordDownload(String episodeUid) {
        enqueue(episodeUid, DOWNLOAD, 0);
    }

    private void enqueue(String uid, String kind, int playedMs) {
        var episode = identifier(uid, EPISODE);
        // identifier returns 0 for any uid that is not "lesson-" plus a valid number, so such
        // events are dropped.
        if (episode == 0) return;
        worker.execute(() -> {
            try {
                // Creating the token before the insert means a stored event always has an
                // installation token ready when it is sent.
                storeInstallation();
                var values = new ContentValues();
                values.put("episode", episode);
                values.put("kind", kind);
                values.put("played_ms", playedMs);
                var id = database.getWritableDatabase().insertWithOnConflict(
                    "events", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // insertWithOnConflict returns -1 when the key already exists, so a repeated
                // listen or download does not schedule a job.
                if (id != -1) DarsMetricsSyncJob.schedule(context);
                ensureUpload();
            } catch (SQLiteException ignored) {
                Log.w(TAG, "Could not save a lesson event.");
            }
        });
    }

    /**
     * Runs once on the worker: publishes the saved counts, then makes sure any events left from an
     * earlier run get a job and an upload attempt.
     */
    private void initialize() {
        try (var cursor = database.getReadableDatabase().query(
            "counts", new String[] { "entry", "listens", "downloads" },
            null, null, null, null, null)) {
            var cached = new HashMap<String, Counts>();
            while (cursor.moveToNext()) {
                cached.put(cursor.getString(0),
                    new Counts(cursor.getLong(1), cursor.getLong(2)));
            }
            publish(cached);
        } catch (SQLiteException ignored) {
            Log.w(TAG, "Could not open the lesson count cache.");
        }
        schedulePendingOutbox();
        ensureUpload();
    }

    /**
     * Takes over the current upload timer so the job's own network is used and the job gets a
     * completion result.
     */
    void runScheduledSync(Network network, Consumer<Boolean> complete) {
        worker.execute(() -> {
            completeJob = complete;
            jobNetwork = network;
            if (nextUpload != null) {
                nextUpload.cancel(false);
                nextUpload = null;
            }
            upload();
        });
    }

    /**
     * Clears the job state only if it still belongs to this job, so a stop arriving after a newer
     * job started leaves that job alone.
     */
    void stopScheduledSync(Consumer<Boolean> complete) {
        worker.execute(() -> {
            if (completeJob == complete) {
                completeJob = null;
                jobNetwork = null;
            }
        });
    }

    /**
     * Resets backoff and retries right away because the failures being backed off from were
     * probably caused by being offline.
     */
    private void onConnection() {
        worker.execute(() -> {
            uploadBackoff = INITIAL_RETRY_SECONDS;
            if (nextUpload != null) {
                nextUpload.cancel(false);
                nextUpload = null;
            }
            ensureUpload();
            if (!pendingSeries.isEmpty() || !pendingEpisodes.isEmpty()) {
                if (nextFetch != null) {
                    nextFetch.cancel(false);
                    nextFetch = null;
                }
                scheduleFetch(120);
            }
        });
    }

    /**
     * At most one upload chain runs at a time; nextUpload being non-null means one is already
     * scheduled or running.
     */
    private void ensureUpload() {
        if (nextUpload == null && online(jobNetwork)) {
            nextUpload = worker.schedule(this::upload, 0, TimeUnit.SECONDS);
        }
    }

    private void upload() {
        nextUpload = null;
        // Offline with a job running, the job is told to reschedule so the system retries once the
        // network returns.
        if (!online(jobNetwork)) {
            finishScheduledSync(true);
            return;
        }
        Event event;
        // Takes the oldest undone event by rowid, one per request, then calls ensureUpload again
        // after success to drain the rest.
        try (var cursor = database.getReadableDatabase().query(
            "events",
            new String[] { "episode", "kind", "played_ms" },
            "done = 0", null, null, null, "rowid", "1")) {
            if (!cursor.moveToFirst()) {
                finishScheduledSync(false);
                return;
            }
            event = new Event(cursor.getLong(0), cursor.getString(1),
                cursor.getInt(2));
            // Loads the token into installation, which send reads into the request body.
            storeInstallation();
        } catch (SQLiteException ignored) {
            retryUpload();
            return;
        }
        try {
            var response = send(event);
            var counts = new HashMap<String, Counts>();
            if (response.status == HttpURLConnection.HTTP_OK) {
                var episodeCounts = parseCounts(response.data, "listens", "downloads");
                var seriesCounts = parseCounts(response.data, "series_listens", "series_downloads");
                var seriesId = counter(response.data, "series_id");
                // A 200 reply without both sets of totals and a positive series_id is treated as a
                // failure, so the event stays queued.
                if (episodeCounts == null || seriesCounts == null || seriesId < 1) {
                    retryUpload();
                    return;
                }
                counts.put(EPISODE + event.episodeId, episodeCounts);
                counts.put(SERIES + seriesId, seriesCounts);
            } else if (!invalidEvent(response)) {
                retryUpload();
                return;
            }
            // Empty counts here mean a rejected event, which finish deletes; otherwise the row is
            // kept as done and the totals are saved.
            finish(event, counts);
            uploadBackoff = INITIAL_RETRY_SECONDS;
            ensureUpload();
        } catch (IOException | JSONException | SQLiteException ignored) {
            retryUpload();
        }
    }

    /**
     * Schedules an in-process retry with growing delay and, if no job was running, asks for a job
     * so the retry survives the process ending.
     */
    private void retryUpload() {
        // Read before finishScheduledSync clears completeJob, because a running job already
        // reschedules itself through its own backoff.
        var asynchronous = completeJob != null;
        finishScheduledSync(true);
        if (online(null)) {
            nextUpload = worker.schedule(this::upload,
                uploadBackoff, TimeUnit.SECONDS);
            uploadBackoff = Math.min(MAX_RETRY_SECONDS, uploadBackoff * 2);
        }
        if (!asynchronous) DarsMetricsSyncJob.schedule(context);
    }

    /**
     * reschedule true asks the system to run the job again; false means the queue was empty.
     */
    private void finishScheduledSync(boolean reschedule) {
        var complete = completeJob;
        completeJob = null;
        jobNetwork = null;
        if (complete != null) {
            main.post(() -> {
                complete.accept(reschedule);
                // After a job ends with nothing left, the queue is checked again half a second
                // later, since an event stored meanwhile may not have started a new job.
                if (!reschedule) {
                    worker.schedule(this::schedulePendingOutbox,
                        500, TimeUnit.MILLISECONDS);
                }
            });
        }
    }

    /**
     * Requests a job only if at least one undone event exists.
     */
    private void schedulePendingOutbox() {
        try (var cursor = database.getReadableDatabase().query(
            "events", new String[] { "done" },
            "done = 0", null, null, null, null, "1")) {
            if (cursor.moveToFirst()) DarsMetricsSyncJob.schedule(context);
        } catch (SQLiteException ignored) {
            Log.w(TAG, "Could not check for queued lesson events.");
        }
    }

    /**
     * The row change and the cached totals are written in one transaction, so done is never set
     * without the counts that came with it.
     */
    private void finish(Event event, Map<String, Counts> counts) {
        var db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            if (counts.isEmpty()) {
                db.delete("events",
                    "episode = ? AND kind = ?", event.key());
            } else {
                var done = new ContentValues();
                done.put("done", 1);
                db.update("events", done,
                    "episode = ? AND kind = ?", event.key());
                saveCounts(db, counts);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        publish(counts);
    }

    /**
     * Does nothing while a fetch is already scheduled or when offline; onConnection schedules it
     * later.
     */
    private void scheduleFetch(long delayMs) {
        if (nextFetch == null && online(null)) {
            nextFetch = worker.schedule(this::fetch, delayMs,
                TimeUnit.MILLISECONDS);
        }
    }

    private void fetch() {
        nextFetch = null;
        // Pending ids are kept while offline so the next connection can fetch them.
        if (!online(null) || pendingSeries.isEmpty() && pendingEpisodes.isEmpty()) {
            return;
        }
        // Up to 25 series ids and 25 episode ids go in one request; for example 30 queued episodes
        // take this call and one more with 5.
        var series = batch(pendingSeries);
        var episodes = batch(pendingEpisodes);
        try {
            var response = request(
                "counts&series_ids=" + csv(series)
                    + "&episode_ids=" + csv(episodes), null, null);
            // The reply must carry a "series" or an "episodes" object; otherwise ids stay pending
            // and wait for the next refresh or connection.
            if (response.status != HttpURLConnection.HTTP_OK
                || response.data == null
                || !(response.data.opt("series") instanceof JSONObject)
                    && !(response.data.opt("episodes") instanceof JSONObject)) {
                return;
            }
            var counts = new HashMap<String, Counts>();
            // Only requested ids are read from the reply, and entries that are missing or
            // malformed are skipped.
            appendCounts(counts, response.data.optJSONObject("series"),
                series, SERIES);
            appendCounts(counts, response.data.optJSONObject("episodes"),
                episodes, EPISODE);
            var db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                saveCounts(db, counts);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            publish(counts);
            // Requested ids are removed even when the server returned nothing for them, so they
            // are not asked for again in this session.
            pendingSeries.removeAll(series);
            pendingEpisodes.removeAll(episodes);
            if (!pendingSeries.isEmpty() || !pendingEpisodes.isEmpty()) {
                scheduleFetch(0);
            }
        } catch (IOException | JSONException | SQLiteException ignored) {
            // Pending ids stay queued for the next fetch.
        }
    }

    /**
     * With a target network, that network is checked; otherwise the active one is, and only the
     * INTERNET capability is required.
     */
    private boolean online(Network target) {
        // With no ConnectivityManager the code cannot tell, so requests are simply attempted.
        if (connectivity == null) return true;
        try {
            var network = target != null ? target : connectivity.getActiveNetwork();
            var capabilities = network == null ? null
                : connectivity.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException ignored) {
            // Without permission to inspect the network, assume it is reachable.
            return true;
        }
    }

    /**
     * Reads the single row with id 1, or creates it with a random 32-character hex token; later
     * calls reuse the cached value.
     */
    private void storeInstallation() {
        if (installation != null) return;
        var db = database.getWritableDatabase();
        try (var cursor = db.query("installation", new String[] { "token" },
            null, null, null, null, "id", "1")) {
            if (cursor.moveToFirst()) {
                installation = cursor.getString(0);
                return;
            }
        }
        var generated = UUID.randomUUID().toString().replace("-", "");
        var values = new ContentValues();
        values.put("id", 1);
        values.put("token", generated);
        db.insertOrThrow("installation", null, values);
        installation = generated;
    }

    /**
     * The values are joined into a form body without URL encoding; they are digits, a fixed kind
     * word and a hex token.
     */
    private Response send(Event event)
        throws IOException, JSONException {
        var body = "episode_id=" + event.episodeId
            + "&kind=" + event.kind
            + "&browser_id=" + installation
            + "&played_ms=" + event.playedMs;
        return request("record",
            body.getBytes(StandardCharsets.UTF_8), jobNetwork);
    }

    /**
     * A null body sends a GET; a non-null body sends a form POST, over the given network when one
     * is supplied.
     */
    private static Response request(String action, byte[] body, Network network)
        throws IOException, JSONException {
        var url = new URL(ENDPOINT + action);
        var connection = (HttpURLConnection)
            (network == null ? url.openConnection() : network.openConnection(url));
        // Redirects are not followed, so a 3xx comes back as its own status and the event is
        // retried.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
                connection.setRequestProperty("X-Salafi-Metric", "1");
                try (var output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            var status = connection.getResponseCode();
            var type = connection.getContentType();
            // A non-JSON reply keeps its status but has null data, which the callers treat as
            // missing counts.
            if (type == null || !type.startsWith("application/json")) {
                return new Response(status, null);
            }
            // For error statuses the body comes from the error stream, so invalidEvent can read
            // the server's error code.
            try (var input = status >= 400
                ? connection.getErrorStream() : connection.getInputStream()) {
                return new Response(status,
                    input == null ? null : readJson(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream and parses it as one JSON object, failing with IOException once it
     * would exceed 64 KiB.
     */
    private static JSONObject readJson(InputStream input)
        throws IOException, JSONException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > MAX_RESPONSE_BYTES) {
                throw new IOException("Invalid metrics response size.");
            }
            output.write(buffer, 0, read);
        }
        return new JSONObject(
            new String(output.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Recognizes only 400 with "invalid_metric" and 404 with "unavailable"; these mean the event
     * will never be accepted.
     */
    private static boolean invalidEvent(Response response) {
        var reason = response.data == null
            ? "" : response.data.optString("error");
        return response.status == HttpURLConnection.HTTP_BAD_REQUEST
            && "invalid_metric".equals(reason)
            || response.status == HttpURLConnection.HTTP_NOT_FOUND
            && "unavailable".equals(reason);
    }

    /**
     * Keys each parsed total as prefix plus id, for example "series-7", the same form canonical
     * builds for lookups.
     */
    private static void appendCounts(Map<String, Counts> result, JSONObject data,
            List<Long> ids, String prefix) {
        if (data == null) return;
        for (var id : ids) {
            var counts = parseCounts(data.optJSONObject(Long.toString(id)),
                "listens", "downloads");
            if (counts != null) result.put(prefix + id, counts);
        }
    }

    /**
     * Returns null when either total is missing, not a number or negative.
     */
    private static Counts parseCounts(JSONObject data,
            String listensKey, String downloadsKey) {
        var listens = counter(data, listensKey);
        var downloads = counter(data, downloadsKey);
        return listens < 0 || downloads < 0 ? null
            : new Counts(listens, downloads);
    }

    /**
     * Reads the value as a string so both JSON numbers and numeric strings work; a missing key
     * gives "" and so -1.
     */
    private static long counter(JSONObject data, String key) {
        if (data == null) return -1;
        try {
            return Long.parseLong(data.optString(key));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Replaces by entry key, so newer totals overwrite older ones for the same lesson or series.
     */
    private static void saveCounts(SQLiteDatabase db, Map<String, Counts> counts) {
        for (var entry : counts.entrySet()) {
            var values = new ContentValues();
            values.put("entry", entry.getKey());
            values.put("listens", entry.getValue().listens);
            values.put("downloads", entry.getValue().downloads);
            db.replaceOrThrow("counts", null, values);
        }
    }

    /**
     * Updates the cache and posts a notification only when at least one total is new or has
     * changed.
     */
    private synchronized void publish(Map<String, Counts> counts) {
        var changed = false;
        for (var entry : counts.entrySet()) {
            var count = entry.getValue();
            var previous = known.put(entry.getKey(), count);
            changed |= previous == null || previous.listens != count.listens
                || previous.downloads != count.downloads;
        }
        if (changed && !notificationScheduled) {
            notificationScheduled = true;
            main.post(this::notifyListeners);
        }
    }

    /**
     * Listeners are copied under the lock and run outside it, so a listener may call back into
     * this class without deadlock.
     */
    private void notifyListeners() {
        var current = new ArrayList<Runnable>();
        synchronized (this) {
            notificationScheduled = false;
            var references = listeners.iterator();
            while (references.hasNext()) {
                var listener = references.next().get();
                if (listener == null) references.remove();
                else current.add(listener);
            }
        }
        for (var listener : current) listener.run();
    }

    /**
     * Converts uids to ids and drops every one that identifier rejects.
     */
    private static List<Long> numbers(Collection<String> uids, String prefix) {
        var result = new ArrayList<Long>();
        for (var uid : uids) {
            var id = identifier(uid, prefix);
            if (id != 0) result.add(id);
        }
        return result;
    }

    private static String canonical(String uid, String prefix) {
        var id = identifier(uid, prefix);
        return id == 0 ? null : prefix + id;
    }

    /**
     * Accepts 1 to 10 digits without a leading zero, up to 4294967295; "lesson-42" gives 42, while
     * "lesson-042" or "lesson-4294967296" give 0.
     */
    private static long identifier(String uid, String prefix) {
        if (uid == null || !uid.startsWith(prefix)) return 0;
        var value = uid.substring(prefix.length());
        if (!value.matches("[1-9][0-9]{0,9}")) return 0;
        var id = Long.parseLong(value);
        return id <= Integer.toUnsignedLong(-1) ? id : 0;
    }

    /**
     * Takes the first 25 values in insertion order without removing them.
     */
    private static List<Long> batch(LinkedHashSet<Long> values) {
        var result = new ArrayList<Long>(BATCH_SIZE);
        for (var value : values) {
            result.add(value);
            if (result.size() == BATCH_SIZE) break;
        }
        return result;
    }

    /**
     * Joins ids with commas, for example [3, 9] becomes "3,9" and an empty list becomes "".
     */
    private static String csv(List<Long> values) {
        var result = new StringBuilder();
        for (var value : values) {
            if (result.length() != 0) result.append(',');
            result.append(value);
        }
        return result.toString();
    }
}
