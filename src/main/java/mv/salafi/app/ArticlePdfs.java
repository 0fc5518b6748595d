/*
 * Keeps downloaded article PDFs in a private directory and records each one as a JSON snapshot in
 * SharedPreferences, keyed by article id. download streams the file to a temporary part file,
 * renames it into place and only then writes the snapshot. saved lists only snapshots whose file
 * still exists, newest first. remove deletes the file, the snapshot, and the reading position kept
 * in LibraryStorage settings. The file rename and the snapshot write in download, and all of
 * remove, hold the class lock so they do not interleave. share hands a file to other apps through
 * the FileProvider authority.
 */
package mv.salafi.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Manages the private store of offline article PDFs.

final class ArticlePdfs {
    private static final String DIRECTORY = "article-pdfs";
    /**
     * Each key is an article id and each value is the string from Entry.snapshot.
     */
    private static final String PREFERENCES = "salafi_article_pdf_files";
    private static final String PDF_MIME = "application/pdf";
    /**
     * Largest PDF that download passes to saveResponse: 128 MiB.
     */
    private static final long FILE_LIMIT = 128L * 1024L * 1024L;

    private ArticlePdfs() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static File target(Context context, String articleId) {
        return new File(new File(context.getFilesDir(), DIRECTORY), "salafi-article-" + articleId + ".pdf");
    }

    /**
     * A zero-length file counts as absent, so a file that exists but is empty returns null.
     */
    static File file(Context context, Entry entry) {
        File file = target(context, entry.id);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /**
     * Values that are not strings or fail Entry.read are skipped. So are entries whose PDF is
     * gone, though their preference keys stay. The list is sorted by savedAt, newest first.
     */
    static List<Entry> saved(Context context) {
        List<Entry> files = new ArrayList<>();
        for (Object value : preferences(context).getAll().values()) {
            if (!(value instanceof String)) {
                continue;
            }
            try {
                Entry entry = Entry.read((String) value);
                if (entry != null && file(context, entry) != null) {
                    files.add(entry);
                }
            } catch (JSONException ignored) {
            }
        }
        files.sort(Comparator.comparingLong((Entry entry) -> entry.savedAt).reversed());
        return files;
    }

    /**
     * A file that is already missing still counts as removed. If delete fails, the method returns
     * false before any preference is touched, so the record and the file stay together.
     */
    static synchronized boolean remove(Context context, Entry entry) {
        File file = target(context, entry.id);
        if (file.exists() && !file.delete()) {
            return false;
        }
        preferences(context).edit().remove(entry.id).apply();
        LibraryStorage.settings(context).edit()
                .remove("article-pdf-page:" + entry.id)
                .remove("article-pdf-offset:" + entry.id)
                .apply();
        return true;
    }

    /**
     * Defaults to page 1 when no page has been stored for this article.
     */
    static int savedPage(Context context, String articleId) {
        return LibraryStorage.settings(context).getInt("article-pdf-page:" + articleId, 1);
    }

    static void rememberPage(Context context, String articleId, int page) {
        LibraryStorage.settings(context).edit()
                .putInt("article-pdf-page:" + articleId, page)
                .apply();
    }

    /**
     * The X-Salafi-Article-Id header is used only when it has 1 to 18 digits and no leading zero.
     * Otherwise the id is "local-" plus the SHA-256 hex of the URL, so the same URL always maps to
     * the same file. The title comes from the URL-decoded header, then linkedTitle, then the
     * string resource, and is cut to 500 characters. The stored url is the connection's URL, not
     * the url argument.
     */
    static void download(Context context, String url, String linkedTitle) throws IOException {
        HttpURLConnection connection = LibraryStorage.connectArticlePdf(url);
        File temporary = null;
        try {
            String identifier = connection.getHeaderField("X-Salafi-Article-Id");
            if (identifier == null || !identifier.matches("[1-9][0-9]{0,17}")) {
                identifier = "local-" + hash(url);
            }
            String headerTitle = connection.getHeaderField("X-Salafi-Article-Title");
            String title = headerTitle == null ? "" : Uri.decode(headerTitle).trim();
            if (title.isEmpty() && linkedTitle != null) {
                title = linkedTitle.trim();
            }
            if (title.isEmpty()) {
                title = context.getString(R.string.article_pdf_title_fallback);
            }
            Entry entry = new Entry(identifier, title.substring(0, Math.min(title.length(), 500)),
                    connection.getURL().toExternalForm(), System.currentTimeMillis());
            // Built before any bytes are written, so a JSONException ends the download before a
            // file is put in place.
            String snapshot = entry.snapshot();
            File destination = target(context, identifier);
            File parent = destination.getParentFile();
            // The isDirectory check is repeated after mkdirs, so a directory created by another
            // thread in the meantime is not taken as a failure.
            if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Offline storage is unavailable.");
            }
            // Created in the target directory, so the rename below stays within that directory.
            temporary = File.createTempFile("article-", ".part", parent);
            LibraryStorage.saveResponse(connection, temporary, true, FILE_LIMIT, (bytes, total) -> {});
            // The rename and the snapshot write happen under the same lock remove uses. The
            // snapshot is written only after the file is in place.
            synchronized (ArticlePdfs.class) {
                if (!temporary.renameTo(destination)) {
                    throw new IOException("Could not store the completed article PDF.");
                }
                preferences(context).edit().putString(entry.id, snapshot).apply();
            }
        } catch (JSONException error) {
            throw new IOException("Could not save the article details.", error);
        } finally {
            connection.disconnect();
            // Deletes the part file after a failure. After a successful rename the part file no
            // longer exists, so this does nothing.
            if (temporary != null) {
                temporary.delete();
            }
        }
    }

    /**
     * The authority must match the one the FileProvider is registered under, or getUriForFile
     * throws IllegalArgumentException, which is caught below. The ClipData holds the same uri, so
     * the read grant flag covers the app picked in the chooser.
     */
    static void share(Context context, File file, String title) {
        if (file == null || !file.isFile()) {
            Toast.makeText(context, R.string.article_pdf_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".article-pdfs", file);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(PDF_MIME)
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(title, uri));
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.article_pdf_share)));
        } catch (ActivityNotFoundException | IllegalArgumentException | SecurityException error) {
            Toast.makeText(context, R.string.article_pdf_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives 64 lowercase hex characters, two for each digest byte with the high nibble first. This
     * is the shape Entry.read accepts after "local-".
     */
    private static String hash(String value) throws IOException {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] digits = "0123456789abcdef".toCharArray();
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte digestByte : bytes) {
                int unsigned = digestByte & 0xff;
                hex.append(digits[unsigned >>> 4]).append(digits[unsigned & 0x0f]);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Could not identify the article.", error);
        }
    }

    /**
     * The saved record of one PDF. savedAt is the wall-clock time in milliseconds when the
     * download finished.
     */
    static final class Entry {
        final String id;
        final String title;
        final String url;
        final long savedAt;

        Entry(String id, String title, String url, long savedAt) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.savedAt = savedAt;
        }

        /**
         * Throws if any of the four keys is missing. Returns null when the id is neither a 1 to 18
         * digit number nor local- plus 64 hex characters, when the title is empty, or when
         * SiteLinks.isArticlePdf rejects the url.
         */
        static Entry read(String raw) throws JSONException {
            JSONObject item = new JSONObject(raw);
            String identifier = item.getString("id");
            String title = item.getString("title");
            String url = item.getString("url");
            return identifier.matches("(?:[1-9][0-9]{0,17}|local-[a-f0-9]{64})") && !title.isEmpty()
                    && SiteLinks.isArticlePdf(url)
                    ? new Entry(identifier, title, url, item.getLong("savedAt")) : null;
        }

        /**
         * Writes exactly the four keys that read expects, so read(snapshot()) gives back an equal
         * entry.
         */
        String snapshot() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("url", url)
                    .put("savedAt", savedAt)
                    .toString();
        }
    }
}
