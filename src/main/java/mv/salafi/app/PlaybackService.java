/*
 * Runs one ExoPlayer behind a media session and turns the player's listener events into
 * bookkeeping. It saves per-item resume positions in private preferences, feeds listen and view
 * time to the lesson and video trackers, and publishes elapsed listening time of a radio item as
 * session extras. After a network connect or timeout error it re-prepares the player when the
 * default network is validated again. The retry flag, the completed-lesson marker and the live
 * timing fields are read and written from the main-thread listener, the posted network lambda and
 * the session callback. onCreate builds the player before the session and the network callback,
 * and onDestroy saves state before releasing them.
 */
package mv.salafi.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Media session service for lessons and radio. Keeps per-item positions and retries a
 * network-failed playback once the default network is validated again.
 */
public final class PlaybackService extends MediaSessionService {

    /** Custom command that lets this app's own controllers close playback. */
    static final SessionCommand CLOSE =
            new SessionCommand("mv.salafi.app.close_playback", Bundle.EMPTY);

    /**
     * Name of the private preferences file that maps each media id to its resume position in
     * milliseconds.
     */
    private static final String PROGRESS = "salafi_media_progress";
    /** How often the position is checkpointed while playing. */
    private static final long CHECKPOINT_INTERVAL_MS = 5_000;
    /** Session extras describing the elapsed listening time of the current live stream. */
    static final String LIVE_ID = "mv.salafi.app.live.id";
    /**
     * Milliseconds collected in earlier playing stretches of the live item; the running total is
     * this plus elapsedRealtime minus LIVE_PLAYING_SINCE whenever that value is not -1.
     */
    static final String LIVE_PLAYED = "mv.salafi.app.live.played";
    /** SystemClock.elapsedRealtime() when the live item started playing, or -1 while it is not playing. */
    static final String LIVE_PLAYING_SINCE = "mv.salafi.app.live.since";

    /**
     * Returns 0 for a null, empty or radio id, and for an id with no saved entry; any stored value
     * is clamped to zero or more.
     */
    static long position(final Context context, final String mediaId) {
        if (mediaId == null || mediaId.isEmpty() || PlaybackUi.isRadio(mediaId)) {
            return 0;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PROGRESS, MODE_PRIVATE);
        return Math.max(0, prefs.getLong(mediaId, 0));
    }

    /**
     * The stored value defaults to -1 when the id is absent, so a first write of 0 still happens.
     * The write is skipped when the same value is already stored, which keeps the 5-second
     * checkpoint from rewriting an unchanged paused position.
     */
    static void storePosition(final Context context, final String mediaId, final long ms) {
        if (mediaId == null || mediaId.isEmpty() || PlaybackUi.isRadio(mediaId) || ms < 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PROGRESS, MODE_PRIVATE);
        if (prefs.getLong(mediaId, -1) != ms) {
            prefs.edit().putLong(mediaId, ms).apply();
        }
    }

    /**
     * Main-looper handler that runs both checkpoint loops and the network retry, so the player is
     * only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private ConnectivityManager connectivity;
    /** The previous attempt failed on the network; the next connection decides. */
    private boolean retryOnNetwork;
    /**
     * Records that the callback was registered, so onDestroy unregisters only what was registered.
     */
    private boolean networkRegistered;
    private MediaSession session;
    /**
     * Radio id currently being timed, or an empty string when no radio item is current;
     * updateLiveElapsed compares against it and against timedLiveTitle.
     */
    private String timedLiveId = "";
    private CharSequence timedLiveTitle;
    private long livePlayedMs;
    private long livePlayingSince = -1;
    /**
     * Set when a radio item reaches STATE_ENDED, so the next start of that item counts from zero
     * instead of adding to the old total.
     */
    private boolean liveFinished;
    /**
     * Forwards listen time per lesson to DarsMetrics once LessonListenProgress reports it; the
     * samples come from sampleListen and the discontinuity handler.
     */
    private final LessonListenProgress listens = new LessonListenProgress(
            (lessonId, listenedMs) -> DarsMetrics.get(this).recordListen(lessonId, listenedMs));
    private final VideoViewProgress videoViews = new VideoViewProgress(
            (videoId, watchedMs, durationMs, completed) ->
                    VideoCatalog.get(this).recordView(videoId, watchedMs, durationMs, completed));
    /**
     * Samples listening every second while playing. Once playback stops it does not reschedule
     * itself, and onIsPlayingChanged starts it again.
     */
    private final Runnable listenCheckpoint = new Runnable() {
        @Override
        public void run() {
            sampleListen();
            if (player != null && player.isPlaying()) {
                main.postDelayed(this, 1_000);
            }
        }
    };
    /**
     * Saves the resume position every CHECKPOINT_INTERVAL_MS while playing, so a killed process
     * loses at most about five seconds.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override
        public void run() {
            saveProgress();
            if (player != null && player.isPlaying()) {
                main.postDelayed(this, CHECKPOINT_INTERVAL_MS);
            }
        }
    };
    /** Retries a network-failed playback once the default network is validated. */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(final Network network, final NetworkCapabilities caps) {
            // Networks that are connected but not yet validated are ignored, so the retry waits
            // for a usable connection.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return;
            }
            // The player must only be touched on the main thread.
            main.post(() -> {
                // The flag is cleared before prepare, so one validated network gives one retry. A
                // new network error sets the flag again through onPlayerError.
                if (retryOnNetwork && player != null && player.getPlayWhenReady()) {
                    retryOnNetwork = false;
                    player.prepare();
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Speech content type and media usage describe lessons to the system; the true flag below
        // lets the player handle audio focus itself.
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
        player = new ExoPlayer.Builder(this)
                .setSeekBackIncrementMs(15_000)
                .setSeekForwardIncrementMs(30_000)
                .build();
        player.setAudioAttributes(audioAttributes, true);
        player.setHandleAudioBecomingNoisy(true);
        // Keeps the CPU and Wi-Fi awake during playback with the screen off, so streams go on.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(@Nullable final MediaItem item, final int reason) {
                // A new item makes an earlier network failure irrelevant, and sampling here closes
                // the listen stretch of the outgoing item.
                retryOnNetwork = false;
                sampleListen();
                // Remember the last audio lesson; radio and video items are skipped.
                if (item != null && !PlaybackUi.isRadio(item.mediaId)
                        && !VideoViewProgress.isVideo(item.mediaId)) {
                    LibraryStorage.settings(PlaybackService.this).edit()
                            .putString("last_audio", item.mediaId).apply();
                }
            }

            @Override
            public void onIsPlayingChanged(final boolean playing) {
                // Each loop is removed before it runs now, so a play/pause toggle never leaves two
                // loops posted. Running at once saves the position at the moment of a pause, and
                // on play it starts the periodic loop.
                main.removeCallbacks(checkpoint);
                checkpoint.run();
                main.removeCallbacks(listenCheckpoint);
                listenCheckpoint.run();
            }

            @Override
            public void onPlaybackParametersChanged(@NonNull final PlaybackParameters parameters) {
                sampleListen();
            }

            @Override
            public void onPositionDiscontinuity(@NonNull final Player.PositionInfo old,
                    @NonNull final Player.PositionInfo current, final int reason) {
                // The old item is sampled at its position before the jump as not playing, which
                // closes that stretch. The current item is then reopened at its new position.
                final String oldId = old.mediaItem == null ? null : old.mediaItem.mediaId;
                final String currentId = current.mediaItem == null ? null : current.mediaItem.mediaId;
                final long now = SystemClock.elapsedRealtime();
                final float speed = player.getPlaybackParameters().speed;
                listens.sample(oldId, old.contentPositionMs, now, speed, false);
                listens.sample(currentId, current.contentPositionMs, now, speed, player.isPlaying());
                // The video tracker gets the closing sample only for a jump within the same item,
                // such as a seek inside one video; an item change is handled by discontinuity
                // alone.
                if (TextUtils.equals(oldId, currentId)) {
                    videoViews.sample(oldId, old.contentPositionMs, now, speed, false,
                            player.getDuration(), false);
                }
                videoViews.discontinuity(currentId, current.contentPositionMs, now, speed, player.isPlaying());
                final boolean itemChanged = !TextUtils.equals(oldId, currentId);
                // An automatic transition means the old item played to its end, so its saved
                // position resets to 0. Otherwise, on a manual item change, the old position is
                // kept unless that item was already marked finished, which would overwrite its 0.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    finishLesson(oldId);
                } else if (itemChanged && !TextUtils.equals(oldId, completedLessonId)) {
                    storePosition(PlaybackService.this, oldId, old.contentPositionMs);
                }
                // A seek, removal or item change makes any older "finished" marker stale.
                if (itemChanged
                        || reason == Player.DISCONTINUITY_REASON_SEEK
                        || reason == Player.DISCONTINUITY_REASON_REMOVE
                        || reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    // Example: lesson A ends and finishLesson stores 0 for A. A later seek to
                    // 30000 ms in A clears the marker and stores 30000, so A resumes from there.
                    completedLessonId = null;
                    storePosition(PlaybackService.this, currentId, current.contentPositionMs);
                }
            }

            @Override
            public void onPlaybackStateChanged(final int state) {
                // Reaching the end finishes a lesson the same way as an automatic transition; for
                // a radio item it also flags the live count for a reset.
                if (state == Player.STATE_ENDED && player.getCurrentMediaItem() != null) {
                    liveFinished = PlaybackUi.isRadio(player.getCurrentMediaItem().mediaId);
                    finishLesson(player.getCurrentMediaItem().mediaId);
                    sampleListen();
                }
            }

            @Override
            public void onEvents(@NonNull final Player player, @NonNull final Player.Events events) {
                // onEvents receives events batched after their individual callbacks, so the live
                // timing reads the final item and playing state once per batch.
                if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_IS_PLAYING_CHANGED)) {
                    updateLiveElapsed();
                }
            }

            @Override
            public void onPlayWhenReadyChanged(final boolean playWhenReady, final int reason) {
                // A deliberate pause must not surprise once the network returns.
                if (!playWhenReady) {
                    retryOnNetwork = false;
                }
            }

            @Override
            public void onPlayerError(@NonNull final PlaybackException error) {
                final int code = error.errorCode;
                // Only a failed or timed-out network connection arms the retry; any other error
                // code disarms it.
                retryOnNetwork = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                        || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            }
        });

        // Tapping the notification brings the existing MainActivity to the front.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 62,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(contentIntent)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public MediaSession.ConnectionResult onConnect(
                            final MediaSession session, final MediaSession.ControllerInfo controller) {
                        // Only our own controllers get the close command; untrusted ones are rejected.
                        if (getPackageName().equals(controller.getPackageName())) {
                            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                                    .setAvailableSessionCommands(MediaSession.ConnectionResult
                                            .DEFAULT_SESSION_COMMANDS.buildUpon().add(CLOSE).build())
                                    .build();
                        }
                        // Controllers from other packages that do not report isTrusted get neither
                        // a connection here nor a session in onGetSession.
                        if (!controller.isTrusted()) {
                            return MediaSession.ConnectionResult.reject();
                        }
                        // Other trusted controllers may control playback but not replace the queue
                        // or change track selection.
                        final Player.Commands commands = MediaSession.ConnectionResult
                                .DEFAULT_PLAYER_COMMANDS.buildUpon()
                                .removeAll(Player.COMMAND_SET_MEDIA_ITEM,
                                        Player.COMMAND_CHANGE_MEDIA_ITEMS,
                                        Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)
                                .build();
                        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                                .setAvailablePlayerCommands(commands)
                                .build();
                    }

                    @Override
                    public ListenableFuture<SessionResult> onCustomCommand(
                            final MediaSession session, final MediaSession.ControllerInfo controller,
                            final SessionCommand command, final Bundle args) {
                        // The package is checked again because a controller could still send the
                        // command. Listening and position are saved first, because clearMediaItems
                        // leaves no current item to read them from.
                        if (CLOSE.equals(command) && getPackageName().equals(controller.getPackageName())) {
                            sampleListen();
                            saveProgress();
                            retryOnNetwork = false;
                            player.pause();
                            player.clearMediaItems();
                            player.stop();
                            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                        }
                        // Any other command goes to the default session handling.
                        return MediaSession.Callback.super.onCustomCommand(session, controller, command, args);
                    }
                })
                .build();

        // Listen for the default network so a network-failed playback can be retried.
        connectivity = getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager no callback is registered, and a network-failed item stays
        // failed until the user starts it again.
        if (connectivity != null) {
            try {
                connectivity.registerDefaultNetworkCallback(networkCallback);
                networkRegistered = true;
            } catch (final IllegalArgumentException | SecurityException ignored) {
                // A platform quirk or restriction leaves manual retry rather than a crash.
            }
        }
    }

    @Nullable
    @Override
    public MediaSession onGetSession(final MediaSession.ControllerInfo controller) {
        // Only this app and trusted controllers get the session.
        if (getPackageName().equals(controller.getPackageName()) || controller.isTrusted()) {
            return session;
        }
        return null;
    }

    /**
     * Takes one snapshot of item, position, speed and playing state under one clock reading, and
     * passes it to both trackers; the video tracker also gets the duration and whether playback
     * has ended.
     */
    private void sampleListen() {
        if (player == null) {
            return;
        }
        final MediaItem item = player.getCurrentMediaItem();
        final String id = item == null ? null : item.mediaId;
        final long now = SystemClock.elapsedRealtime();
        final long position = player.getContentPosition();
        final float speed = player.getPlaybackParameters().speed;
        final boolean playing = player.isPlaying();
        listens.sample(id, position, now, speed, playing);
        videoViews.sample(id, position, now, speed, playing, player.getDuration(),
                player.getPlaybackState() == Player.STATE_ENDED);
    }

    /**
     * Keeps the elapsed-time extras for the current radio item. For example, if radio R plays from
     * t=1000 and pauses at t=61000, livePlayedMs grows by 60000 and since becomes -1. Resuming at
     * t=70000 keeps 60000 and sets since to 70000.
     */
    private void updateLiveElapsed() {
        if (session == null) {
            return;
        }
        final MediaItem item = player.getCurrentMediaItem();
        // Non-radio items map to the empty id, so their extras report no live item and a zero
        // total.
        final String id = item == null || !PlaybackUi.isRadio(item.mediaId) ? "" : item.mediaId;
        final CharSequence title = id.isEmpty() ? null : item.mediaMetadata.title;
        final boolean playing = !id.isEmpty() && player.isPlaying();
        final boolean itemChanged = !id.equals(timedLiveId);
        final boolean metadataChanged = !TextUtils.equals(title, timedLiveTitle);
        final boolean ended = playing && liveFinished;
        // Nothing changed in item, title, finish state or playing state, so the session extras are
        // not rewritten.
        if (!itemChanged && !metadataChanged && !ended && playing == (livePlayingSince >= 0)) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        // Elapsed time carries over only while the same live item, with the same title, goes on
        // without having finished.
        if (id.isEmpty() || timedLiveId.isEmpty()
                || metadataChanged || ended || (itemChanged && liveFinished)) {
            livePlayedMs = 0;
        } else if (livePlayingSince >= 0) {
            livePlayedMs += now - livePlayingSince;
        }
        // The finished flag is cleared once its reset has been applied, so later stretches
        // accumulate again.
        if (itemChanged || metadataChanged || ended) {
            liveFinished = false;
        }
        timedLiveId = id;
        timedLiveTitle = title;
        livePlayingSince = playing ? now : -1;
        final Bundle extras = new Bundle();
        extras.putString(LIVE_ID, id);
        extras.putLong(LIVE_PLAYED, livePlayedMs);
        extras.putLong(LIVE_PLAYING_SINCE, livePlayingSince);
        // Controllers read these extras to show the elapsed listening time of the live item.
        session.setSessionExtras(extras);
    }

    private void saveProgress() {
        // At STATE_ENDED the position stays at the 0 written by finishLesson rather than the end
        // position, and a lesson marked complete is skipped for the same reason.
        if (player == null || player.getPlaybackState() == Player.STATE_ENDED) {
            return;
        }
        final MediaItem item = player.getCurrentMediaItem();
        if (item != null && !item.mediaId.equals(completedLessonId)) {
            storePosition(this, item.mediaId, player.getContentPosition());
        }
    }

    /**
     * Marks the item complete and rewinds its saved position to 0, so it starts from the beginning
     * next time.
     */
    private void finishLesson(final String mediaId) {
        completedLessonId = mediaId;
        storePosition(this, mediaId, 0);
    }

    /**
     * Id of the lesson whose saved position was just reset to 0, or null. While set, checkpoints
     * and item changes do not overwrite that 0; a seek, removal or item change clears it.
     */
    private String completedLessonId;

    @Override
    public void onDestroy() {
        // The final sample and save come before release, because the player cannot be queried
        // afterwards; removing the queued callbacks stops both checkpoint loops.
        sampleListen();
        saveProgress();
        main.removeCallbacksAndMessages(null);
        if (networkRegistered) {
            networkRegistered = false;
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (final IllegalArgumentException ignored) {
                // Already gone; teardown must not throw.
            }
        }
        if (session != null) {
            // The session is released before the player it wraps.
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
