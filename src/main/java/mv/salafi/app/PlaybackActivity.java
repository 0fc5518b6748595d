/*
 * Builds and runs a full-screen media player screen in code, with no layout XML: an audio pane
 * with artwork, volume, status, timeline and transport buttons, plus a video pane that is created
 * only when needed. Every piece of state is read from the MediaController supplied by `playback`.
 * `refresh` is the one place that maps the controller and the player state onto the views, and it
 * runs on every change `playback` reports. A 250 ms ticker keeps the clock and seek bar current
 * between those changes. Dialogs for speed and jump-to-time remember the item id they were opened
 * for. They only act if that item is still current, so a track change underneath them cannot apply
 * a stale seek or speed.
 */
package mv.salafi.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.util.concurrent.TimeUnit;

public final class PlaybackActivity extends Activity {
    private static final int PLAYER_WHITE = 0xfffffdf7;
    private static final int PLAYER_ACCENT = 0xff174c3b;
    private static final int ARTWORK_BORDER = 0xff40675a;
    private static final int CONTROL_SURFACE = 0xffeaefe9;
    private static final int CONTROL_RIPPLE = 0x30234334;
    /**
     * Resolution of the seek bar, so progress is in ten-thousandths of the duration. With a key
     * increment of 100, each arrow-key press moves 1% of the item.
     */
    private static final int SEEK_MAX = 10_000;
    /**
     * Speeds offered by the speed dialog, in order. If the current speed is not exactly one of
     * these, the dialog opens with nothing checked.
     */
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};

    /**
     * Lets `withPlayer` run method references such as `Player::seekBack` against the live
     * controller after checking that the command is available.
     */
    private interface PlayerAction { void run(MediaController controller); }

    private PlaybackUi playback;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private FrameLayout content;
    private TextView toolbarTitle;
    private ScrollView audioPane;
    private LinearLayout videoPane;
    private TextView videoStatus;
    private Button videoRetry, videoGoLive;
    private ImageView artwork;
    private TextView status, lessonTitle, artist, elapsed, duration;
    private MediaVolumeControl volume;
    private LinearLayout timeline, options;
    private SeekBar seek;
    private ImageButton previous, play, next;
    private Button rewind, forward, restart, speed, goLive;
    private PlayerView video;
    /**
     * `started` is true only between onStart and onStop, and `refresh` does nothing outside that
     * window. `scrubbing` is true while the user drags the seek bar, and it stops `updatePosition`
     * from moving the thumb under their finger.
     */
    private boolean started, scrubbing;
    /**
     * The item id and duration captured when a drag begins. The final seek uses them, and is
     * dropped if the current item changed during the drag.
     */
    private String scrubItem;
    private long scrubDuration;
    /**
     * Remembers the last fallback drawable and artwork URI so `updateArtwork` can skip reloading
     * through Glide on each refresh when nothing changed.
     */
    private int artworkFallback = R.mipmap.ic_launcher;
    private Uri currentArtwork;
    /**
     * Re-posts itself every 250 ms on the main thread. It is started in onStart and removed in
     * onStop, so it only ticks while the screen is visible.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { updatePosition(); ui.postDelayed(this, 250); }
    };

    @Override protected void attachBaseContext(Context base) {
        // Wraps the base context before anything else in the activity uses it, so resources and
        // strings come from the wrapped context.
        super.attachBaseContext(NativeChrome.dhivehiContext(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        playback = new PlaybackUi(this);
        LinearLayout root = column();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(NativeChrome.GREEN);
        LinearLayout bar = NativeChrome.toolbar(this);
        bar.setPaddingRelative(dp(8), 0, dp(16), 0);
        ImageButton minimize = NativeChrome.command(this,
                R.drawable.ic_player_minimize, R.string.media_minimize_playback);
        // Minimize tells `playback` first and then closes only this screen. Close (below) instead
        // hands `finish` to `closePlayback` as a callback, so the screen ends only when that call
        // invokes it.
        minimize.setOnClickListener(view -> { playback.minimizePlayer(); finish(); });
        bar.addView(minimize);
        toolbarTitle = NativeChrome.heading(this); NativeChrome.styleText(toolbarTitle, true);
        toolbarTitle.setText(R.string.audio_player_heading); bar.addView(toolbarTitle,
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        ImageButton close = NativeChrome.command(this, R.drawable.ic_close,
                R.string.media_close_playback);
        close.setOnClickListener(view -> playback.closePlayback(this::finish));
        bar.addView(close);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        content = new FrameLayout(this);
        // The content frame takes all height below the 56dp toolbar. The audio pane and the
        // optional video pane are stacked in it, and only one of them is shown at a time.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        content.addView(createAudioPane(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Registers `refresh` as the change listener. It is safe before onStart because `refresh`
        // returns early until `started` is set.
        playback.observe(this::refresh);
    }

    private ScrollView createAudioPane() {
        audioPane = new ScrollView(this);
        audioPane.setFillViewport(true);
        audioPane.setBackgroundColor(NativeChrome.PAPER);
        LinearLayout pane = column();
        pane.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        Configuration current = getResources().getConfiguration();
        // Under 340dp of width, the side padding shrinks from 18dp to 12dp.
        boolean compactWidth = current.screenWidthDp < 340;
        int paddingHorizontal = compactWidth ? 12 : 18;
        // The artwork is square, with its side the smaller of a width bound and a height bound.
        // Example: a 360x640dp screen gives width bound 360-36-112 = 212, and height bound
        // 0.32*640 = 204, which already lies inside the 128..216 clamp. The side is therefore
        // 204dp.
        int safeWidth = Math.max(1, current.screenWidthDp - paddingHorizontal * 2 - 112);
        int safeHeight = Math.max(128, Math.min(216, (int) (current.screenHeightDp * 0.32f)));
        pane.setPaddingRelative(dp(paddingHorizontal), dp(18), dp(paddingHorizontal), dp(24));
        audioPane.addView(pane, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout artworkFrame = new FrameLayout(this);
        GradientDrawable artworkBackground = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xff214f3e, NativeChrome.GREEN});
        artworkBackground.setCornerRadius(dp(24));
        artworkBackground.setStroke(dp(1), ARTWORK_BORDER);
        artworkFrame.setBackground(artworkBackground);
        artwork = new ImageView(this);
        artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
        artwork.setPadding(dp(18), dp(18), dp(18), dp(18));
        artwork.setImageResource(R.mipmap.ic_launcher);
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        artworkFrame.addView(artwork, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        int artSize = dp(Math.min(safeHeight, safeWidth));
        LinearLayout artworkLayout = new LinearLayout(this);
        artworkLayout.setGravity(Gravity.CENTER);
        // An empty 56dp view on the opposite side of the volume control, so the artwork sits close
        // to the centre of the row.
        View balance = new View(this);
        balance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        artworkLayout.addView(balance, new LinearLayout.LayoutParams(dp(56), 0));
        artworkLayout.addView(artworkFrame,
                new LinearLayout.LayoutParams(artSize, artSize));
        volume = new MediaVolumeControl(this);
        LinearLayout.LayoutParams volumeParams =
                new LinearLayout.LayoutParams(dp(MediaVolumeControl.WIDTH_DP), artSize);
        volumeParams.setMarginStart(dp(8));
        artworkLayout.addView(volume, volumeParams);
        pane.addView(artworkLayout, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        status = label(13, PLAYER_ACCENT, false); status.setText(R.string.media_state_connecting);
        status.setBackground(shape(CONTROL_SURFACE, 12));
        status.setPaddingRelative(dp(10), dp(2), dp(10), dp(3));
        // A polite live region makes screen readers announce status changes such as buffering or
        // failure without stealing focus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        statusParams.topMargin = dp(12); pane.addView(status, statusParams);
        lessonTitle = label(22, NativeChrome.GREEN, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lessonTitle.setAccessibilityHeading(true);
        lessonTitle.setVisibility(View.GONE); lessonTitle.setLineSpacing(dp(3), 1f);
        lessonTitle.setPaddingRelative(dp(4), dp(6), dp(4), 0);
        pane.addView(lessonTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        artist = label(16, NativeChrome.MUTED, false); artist.setVisibility(View.GONE);
        artist.setPaddingRelative(dp(4), dp(3), dp(4), 0); pane.addView(artist, new
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout transport = column();
        transport.setGravity(Gravity.CENTER_HORIZONTAL);
        transport.setPaddingRelative(dp(12), dp(7), dp(12), dp(11));
        GradientDrawable transportBg = shape(PLAYER_WHITE, 22);
        transportBg.setStroke(dp(1), NativeChrome.LINE);
        transport.setBackground(transportBg);
        LinearLayout.LayoutParams transportParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        transportParams.topMargin = dp(15); pane.addView(transport, transportParams);
        timeline = new LinearLayout(this);
        // The root is right-to-left, but the clock, seek bar and duration are forced left-to-right
        // so time always runs from left to right.
        timeline.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        timeline.setGravity(Gravity.CENTER_VERTICAL);
        setupTimeline();
        transport.addView(timeline, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        transport.addView(createTransport(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        transport.addView(createOptions(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        goLive = textButton(R.string.media_radio_go_live, view -> playback.goLive());
        goLive.setVisibility(View.GONE); transport.addView(goLive, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return audioPane;
    }

    private void setupTimeline() {
        elapsed = clock("0:00");
        elapsed.setGravity(Gravity.CENTER); elapsed.setMinimumHeight(dp(48));
        elapsed.setMinWidth(dp(50));
        elapsed.setTextColor(PLAYER_ACCENT);
        elapsed.setBackground(NativeChrome.ripple(this, Color.TRANSPARENT, CONTROL_RIPPLE, 12));
        elapsed.setTooltipText(getString(R.string.audio_player_jump_title));
        // Tapping the elapsed time opens the jump-to-time dialog. It stays disabled until
        // `updatePosition` finds a known duration and a seekable item.
        elapsed.setOnClickListener(view -> chooseTime());
        elapsed.setEnabled(false); timeline.addView(elapsed, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        seek = new SeekBar(this);
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setContentDescription(getString(R.string.exo_controls_seek_bar_description));
        seek.setMax(SEEK_MAX);
        seek.setKeyProgressIncrement(100); seek.setPaddingRelative(dp(8), 0, dp(8), 0);
        seek.setProgressTintList(ColorStateList.valueOf(PLAYER_ACCENT));
        seek.setSecondaryProgressTintList(ColorStateList.valueOf(0xffb2c5ba));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(NativeChrome.LINE));
        seek.setThumbTintList(ColorStateList.valueOf(PLAYER_ACCENT));
        seek.setEnabled(false);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Captures the item and duration at touch-down. Every position shown during the drag
            // is computed from this snapshot, not from a controller that may change mid-drag.
            @Override public void onStartTrackingTouch(SeekBar bar) {
                scrubbing = true; scrubItem = playback.currentId();
                scrubDuration = knownDuration(playback.controller());
            }
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Ignores changes made by `setProgress` in `updatePosition`. Otherwise each tick
                // would seek the player to where it already is.
                if (!fromUser) return;
                // While dragging, only the elapsed label follows the thumb. Non-drag user changes,
                // such as arrow keys, seek immediately using the live duration.
                if (scrubbing) elapsed.setText(PlaybackUi.clock(positionAt(value, scrubDuration)));
                else {
                    MediaController live = playback.controller();
                    seekTo(live, positionAt(value, knownDuration(live)));
                }
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // Seeks only if the item that was current at touch-down is still current. Example:
                // at progress 2500 of a 120 000 ms item, the seek goes to 30 000 ms.
                if (playback.currentId().equals(scrubItem)) {
                    seekTo(playback.controller(), positionAt(bar.getProgress(), scrubDuration));
                }
                // Clears the flag before `updatePosition` so the ticker resumes. The update snaps
                // the bar back to the real position if the seek was skipped.
                scrubbing = false; updatePosition();
            }
        });
        timeline.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1f));
        // The dash placeholder stays until a positive duration is known.
        duration = clock("—:—"); duration.setGravity(Gravity.CENTER); duration.setMinWidth(dp(48));
        timeline.addView(duration, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    }

    private LinearLayout createTransport() {
        LinearLayout row = new LinearLayout(this);
        // Forced left-to-right so "previous" stays on the left and "next" on the right, whatever
        // the root direction.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER);
        previous = iconButton(android.R.drawable.ic_media_previous,
                R.string.audio_player_previous_lesson,
                view -> withPlayer(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                        Player::seekToPreviousMediaItem), false);
        row.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1f));
        // The labels "−15" and "+30" are only initial text. `configureTransport` replaces them
        // with the controller's real seek increments.
        rewind = timeJumpButton("−15", view -> withPlayer(Player.COMMAND_SEEK_BACK,
                Player::seekBack));
        row.addView(rewind, new LinearLayout.LayoutParams(0, dp(48), 1f));
        play = iconButton(android.R.drawable.ic_media_play, R.string.media_action_play,
                view -> playback.toggle(), true);
        row.addView(play, new LinearLayout.LayoutParams(dp(64), dp(64)));
        forward = timeJumpButton("+30", view -> withPlayer(Player.COMMAND_SEEK_FORWARD,
                Player::seekForward));
        row.addView(forward, new LinearLayout.LayoutParams(0, dp(48), 1f));
        next = iconButton(android.R.drawable.ic_media_next, R.string.audio_player_next_lesson,
                view -> withPlayer(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                        Player::seekToNextMediaItem), false);
        row.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1f));
        return row;
    }

    private LinearLayout createOptions() {
        options = new LinearLayout(this); options.setGravity(Gravity.CENTER);
        options.setPaddingRelative(0, dp(12), 0, 0);
        restart = textButton(R.string.audio_player_restart, view -> restart());
        LinearLayout.LayoutParams restartParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.35f);
        restartParams.setMarginEnd(dp(8)); options.addView(restart, restartParams);
        // Passing 0 skips the text resource in `textButton`. The label is then filled with a
        // formatted default of 1×, and `refresh` later replaces it with the live speed.
        speed = textButton(0, view -> chooseSpeed());
        speed.setText(getString(R.string.audio_player_speed, "1×"));
        options.addView(speed, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        // Both start disabled because `textButton` leaves buttons enabled. `refresh` enables them
        // once the controller offers the needed commands.
        restart.setEnabled(false); speed.setEnabled(false); return options;
    }

    private void refresh() {
        // Skips updates while the screen is stopped, finishing or closing playback. This keeps a
        // late callback from touching views or rebinding the video player after teardown.
        if (!started || isFinishing() || playback.closingPlayback()) return;
        MediaController controller = playback.controller();
        String id = playback.currentId();
        // An item exists only with a controller and a non-empty current id. Every controller call
        // below that depends on `hasItem` relies on this null guard.
        boolean hasItem = controller != null && !id.isEmpty();
        boolean radio = hasItem && PlaybackUi.isRadio(id);
        boolean video = hasItem && VideoViewProgress.isVideo(id);
        // The video pane is shown for video items, and also when `playback` reports radio video,
        // even if the current id is not a video id.
        boolean showVideo = video || playback.showingRadioVideo();
        boolean liveReady = radio && RadioScreen.canGoLive(controller);
        PlaybackUi.PlayerState state = playback.playerState();

        toolbarTitle.setMaxLines(1); toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        toolbarTitle.setText(video ? playback.currentTitle()
                : getString(radio ? R.string.media_radio_title
                        : R.string.audio_player_heading));
        setVideoVisible(showVideo, controller, state, radio, liveReady);
        // The inline volume control works only on the audio pane. The video pane has its own
        // volume button.
        volume.setActive(hasItem && !showVideo);
        lessonTitle.setVisibility(hasItem ? View.VISIBLE : View.GONE);
        if (hasItem) lessonTitle.setText(playback.currentTitle());
        MediaMetadata metadata = hasItem ? controller.getMediaMetadata() : MediaMetadata.EMPTY;
        artist.setText(metadata.artist);
        artist.setVisibility(TextUtils.isEmpty(metadata.artist) ? View.GONE : View.VISIBLE);
        updateArtwork(metadata.artworkUri, radio);
        String label = getString(hasItem ? state.label : R.string.media_state_connecting);
        // The offline marker comes from the metadata extras and is never applied to radio. When
        // present, the state label is wrapped in the offline status string.
        boolean offline = !radio && metadata.extras != null
                && metadata.extras.getBoolean(PlaybackUi.OFFLINE);
        if (offline) label = getString(R.string.audio_player_offline_status, label);
        // Text is set only when it differs, so the polite live region does not re-announce an
        // unchanged status on every refresh.
        if (!TextUtils.equals(status.getText(), label)) status.setText(label);
        boolean seekable = hasItem && controller.isCurrentMediaItemSeekable()
                && (!radio || liveReady);
        timeline.setVisibility(radio && !liveReady ? View.GONE : View.VISIBLE);
        options.setVisibility(radio ? View.GONE : View.VISIBLE);
        goLive.setVisibility(liveReady ? View.VISIBLE : View.GONE);
        configureTransport(controller, hasItem, radio, seekable, state);
        setEnabled(restart, seekable && hasCommand(controller, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        setEnabled(speed, hasItem && hasCommand(controller, Player.COMMAND_SET_SPEED_AND_PITCH));
        // Speed text is left alone for radio because the options row, which holds the speed
        // button, is hidden for radio.
        if (hasItem && !radio) speed.setText(getString(R.string.audio_player_speed,
                formatSpeed(controller.getPlaybackParameters().speed)));
        // Ends by updating the position so clock and bar match the new state without waiting for
        // the next tick.
        updatePosition();
    }

    private void configureTransport(MediaController c, boolean hasItem, boolean radio,
            boolean seekable, PlaybackUi.PlayerState state) {
        // Previous and next are hidden for radio. Rewind and forward are hidden only when radio
        // cannot seek.
        previous.setVisibility(radio ? View.GONE : View.VISIBLE); rewind.setVisibility(radio && !seekable ? View.GONE : View.VISIBLE);
        forward.setVisibility(radio && !seekable ? View.GONE : View.VISIBLE); next.setVisibility(radio ? View.GONE : View.VISIBLE);
        // `hasCommand` returns false for a null controller first, so the `&&` keeps
        // `hasPreviousMediaItem` from being called on null.
        setEnabled(previous, hasCommand(c, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) && c.hasPreviousMediaItem());
        setEnabled(rewind, seekable && hasCommand(c, Player.COMMAND_SEEK_BACK));
        setEnabled(forward, seekable && hasCommand(c, Player.COMMAND_SEEK_FORWARD));
        setEnabled(next, hasCommand(c, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM) && c.hasNextMediaItem());
        // Increments are shown in whole seconds from the controller, for example 10 000 ms gives
        // "−10". With no item, the 15 and 30 defaults are shown so no controller call is made.
        long back = hasItem ? TimeUnit.MILLISECONDS.toSeconds(c.getSeekBackIncrement()) : 15;
        long ahead = hasItem ? TimeUnit.MILLISECONDS.toSeconds(c.getSeekForwardIncrement()) : 30;
        rewind.setText("−" + back); rewind.setContentDescription(getString(
            R.string.audio_player_back_seconds, back));
        forward.setText("+" + ahead); forward.setContentDescription(getString(
            R.string.audio_player_forward_seconds, ahead));
        // Shows pause while play-when-ready is set, except after failure or the end. In those
        // states the button offers play again, and its description comes from `state.action`.
        boolean playing = hasItem && c.getPlayWhenReady() && state != PlaybackUi.PlayerState.FAILED
                && state != PlaybackUi.PlayerState.FINISHED;
        play.setImageResource(playing ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        CharSequence action = getString(state.action); play.setContentDescription(action);
        play.setTooltipText(action);
        setEnabled(play, hasItem && hasCommand(c, Player.COMMAND_PLAY_PAUSE));
    }

    private void updateArtwork(Uri artworkUri, boolean radio) {
        int fallback = radio ? R.drawable.salafi_radio_brand_logo : R.mipmap.ic_launcher;
        // Nothing is reloaded when both the fallback and the URI string are unchanged. Comparing
        // strings lets two distinct Uri objects for the same address count as equal.
        if (artworkFallback == fallback && TextUtils.equals(currentArtwork == null ? null
                : currentArtwork.toString(), artworkUri == null ? null : artworkUri.toString())) return;
        artworkFallback = fallback; currentArtwork = artworkUri;
        // Only the URI returned by `trustedMedia` is handed to Glide. A null model makes Glide
        // show the fallback drawable, which is the radio logo for radio and the launcher icon
        // otherwise.
        Uri trusted = artworkUri == null ? null : playback.trustedMedia(artworkUri.toString());
        Glide.with(this).load(trusted).placeholder(fallback).fallback(fallback)
                .error(fallback).into(artwork);
    }

    private void setVideoVisible(boolean visible, MediaController controller,
            PlaybackUi.PlayerState state, boolean radio, boolean liveReady) {
        // The video pane is built lazily on first need and added above the audio pane in the same
        // frame. Showing it also hides the system bars.
        if (visible && videoPane == null) {
            videoPane = column(); videoPane.setBackgroundColor(NativeChrome.GREEN);
            video = new PlayerView(this); video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            video.setKeepScreenOn(true); video.setShowPreviousButton(false); video.setShowNextButton(false);
            videoPane.addView(video, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPaddingRelative(dp(9), 0, dp(4), 0); bar.setMinimumHeight(dp(48));
            videoStatus = label(14, NativeChrome.GOLD, false); videoStatus.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            videoStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            bar.addView(videoStatus, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            videoRetry = videoAction(R.string.media_retry, view -> playback.toggle());
            bar.addView(videoRetry, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            videoGoLive = videoAction(R.string.media_radio_go_live, view -> playback.goLive());
            bar.addView(videoGoLive, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            bar.addView(PlayerVolumeButton.create(this, NativeChrome.GOLD),
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
            videoPane.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            content.addView(videoPane, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            immersive(true);
        } else if (!visible && videoPane != null) {
            // The player is detached before the view is dropped so the PlayerView no longer holds
            // the controller. After removal, both references are cleared so a later show builds a
            // fresh pane.
            video.setPlayer(null); content.removeView(videoPane);
            videoPane = null; video = null; immersive(false);
        }
        audioPane.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            // The controller is attached, and its controls shown, only when it changed, so
            // repeated refreshes do not keep popping the controls up.
            if (video.getPlayer() != controller) { video.setPlayer(controller); video.showController(); }
            video.setShowRewindButton(!radio || liveReady);
            video.setShowFastForwardButton(!radio || liveReady);
            videoRetry.setVisibility(state == PlaybackUi.PlayerState.FAILED ? View.VISIBLE : View.GONE);
            videoGoLive.setVisibility(liveReady ? View.VISIBLE : View.GONE);
            // For radio, buffering is shown as reconnecting and the live state gets its own radio
            // text. Every other case uses the state label.
            CharSequence text = radio && state == PlaybackUi.PlayerState.BUFFERING
                    ? getText(R.string.radio_reconnecting)
                    : radio && state == PlaybackUi.PlayerState.LIVE
                    ? getText(R.string.media_radio_status_live) : getText(state.label);
            if (!TextUtils.equals(videoStatus.getText(), text)) videoStatus.setText(text);
        }
    }

    private void updatePosition() {
        // Returns while dragging, so the thumb is not moved under the finger, and while the
        // timeline is hidden, as it is for radio that cannot go live.
        if (scrubbing || timeline.getVisibility() != View.VISIBLE) return;
        MediaController c = playback.controller(); long length = knownDuration(c);
        // Seeking needs a positive duration. An unknown duration is `C.TIME_UNSET`, which is
        // negative, so it disables both the bar and the clock button.
        boolean canSeek = length > 0 && seekAvailable(c); seek.setEnabled(canSeek); elapsed.setEnabled(canSeek);
        // Negative positions are clamped to 0 before formatting.
        long position = c == null ? 0 : Math.max(0, c.getCurrentPosition());
        String now = PlaybackUi.clock(position);
        if (!TextUtils.equals(elapsed.getText(), now)) elapsed.setText(now);
        if (canSeek) {
            // The content description names the current time only while the clock can be tapped.
            // Otherwise it is cleared so it is read as plain text.
            String description = getString(R.string.audio_player_jump_open, now);
            if (!TextUtils.equals(elapsed.getContentDescription(), description))
                elapsed.setContentDescription(description);
        }
        else elapsed.setContentDescription(null);
        String total = length > 0 ? PlaybackUi.clock(length) : "—:—";
        if (!TextUtils.equals(duration.getText(), total)) duration.setText(total);
        seek.setProgress(progressAt(position, length));
        // The secondary progress shows how far the item is buffered, on the same 0..SEEK_MAX scale
        // as the main progress.
        seek.setSecondaryProgress(progressAt(c == null ? 0 : c.getBufferedPosition(), length));
    }

    private void restart() {
        MediaController controller = playback.controller();
        if (!seekAvailable(controller)) return;
        // Seeks to the start, then prepares the player if it is idle, for example after an error
        // or a stop, so that `play` has something to run.
        controller.seekTo(0); if (controller.getPlaybackState() == Player.STATE_IDLE
            && hasCommand(controller, Player.COMMAND_PREPARE)) controller.prepare();
        withPlayer(Player.COMMAND_PLAY_PAUSE, Player::play);
    }

    private void chooseSpeed() {
        MediaController controller = playback.controller();
        if (!hasCommand(controller, Player.COMMAND_SET_SPEED_AND_PITCH)) return;
        // `chosen` stays -1 when the current speed is not in `SPEEDS`, which leaves every choice
        // unchecked.
        CharSequence[] labels = new CharSequence[SPEEDS.length]; int chosen = -1;
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = formatSpeed(SPEEDS[i]);
            if (Float.compare(SPEEDS[i], controller.getPlaybackParameters().speed) == 0) chosen = i;
        }
        // The id is captured when the dialog opens. A choice made after the item changed is
        // ignored, but the dialog still closes.
        String id = playback.currentId();
        styleDialog(new AlertDialog.Builder(this).setCustomTitle(dialogTitle(
                R.string.audio_player_speed_title)).setSingleChoiceItems(labels, chosen,
                (dialog, which) -> { if (id.equals(playback.currentId()))
                    withPlayer(Player.COMMAND_SET_SPEED_AND_PITCH,
                    player -> player.setPlaybackSpeed(SPEEDS[which])); dialog.dismiss(); })
                .setNegativeButton(R.string.media_close, null).create());
    }

    private void chooseTime() {
        MediaController controller = playback.controller(); long length = knownDuration(controller);
        // Opens only with a positive duration and a seekable item, so the upper bound check in the
        // button has a real length to compare against.
        if (length <= 0 || !seekAvailable(controller)) return;
        String id = playback.currentId(); EditText input = new EditText(this);
        input.setSingleLine(); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); input.setHint(R.string.audio_player_jump_hint);
        // The field starts with the current position formatted as a clock and fully selected, so
        // typing replaces it.
        input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setText(PlaybackUi.clock(controller.getCurrentPosition()));
        input.selectAll(); FrameLayout holder = new FrameLayout(this); holder.setPadding(dp(24), 0, dp(24), 0);
        holder.addView(input, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(dialogTitle(
                R.string.audio_player_jump_title)).setView(holder).setNegativeButton(R.string.media_close, null).setPositiveButton(R.string.pdf_reader_go, null).create();
        // `styleDialog` shows the dialog. `getButton` returns the positive button only after show,
        // so the click handler has to be attached here.
        styleDialog(dialog);
        // Replacing the positive button's listener keeps the dialog open on bad input. It closes
        // only after a valid seek.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            MediaController live = playback.controller(); long time = parseTime(input.getText().toString());
            // Rejects the input if the item changed, seeking is no longer possible, or the parsed
            // time is outside 0..duration. A parse failure returns -1, which fails `time < 0`.
            if (!id.equals(playback.currentId()) || !seekAvailable(live) || time < 0 || time > knownDuration(live)) {
                input.setError(getString(R.string.audio_player_jump_invalid)); return;
            }
            seekTo(live, time); dialog.dismiss();
        });
    }

    private void styleDialog(AlertDialog dialog) {
        // Shows the dialog first because its window and buttons exist only after show. The window
        // is then set right-to-left.
        dialog.show(); dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        NativeChrome.styleText(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), false);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The speed dialog has no positive button, so that button can be null here.
        if (positive != null) NativeChrome.styleText(positive, false);
    }

    private TextView dialogTitle(int text) {
        TextView title = label(20, NativeChrome.GREEN, true); title.setGravity(Gravity.START);
        title.setText(text); title.setPaddingRelative(dp(24), dp(18), dp(24), dp(10)); return title;
    }

    /**
     * Accepts m:ss or h:mm:ss. Only fields after the first must be below 60. Example: "1:05:30"
     * gives ((1*60)+5)*60+30 = 3930 s = 3 930 000 ms, and "75:00" gives 4500 s. Inputs such as
     * "5", "1:60" and "1:" return -1. The last fails because the limit -1 in split keeps the empty
     * trailing field, which then fails to parse.
     */
    private static long parseTime(String value) {
        String[] parts = value.trim().split(":", -1); if (parts.length < 2 || parts.length > 3) return -1;
        long seconds = 0;
        for (int i = 0; i < parts.length; i++) {
            try { int part = Integer.parseInt(parts[i]);
                if (part < 0 || (i > 0 && part >= 60)) return -1; seconds = seconds * 60 + part; }
            catch (NumberFormatException ignored) { return -1; }
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    private static boolean seekAvailable(MediaController c) {
        // Needs both the command and a seekable current item. `hasCommand` makes this false for a
        // null controller.
        return hasCommand(c, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && c.isCurrentMediaItemSeekable(); }
    private static void seekTo(MediaController c, long time) {
        // A negative time, as returned by `positionAt` for an unknown length, never reaches the
        // controller.
        if (time >= 0 && seekAvailable(c)) c.seekTo(time); }
    private void withPlayer(int command, PlayerAction action) {
        MediaController controller = playback.controller(); if (hasCommand(controller, command)) action.run(controller); }
    private static boolean hasCommand(MediaController c, int command) {
        return c != null && c.isCommandAvailable(command); }
    private static long knownDuration(MediaController c) {
        // With no controller, returns `C.TIME_UNSET`, so callers treat the length as unknown.
        return c == null ? C.TIME_UNSET : c.getDuration(); }
    /**
     * Maps a position onto 0..SEEK_MAX, clamped to the item length. Example: 30 000 ms of 120 000
     * ms gives 2500. An unknown or zero length gives 0.
     */
    private static int progressAt(long position, long length) { return length <= 0 ? 0 :
        (int) Math.round((double) Math.max(0, Math.min(position, length)) / length * SEEK_MAX); }
    /**
     * The inverse of `progressAt`. Example: 2500 of 120 000 ms gives 30 000 ms. It returns -1 when
     * the length is not positive.
     */
    private static long positionAt(int progress, long length) {
        return length <= 0 ? -1 : Math.round((double) progress / SEEK_MAX * length); }
    private static String formatSpeed(float value) {
        // Drops a trailing ".0", so 1.0 shows as "1×" while 1.25 stays "1.25×".
        return Float.toString(value).replaceFirst("\\.0$", "") + "×"; }

    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private TextView label(int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setTextColor(color); view.setTextSize(size);
        view.setGravity(Gravity.CENTER); NativeChrome.styleText(view, bold); return view;
    }
    private TextView clock(String text) {
        TextView view = new TextView(this); view.setText(text); view.setTextDirection(View.TEXT_DIRECTION_LTR);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); view.setTextSize(13); view.setTextColor(NativeChrome.MUTED);
        return view;
    }
    private ImageButton iconButton(int icon, int description, View.OnClickListener click, boolean active) {
        ImageButton button = new ImageButton(this); button.setImageResource(icon);
        button.setContentDescription(getString(description)); button.setTooltipText(getString(description));
        button.setImageTintList(ColorStateList.valueOf(active ? NativeChrome.GREEN : PLAYER_ACCENT));
        button.setBackground(NativeChrome.ripple(this, active ? NativeChrome.GOLD : Color.TRANSPARENT, CONTROL_RIPPLE, 32));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER); int padding = dp(active ? 15 : 12);
        button.setPadding(padding, padding, padding, padding);
        // Icon buttons start disabled and dimmed. `refresh` enables each one once its command is
        // available.
        button.setOnClickListener(click); setEnabled(button, false); return button;
    }
    private Button timeJumpButton(String text, View.OnClickListener click) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(text); button.setTextDirection(View.TEXT_DIRECTION_LTR);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextSize(15); button.setPadding(0, 0, 0, 0); button.setMinimumWidth(0);
        button.setTextColor(PLAYER_ACCENT); button.setBackground(NativeChrome.ripple(this, Color.TRANSPARENT,
            CONTROL_RIPPLE, 24)); button.setOnClickListener(click); setEnabled(button, false); return button;
    }
    private Button textButton(int text, View.OnClickListener click) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        if (text != 0) button.setText(text); button.setAllCaps(false); button.setMinimumWidth(0);
        button.setMinimumHeight(dp(48)); button.setMinHeight(dp(48)); button.setTextSize(15);
        button.setTextColor(PLAYER_ACCENT); button.setPaddingRelative(dp(8), dp(4), dp(8), dp(4));
        NativeChrome.styleText(button, false);
        button.setBackground(NativeChrome.ripple(this, CONTROL_SURFACE, CONTROL_RIPPLE, 13));
        button.setOnClickListener(click); return button;
    }
    private Button videoAction(int text, View.OnClickListener click) {
        Button button = textButton(text, click); button.setTextColor(NativeChrome.GOLD);
        button.setBackground(NativeChrome.ripple(this, Color.TRANSPARENT, 0x40d9bb82, 12)); return button;
    }
    /**
     * Dims disabled controls to 43% opacity in addition to disabling them, so the state is visible
     * as well as enforced.
     */
    private static void setEnabled(View view, boolean enabled) { view.setEnabled(enabled); view.setAlpha(enabled ? 1f : .43f); }
    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }
    private int dp(int value) { return NativeChrome.dp(this, value); }

    /**
     * Marks the screen started before `refresh` so its guard passes. The ticker is posted last,
     * after the views reflect the controller.
     */
    @Override protected void onStart() { super.onStart(); started = true;
        playback.start(); refresh(); ui.post(ticker); }
    /**
     * Clears `scrubbing` so an interrupted drag does not freeze position updates after restart.
     * Also detaches the video player and stops the ticker before `playback.stop`.
     */
    @Override protected void onStop() { started = false; scrubbing = false; volume.setActive(false);
        ui.removeCallbacks(ticker); if (video != null) video.setPlayer(null); playback.stop(); super.onStop(); }

    private void immersive(boolean enabled) {
        // From API 30 the insets controller hides the system bars, and a swipe shows them briefly.
        // Older versions use the immersive-sticky fullscreen flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (enabled) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else controller.show(WindowInsets.Type.systemBars());
            }
        } else getWindow().getDecorView().setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
