// Stand-in for the site's servers: catalog, radio status, videos, lesson metrics, alerts and files over HTTPS.
package mv.salafi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the site's JSON endpoints from the data files in stubs/site and generates media. The
 * running server, the live flag and the per-installation counters are kept in System properties,
 * so copies of this class loaded by other class loaders of the same JVM share them.
 */
public final class SiteServer implements HttpHandler {
    private static final String SERVER = "mv.salafi.stubs.server";
    private static final String SEEN = "mv.salafi.stubs.seen";
    private static final String LIVE = "mv.salafi.stubs.live";
    private static final int ARTICLES_PER_PAGE = 8;
    private static final int VIDEOS_PER_PAGE = 3;
    private static final int WAV_RATE = 8000;
    private static final int WAV_SECONDS = 60;
    private static final int WAV_LENGTH = 44 + WAV_RATE * 2 * WAV_SECONDS;
    /** Live audio: DASH segments of 16 AAC frames of 1024 samples at 8 kHz, 2.048 s; the window holds 10. */
    private static final int SEGMENT_FRAMES = 16;
    private static final int SEGMENT_SAMPLES = SEGMENT_FRAMES * 1024;
    private static final int SEGMENT_MS = SEGMENT_SAMPLES * 1000 / WAV_RATE;
    private static final int WINDOW_SEGMENTS = 10;
    /** The live audio's AudioSpecificConfig: AAC-LC (object type 2), 8000 Hz (index 11), mono. */
    private static final short AAC_CONFIG = (short) (2 << 11 | 11 << 7 | 1 << 3);
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    private static final String JSON = "application/json; charset=utf-8";
    /** Which host answers each option, as in the app's URLs. */
    private static final Map<String, String> OPTION_HOST = Map.of(
            "com_salafinotify", "catalog.example", "com_livenotify", "radio.example",
            "com_salafivideo", "portal.example", "com_salafiaudio", "lessons.example",
            "com_alertnotify", "alerts.example");
    private static final Set<String> POSTS = Set.of("api.view", "metrics.record");
    private static final Pattern ID = Pattern.compile("[1-9][0-9]{0,9}");
    private static final Pattern IDS = Pattern.compile("(?:[1-9][0-9]{0,9}(?:,[1-9][0-9]{0,9})*)?");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{0,12})-([0-9]{0,12})");

    private final Path site;
    private final List<Map<String, Object>> items;
    private final List<Map<String, Object>> videos;
    private final Map<String, Object> radio;
    private final Map<String, Object> alertConfig;
    private final List<Map<String, Object>> alerts;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** The live tone's AAC access units, one segment's worth, reused by every segment. */
    private final List<byte[]> toneFrames;

    @SuppressWarnings("unchecked")
    private SiteServer(Path site) throws IOException {
        this.site = site;
        items = (List<Map<String, Object>>) load("catalog.json").get("items");
        videos = (List<Map<String, Object>>) load("videos.json").get("videos");
        radio = load("radio.json");
        alertConfig = load("alert-config.json");
        alerts = new ArrayList<>((List<Map<String, Object>>) load("alerts.json").get("items"));
        alerts.sort(Comparator.comparing((Map<String, Object> a) -> (String) a.get("sentAt")).reversed());
        for (Map<String, Object> item : items) {
            // sizeBytes always states what this server sends for the item's file.
            String file = text(item, "pdfUrl").isEmpty() ? text(item, "mediaUrl") : text(item, "pdfUrl");
            if (file.endsWith(".wav")) item.put("sizeBytes", (long) WAV_LENGTH);
            else if (!file.isEmpty()) item.put("sizeBytes", Files.size(staticFile(URI.create(file).getPath())));
        }
        // The live tone: 2.048 s encoded once, kept as ADTS so that the file plays on its own.
        toneFrames = aacFrames(Files.readAllBytes(site.resolve("media/live-tone.aac")));
        if (toneFrames.size() != SEGMENT_FRAMES) throw new IOException("live-tone.aac: not one segment's frames");
    }

    // ---- lifecycle ----

    /**
     * Starts the server once per JVM and returns it; a second call while it runs does nothing and
     * returns the same server. Gives null when another process holds the port.
     */
    public static HttpServer start() {
        synchronized (System.getProperties()) {
            if (running()) {
                Object server = System.getProperties().get(SERVER + ".http");
                return server instanceof HttpServer ? (HttpServer) server : null;
            }
            try {
                SiteServer handler = new SiteServer(Paths.get(System.getProperty("stubs.site", "stubs/site")));
                char[] password = "changeit".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(Paths.get(
                        System.getProperty("stubs.keystore", "target/stub-tls/server.p12")))) {
                    keys.load(in, password);
                }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(factory.getKeyManagers(), null, null);
                // Sets up the JDK's TLS classes now, under today's security providers: a provider
                // added later (Robolectric adds Conscrypt) must not be the one they start under.
                tls.createSSLEngine();
                HttpsServer server;
                try {
                    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
                } catch (BindException taken) {
                    return null;
                }
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", handler);
                ExecutorService threads = Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "site-stand-in");
                    thread.setDaemon(true);
                    return thread;
                });
                server.setExecutor(threads);
                server.start();
                // Stored as a Runnable, a type every class loader shares, so any copy can stop it.
                System.getProperties().put(SERVER, (Runnable) () -> {
                    server.stop(0);
                    threads.shutdownNow();
                });
                System.getProperties().put(SERVER + ".http", server);
                return server;
            } catch (IOException | java.security.GeneralSecurityException error) {
                throw new IllegalStateException("Site stand-in could not start", error);
            }
        }
    }

    /** Stops the server and frees the port at once; counters are kept for a later start. */
    public static void stop() {
        synchronized (System.getProperties()) {
            Object stopper = System.getProperties().remove(SERVER);
            System.getProperties().remove(SERVER + ".http");
            if (stopper instanceof Runnable) ((Runnable) stopper).run();
        }
    }

    public static boolean running() {
        return System.getProperties().get(SERVER) != null;
    }

    /** Switches the radio status between live (the default) and off air. */
    public static void setLive(boolean live) {
        System.setProperty(LIVE, Boolean.toString(live));
    }

    /** Forgets every counted listen, download and view, and goes live again. */
    public static void reset() {
        seen().clear();
        setLive(true);
    }

    public static void main(String[] args) throws InterruptedException {
        if (start() == null) {
            System.err.println("Port 443 on 127.0.0.1 is already in use.");
            System.exit(1);
        }
        System.out.println("Site stand-in listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static boolean live() {
        return Boolean.parseBoolean(System.getProperty(LIVE, "true"));
    }

    /** Installations counted per key such as "listen:5", "download:5" or "view:2". */
    @SuppressWarnings("unchecked")
    private static Map<String, Set<String>> seen() {
        return (Map<String, Set<String>>) System.getProperties()
                .computeIfAbsent(SEEN, key -> new ConcurrentHashMap<String, Set<String>>());
    }

    private static int count(String key) {
        Set<String> installations = seen().get(key);
        return installations == null ? 0 : installations.size();
    }

    private static void add(String key, String installation) {
        seen().computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(installation.toLowerCase());
    }

    // ---- routing ----

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (RuntimeException | IOException error) {
            send(x, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8), false);
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase()
                .replaceFirst(":443$", "").replaceFirst("^www\\.portal\\.", "portal.");
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        Map<String, String> q = form(query == null ? "" : query);
        boolean post = "POST".equals(x.getRequestMethod());
        if (!OPTION_HOST.containsValue(host) || path.contains("..")) {
            notFound(x);
        } else if (path.equals("/index.php")) {
            String task = q.getOrDefault("task", "");
            if (!host.equals(OPTION_HOST.get(q.get("option")))) notFound(x);
            else if (POSTS.contains(task) != post) {
                x.getResponseHeaders().set("Allow", POSTS.contains(task) ? "POST" : "GET, HEAD");
                send(x, 405, "text/plain", new byte[0], false);
            } else api(x, task, q);
        } else if (post) {
            send(x, 405, "text/plain", new byte[0], false);
        } else if (path.matches("/covers/[a-z0-9-]{1,60}\\.png")) {
            send(x, 200, "image/png", image(path), true);
        } else if (path.startsWith("/media/")) {
            media(x, host, path);
        } else if (host.equals("portal.example")) {
            portal(x, path, query);
        } else {
            notFound(x);
        }
    }

    private void api(HttpExchange x, String task, Map<String, String> q) throws IOException {
        switch (task) {
            case "app.catalog": catalog(x, q.getOrDefault("articlePage", "1")); break;
            case "app.live": radioStatus(x); break;
            case "api.catalog": videoPage(x, q.getOrDefault("page", "1")); break;
            case "api.detail": videoDetail(x, q.getOrDefault("id", "")); break;
            case "api.view": videoView(x, form(body(x)), x.getRequestHeaders().getFirst("X-Salafi-Video")); break;
            case "metrics.counts": counts(x, q.getOrDefault("series_ids", ""), q.getOrDefault("episode_ids", "")); break;
            case "metrics.record": record(x, form(body(x)), x.getRequestHeaders().getFirst("X-Salafi-Metric")); break;
            case "config.publicConfig": json(x, 200, alertConfig); break;
            case "history.publicHistory": history(x, q.getOrDefault("limit", "50")); break;
            default: notFound(x);
        }
    }

    // ---- catalog ----

    private List<Map<String, Object>> articles() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : items) if ("article".equals(item.get("type"))) result.add(item);
        result.sort(Comparator.comparing((Map<String, Object> a) -> text(a, "publishedAt")).reversed());
        return result;
    }

    private Map<String, Object> item(String id) {
        for (Map<String, Object> item : items) if (id.equals(item.get("id"))) return item;
        return null;
    }

    private void catalog(HttpExchange x, String pageText) throws IOException {
        if (!ID.matcher(pageText).matches()) {
            json(x, 400, obj("error", "invalid_page"));
            return;
        }
        int page = Integer.parseInt(pageText);
        List<Map<String, Object>> articles = articles();
        int from = (int) Math.min(articles.size(), (page - 1L) * ARTICLES_PER_PAGE);
        int to = Math.min(articles.size(), from + ARTICLES_PER_PAGE);
        List<Object> result = new ArrayList<>(articles.subList(from, to));
        // The first page also carries every item that is not an article.
        if (page == 1) for (Map<String, Object> item : items) if (!"article".equals(item.get("type"))) result.add(item);
        json(x, 200, obj("items", result, "hasMoreArticles", to < articles.size()));
    }

    // ---- radio ----

    private void radioStatus(HttpExchange x) throws IOException {
        boolean live = live();
        json(x, 200, obj("live", live, "title", radio.get("title"),
                "mediaUrl", live ? radio.get("mediaUrl") : "", "audioUrl", live ? radio.get("audioUrl") : "",
                "viewers", live ? radio.get("viewers") : 0L));
    }

    // ---- videos ----

    private Map<String, Object> video(long id) {
        for (Map<String, Object> video : videos) if (((Number) video.get("id")).longValue() == id) return video;
        return null;
    }

    private Map<String, Object> videoReply(Map<String, Object> video) {
        Map<String, Object> reply = new LinkedHashMap<>(video);
        reply.remove("withdrawn");
        reply.put("viewCount", ((Number) video.get("viewCount")).longValue() + count("view:" + video.get("id")));
        return reply;
    }

    private void videoPage(HttpExchange x, String pageText) throws IOException {
        if (!ID.matcher(pageText).matches()) {
            json(x, 400, obj("error", "invalid_page"));
            return;
        }
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<String, Object> video : videos) if (!Boolean.TRUE.equals(video.get("withdrawn"))) shown.add(video);
        shown.sort(Comparator.comparing((Map<String, Object> v) -> text(v, "publishedAt")).reversed());
        int from = (int) Math.min(shown.size(), (Long.parseLong(pageText) - 1) * VIDEOS_PER_PAGE);
        int to = Math.min(shown.size(), from + VIDEOS_PER_PAGE);
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> video : shown.subList(from, to)) page.add(videoReply(video));
        json(x, 200, obj("videos", page, "hasMore", to < shown.size()));
    }

    private void videoDetail(HttpExchange x, String id) throws IOException {
        if (!id.matches("[1-9][0-9]{0,17}")) {
            json(x, 400, obj("error", "invalid_id"));
            return;
        }
        Map<String, Object> video = video(Long.parseLong(id));
        if (video == null) json(x, 404, obj("error", "not_found"));
        else if (Boolean.TRUE.equals(video.get("withdrawn"))) json(x, 410, obj("error", "withdrawn"));
        else json(x, 200, obj("video", videoReply(video)));
    }

    /** Counts a view once per installation, after the same checks the player applies. */
    private void videoView(HttpExchange x, Map<String, String> f, String marker) throws IOException {
        String id = f.getOrDefault("id", "");
        if (!"1".equals(marker) || !id.matches("[1-9][0-9]{0,17}") || !"android".equals(f.get("platform"))
                || !f.getOrDefault("installation", "").matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                || !f.getOrDefault("played_ms", "").matches("[0-9]{1,12}")
                || !f.getOrDefault("duration_ms", "").matches("[0-9]{1,12}")
                || !f.getOrDefault("completed", "").matches("[01]")) {
            json(x, 400, obj("error", "invalid_view"));
            return;
        }
        Map<String, Object> video = video(Long.parseLong(id));
        long played = Long.parseLong(f.get("played_ms"));
        long duration = Long.parseLong(f.get("duration_ms"));
        // A view is 10 s of watching, or a short video (up to 10 s) watched to its end.
        boolean qualified = played >= 10_000 || "1".equals(f.get("completed")) && duration > 0
                && duration <= 10_000 && played >= duration - Math.min(250, duration / 20);
        if (video == null) json(x, 404, obj("error", "not_found"));
        else if (Boolean.TRUE.equals(video.get("withdrawn"))) json(x, 410, obj("error", "withdrawn"));
        else if (!qualified) json(x, 422, obj("error", "view_not_qualified"));
        else {
            add("view:" + id, f.get("installation"));
            json(x, 200, obj("id", Long.parseLong(id), "viewCount", videoReply(video).get("viewCount")));
        }
    }

    // ---- lesson metrics ----

    private List<String> lessonsOf(String seriesId) {
        List<String> result = new ArrayList<>();
        for (Map<String, Object> item : items)
            if ("lesson".equals(item.get("type")) && seriesId.equals(item.get("seriesId"))) result.add(text(item, "id"));
        return result;
    }

    private Map<String, Object> lessonCounts(String lesson) {
        return obj("listens", (long) count("listen:" + lesson), "downloads", (long) count("download:" + lesson));
    }

    /** Series counts are the sums of their lessons' counts. */
    private Map<String, Object> seriesCounts(String series) {
        long listens = 0, downloads = 0;
        for (String lesson : lessonsOf(series)) {
            listens += count("listen:" + lesson);
            downloads += count("download:" + lesson);
        }
        return obj("listens", listens, "downloads", downloads);
    }

    private boolean is(String id, String type) {
        Map<String, Object> item = item(id);
        return item != null && type.equals(item.get("type"));
    }

    private void counts(HttpExchange x, String seriesIds, String episodeIds) throws IOException {
        if (!IDS.matcher(seriesIds).matches() || !IDS.matcher(episodeIds).matches()
                || seriesIds.isEmpty() && episodeIds.isEmpty()) {
            json(x, 400, obj("error", "invalid_metric"));
            return;
        }
        Map<String, Object> series = new LinkedHashMap<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (String id : seriesIds.split(","))
            if (is("series-" + id, "series")) series.put(id, seriesCounts("series-" + id));
        for (String id : episodeIds.split(","))
            if (is("lesson-" + id, "lesson")) episodes.put(id, lessonCounts("lesson-" + id));
        json(x, 200, obj("series", series, "episodes", episodes));
    }

    /** Counts one listen and one download per installation and lesson. */
    private void record(HttpExchange x, Map<String, String> f, String marker) throws IOException {
        String kind = f.getOrDefault("kind", "");
        String played = f.getOrDefault("played_ms", "");
        if (!"1".equals(marker) || !ID.matcher(f.getOrDefault("episode_id", "")).matches()
                || !kind.equals("listen") && !kind.equals("download")
                || !f.getOrDefault("browser_id", "").matches("[0-9a-fA-F]{32}")
                || !played.matches("[0-9]{1,9}") || kind.equals("listen") && Long.parseLong(played) < 10_000) {
            json(x, 400, obj("error", "invalid_metric"));
            return;
        }
        String lesson = "lesson-" + f.get("episode_id");
        Map<String, Object> entry = item(lesson);
        String series = entry == null ? "" : text(entry, "seriesId");
        // Metrics exist only for lessons that belong to a series on the site.
        if (!is(lesson, "lesson") || !series.matches("series-[1-9][0-9]{0,9}") || !is(series, "series")) {
            json(x, 404, obj("error", "unavailable"));
            return;
        }
        add(kind + ":" + lesson, f.get("browser_id"));
        Map<String, Object> lessonCounts = lessonCounts(lesson);
        Map<String, Object> seriesCounts = seriesCounts(series);
        json(x, 200, obj("listens", lessonCounts.get("listens"), "downloads", lessonCounts.get("downloads"),
                "series_listens", seriesCounts.get("listens"), "series_downloads", seriesCounts.get("downloads"),
                "series_id", Long.parseLong(series.substring("series-".length()))));
    }

    // ---- alerts ----

    private void history(HttpExchange x, String limitText) throws IOException {
        int limit = limitText.matches("[0-9]{1,4}") ? Math.max(1, Math.min(50, Integer.parseInt(limitText))) : 50;
        json(x, 200, obj("items", new ArrayList<Object>(alerts.subList(0, Math.min(limit, alerts.size())))));
    }

    // ---- files and pages ----

    private void media(HttpExchange x, String host, String path) throws IOException {
        Matcher lesson = Pattern.compile("/media/(lesson-[1-9][0-9]{0,9})\\.wav").matcher(path);
        if (lesson.matches() && is(lesson.group(1), "lesson")) {
            send(x, 200, "audio/wav", wav(180 + 30 * Integer.parseInt(lesson.group(1).substring(7))), true);
        } else if (host.equals("radio.example")
                && path.matches("/media/live(\\.mpd|\\.mp4|-init\\.mp4|-[0-9]{1,12}\\.m4s)")) {
            liveMedia(x, path);
        } else if (path.matches("/media/[a-z0-9-]{1,60}\\.mp4") && Files.isRegularFile(staticFile(path))) {
            send(x, 200, "video/mp4", Files.readAllBytes(staticFile(path)), true);
        } else {
            notFound(x);
        }
    }

    /**
     * The radio's live video, and its live audio as live DASH: a dynamic MPD whose segment k covers
     * [2.048k s, 2.048(k + 1) s) since the epoch, an fMP4 initialization segment and the segments,
     * which exist while complete and in the window. They exist only on air.
     */
    private void liveMedia(HttpExchange x, String path) throws IOException {
        long newest = System.currentTimeMillis() / SEGMENT_MS - 1;
        long k = path.endsWith(".m4s") ? Long.parseLong(path.replaceAll(".*-|\\.m4s", "")) : newest;
        // Segments stay a while after leaving the window, and the next one is early by a moment.
        if (!live() || k <= newest - 2 * WINDOW_SEGMENTS || k > newest + 1) {
            notFound(x);
        } else if (path.endsWith(".mpd")) {
            String mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" availabilityStartTime=\"1970-01-01T00:00:00Z\""
                + " minimumUpdatePeriod=\"PT2S\" timeShiftBufferDepth=\"PT" + WINDOW_SEGMENTS * SEGMENT_MS / 1000.0 + "S\""
                + " suggestedPresentationDelay=\"PT6S\" minBufferTime=\"PT2S\"><Period id=\"0\" start=\"PT0S\">"
                + "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" audioSamplingRate=\"8000\">"
                + "<SegmentTemplate timescale=\"8000\" duration=\"" + SEGMENT_SAMPLES + "\" startNumber=\"0\""
                + " initialization=\"live-init.mp4\" media=\"live-$Number$.m4s\"/>"
                + "<Representation id=\"tone\" bandwidth=\"32000\"/></AdaptationSet></Period></MPD>";
            send(x, 200, "application/dash+xml", mpd.getBytes(StandardCharsets.UTF_8), false);
        } else if (path.endsWith("-init.mp4")) {
            send(x, 200, "audio/mp4", liveInit(), true);
        } else if (path.endsWith(".m4s")) {
            send(x, 200, "audio/mp4", liveSegment(k), true);
        } else {
            send(x, 200, "video/mp4", Files.readAllBytes(staticFile("/media/clip.mp4")), true);
        }
    }

    /** The fMP4 initialization segment: one track of AAC-LC, mono, 8 kHz ('mp4a' with its 'esds'). */
    private static byte[] liveInit() {
        // ES_Descriptor > DecoderConfigDescriptor (MPEG-4 audio, audio stream) > DecoderSpecificInfo, then SLConfig.
        byte[] config = bytes((byte) 0x05, (byte) 2, AAC_CONFIG);
        byte[] decoder = bytes((byte) 0x04, (byte) (13 + config.length), (byte) 0x40, (byte) 0x15,
                new byte[3], 32000, 32000, config);
        byte[] es = bytes((byte) 0x03, (byte) (3 + decoder.length + 3), (short) 1, (byte) 0, decoder,
                (byte) 0x06, (byte) 1, (byte) 2);
        byte[] sampleEntry = box("mp4a", 0, (short) 0, (short) 1, 0L, (short) 1, (short) 16, 0, WAV_RATE << 16,
                box("esds", 0, es));
        byte[] sampleTable = box("stbl", box("stsd", 0, 1, sampleEntry), box("stts", 0, 0), box("stsc", 0, 0),
                box("stsz", 0, 0, 0), box("stco", 0, 0));
        byte[] media = box("mdia", box("mdhd", 0, 0, 0, WAV_RATE, 0, 0x55c40000), // language "und"
                box("hdlr", 0, 0, "soun", new int[3], "Radio\0"),
                box("minf", box("smhd", 0, 0), box("dinf", box("dref", 0, 1, box("url ", 1))), sampleTable));
        return bytes(box("ftyp", "iso6", 0, "iso6mp41"), box("moov",
                box("mvhd", 0, 0, 0, WAV_RATE, 0, 0x10000, 0x01000000, 0L, MATRIX, new int[6], 2),
                box("trak", box("tkhd", 3, 0, 0, 1, 0, 0, 0L, 0, 0x01000000, MATRIX, 0L), media),
                box("mvex", box("trex", 0, 1, 1, 1024, 0, 0))));
    }

    /** Live segment k: the tone's AAC frames, each a sample of 1024 (the tfhd default), from sample 16384k. */
    private byte[] liveSegment(long k) {
        byte[] frames = bytes(toneFrames.toArray());
        return bytes(box("styp", "msdh", 0, "msdhmsix"), moof(k, moof(k, 0).length + 8), box("mdat", frames));
    }

    /** The segment's moof; dataOffset is where mdat's payload starts, counted from the moof. */
    private byte[] moof(long k, int dataOffset) {
        int[] sizes = toneFrames.stream().mapToInt(frame -> frame.length).toArray();
        return box("moof", box("mfhd", 0, (int) k), box("traf",
                box("tfhd", 0x020008, 1, 1024), // default-base-is-moof, track 1, sample duration 1024
                box("tfdt", 0x01000000, k * SEGMENT_SAMPLES), box("trun", 0x000201, sizes.length, dataOffset, sizes)));
    }

    /** The AAC frames of an ADTS stream of AAC-LC, 8 kHz, mono, each without its 7 (or 9, with CRC) byte header. */
    private static List<byte[]> aacFrames(byte[] adts) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (int at = 0, length; at < adts.length; at += length) {
            int[] h = new int[7];
            for (int i = 0; i < 7; i++) h[i] = at + i < adts.length ? adts[at + i] & 0xff : 0;
            length = (h[3] & 3) << 11 | h[4] << 3 | h[5] >> 5;
            int header = (h[1] & 1) == 1 ? 7 : 9;
            // The AudioSpecificConfig the header stands for: object type (profile + 1), rate index, channels.
            int config = ((h[2] >> 6) + 1) << 11 | (h[2] >> 2 & 15) << 7 | ((h[2] & 1) << 2 | h[3] >> 6) << 3;
            if (h[0] != 0xff || (h[1] & 0xf6) != 0xf0 || config != AAC_CONFIG || length <= header
                    || at + length > adts.length) throw new IOException("Not ADTS AAC-LC, 8 kHz, mono at byte " + at);
            frames.add(Arrays.copyOfRange(adts, at + header, at + length));
        }
        return frames;
    }

    /** An ISO BMFF box: its size, its type, then its fields. */
    private static byte[] box(String type, Object... fields) {
        byte[] body = bytes(fields);
        return bytes(8 + body.length, type, body);
    }

    /** Fields in order, big-endian: bytes, shorts, ints, longs, int arrays, ASCII text and byte arrays as they are. */
    private static byte[] bytes(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object field : fields) {
            if (field instanceof byte[]) out.writeBytes((byte[]) field);
            else if (field instanceof String) out.writeBytes(((String) field).getBytes(StandardCharsets.US_ASCII));
            else if (field instanceof int[]) for (int value : (int[]) field) out.writeBytes(bytes(value));
            else if (field instanceof Byte) out.write((Byte) field);
            else if (field instanceof Short) out.writeBytes(ByteBuffer.allocate(2).putShort((Short) field).array());
            else if (field instanceof Long) out.writeBytes(ByteBuffer.allocate(8).putLong((Long) field).array());
            else out.writeBytes(ByteBuffer.allocate(4).putInt((Integer) field).array());
        }
        return out.toByteArray();
    }

    private void portal(HttpExchange x, String path, String query) throws IOException {
        if (query != null && query.matches("(.*&)?articlepdf(=.*)?")) {
            articlePdf(x, path, query);
        } else if (path.matches("/files/[a-z0-9-]{1,60}\\.pdf") && Files.isRegularFile(staticFile(path))) {
            send(x, 200, "application/pdf", Files.readAllBytes(staticFile(path)), true);
        } else if (!path.substring(path.lastIndexOf('/') + 1).contains(".")) {
            Map<String, Object> article = article(path);
            String title = article == null ? "Study site" : escape(text(article, "title"));
            String link = article == null ? "" : "<p><a href=\"" + path + "?articlepdf=1\">Save as PDF</a></p>";
            send(x, 200, "text/html; charset=utf-8", ("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">"
                    + "<title>" + title + "</title></head><body><h1>" + title + "</h1><p>Page " + escape(path)
                    + "</p>" + link + "</body></html>").getBytes(StandardCharsets.UTF_8), false);
        } else {
            notFound(x);
        }
    }

    private Map<String, Object> article(String path) {
        String wanted = path.replaceFirst("(.)/$", "$1");
        for (Map<String, Object> article : articles())
            if (URI.create(text(article, "url")).getPath().equals(wanted)) return article;
        return null;
    }

    /** The article's PDF, named by the catalog article whose page has this path. */
    private void articlePdf(HttpExchange x, String path, String query) throws IOException {
        int marks = 0;
        for (String part : query.split("&"))
            if (part.equals("articlepdf") || part.startsWith("articlepdf=")) marks += part.equals("articlepdf=1") ? 1 : 2;
        Map<String, Object> article = article(path);
        if (marks != 1) send(x, 400, "text/plain", "Bad article PDF request".getBytes(StandardCharsets.UTF_8), false);
        else if (article == null) notFound(x);
        else {
            x.getResponseHeaders().set("X-Salafi-Article-Id", text(article, "id").replaceAll("[^0-9]", ""));
            x.getResponseHeaders().set("X-Salafi-Article-Title",
                    URLEncoder.encode(text(article, "title"), StandardCharsets.UTF_8).replace("+", "%20"));
            send(x, 200, "application/pdf", Files.readAllBytes(staticFile("/files/article.pdf")), true);
        }
    }

    private Path staticFile(String path) {
        return site.resolve(path.substring(1)).normalize();
    }

    /** A 60 s, 8 kHz, mono, 16-bit PCM tone. */
    private static byte[] wav(int frequency) {
        int samples = WAV_RATE * WAV_SECONDS;
        ByteBuffer b = ByteBuffer.allocate(WAV_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(WAV_LENGTH - 8)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(WAV_RATE).putInt(WAV_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        tone(b, frequency, 0, samples);
        return b.array();
    }

    /**
     * Puts samples from..from+count of a tone: half a second of sound, then a quarter second of
     * silence, so it is audibly paced. Whole hertz make whole cycles a second, so parts join smoothly.
     */
    private static void tone(ByteBuffer b, int frequency, long from, int count) {
        for (long i = from; i < from + count; i++) {
            double level = i % (WAV_RATE * 3 / 4) < WAV_RATE / 2 ? 6000 : 0;
            b.putShort((short) (level * Math.sin(2 * Math.PI * frequency * (i % WAV_RATE) / WAV_RATE)));
        }
    }

    /** A 64x64 cover coloured from its name, with a light band. */
    private byte[] image(String path) {
        return images.computeIfAbsent(path, key -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int colour = 0x204030 | (key.hashCode() & 0x7f7f7f);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) image.setRGB(x, y, y > 40 && y < 48 ? 0xd9bb82 : colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
            return out.toByteArray();
        });
    }

    // ---- HTTP helpers ----

    private static void notFound(HttpExchange x) throws IOException {
        send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
    }

    private static void json(HttpExchange x, int status, Object value) throws IOException {
        StringBuilder out = new StringBuilder();
        write(out, value);
        send(x, status, JSON, out.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    /** Sends a body with its exact Content-Length; file replies honour one simple byte range. */
    private static void send(HttpExchange x, int status, String type, byte[] body, boolean file) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().putIfAbsent("Cache-Control", List.of("no-store"));
        int from = 0, to = body.length;
        Matcher range = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (file) x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (file && status == 200 && range.matches() && !(range.group(1) + range.group(2)).isEmpty()) {
            if (range.group(1).isEmpty()) {
                from = (int) Math.max(0, to - Long.parseLong(range.group(2)));
            } else {
                from = (int) Math.min(to, Long.parseLong(range.group(1)));
                if (!range.group(2).isEmpty()) to = (int) Math.min(to, Long.parseLong(range.group(2)) + 1);
            }
            if (from >= to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                status = 416;
                from = to = 0;
            } else {
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + body.length);
                status = 206;
            }
        }
        if ("HEAD".equals(x.getRequestMethod()) || from == to) {
            x.getResponseHeaders().set("Content-Length", Integer.toString(to - from));
            x.sendResponseHeaders(status, -1);
        } else {
            x.sendResponseHeaders(status, to - from);
            x.getResponseBody().write(body, from, to - from);
        }
    }

    private static String body(HttpExchange x) throws IOException {
        byte[] bytes = x.getRequestBody().readNBytes(16 * 1024);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Decodes a query or form body; a key that repeats keeps its first value. */
    private static Map<String, String> form(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String part : text.split("&")) {
            if (part.isEmpty()) continue;
            int equals = part.indexOf('=');
            try {
                result.putIfAbsent(URLDecoder.decode(equals < 0 ? part : part.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException malformed) {
                result.putIfAbsent(part, "");
            }
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    // ---- JSON ----

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(out, entry.getKey().toString());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object element : (List<?>) value) {
                out.append(separator);
                write(out, element);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    /** Reads a data file: an optional leading "//" comment line, then one JSON object. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> load(String name) throws IOException {
        String text = Files.readString(site.resolve(name), StandardCharsets.UTF_8);
        if (text.startsWith("//")) text = text.substring(text.indexOf('\n') + 1);
        Reader reader = new Reader(text);
        Object value = reader.value();
        reader.space();
        if (!(value instanceof Map) || reader.at < text.length()) throw new IOException("Bad JSON in " + name);
        return (Map<String, Object>) value;
    }

    private static final class Reader {
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        Object value() throws IOException {
            space();
            char c = text.charAt(at);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                char close = object ? '}' : ']';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == close) {
                    at++;
                    return object ? map : list;
                }
                while (true) {
                    if (object) {
                        space();
                        String key = string();
                        space();
                        if (text.charAt(at++) != ':') throw new IOException("Expected ':' at " + at);
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    space();
                    char next = text.charAt(at++);
                    if (next == close) return object ? map : list;
                    if (next != ',') throw new IOException("Expected ',' at " + at);
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IOException("Unexpected '" + c + "' at " + at);
            return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        String string() throws IOException {
            if (text.charAt(at++) != '"') throw new IOException("Expected a string at " + at);
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                c = text.charAt(at++);
                if (c == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else {
                    int escape = "bfnrt".indexOf(c);
                    out.append(escape >= 0 ? "\b\f\n\r\t".charAt(escape) : c);
                }
            }
            return out.toString();
        }
    }
}
