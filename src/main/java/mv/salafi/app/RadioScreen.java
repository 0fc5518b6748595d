/*
 * Builds the live-radio screen and a compact home card, keeps both current by polling a JSON
 * live-status endpoint, and drives an inline player panel through the MediaController that
 * PlaybackUi exposes. A status check runs on a shared background thread in readStatus, and its
 * result is posted back to the main handler. The result updates latest, statusCheckFailed and
 * attempted, and then render feeds renderPlayer, renderControls and renderProgress. All view
 * fields and flags are touched only on the main thread. view() or homeCard() must run before the
 * returned view is attached, because manageVisibility starts polling and playback observation on
 * attach and tears them down on detach. homeCard reassigns status and headline and switches render
 * into card mode, so an instance backing the home card does not render the full screen.
 */
package mv.salafi.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class RadioScreen {
    private static final String STATUS_URL = "https://radio.example/index.php?option=com_livenotify&task=app.live&format=raw";
    /**
     * Status poll period of 20 000 ms; fetch schedules the next poll only while the window has
     * focus.
     */
    private static final long STATUS_INTERVAL_MS = 20 * 1000L;
    private static final long PROGRESS_INTERVAL_MS = 500L;
    /**
     * Text colour for the status line whenever it shows the live message, including on the home
     * card.
     */
    private static final int SIGNAL = 0xffef968c;
    /**
     * The seek bar runs from 0 to 10 000 and maps linearly onto the item's duration, so progress 5
     * 000 on a 60 000 ms item is 30 000 ms.
     */
    private static final int SEEK_MAX = 10_000;
    /**
     * Static and single-threaded, so status requests from every instance run one at a time, in the
     * order they are submitted.
     */
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final PlaybackUi playback;
    private final Runnable fallback;
    /**
     * Main-looper handler: every poll, progress tick and post-back from the request thread goes
     * through it, so UI state is only mutated on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so the same Runnable instance can later be removed from the handler or
     * unregistered from playback.
     */
    private final Runnable refreshStatus = this::fetch;
    private final Runnable refreshPlayer = this::renderPlayer;
    /**
     * Reposts itself every 500 ms only while the window is focused and the player panel is on
     * screen, and otherwise lets the loop lapse until scheduleProgress restarts it.
     */
    private final Runnable progressTicker = new Runnable() { public void run() {
        if (windowFocused && playerPanel != null && playerPanel.isShown()) {
            renderProgress();
            main.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    } };

    /**
     * Non-null only after homeCard(); render uses this to choose card mode over full-screen mode.
     */
    private LinearLayout compact;
    private TextView status;
    private TextView headline;
    private TextView count;
    private Button listen;
    private Button watch;
    private Button retry;
    private LinearLayout playerPanel;
    private FrameLayout videoFrame;
    private PlayerView video;
    private ImageButton audioToggle;
    private TextView audioTitle;
    private TextView audioTeacher;
    private TextView audioState;
    private ImageButton fullscreen;
    private Button goLive;
    private LinearLayout timeline;
    private TextView played;
    private TextView total;
    private SeekBar audioSeek;
    private boolean visible;
    /**
     * In-flight guard so overlapping triggers (attach, focus, retry, timer) never queue a second
     * request.
     */
    private boolean fetching;
    /**
     * False until the first request has come back, which keeps the "checking" message up and hides
     * retry.
     */
    private boolean attempted;
    private boolean statusCheckFailed;
    private boolean windowFocused;
    /**
     * Set by openFullPlayer; while true, renderPlayer keeps the inline PlayerView detached until
     * the focus handshake in manageVisibility completes.
     */
    private boolean openingFullscreen;
    private boolean fullscreenHasFocus;
    /**
     * Media id captured when a drag starts; non-null means the user is dragging, and
     * renderProgress then stops overwriting the bar and the elapsed label.
     */
    private String scrubId;
    private long scrubDuration;
    /**
     * Last successful status; a failed check leaves it in place and only sets statusCheckFailed.
     */
    private LiveStatus latest;
    private LinearLayout liveActions;
    private ScrollView fullView;

    /**
     * Only stores its collaborators; no views exist until view() or homeCard() builds them.
     */
    RadioScreen(Activity activity, PlaybackUi playback, Runnable fallback) {
        this.activity = activity;
        this.playback = playback;
        this.fallback = fallback;
    }

    /**
     * Builds the full screen inside a ScrollView whose onVisibilityChanged re-runs renderPlayer,
     * because renderPlayer's inline test depends on fullView.isShown(). The method then renders
     * once and hooks attach and focus handling.
     */
    View view() {
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onVisibilityChanged(View changed, int visibility) {
                super.onVisibilityChanged(changed, visibility);
                if (fullView == this && visible && playerPanel != null) renderPlayer();
            }
        };
        // Assigned before render() so renderPlayer's fullView.isShown() check has a view to test.
        fullView = scroll;
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(NativeChrome.PAPER);
        LinearLayout root = column();
        root.setPaddingRelative(dp(12), dp(12), dp(12), dp(20));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout panel = card();
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout intro = new LinearLayout(activity);
        intro.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        intro.setGravity(Gravity.CENTER_VERTICAL);
        intro.addView(brandArtwork(), brandArtworkSize());

        LinearLayout copy = column();
        intro.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(intro, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = label(activity.getString(R.string.media_radio_title), 24, NativeChrome.PAPER, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        copy.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        status = label(activity.getString(R.string.media_radio_checking), 16, NativeChrome.GOLD, false);
        // A polite live region makes accessibility services announce status changes such as
        // reconnecting or off air.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        copy.addView(status, gap(4));

        headline = label("", 21, NativeChrome.PAPER, true);
        headline.setLineSpacing(dp(2), 1);
        panel.addView(headline, gap(12));

        count = label("", 14, NativeChrome.GOLD, false); count.setVisibility(View.GONE);
        panel.addView(count, gap(3));

        // Built before liveActions and retry are created, but renderPlayer needs all of them, so
        // render() must stay after the last of them.
        panel.addView(createPlayerPanel(), gap(12));

        liveActions = new LinearLayout(activity);
        listen = command(R.string.media_radio_listen, true, view -> startListening());
        LinearLayout.LayoutParams listenParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        listenParams.setMarginEnd(dp(6));
        liveActions.addView(listen, listenParams);
        watch = command(R.string.radio_watch_live, false, view -> startVideo());
        liveActions.addView(watch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        panel.addView(liveActions, gap(12));

        retry = command(R.string.media_radio_check_again, false, view -> fetch());
        panel.addView(retry, gap(8));
        Button site = command(R.string.media_radio_open_website, false, view -> fallback.run());
        site.setTextColor(NativeChrome.GREEN);
        site.setBackground(NativeChrome.ripple(activity, 0xffeaefe9, 0x3040675a, 10));
        root.addView(site, gap(10));

        // Runs before attach, so visible is false and latest is null: the panel stays hidden, the
        // status reads "checking", and retry stays hidden.
        render();
        manageVisibility(scroll);
        return scroll;
    }

    /**
     * Builds the initially hidden inline player: a video frame, a title, artist and state column
     * with minimize and close, a control row, a seek timeline and a go-live button, in that
     * vertical order.
     */
    private View createPlayerPanel() {
        playerPanel = column();
        playerPanel.setPaddingRelative(dp(8), dp(8), dp(8), dp(6));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xff153c30);
        surface.setCornerRadius(dp(14));
        surface.setStroke(dp(1), 0xff40675a);
        playerPanel.setBackground(surface);
        playerPanel.setVisibility(View.GONE);

        videoFrame = new FrameLayout(activity) {
            // Height is the 16:9 height of the given width, capped at the screen height minus 220
            // dp, with a floor of 120 dp. For example, width 1080 px gives 607 px; on a 300
            // dp-tall screen the cap is max(120, 80) = 120 dp.
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int available = activity.getResources().getConfiguration().screenHeightDp - 220;
                int maxHeight = dp(Math.max(120, available));
                int ideal = width * 9 / 16;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(ideal, maxHeight), MeasureSpec.EXACTLY));
            }
        };
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xff081c15);
        frame.setCornerRadius(dp(9));
        videoFrame.setBackground(frame);
        // Clipping to the outline makes the video corners follow the rounded background.
        videoFrame.setClipToOutline(true);
        video = new PlayerView(activity);
        // The built-in controller is off because this panel supplies its own toggle, seek bar and
        // fullscreen button.
        video.setUseController(false);
        video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        video.setContentDescription(activity.getString(R.string.media_radio_live_video));
        videoFrame.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        playerPanel.addView(videoFrame, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        audioToggle = new ImageButton(activity);
        audioToggle.setPadding(dp(12), dp(12), dp(12), dp(12));
        audioToggle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        audioToggle.setImageTintList(ColorStateList.valueOf(NativeChrome.GREEN));
        audioToggle.setBackground(NativeChrome.ripple(activity, NativeChrome.GOLD, 0x40375e47, 24));
        audioToggle.setOnClickListener(view -> playback.toggle());
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        toggleParams.setMarginEnd(dp(8));
        controls.addView(audioToggle, toggleParams);

        LinearLayout copyRow = new LinearLayout(activity);
        copyRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = column();
        audioTitle = label("", 17, NativeChrome.PAPER, true);
        audioTitle.setMaxLines(2);
        audioTitle.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(audioTitle);
        audioTeacher = label("", 13, NativeChrome.PAPER, false);
        audioTeacher.setMaxLines(1);
        audioTeacher.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(audioTeacher, gap(2));
        audioState = label("", 13, NativeChrome.GOLD, false);
        copy.addView(audioState, gap(2));
        copyRow.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton minimize = NativeChrome.command(activity, R.drawable.ic_player_minimize, R.string.media_minimize_playback);
        minimize.setOnClickListener(view -> playback.minimizePlayer());
        copyRow.addView(minimize);
        ImageButton close = NativeChrome.command(activity, R.drawable.ic_close, R.string.media_close_playback);
        close.setOnClickListener(view -> playback.closePlayback(() -> {}));
        copyRow.addView(close);
        playerPanel.addView(copyRow, gap(5));
        // Zero-width spacer with weight 1 pushes the volume and fullscreen buttons to the far end
        // of the row.
        controls.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
        View volume = PlayerVolumeButton.create(activity, NativeChrome.GOLD);
        controls.addView(volume, new LinearLayout.LayoutParams(dp(48), dp(48)));
        fullscreen = new ImageButton(activity);
        fullscreen.setImageResource(R.drawable.ic_player_fullscreen);
        fullscreen.setImageTintList(ColorStateList.valueOf(NativeChrome.GOLD));
        fullscreen.setBackground(NativeChrome.ripple(activity, 0x00153c30, 0x40d9bb82, 24));
        fullscreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fullscreen.setPadding(dp(12), dp(12), dp(12), dp(12));
        fullscreen.setOnClickListener(view -> openFullPlayer());
        controls.addView(fullscreen, new LinearLayout.LayoutParams(dp(48), dp(48)));
        playerPanel.addView(controls, gap(5));

        timeline = new LinearLayout(activity);
        // Forced left-to-right so elapsed time sits left and total right, even inside the
        // right-to-left columns used elsewhere.
        timeline.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        timeline.setGravity(Gravity.CENTER_VERTICAL);
        played = clockLabel();
        timeline.addView(played, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        audioSeek = new SeekBar(activity);
        audioSeek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        audioSeek.setContentDescription(activity.getString(R.string.exo_controls_seek_bar_description));
        audioSeek.setPaddingRelative(dp(9), 0, dp(9), 0);
        audioSeek.setMax(SEEK_MAX);
        audioSeek.setProgressTintList(ColorStateList.valueOf(NativeChrome.GOLD));
        audioSeek.setProgressBackgroundTintList(ColorStateList.valueOf(0xff8ca697));
        audioSeek.setThumbTintList(ColorStateList.valueOf(NativeChrome.GOLD));
        audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes count. Without an active drag (for example a key or accessibility
            // adjustment), it seeks at once; during a drag, it only previews the elapsed label
            // using the duration captured at touch start.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                if (scrubId == null) {
                    MediaController controller = playback.controller();
                    if (controller != null) seekCurrent(controller, controller.getDuration(), progress);
                } else if (scrubDuration > 0) setTime(played, R.string.media_radio_elapsed_time, positionAt(scrubDuration, progress));
            }
            // Snapshots the current id and duration; duration is 0 when there is no controller,
            // which disables the preview in onProgressChanged.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { scrubId = playback.currentId(); scrubDuration = playback.controller() == null ? 0 : playback.controller().getDuration(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                MediaController controller = playback.controller();
                // Seeks only if the same item is still current, so a drag that outlives a track
                // change is not applied to the new item.
                if (controller != null && TextUtils.equals(scrubId, playback.currentId())) seekCurrent(controller, controller.getDuration(), seekBar.getProgress());
                scrubId = null; renderProgress();
            }
        });
        timeline.addView(audioSeek, new LinearLayout.LayoutParams(0, dp(48), 1));
        total = clockLabel();
        timeline.addView(total, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        playerPanel.addView(timeline, gap(1));

        goLive = command(R.string.media_radio_go_live, false, view -> playback.goLive());
        playerPanel.addView(goLive, gap(3));
        return playerPanel;
    }

    /**
     * Detaches the inline PlayerView before the full player opens, so one controller is not drawn
     * in two surfaces. openingFullscreen then holds it detached until focus returns.
     */
    private void openFullPlayer() {
        if (video.getPlayer() != null) {
            openingFullscreen = true;
            fullscreenHasFocus = false;
            video.setPlayer(null);
        }
        playback.showFullPlayer();
    }

    private TextView clockLabel() {
        TextView value = new TextView(activity);
        value.setTextSize(13);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setTextColor(NativeChrome.GOLD);
        value.setTextDirection(View.TEXT_DIRECTION_LTR);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setMinimumHeight(dp(34));
        return value;
    }

    private void seekCurrent(MediaController controller, long duration, int progress) {
        // A zero or unknown duration, a non-seekable item or an unavailable seek command turns the
        // seek into a no-op.
        if (duration > 0 && controller.isCurrentMediaItemSeekable() && controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            controller.seekTo(positionAt(duration, progress));
        }
    }

    /**
     * Example: progress 2 500 on a 3 600 000 ms item is 0.25 × 3 600 000 = 900 000 ms, rounded to
     * the nearest millisecond.
     */
    private static long positionAt(long duration, int progress) { return Math.round(progress / (double) SEEK_MAX * duration); }

    private ImageView brandArtwork() {
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.salafi_radio_brand_logo);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setPadding(dp(3), dp(3), dp(3), dp(3));

        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xff183b30);
        frame.setStroke(dp(1), 0xff8f7750);
        frame.setCornerRadius(dp(7));
        image.setBackground(frame);
        return image;
    }

    private LinearLayout.LayoutParams brandArtworkSize() {
        int width = activity.getResources().getConfiguration().screenWidthDp;
        // Logo size steps with screen width: under 360 dp gives 54 dp, under 520 dp gives 62 dp,
        // and wider screens get 72 dp.
        int size = dp(width < 360 ? 54 : width < 520 ? 62 : 72);
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(size, size);
        result.setMarginEnd(dp(14));
        return result;
    }

    /**
     * Builds a clickable card that stays hidden until render finds a listenable live stream with a
     * successful last check. Tapping the card or its join button runs open.
     */
    View homeCard(Runnable open) {
        compact = card();
        compact.setVisibility(View.GONE);
        compact.setFocusable(true);
        compact.setOnClickListener(view -> open.run());
        status = label(activity.getString(R.string.media_radio_status_live), 15, SIGNAL, false);
        compact.addView(status);
        headline = label("", 20, NativeChrome.PAPER, true);
        compact.addView(headline, gap(6));
        Button join = command(R.string.media_radio_join, true, view -> open.run());
        compact.addView(join, gap(12));
        manageVisibility(compact);
        return compact;
    }

    /**
     * On attach, it marks the screen visible, reads the current focus, registers the focus
     * listener, starts observing playback (full screen only) and fetches status. Detach undoes
     * each of these and stops both timers.
     */
    private void manageVisibility(View root) {
        ViewTreeObserver.OnWindowFocusChangeListener windowFocus = hasFocus -> {
            windowFocused = hasFocus;
            // While the full player is opening, rebind the inline video only after focus has left and come back.
            if (openingFullscreen) {
                if (!hasFocus) fullscreenHasFocus = true;
                else if (fullscreenHasFocus) {
                    openingFullscreen = false;
                    fullscreenHasFocus = false;
                    renderPlayer();
                }
            }
            // A pending poll is cancelled on every focus change; regaining focus fetches
            // immediately instead of waiting out the 20 s interval.
            main.removeCallbacks(refreshStatus);
            if (hasFocus) { fetch(); if (video != null) renderPlayer(); }
            scheduleProgress();
        };
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                visible = true;
                // Seeded here because the focus listener reports only changes, not the state at
                // attach time.
                windowFocused = root.hasWindowFocus();
                root.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocus);
                if (video != null) playback.observe(refreshPlayer);
                fetch();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                visible = false; root.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocus);
                main.removeCallbacks(refreshStatus);
                if (video != null) {
                    playback.unobserve(refreshPlayer);
                    // Lifts mini-player suppression so the mini player can reappear once this
                    // screen is gone.
                    playback.setMiniPlayerSuppressed(false);
                    video.setPlayer(null);
                }
                main.removeCallbacks(progressTicker);
            }
        });
    }

    /**
     * A no-op while detached or while a request is pending. The worker thread only performs the
     * network read; every field update happens in the posted block on the main thread.
     */
    private void fetch() {
        if (!visible || fetching) return;
        fetching = true;
        main.removeCallbacks(refreshStatus);
        REQUESTS.execute(() -> {
            LiveStatus result = readStatus(activity.getString(R.string.media_radio_title));
            main.post(() -> {
                // Cleared before the visibility test, so a reply that arrives after detach still
                // lets the next attach fetch again.
                fetching = false;
                if (!visible) return;
                statusCheckFailed = result == null;
                if (result != null) latest = result;
                attempted = true;
                render();
                // No focus means no next poll; regaining focus calls fetch directly instead.
                if (windowFocused) main.postDelayed(refreshStatus, STATUS_INTERVAL_MS);
            });
        });
    }

    /**
     * Watching needs a live status whose media URL playback.trustedMedia accepts; listening also
     * accepts the audio URL when the media URL is rejected.
     */
    private boolean canWatch() { return latest != null && latest.live && playback.trustedMedia(latest.mediaUrl) != null; }
    private boolean canListen() { return canWatch() || (latest != null && latest.live && playback.trustedMedia(latest.audioUrl) != null); }

    private void render() {
        // Card mode: the card shows only for a listenable stream whose last check succeeded, and
        // full-screen rendering is skipped entirely.
        if (compact != null) { boolean show = canListen() && !statusCheckFailed; compact.setVisibility(show ? View.VISIBLE : View.GONE); if (show) headline.setText(latest.title); return; }
        renderPlayer();
    }

    private void renderPlayer() {
        MediaController controller = playback.controller();
        String id = playback.currentId();
        boolean radio = PlaybackUi.isRadio(id);
        // The panel is inline only when the screen is attached and shown, a controller exists, an
        // item is loaded, the player is not minimized and the item is not a video.
        boolean inline = visible && fullView.isShown() && controller != null && !id.isEmpty() && !playback.inlineMinimized() && !VideoViewProgress.isVideo(id);
        boolean showVideo = inline && playback.showingRadioVideo();
        // While openingFullscreen is set, the frame can stay visible but the PlayerView is left
        // unbound.
        MediaController shown = showVideo && !openingFullscreen ? controller : null;
        videoFrame.setVisibility(showVideo ? View.VISIBLE : View.GONE);
        video.setKeepScreenOn(shown != null);
        if (video.getPlayer() != shown) video.setPlayer(shown);
        PlaybackUi.PlayerState state = playback.playerState();
        boolean stateSettled = radio
                && (state == PlaybackUi.PlayerState.BUFFERING
                || state == PlaybackUi.PlayerState.LIVE
                || state == PlaybackUi.PlayerState.PAUSED);
        // sameStream means the inline player is already on this broadcast. Then only the other
        // mode is offered: video showing leaves Listen, audio showing leaves Watch. Otherwise both
        // buttons appear as far as canListen and canWatch allow.
        boolean sameStream = inline && stateSettled && canListen() && TextUtils.equals(playback.currentTitle(), latest.title);
        boolean showListen = canListen() && (!sameStream || showVideo);
        boolean showWatch = canWatch() && (!sameStream || !showVideo);
        listen.setVisibility(showListen ? View.VISIBLE : View.GONE);
        watch.setVisibility(showWatch ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listen.getLayoutParams();
        // The listen button keeps its 6 dp end margin only while watch is beside it.
        int gap = showWatch ? dp(6) : 0;
        if (params.getMarginEnd() != gap) { params.setMarginEnd(gap); listen.setLayoutParams(params); }
        liveActions.setVisibility(showListen || showWatch ? View.VISIBLE : View.GONE);
        // The headline is hidden when the status title is just the station name, since the title
        // above already says it.
        headline.setVisibility(canListen() && !isStationName(latest.title) ? View.VISIBLE : View.GONE);
        if (headline.getVisibility() == View.VISIBLE && !TextUtils.equals(headline.getText(), latest.title)) headline.setText(latest.title);
        // The viewer count is hidden after a failed check or when the response carried no
        // non-negative count.
        Long viewers = canListen() && !statusCheckFailed ? latest.viewers : null;
        count.setVisibility(viewers == null ? View.GONE : View.VISIBLE);
        if (viewers != null) count.setText(activity.getString(R.string.media_radio_viewers, viewers));
        boolean reconnecting = radio && state == PlaybackUi.PlayerState.BUFFERING || canListen() && statusCheckFailed;
        // Message priority: reconnecting (radio buffering, or a listenable stream whose last check
        // failed), then failed, then live, then checking before any reply, then check failed, then
        // off air.
        int message = reconnecting ? R.string.radio_reconnecting : radio && state == PlaybackUi.PlayerState.FAILED ? R.string.media_state_failed : canListen() || radio && state == PlaybackUi.PlayerState.LIVE ? R.string.media_radio_status_live : !attempted ? R.string.media_radio_checking : statusCheckFailed ? R.string.media_radio_check_failed : R.string.media_radio_off_air;
        CharSequence text = activity.getText(message);
        if (!TextUtils.equals(status.getText(), text)) status.setText(text);
        status.setTextColor(message == R.string.media_radio_status_live ? SIGNAL : NativeChrome.GOLD);
        // Retry is hidden before the first reply, and while the stream is listenable and the last
        // check succeeded.
        retry.setVisibility(!attempted || canListen() && !statusCheckFailed ? View.GONE : View.VISIBLE);
        renderControls(inline, showVideo, radio, controller, state);
    }

    private boolean isStationName(String title) {
        // Case-insensitive match against the localized station title or the fixed English name; a
        // null title matches neither.
        return activity.getString(R.string.media_radio_title).equalsIgnoreCase(title) || "Example Radio".equalsIgnoreCase(title);
    }

    /**
     * Shows the panel only when inline and suppresses the mini player for exactly that time, so
     * the same playback never appears in both.
     */
    private void renderControls(boolean inline, boolean showVideo, boolean radio, MediaController controller, PlaybackUi.PlayerState state) {
        playerPanel.setVisibility(inline ? View.VISIBLE : View.GONE);
        playback.setMiniPlayerSuppressed(inline);
        if (inline) {
            goLive.setVisibility(radio && canGoLive(controller) ? View.VISIBLE : View.GONE);
            CharSequence artist = controller.getMediaMetadata().artist;
            audioTeacher.setText(artist); audioTeacher.setVisibility(radio || TextUtils.isEmpty(artist) ? View.GONE : View.VISIBLE);
            CharSequence title = playback.currentTitle();
            // The radio title is replaced by a generic "live video" or "audio" label when it is
            // the station name or repeats the headline already shown above.
            boolean useGeneric = radio && (isStationName(title.toString()) || latest != null && TextUtils.equals(latest.title, title) && canListen());
            audioTitle.setText(useGeneric ? activity.getText(showVideo ? R.string.media_radio_live_video : R.string.radio_audio_mode) : title);
            boolean showState = radio && (state == PlaybackUi.PlayerState.LIVE || state == PlaybackUi.PlayerState.BUFFERING || state == PlaybackUi.PlayerState.FAILED);
            audioState.setVisibility(showState ? View.GONE : View.VISIBLE); audioState.setText(state.label);
            // The icon follows the state's action: pause while playing, play otherwise.
            audioToggle.setImageResource(state.action == R.string.media_action_pause ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            CharSequence action = activity.getText(state.action); audioToggle.setContentDescription(action); audioToggle.setTooltipText(action);
            audioToggle.setEnabled(controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));
            CharSequence full = activity.getText(showVideo ? R.string.media_fullscreen : R.string.media_radio_open_player);
            fullscreen.setContentDescription(full); fullscreen.setTooltipText(full);
            renderProgress();
        } else scrubId = null;
        scheduleProgress();
    }

    /**
     * True only for a live, seekable item whose controller allows jumping to the default position,
     * which is the live edge.
     */
    static boolean canGoLive(MediaController controller) {
        return controller != null && controller.isCurrentMediaItemLive() && controller.isCurrentMediaItemSeekable() && controller.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION);
    }

    private void scheduleProgress() {
        // Removing first keeps exactly one ticker queued, however often this is called.
        main.removeCallbacks(progressTicker);
        if (windowFocused && playerPanel != null && playerPanel.isShown()) main.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
    }

    /**
     * Radio items count as seekable only when they have a live window (canGoLive); other items do
     * once their duration is known. Radio audio without a window shows live elapsed time alone,
     * without bar or total.
     */
    private void renderProgress() {
        MediaController controller = playback.controller(); if (controller == null) return;
        boolean radio = playbackShowingRadio();
        long duration = controller.getDuration();
        boolean seekable = duration > 0 && (!radio || canGoLive(controller));
        boolean showLiveElapsed = radio && !playback.showingRadioVideo() && playback.liveElapsed() > 0;
        timeline.setVisibility(seekable || showLiveElapsed ? View.VISIBLE : View.GONE);
        audioSeek.setVisibility(seekable ? View.VISIBLE : View.GONE);
        total.setVisibility(seekable ? View.VISIBLE : View.GONE);
        audioSeek.setEnabled(seekable && controller.isCurrentMediaItemSeekable() && controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        // Visibility still updates during a drag, but the labels and bar are left to the user.
        if (scrubId != null) return;
        long position = radio && !seekable ? playback.liveElapsed() : Math.max(0, controller.getCurrentPosition());
        setTime(played, R.string.media_radio_elapsed_time, position);
        if (seekable) {
            setTime(total, R.string.media_radio_total_time, duration);
            // Duration is positive here. For example, position 45 000 of 180 000 ms gives 2 500; a
            // position past the duration is clamped to a full bar.
            audioSeek.setProgress((int) Math.round(Math.min(position, duration) / (double) duration * SEEK_MAX));
        }
    }

    private void setTime(TextView view, int description, long milliseconds) {
        // Unchanged text is skipped, so the twice-a-second ticks do not reset text or
        // accessibility descriptions needlessly.
        String value = PlaybackUi.clock(milliseconds); if (TextUtils.equals(value, view.getText())) return; view.setText(value);
        view.setContentDescription(activity.getString(description, value));
    }

    private boolean playbackShowingRadio() { return PlaybackUi.isRadio(playback.currentId()); }
    /**
     * Both URLs are passed, so playback can use whichever one it accepts.
     */
    private void startListening() { if (canListen()) playback.listenLive(latest.title, latest.mediaUrl, latest.audioUrl); }
    private void startVideo() { if (canWatch()) playback.watchLive(latest.title, latest.mediaUrl); }

    private LinearLayout card() { LinearLayout result = column(); result.setPaddingRelative(dp(14), dp(14), dp(14), dp(14)); GradientDrawable background = new GradientDrawable(); background.setColor(NativeChrome.GREEN); background.setCornerRadius(dp(16)); result.setBackground(background); return result; }
    private LinearLayout column() { LinearLayout result = new LinearLayout(activity); result.setOrientation(LinearLayout.VERTICAL); result.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return result; }
    private TextView label(String text, int size, int color, boolean bold) { TextView result = new TextView(activity); result.setText(text); result.setTextSize(size); result.setTextColor(color); result.setGravity(Gravity.START); NativeChrome.styleText(result, bold); return result; }
    private Button command(int text, boolean primary, View.OnClickListener click) {
        // Borderless style with the tint list cleared, so the ripple background's own colours
        // show; min height 48 dp keeps a full touch target.
        Button result = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        result.setText(text);
        result.setAllCaps(false);
        NativeChrome.styleText(result, false);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setTextSize(15);
        result.setPaddingRelative(dp(8), dp(4), dp(8), dp(4));
        result.setMinimumHeight(dp(48));
        result.setMinHeight(dp(48));
        result.setTextColor(primary ? NativeChrome.GREEN : NativeChrome.GOLD);
        result.setBackground(NativeChrome.ripple(activity, primary ? NativeChrome.GOLD : 0xff14362a, primary ? 0x30000000 : 0x40d9bb82, dp(8)));
        result.setBackgroundTintList(null);
        result.setOnClickListener(click);
        return result;
    }
    private LinearLayout.LayoutParams gap(int top) { LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); result.topMargin = dp(top); return result; }
    private int dp(int value) { return NativeChrome.dp(activity, value); }

    /**
     * Runs on the request thread and performs a single GET with redirects off, a 5 s connect and 6
     * s read timeout, and no caches. Any non-200 response, a body over 16 384 bytes, missing
     * "live", or any I/O or JSON error yields null; the connection is disconnected in every case.
     */
    private static LiveStatus readStatus(String fallbackTitle) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(STATUS_URL).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000); connection.setReadTimeout(6_000); connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // Responses larger than 16 KB are rejected.
                while ((read = input.read(buffer)) != -1) { if (bytes.size() + read > 16_384) return null; bytes.write(buffer, 0, read); }
                JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                if (!object.has("live")) return null;
                String title = object.optString("title", "").trim();
                // A missing viewers key defaults to -1, which becomes a null count, so the count
                // line is hidden.
                long viewers = object.optLong("viewers", -1);
                return new LiveStatus(object.optBoolean("live"), TextUtils.isEmpty(title) ? fallbackTitle : title, object.optString("mediaUrl", ""), object.optString("audioUrl", ""), viewers < 0 ? null : viewers);
            }
        } catch (IOException | JSONException ignored) { return null; } finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Snapshot of one status reply: live flag, display title (already defaulted), media and audio
     * URLs (empty when absent) and an optional viewer count.
     */
    private static final class LiveStatus {
        final boolean live; final String title; final String mediaUrl; final String audioUrl; final Long viewers;
        LiveStatus(boolean live, String title, String mediaUrl, String audioUrl, Long viewers) { this.live = live; this.title = title; this.mediaUrl = mediaUrl; this.audioUrl = audioUrl; this.viewers = viewers; }
    }
}
