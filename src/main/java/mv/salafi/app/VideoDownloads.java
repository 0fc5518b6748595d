/*
 * Starts system DownloadManager downloads of HTTPS MP4 videos into the public Downloads folder and
 * reports each video's download state. For every enqueued video it stores the task id and source
 * URL in private preferences. Both check and activate run their work on one shared background
 * thread, so lookups and enqueues happen one at a time in submission order. Results always come
 * back on the main thread through deliver. current turns the stored task into a State by querying
 * DownloadManager; activate reuses that answer to open a saved file, leave a running download
 * alone, or enqueue a new one.
 */
package mv.salafi.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class VideoDownloads {

    enum State { NOT_SAVED, WAITING, DOWNLOADING, SAVED, FAILED }

    static final int STORAGE_PERMISSION_REQUEST = 63;
    private static final String MIME_TYPE = "video/mp4";
    /**
     * Upper bound on UTF-8 bytes of the title part of the file name; the suffix with id, token and
     * ".mp4" is added after it.
     */
    private static final int TITLE_BYTES = 140;
    /**
     * Static, so every instance shares this one worker thread and their preference reads and
     * enqueues never overlap.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    static final class Status {
        final State state;
        // Progress in percent, or -1 when not known.
        final int percent;
        /**
         * Set only for SAVED; null in every other state.
         */
        final Uri uri;

        private Status(State state, int percent, Uri uri) {
            this.state = state;
            this.percent = percent;
            this.uri = uri;
        }

        boolean isActive() {
            return state == State.WAITING || state == State.DOWNLOADING;
        }
    }

    private final DownloadManager manager;
    /**
     * Holds "<id>.task" (the DownloadManager id) and "<id>.source" (the media URL it was started
     * from).
     */
    private final SharedPreferences requests;
    private final Handler main = new Handler(Looper.getMainLooper());

    VideoDownloads(Context context) {
        manager = context.getSystemService(DownloadManager.class);
        requests = context.getSharedPreferences("salafi_video_downloads", Context.MODE_PRIVATE);
    }

    /**
     * Writing to the public Downloads folder needs this runtime permission only below Android 10
     * (Q); from Q on this always returns false.
     */
    static boolean needsStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    void check(VideoCatalog.Video video, Consumer<Status> callback) {
        WORK.execute(() -> deliver(callback, current(video)));
    }

    void activate(Context context, VideoCatalog.Video video, Consumer<Status> callback) {
        WORK.execute(() -> {
            Status existing = current(video);
            if (existing.state == State.SAVED) {
                // open is posted before deliver posts the callback, so the viewer is started
                // before the caller sees SAVED.
                main.post(() -> open(context, existing.uri));
                deliver(callback, existing);
                return;
            }
            if (existing.isActive()) {
                deliver(callback, existing);
                return;
            }
            // Fails without enqueueing when there is no DownloadManager, the URL fails
            // isDownloadable, or the storage permission is still missing before Q.
            if (manager == null || !isDownloadable(video.media)
                    || needsStoragePermission(context)) {
                deliver(callback, status(State.FAILED));
                return;
            }
            try {
                // A random 8-character token keeps repeated downloads of the same video from
                // colliding on one file name.
                String suffix = UUID.randomUUID().toString().substring(0, 8);
                String name = destinationName(video.id, video.title, suffix);
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(video.media))
                        .setTitle(video.title)
                        .setDescription(context.getString(R.string.videos_download_notification))
                        .setMimeType(MIME_TYPE)
                        .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setAllowedOverMetered(true)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                long task = manager.enqueue(request);
                // A non-positive id counts as failure, matching the task <= 0 check in current.
                if (task <= 0) {
                    deliver(callback, status(State.FAILED));
                    return;
                }
                // apply writes asynchronously; storing the source lets current ignore the task
                // once the video's media URL changes.
                requests.edit()
                        .putLong(video.id + ".task", task)
                        .putString(video.id + ".source", video.media)
                        .apply();
                deliver(callback, status(State.WAITING));
            } catch (IllegalArgumentException | IllegalStateException | SecurityException unavailable) {
                deliver(callback, status(State.FAILED));
            }
        });
    }

    private Status current(VideoCatalog.Video video) {
        if (manager == null) {
            return status(State.FAILED);
        }
        // A missing record or a changed media URL means this video has no download to report.
        if (!video.media.equals(requests.getString(video.id + ".source", ""))) {
            return status(State.NOT_SAVED);
        }
        long task = requests.getLong(video.id + ".task", -1);
        if (task <= 0) {
            return status(State.NOT_SAVED);
        }
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(task))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return status(State.NOT_SAVED);
            }
            // Pending and paused both map to WAITING, so isActive stops activate from starting a
            // duplicate.
            int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (state == DownloadManager.STATUS_PENDING
                    || state == DownloadManager.STATUS_PAUSED) {
                return status(State.WAITING);
            }
            if (state == DownloadManager.STATUS_RUNNING) {
                long done = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // With 50 of 200 bytes done this gives 25; the value is clamped to 0..99 so 100
                // appears only for SAVED, and an unknown total (≤ 0) gives -1.
                int percent = total > 0
                        ? (int) Math.min(99.0, Math.max(0.0, done * 100.0 / total))
                        : -1;
                return new Status(State.DOWNLOADING, percent, null);
            }
            // A completed task whose URI is gone or whose file cannot be opened reports NOT_SAVED,
            // so the next activate downloads again.
            if (state == DownloadManager.STATUS_SUCCESSFUL) {
                Uri uri = manager.getUriForDownloadedFile(task);
                if (uri == null) {
                    return status(State.NOT_SAVED);
                }
                try (ParcelFileDescriptor descriptor = manager.openDownloadedFile(task)) {
                    if (descriptor == null) {
                        return status(State.NOT_SAVED);
                    }
                    return new Status(State.SAVED, 100, uri);
                }
            }
            // STATUS_FAILED and any other unlisted status land here.
            return status(State.FAILED);
        } catch (IOException unavailable) {
            return status(State.NOT_SAVED);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException unavailable) {
            return status(State.FAILED);
        }
    }

    private void deliver(Consumer<Status> callback, Status status) {
        main.post(() -> callback.accept(status));
    }

    private static Status status(State state) {
        return new Status(state, -1, null);
    }

    /**
     * The read-URI grant lets the viewing app read the download's content URI; if no app can
     * handle it, a short toast is shown.
     */
    private static void open(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            Toast.makeText(context, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    static boolean isDownloadable(String media) {
        if (media == null || media.length() > 4096) return false;
        try {
            URI uri = new URI(media);
            String path = uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && uri.getFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && path != null
                    && path.toLowerCase(Locale.ROOT).endsWith(".mp4");
        } catch (URISyntaxException unavailable) {
            return false;
        }
    }

    static String destinationName(long id, String title, String token) {
        // Format characters (\p{Cf}) are removed from the name SiteLinks.downloadName returns.
        String safe = SiteLinks.downloadName(title).replaceAll("\\p{Cf}", "");
        StringBuilder prefix = new StringBuilder();
        int bytes = 0;
        // Copies whole code points until the next would exceed 140 UTF-8 bytes, so surrogate pairs
        // are never split; 100 two-byte letters keep 70.
        for (int i = 0; i < safe.length(); ) {
            int codePoint = safe.codePointAt(i);
            String point = new String(Character.toChars(codePoint));
            int size = point.getBytes(StandardCharsets.UTF_8).length;
            if (bytes + size > TITLE_BYTES) break;
            prefix.append(point);
            bytes += size;
            i += point.length();
        }
        String safePrefix = prefix.toString().trim();
        // An empty or all-blank prefix falls back to a fixed name, giving e.g. "Salafi.mv -
        // Salafi-42-1a2b3c4d.mp4".
        if (safePrefix.isEmpty()) safePrefix = "Salafi.mv";
        return safePrefix + " - Salafi-" + id + "-" + token + ".mp4";
    }
}
