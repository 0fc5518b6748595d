/*
 * Keeps the on-device study library. Saved entries and downloaded-file metadata are stored as JSON
 * snapshots keyed by entry id in two private SharedPreferences stores, and the files themselves
 * live under files/study-library. `download()` and `downloadPdf()` open a checked connection
 * through `connect()`, which follows redirects by hand and validates each hop. `saveResponse()`
 * then streams into a temporary file, checks size, type, PDF header and length, and renames it
 * into place. Download metadata is written only after that succeeds, and `downloads()` hides
 * entries whose file is missing or empty. The "wifi_only" setting is enforced at each progress
 * callback through `wiFiRule()`.
 */
package mv.salafi.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class LibraryStorage {
    private static final String SETTINGS = "salafi_study";
    private static final String SAVED = "salafi_saved_entries";
    private static final String DOWNLOADS = "salafi_download_metadata";
    /**
     * PDFs are capped at 128 MiB and audio at 512 MiB.
     */
    private static final long MAX_PDF = 128L * 1024L * 1024L;
    private static final long MAX_AUDIO = 512L * 1024L * 1024L;

    private LibraryStorage() {
    }

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    static void save(Context context, AppFeed.Entry entry, boolean save) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SAVED, Context.MODE_PRIVATE).edit();
        // Saving the same id again overwrites the stored snapshot.
        if (save) editor.putString(entry.id, entry.snapshot()); else editor.remove(entry.id);
        editor.apply();
    }

    static boolean saved(Context context, String id) {
        return context.getSharedPreferences(SAVED, Context.MODE_PRIVATE).contains(id);
    }

    static List<AppFeed.Entry> saved(Context context) {
        return snapshots(context, SAVED);
    }

    static List<AppFeed.Entry> downloads(Context context) {
        List<AppFeed.Entry> entries = snapshots(context, DOWNLOADS);
        // Entries without a non-empty file are filtered from the result, but their metadata stays
        // stored.
        entries.removeIf(entry -> file(context, entry) == null);
        return entries;
    }

    private static List<AppFeed.Entry> snapshots(Context context, String name) {
        ArrayList<AppFeed.Entry> entries = new ArrayList<>();
        // Non-string values, invalid JSON and entries that `Entry.from` rejects are skipped. No
        // order is imposed on the result.
        for (Object value : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().values()) {
            if (!(value instanceof String)) continue;
            try {
                AppFeed.Entry entry = AppFeed.Entry.from(new JSONObject((String) value));
                if (entry != null) entries.add(entry);
            } catch (JSONException ignored) {
            }
        }
        return entries;
    }

    static File file(Context context, AppFeed.Entry entry) {
        File output = destination(context, entry);
        // A zero-length file counts as absent.
        return output.isFile() && output.length() > 0L ? output : null;
    }

    private static File destination(Context context, AppFeed.Entry entry) {
        File directory = new File(context.getFilesDir(), "study-library");
        // The suffix follows the same rule as `download()`: a non-empty `pdfUrl` means a PDF,
        // otherwise audio.
        return new File(directory, entry.id + (entry.pdfUrl.isEmpty() ? ".audio" : ".pdf"));
    }

    static boolean remove(Context context, AppFeed.Entry entry) {
        File file = destination(context, entry);
        // Returns false only when an existing file cannot be deleted, and the metadata is kept in
        // that case. A missing file still clears its metadata.
        if (file.exists() && !file.delete()) return false;
        context.getSharedPreferences(DOWNLOADS, Context.MODE_PRIVATE).edit().remove(entry.id).apply();
        return true;
    }

    static boolean wiFiConnected(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        try {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (SecurityException ignored) {
            return false;
        }
    }

    interface Progress {
        /**
         * Implementations may throw to abort the download. `total` is the server's declared
         * length, or -1 when it is unknown.
         */
        void update(long downloaded, long total) throws IOException;
    }

    static void download(Context context, AppFeed.Entry entry, Progress progress)
            throws IOException {
        boolean pdf = !entry.pdfUrl.isEmpty();
        String url = pdf ? entry.pdfUrl : entry.mediaUrl;
        // When both URLs exist the PDF wins, and audio is downloadable only when
        // `recordedDownload()` allows it.
        if (url.isEmpty() || (!pdf && !entry.recordedDownload())) {
            throw new IOException("This item is available for streaming only.");
        }
        HttpURLConnection connection = connect(url, pdf);
        try {
            saveResponse(
                    connection,
                    destination(context, entry),
                    pdf,
                    pdf ? MAX_PDF : MAX_AUDIO,
                    wiFiRule(context, progress));
            // Reached only after `saveResponse` has renamed the file into place, so metadata never
            // points at a partial download.
            context.getSharedPreferences(DOWNLOADS, Context.MODE_PRIVATE).edit()
                    .putString(entry.id, entry.snapshot()).apply();
        } finally {
            connection.disconnect();
        }
    }

    /** Fetches a site PDF for reading only, under the same checks as an offline PDF download. */
    static void downloadPdf(Context context, String url, File output) throws IOException {
        HttpURLConnection connection = connect(url, true);
        try {
            // Uses a no-op progress callback but still aborts if Wi-Fi-only is on and Wi-Fi drops.
            saveResponse(connection, output, true, MAX_PDF, wiFiRule(context, (downloaded, total) -> {}));
        } finally {
            connection.disconnect();
        }
    }

    private static Progress wiFiRule(Context context, Progress progress) {
        return (downloaded, total) -> {
            // The setting is re-read on each callback, so turning it on mid-download takes effect
            // at the next update.
            if (settings(context).getBoolean("wifi_only", false)
                    && !wiFiConnected(context)) {
                throw new IOException(
                        "Wi-Fi was disconnected. Reconnect and retry the download.");
            }
            progress.update(downloaded, total);
        };
    }

    static void saveResponse(
            HttpURLConnection connection, File output, boolean pdf, long maximumBytes,
            Progress progress) throws IOException {
        File directory = output.getParentFile();
        // The second `isDirectory` check accepts a directory that was created concurrently while
        // `mkdirs` failed.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Offline storage is unavailable.");
        }
        // The temporary file sits beside the output so the final rename stays within one
        // directory.
        File temporary = File.createTempFile("download-", ".part", directory);
        try {
            long expected = connection.getContentLengthLong();
            // A length of -1 (unknown) passes. A known length must fit the cap and be smaller than
            // the free space, e.g. a declared 600 MiB audio file fails at once.
            if (expected > maximumBytes || expected > 0L && expected >= directory.getUsableSpace()) {
                throw new IOException("There is not enough space for this download.");
            }
            String contentType = connection.getContentType();
            // A missing Content-Type is allowed; only a present but unsupported one is refused.
            if (contentType != null && !validContentType(contentType, pdf)) {
                throw new IOException("The download link did not return a supported file.");
            }
            long written = 0L;
            long lastProgress = 0L;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream fileOutput = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024];
                if (pdf) {
                    DataInputStream streamInput = new DataInputStream(input);
                    // Fewer than five bytes makes `readFully` throw, which also ends the download.
                    streamInput.readFully(buffer, 0, 5);
                    if (!startsWithPdf(buffer, 5)) {
                        throw new IOException("The download link did not return a PDF.");
                    }
                    fileOutput.write(buffer, 0, 5);
                    written = 5L;
                }
                // The count includes the five header bytes, so the cap applies to the whole file.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    written += read;
                    if (written > maximumBytes) {
                        throw new IOException("This file is too large to save offline.");
                    }
                    fileOutput.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Progress is throttled to one update per 350 ms, so the final bytes may not
                    // be reported.
                    if (now - lastProgress >= 350L) {
                        progress.update(written, expected);
                        lastProgress = now;
                    }
                }
            }
            // The download fails on an empty body, a mismatch with a declared length, or a failed
            // rename.
            if (written <= 0L || expected > 0L && expected != written || !temporary.renameTo(output)) {
                throw new IOException("The download did not complete. Please try again.");
            }
        } finally {
            // Any failure removes the partial file; after a successful rename it no longer exists.
            if (temporary.exists()) temporary.delete();
        }
    }

    private static boolean startsWithPdf(byte[] data, int length) {
        return length >= 5 && data[0] == '%' && data[1] == 'P' && data[2] == 'D'
                && data[3] == 'F' && data[4] == '-';
    }

    private static boolean validContentType(String contentType, boolean pdf) {
        // Parameters and case are dropped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg".
        // Generic octet-stream is accepted for both kinds.
        String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if ("application/octet-stream".equals(type) || "binary/octet-stream".equals(type)) return true;
        return pdf
                ? "application/pdf".equals(type)
                : (type.startsWith("audio/") && !type.contains("mpegurl"))
                || type.startsWith("video/")
                || "application/mp4".equals(type)
                || "application/ogg".equals(type);
    }

    private static HttpURLConnection connect(String value, boolean pdf) throws IOException {
        return connect(value, pdf, false);
    }

    static HttpURLConnection connectArticlePdf(String value) throws IOException {
        return connect(value, true, true);
    }

    private static HttpURLConnection connect(
            String value, boolean pdf, boolean articlePdf) throws IOException {
        URL url = new URL(value);
        // Each hop is rechecked: the URL must yield a non-empty `AppFeed.https` result, PDFs must
        // stay INSIDE, and article PDFs must pass `isArticlePdf`. Five requests means at most four
        // redirects.
        for (int redirect = 0; redirect < 5; redirect++) {
            if (AppFeed.https(url.toExternalForm()).isEmpty()
                    || (pdf && SiteLinks.action(url.toExternalForm()) != SiteLinks.Action.INSIDE)
                    || (articlePdf && !SiteLinks.isArticlePdf(url.toExternalForm()))) {
                throw new IOException("The download redirected to an unsupported address.");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so every target passes the checks above.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            // Identity encoding keeps Content-Length equal to the bytes `saveResponse` counts.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (articlePdf) {
                connection.setRequestProperty("Accept", "application/pdf");
                // Only article PDFs carry the WebView's cookies for the URL.
                String cookies = CookieManager.getInstance().getCookie(url.toExternalForm());
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            }
            boolean ready = false;
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) ready = true;
                else {
                    String next = connection.getHeaderField("Location");
                    // Any non-200 status outside 3xx fails, including other 2xx codes such as 206.
                    // A redirect without a Location header also fails.
                    if (status<300||status>=400||next==null) {
                        throw new IOException("Could not download this file. Please try again.");
                    }
                    // A relative Location is resolved against the current URL.
                    url = new URL(url, next);
                }
            } finally {
                // Only the returned connection stays open, and the caller must disconnect it.
                if (!ready) connection.disconnect();
            }
            if (ready) return connection;
        }
        throw new IOException("The download returned too many redirects.");
    }
}
