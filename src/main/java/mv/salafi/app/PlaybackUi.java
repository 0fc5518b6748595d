/*
 * Connects an activity to PlaybackService through a Media3 MediaController, and turns lessons,
 * videos and live radio streams into media items after passing every URL through trustedMedia.
 * Play requests made before the controller exists wait in a single pending slot (filled by
 * runConnected) and run when the asynchronous connection from start completes on the UI thread.
 * Player events, connection results and close results call refresh, which updates the lazily built
 * mini player bar and reruns each registered observer. The minimized flag is static, so all
 * instances share it, while closing makes currentId report nothing until the service answers the
 * close command.
 */
package mv.salafi.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

final class PlaybackUi {
    /**
     * Metadata extras key. playLessons stores true under it for file-scheme URIs and false for
     * HTTPS ones.
     */
    static final String OFFLINE = "mv.salafi.app.offline";
    /**
     * Live stream id that may show video; RADIO_AUDIO_ID is the audio-only variant, and isRadio
     * treats both as live.
     */
    static final String RADIO_ID = "salafi-radio";
    private static final String RADIO_AUDIO_ID = "salafi-radio-audio";

    private final Activity activity;
    private final List<Runnable> observers = new ArrayList<>();
    /**
     * Non-null from start until stop or a failed connection. The completion listener in start
     * compares it with its own future, so a result that arrives after stop or a restart is
     * ignored.
     */
    private ListenableFuture<MediaController> connection;
    private MediaController controller;
    /**
     * Holds at most one action. A newer runConnected call replaces an older one, and closePlayback
     * clears it so that a queued play cannot run after a close.
     */
    private Runnable pending;
    /**
     * True from sending the CLOSE command until its answer arrives. Meanwhile currentId returns ""
     * and repeated closePlayback calls are ignored.
     */
    private boolean closing;
    /**
     * Static, so it is shared by every PlaybackUi in the process. startItems and the radio reuse
     * path reset it to false.
     */
    private static boolean inlineMinimized;
    private boolean miniSuppressed;
    private LinearLayout mini;
    private TextView miniTitle;
    private TextView miniStatus;
    private Button miniToggle;
    /**
     * Any batch of player events refreshes the mini bar and observers.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            refresh();
        }
    };

    PlaybackUi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing while a connection exists or is pending. The listener runs through
     * runOnUiThread, so controller, pending and the views are only touched on the UI thread.
     */
    void start() {
        if (connection != null) return;
        SessionToken token = new SessionToken(
                activity, new ComponentName(activity, PlaybackService.class));
        ListenableFuture<MediaController> future =
                new MediaController.Builder(activity, token).buildAsync();
        connection = future;
        future.addListener(() -> {
            if (connection != future) return;
            // The pending action is taken out before the outcome is known, so it is dropped on
            // failure and never runs twice.
            Runnable waiting = pending;
            pending = null;
            try {
                controller = future.get();
            } catch (ExecutionException | InterruptedException e) {
                // Clearing connection lets the next runConnected call start a fresh connection
                // attempt.
                connection = null;
                if (waiting != null) unavailable();
                refresh();
                return;
            }
            // The listener is attached before the waiting action runs, so the changes that action
            // makes trigger refresh.
            controller.addListener(listener);
            if (waiting != null) waiting.run();
            refresh();
        }, activity::runOnUiThread);
    }

    /**
     * releaseFuture releases the controller. Nulling connection makes a still-running connect
     * callback return early, and nulling controller makes an outstanding close callback return
     * early.
     */
    void stop() {
        if (controller != null) {
            controller.removeListener(listener);
            controller = null;
        }
        if (connection != null) {
            MediaController.releaseFuture(connection);
            connection = null;
        }
        pending = null;
        closing = false;
        refresh();
    }

    /**
     * Runs the observer once right away so it sees the current state without waiting for an event.
     */
    void observe(Runnable observer) {
        observers.add(observer);
        observer.run();
    }

    void unobserve(Runnable observer) {
        observers.remove(observer);
    }

    MediaController controller() {
        return controller;
    }

    /**
     * Returns "" when there is no controller, a close is in progress, or nothing is loaded.
     * Callers treat an empty id as no current item.
     */
    String currentId() {
        MediaItem item = controller == null || closing
                ? null : controller.getCurrentMediaItem();
        return item == null ? "" : item.mediaId;
    }

    boolean inlineMinimized() {
        return inlineMinimized;
    }

    boolean closingPlayback() {
        return closing;
    }

    void minimizePlayer() {
        inlineMinimized = true;
        refresh();
    }

    /**
     * When nothing is loaded, closed runs at once without contacting the service. Otherwise the
     * CLOSE command is sent, and closed runs only if the service answers RESULT_SUCCESS. A failure
     * or exception shows the unavailable toast instead.
     */
    void closePlayback(Runnable closed) {
        if (closing) return;
        pending = null;
        runConnected(() -> {
            MediaController target = controller;
            if (target.getCurrentMediaItem() == null) {
                closed.run();
                return;
            }
            closing = true;
            refresh();
            ListenableFuture<SessionResult> result = target.sendCustomCommand(
                    PlaybackService.CLOSE, Bundle.EMPTY);
            result.addListener(() -> {
                // Drops the answer if stop ran or the controller changed since the command was
                // sent.
                if (controller != target) return;
                closing = false;
                try {
                    if (result.get().resultCode == SessionResult.RESULT_SUCCESS) {
                        closed.run();
                    } else {
                        unavailable();
                    }
                } catch (ExecutionException | InterruptedException e) {
                    unavailable();
                }
                refresh();
            }, activity::runOnUiThread);
        });
    }

    static boolean isRadio(String id) {
        return RADIO_ID.equals(id) || RADIO_AUDIO_ID.equals(id);
    }

    /**
     * A non-empty radio id means controller is non-null here. The result is the played total plus
     * the currently running stretch. For example, LIVE_PLAYED 60000 with LIVE_PLAYING_SINCE five
     * seconds ago gives 65000. A since value of -1 means not currently running, which adds 0. The
     * result is 0 when the session extras describe a different live id.
     */
    long liveElapsed() {
        String id = currentId();
        if (!isRadio(id)) return 0;
        Bundle extras = controller.getSessionExtras();
        if (!id.equals(extras.getString(PlaybackService.LIVE_ID))) return 0;
        long since = extras.getLong(PlaybackService.LIVE_PLAYING_SINCE, -1);
        long running = since < 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - since);
        return extras.getLong(PlaybackService.LIVE_PLAYED, 0) + running;
    }

    /**
     * Only the RADIO_ID stream counts, and only while the video track type is not disabled.
     */
    boolean showingRadioVideo() {
        return RADIO_ID.equals(currentId()) && controller != null
                && !controller.getTrackSelectionParameters()
                .disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO);
    }

    /**
     * A live item always reports 0. For the current item the position is the player's own, or 0
     * once it has ended so that a replay starts at the beginning. Any other item uses the position
     * stored by PlaybackService, clamped to at least 0.
     */
    long position(String id) {
        if (id == null || isRadio(id)) return 0;
        if (controller != null && id.equals(currentId())) {
            return controller.getPlaybackState() == Player.STATE_ENDED
                    ? 0 : Math.max(0, controller.getCurrentPosition());
        }
        return Math.max(0, PlaybackService.position(activity, id));
    }

    /**
     * id must be non-null. Returns true only when the item is current and actually progressing,
     * with no error and not ended.
     */
    boolean playing(String id) {
        return controller != null && id.equals(currentId())
                && controller.getPlayWhenReady()
                && controller.getPlaybackState() != Player.STATE_ENDED
                && controller.getPlayerError() == null;
    }

    /**
     * Truncates to whole seconds and clamps negatives to "0:00". For example, 3,725,000 ms gives
     * "1:02:05" and 65,000 ms gives "1:05".
     */
    static String clock(long value) {
        long seconds = Math.max(0, value) / 1000;
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * startIndex indexes the lessons list. Lessons whose URI fails trustedMedia are dropped, so
     * the start index is remapped. For example, lessons [a, bad, c] with startIndex 2 give items
     * [a, c] and a start of 1. If the chosen lesson itself is dropped, nothing plays.
     */
    void playLessons(List<Lesson> lessons, int startIndex, long position) {
        // Invalid indexes show the unavailable toast instead of playing.
        if (startIndex < 0 || startIndex >= lessons.size()) {
            unavailable();
            return;
        }
        List<MediaItem> items = new ArrayList<>(lessons.size());
        int selected = -1;
        for (int i = 0; i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            Uri uri = trustedMedia(lesson.uri.toString());
            if (uri == null) continue;
            if (i == startIndex) selected = items.size();
            Bundle extras = new Bundle();
            extras.putBoolean(OFFLINE, "file".equals(uri.getScheme()));
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .setTitle(lesson.title)
                    .setArtist(lesson.teacher)
                    .setExtras(extras);
            Uri cover = trustedMedia(lesson.cover);
            // A cover that passes trustedMedia as a local file is not used as artwork; only HTTPS
            // covers are.
            if (cover != null && "https".equalsIgnoreCase(cover.getScheme())) {
                metadata.setArtworkUri(cover);
            }
            items.add(new MediaItem.Builder()
                    .setMediaId(lesson.id)
                    .setUri(uri)
                    .setMediaMetadata(metadata.build())
                    .build());
        }
        if (selected < 0) {
            unavailable();
            return;
        }
        int start = selected;
        // Lessons start as non-live audio with video disabled, at the caller's position, and then
        // open the full player.
        runConnected(() -> {
            startItems(items, start, false, false, position);
            openPlayer();
        });
    }

    /**
     * If the same video is already current, video is re-enabled and playback resumes where it is.
     * Otherwise the item is loaded at its saved position.
     */
    void playVideo(VideoCatalog.Video video) {
        Uri media = trustedMedia(video.media);
        if (media == null) {
            unavailable();
            return;
        }
        String id = VideoViewProgress.mediaId(video.id);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder().setTitle(video.title);
        Uri artwork = trustedMedia(video.thumbnail);
        if (artwork != null) metadata.setArtworkUri(artwork);
        MediaItem item = new MediaItem.Builder()
                .setMediaId(id)
                .setUri(media)
                .setMediaMetadata(metadata.build())
                .build();
        runConnected(() -> {
            if (id.equals(currentId())) {
                selectVideo(true);
                toggleOn();
            } else {
                // Playback speed can persist across media item changes, so it is reset to normal
                // before the video starts.
                controller.setPlaybackSpeed(1);
                startItems(Collections.singletonList(item), 0, false, true, position(id));
            }
            openPlayer();
        });
    }

    /**
     * Prefers the audio URL whenever it passes trustedMedia. Otherwise the video URL plays under
     * RADIO_ID with the video track disabled.
     */
    void listenLive(String title, String video, String audio) {
        boolean audioOnly = trustedMedia(audio) != null;
        playRadio(audioOnly ? RADIO_AUDIO_ID : RADIO_ID, title,
                audioOnly ? audio : video, false);
    }

    void watchLive(String title, String video) {
        playRadio(RADIO_ID, title, video, true);
    }

    /**
     * If the same stream with the same title is still healthy, it is kept and only its video track
     * and play state change. Otherwise the live item is loaded from its default position.
     */
    private void playRadio(String id, String title, String url, boolean video) {
        MediaItem item = item(id, title, url);
        if (item == null) {
            unavailable();
            return;
        }
        runConnected(() -> {
            if (id.equals(currentId()) && TextUtils.equals(title, currentTitle())
                    && controller.getPlaybackState() != Player.STATE_ENDED
                    && controller.getPlayerError() == null) {
                inlineMinimized = false;
                selectVideo(video);
                toggleOn();
                refresh();
                return;
            }
            controller.setPlaybackSpeed(1);
            startItems(Collections.singletonList(item), 0, true, video, 0);
        });
    }

    /**
     * Live items get C.TIME_UNSET so the player picks its default live start, and other items get
     * a position clamped to at least 0. The video track choice is applied before the items are
     * set.
     */
    private void startItems(List<MediaItem> items, int index, boolean live,
                            boolean video, long position) {
        inlineMinimized = false;
        selectVideo(video);
        controller.setMediaItems(items, index,
                live ? C.TIME_UNSET : Math.max(0, position));
        controller.prepare();
        controller.play();
    }

    /**
     * Disabling the video track type leaves only audio playing, on the same item.
     */
    private void selectVideo(boolean video) {
        controller.setTrackSelectionParameters(controller.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !video)
                .build());
    }

    /**
     * For a live stream, the default position is the live edge.
     */
    void goLive() {
        if (controller == null || !isRadio(currentId())) return;
        controller.seekToDefaultPosition();
        toggleOn();
    }

    void showFullPlayer() {
        if (!currentId().isEmpty()) openPlayer();
    }

    /**
     * Skipped while the activity is finishing or destroyed, where starting another activity from
     * it is not wanted.
     */
    private void openPlayer() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.startActivity(new Intent(activity, PlaybackActivity.class));
    }

    /**
     * Pauses only when playback is actually progressing. In the error or ended state, toggleOn
     * retries or replays, matching the FAILED and FINISHED button labels.
     */
    void toggle() {
        if (controller == null) return;
        if (controller.getPlayWhenReady() && controller.getPlayerError() == null
                && controller.getPlaybackState() != Player.STATE_ENDED) {
            controller.pause();
        } else {
            toggleOn();
        }
    }

    /**
     * An idle player, such as after an error, must be prepared again, and an ended one must be
     * seeked back before play has any effect.
     */
    private void toggleOn() {
        if (controller.getPlaybackState() == Player.STATE_IDLE) {
            controller.prepare();
        } else if (controller.getPlaybackState() == Player.STATE_ENDED) {
            controller.seekToDefaultPosition();
        }
        controller.play();
    }

    /**
     * When not connected, the action replaces any pending one. If a connection is already in
     * progress, start returns at once and the action runs when that connection completes.
     */
    private void runConnected(Runnable action) {
        if (controller != null) {
            action.run();
            return;
        }
        pending = action;
        start();
    }

    private MediaItem item(String id, String title, String url) {
        Uri uri = trustedMedia(url);
        if (id == null || id.isEmpty() || uri == null) return null;
        return new MediaItem.Builder()
                .setMediaId(id)
                .setUri(uri)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build())
                .build();
    }

    // Accepts HTTPS on the default port, or existing files inside the app's files or cache dir.
    Uri trustedMedia(String value) {
        // Rejects null, empty, and anything longer than 4,096 characters before parsing.
        if (value == null || value.isEmpty() || value.length() > 4_096) return null;
        try {
            URI parsed = new URI(value);
            // HTTPS URLs with user info or a non-default port are rejected, and an accepted URL is
            // returned as written.
            if ("https".equalsIgnoreCase(parsed.getScheme()) && parsed.getHost() != null
                    && parsed.getRawUserInfo() == null
                    && (parsed.getPort() == -1 || parsed.getPort() == 443)) {
                return Uri.parse(value);
            }
            // Only file URIs without an authority go on to the directory check.
            if (!"file".equalsIgnoreCase(parsed.getScheme())
                    || parsed.getAuthority() != null) {
                return null;
            }
            // Canonicalizing resolves ".." and symbolic links before the prefix test. The appended
            // separator stops a sibling such as "files2" from matching "files/".
            File file = new File(parsed).getCanonicalFile();
            String canonical = file.getPath();
            String filesRoot = activity.getFilesDir().getCanonicalPath() + File.separator;
            String cacheRoot = activity.getCacheDir().getCanonicalPath() + File.separator;
            // The target must also be an existing regular file. The canonical path is returned
            // rather than the original string.
            return (canonical.startsWith(filesRoot) || canonical.startsWith(cacheRoot))
                    && file.isFile() ? Uri.fromFile(file) : null;
        } catch (URISyntaxException | IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Built on first call and refreshed once. Later calls return the same view.
     */
    View miniPlayer() {
        if (mini == null) {
            createMiniPlayer();
            refreshMini();
        }
        return mini;
    }

    void setMiniPlayerSuppressed(boolean suppressed) {
        if (miniSuppressed == suppressed) return;
        miniSuppressed = suppressed;
        refreshMini();
    }

    /**
     * The bar holds three children: a labels column that opens the full player, a play/pause/retry
     * button, and a close command.
     */
    private void createMiniPlayer() {
        mini = new LinearLayout(activity);
        mini.setGravity(Gravity.CENTER_VERTICAL);
        // Forced right-to-left, so the labels sit on the right and the buttons on the left
        // whatever the device locale.
        mini.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        mini.setPaddingRelative(dp(14), dp(4), dp(5), dp(4));
        mini.setBackgroundColor(NativeChrome.GREEN);
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        labels.setMinimumHeight(dp(48));
        labels.setFocusable(true);
        labels.setOnClickListener(view -> showFullPlayer());
        miniTitle = NativeChrome.heading(activity);
        miniTitle.setTextSize(14);
        miniTitle.setMaxLines(1);
        miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        NativeChrome.styleText(miniTitle, true);
        labels.addView(miniTitle);
        miniStatus = new TextView(activity);
        miniStatus.setTextSize(13);
        miniStatus.setTextColor(NativeChrome.GOLD);
        miniStatus.setGravity(Gravity.START);
        NativeChrome.styleText(miniStatus, false);
        labels.addView(miniStatus);
        // Zero width with weight 1 lets the labels take the leftover space while the buttons keep
        // their natural width.
        mini.addView(labels, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        miniToggle = new Button(activity, null,
                android.R.attr.borderlessButtonStyle);
        miniToggle.setAllCaps(false);
        miniToggle.setMinHeight(dp(48));
        miniToggle.setMinimumHeight(dp(48));
        miniToggle.setTextColor(NativeChrome.GOLD);
        NativeChrome.styleText(miniToggle, false);
        miniToggle.setOnClickListener(view -> toggle());
        mini.addView(miniToggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View close = NativeChrome.command(activity, R.drawable.ic_close,
                R.string.media_close_playback);
        // The callback does nothing; the bar hides itself because currentId turns empty while the
        // close runs.
        close.setOnClickListener(view -> closePlayback(() -> { }));
        mini.addView(close);
    }

    /**
     * Hidden when suppressed or when nothing is current. Texts are only updated while the bar is
     * visible.
     */
    private void refreshMini() {
        if (mini == null) return;
        boolean visible = !miniSuppressed && !currentId().isEmpty();
        mini.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        miniTitle.setText(currentTitle());
        PlayerState state = playerState();
        miniStatus.setText(state.label);
        miniToggle.setText(state.action);
    }

    /**
     * Falls back to a generic radio or audio title when the metadata has no title.
     */
    CharSequence currentTitle() {
        CharSequence title = controller == null ? null
                : controller.getMediaMetadata().title;
        return TextUtils.isEmpty(title) ? activity.getString(isRadio(currentId())
                ? R.string.media_radio_title : R.string.media_audio_title) : title;
    }

    /**
     * The check order matters: an error outranks ended, and buffering only counts while play is
     * requested. LIVE requires a radio id that is actually playing, and a missing controller reads
     * as PAUSED.
     */
    PlayerState playerState() {
        if (controller == null) return PlayerState.PAUSED;
        if (controller.getPlayerError() != null) return PlayerState.FAILED;
        if (controller.getPlaybackState() == Player.STATE_ENDED) return PlayerState.FINISHED;
        if (controller.getPlayWhenReady()) {
            if (controller.getPlaybackState() == Player.STATE_BUFFERING) {
                return PlayerState.BUFFERING;
            }
            return controller.isPlaying() && isRadio(currentId())
                    ? PlayerState.LIVE : PlayerState.PLAYING;
        }
        return PlayerState.PAUSED;
    }

    private void refresh() {
        refreshMini();
        // Iterates over a copy, so an observer may unobserve during the loop without a
        // ConcurrentModificationException.
        for (Runnable observer : new ArrayList<>(observers)) {
            observer.run();
        }
    }

    private void unavailable() {
        Toast.makeText(activity, R.string.media_unavailable, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        return NativeChrome.dp(activity, value);
    }

    /**
     * Each state pairs a status string resource with the text of the toggle button.
     */
    enum PlayerState {
        PAUSED(R.string.media_state_paused, R.string.media_action_play),
        PLAYING(R.string.media_state_playing, R.string.media_action_pause),
        LIVE(R.string.media_state_live, R.string.media_action_pause),
        BUFFERING(R.string.media_state_connecting, R.string.media_action_pause),
        FAILED(R.string.media_state_failed, R.string.media_retry),
        FINISHED(R.string.media_state_finished, R.string.media_action_replay);

        final int label;
        final int action;

        PlayerState(int label, int action) {
            this.label = label;
            this.action = action;
        }
    }

    static final class Lesson {
        final String id;
        final String title;
        final String teacher;
        final String cover;
        final Uri uri;

        /**
         * An empty teacher or cover is taken from the section when one is given. With a null
         * section, the entry's values are kept even if empty.
         */
        Lesson(AppFeed.Entry entry, AppFeed.Entry section, Uri uri) {
            id = entry.id;
            title = entry.title;
            teacher = entry.teacher.isEmpty() && section != null
                    ? section.teacher : entry.teacher;
            cover = entry.coverUrl.isEmpty() && section != null
                    ? section.coverUrl : entry.coverUrl;
            this.uri = uri;
        }
    }
}
