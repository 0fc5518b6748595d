/*
 * Downloads the app catalog one page at a time, turns each JSON item into a checked Entry, and
 * keeps the raw bytes of every page in a private file. fetch reads the network response under a
 * size cap and parses it. Only bytes that parse are written to the page's cache file. cached later
 * rebuilds the catalog offline by parsing those files from page 1 upward. Entry limits each
 * field's length, keeps only https links that pass its checks, and builds a normalized search
 * string. The only shared state is the set of cache files.
 */
package mv.salafi.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fetches, validates, and caches the bounded app catalog.

final class AppFeed {
    private AppFeed() {
    }

    private static final String ENDPOINT =
            "https://catalog.example/index.php?option=com_salafinotify&task=app.catalog&format=raw";
    /**
     * Ceiling of 5 MiB on one response or cache file. read throws once the running total would
     * pass it, so a body of exactly 5,242,880 bytes is still accepted.
     */
    private static final int MAX_FEED_BYTES = 5 * 1024 * 1024;

    /**
     * One catalog item, immutable after construction. Every String field is non-null, because text
     * and https return "" rather than null.
     */
    static final class Entry {
        final String id;
        final String type;
        final String title;
        final String summary;
        final String url;
        final String pdfUrl;
        final String mediaUrl;
        final String teacher;
        final String author;
        final String language;
        final String topic;
        final String seriesId;
        final String bookId;
        final int sequence;
        final String publishedAt;
        final String duration;
        final String coverUrl;
        final String packageUrl;
        final long sizeBytes;
        final String search;
        private final String raw;

        /**
         * Only from() calls this, after it has validated id, type and title. Each other field is
         * trimmed and cut to its own limit. For example, a 1,500-character summary keeps its first
         * 1,200 characters.
         */
        private Entry(JSONObject object, String id, String type, String title) {
            this.id = id;
            this.type = type;
            this.title = title;
            summary = text(object, "summary", 1200);
            String notificationUrl = SiteLinks.notificationLink(text(object, "url", 2048));
            url = notificationUrl == null ? "" : notificationUrl;
            String notificationPdfUrl = SiteLinks.notificationLink(text(object, "pdfUrl", 4096));
            pdfUrl = notificationPdfUrl == null ? "" : notificationPdfUrl;
            mediaUrl = https(text(object, "mediaUrl", 4096));
            teacher = text(object, "teacher", 240);
            author = text(object, "author", 240);
            language = text(object, "language", 64);
            topic = text(object, "topic", 240);
            seriesId = text(object, "seriesId", 120);
            bookId = text(object, "bookId", 120);
            // A negative or missing sequence becomes 0. sizeBytes below uses the same clamp.
            sequence = Math.max(0, object.optInt("sequence", 0));
            publishedAt = text(object, "publishedAt", 80);
            duration = text(object, "duration", 40);
            coverUrl = https(text(object, "coverUrl", 2048));
            packageUrl = https(text(object, "packageUrl", 4096));
            sizeBytes = Math.max(0L, object.optLong("sizeBytes"));
            // Built once from the shown text fields, so matching a query later needs no repeated
            // normalization.
            search = searchText(String.join(" ", title, summary, teacher, author, language, topic));
            // Stores the whole source object, including keys this class does not read, so
            // snapshot() can hand back the item exactly as received.
            raw = object.toString();
        }

        /**
         * True only for a direct media file. An empty mediaUrl, or a path ending in .m3u8 or .mpd
         * (checked case-insensitively), returns false. mediaUrl has already passed https(), so it
         * is a string that URI accepted.
         */
        boolean recordedDownload() {
            if (mediaUrl.isEmpty()) {
                return false;
            }
            String path = URI.create(mediaUrl).getPath().toLowerCase(Locale.ROOT);
            return !path.endsWith(".m3u8") && !path.endsWith(".mpd");
        }

        String snapshot() {
            return raw;
        }

        /**
         * Returns null instead of throwing for a null object or a failed check, and parse skips
         * those items. The id must be 1 to 120 characters from the allowed set, the title must not
         * be empty after trimming, and type must be one of the four listed values.
         */
        static Entry from(JSONObject object) {
            if (object == null) {
                return null;
            }
            String id = text(object, "id", 120);
            String type = text(object, "type", 20);
            String title = text(object, "title", 500);
            return id.matches("[A-Za-z0-9._:-]{1,120}") && !title.isEmpty()
                    && ("article".equals(type) || "book".equals(type) || "series".equals(type)
                    || "lesson".equals(type))
                    ? new Entry(object, id, type, title) : null;
        }

        /**
         * A missing key and a JSON null both give "". Any other value goes through optString, so a
         * number such as 42 becomes "42".
         */
        private static String text(JSONObject object, String key, int maximum) {
            if (object.isNull(key)) {
                return "";
            }
            String value = object.optString(key).trim();
            return value.length() > maximum ? value.substring(0, maximum) : value;
        }
    }

    /**
     * One fetched or merged slice of the catalog. number is the last page that was loaded.
     */
    static final class Page {
        final List<Entry> entries;
        final int number;
        final boolean hasMore;

        Page(List<Entry> entries, int number, boolean hasMore) {
            this.entries = entries;
            this.number = number;
            this.hasMore = hasMore;
        }
    }

    /**
     * Page 1 or lower uses the bare endpoint, and page 3 appends &articlePage=3. Redirects are not
     * followed, so a 3xx reply fails the non-200 check below. Parsing runs before the cache write,
     * so a malformed body throws and leaves the previous cache file as it was.
     */
    static Page fetch(Context context, int page) throws IOException, JSONException {
        String endpoint = page <= 1 ? ENDPOINT : ENDPOINT + "&articlePage=" + page;
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(9_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Catalog is unavailable");
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                bytes = read(input);
            }
            Page parsed = parse(bytes, page);
            AtomicFile cache = cache(context, page);
            FileOutputStream output = null;
            try {
                output = cache.startWrite();
                output.write(bytes);
                cache.finishWrite(output);
            } catch (IOException error) {
                if (output != null) {
                    cache.failWrite(output);
                }
            }
            return parsed;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads cache files for pages 1 to 10 in order. It stops at the first file that is missing or
     * fails to parse, or at the first page whose hasMore is false. With no cache at all, it
     * returns an empty list, page 1 and hasMore false. Duplicates are removed inside each page by
     * parse, not across the merged list.
     */
    static Page cached(Context context) {
        List<Entry> merged = new ArrayList<>();
        boolean hasMore = false;
        int loadedPage = 1;
        for (int page = 1; page <= 10; page++) {
            try (InputStream input = cache(context, page).openRead()) {
                Page parsed = parse(read(input), page);
                merged.addAll(parsed.entries);
                hasMore = parsed.hasMore;
                loadedPage = parsed.number;
                if (!parsed.hasMore) {
                    break;
                }
            } catch (IOException | JSONException ignored) {
                break;
            }
        }
        return new Page(merged, loadedPage, hasMore);
    }

    private static AtomicFile cache(Context context, int page) {
        // Page 1, or any lower number, maps to study-catalog.json. Page 4 maps to
        // study-catalog-4.json.
        String name = page <= 1 ? "study-catalog.json" : "study-catalog-" + page + ".json";
        return new AtomicFile(new File(context.getFilesDir(), name));
    }

    private static byte[] read(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > MAX_FEED_BYTES) {
                    throw new IOException("Catalog is too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Throws JSONException if the root is not an object or has no "items" array. Items that are
     * not objects or fail Entry.from are skipped. The LinkedHashMap keeps the first item for each
     * id in feed order. hasMore is forced to false from page 50 onward, which caps how far callers
     * can page.
     */
    private static Page parse(byte[] bytes, int page) throws JSONException {
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONArray items = root.getJSONArray("items");
        LinkedHashMap<String, Entry> unique = new LinkedHashMap<>();
        for (int index = 0; index < items.length(); index++) {
            Entry entry = Entry.from(items.optJSONObject(index));
            if (entry != null) {
                unique.putIfAbsent(entry.id, entry);
            }
        }
        return new Page(new ArrayList<>(unique.values()), page,
                root.optBoolean("hasMoreArticles") && page < 50);
    }

    static String https(String value) {
        if (value == null || value.length() > 4096) {
            return "";
        }
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                    ? uri.toString() : "";
        } catch (URISyntaxException exception) {
            return "";
        }
    }

    /**
     * Applies NFKC, lowercases with the root locale, deletes the listed character ranges and
     * U+0640, collapses whitespace runs to one space, and trims. Entry uses it for its search
     * field. Running a query through it as well puts both sides in the same form.
     */
    static String searchText(String query) {
        return Normalizer.normalize(query, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\u0610-\\u061a\\u064b-\\u065f\\u0670\\u06d6-\\u06ed]", "")
                .replace("\u0640", "")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
