/*
 * Decides when playback of a video counts as a view and reports it once through
 * QualifiedView.record. A view qualifies after 10 s of credited watch time, or when a video of at
 * most 10 s with a trusted duration is played from its start to near its end without jumps.
 * Callers feed periodic sample calls and discontinuity calls on seeks for the same media id. Each
 * call stores position, clock, speed and playing state as the anchor the next sample measures
 * from. A different id resets all counters.
 */
package mv.salafi.app;

import java.util.regex.Pattern;

final class VideoViewProgress {

    interface QualifiedView {
        void record(long videoId, long watchedMs, long durationMs, boolean shortVideo);
    }

    private static final String PREFIX = "video-";
    /**
     * "video-" plus a positive number of at most 18 digits without a leading zero, so parseLong
     * can never overflow.
     */
    private static final Pattern MEDIA_ID = Pattern.compile(PREFIX + "[1-9][0-9]{0,17}");
    private static final long VIEW_MS = 10_000;
    private static final long HEAD_TOLERANCE_MS = 150;
    private static final long SAMPLE_TOLERANCE_MS = 350;

    private final QualifiedView qualifiedView;
    /**
     * Empty means no video is tracked; the next valid call then resets.
     */
    private String active = "";
    private long watched;
    /**
     * Sum of position advance credited while on the short path, compared with the duration for
     * short videos.
     */
    private long shortCovered;
    private boolean shortPath;
    private boolean qualified;
    private long lastPosition;
    private long lastClock;
    private float lastSpeed;
    private boolean lastPlaying;

    VideoViewProgress(QualifiedView qualifiedView) {
        this.qualifiedView = qualifiedView;
    }

    static String mediaId(long videoId) {
        return PREFIX + videoId;
    }

    static boolean isVideo(String mediaId) {
        return mediaId != null && MEDIA_ID.matcher(mediaId).matches();
    }

    // Credits watched time no faster than the wall clock; a position advance larger than the
    // elapsed time allows closes the short-video path.
    void sample(String mediaId, long positionMs, long elapsedRealtimeMs, float speed,
                boolean playing, long durationMs, boolean trustedDuration) {
        // Invalid input drops tracking, so returning to the same id later starts from zero.
        if (!isVideo(mediaId) || positionMs < 0) {
            active = "";
            lastPlaying = false;
            return;
        }
        if (!active.equals(mediaId)) {
            reset(mediaId, positionMs);
        } else if (!qualified && lastPlaying) {
            long positionDelta = positionMs - lastPosition;
            long clockDelta = elapsedRealtimeMs - lastClock;
            if (positionDelta > 0 && clockDelta > 0 && lastSpeed > 0) {
                // Moving 2000 ms at speed 2.0 expects 1000 ms; with 1000 ms elapsed, watched gains
                // 1000 and shortCovered 2000, but with 500 ms elapsed 1000 > 850 and the short
                // path closes.
                long expectedPlaybackMs = Math.round(positionDelta / (double) lastSpeed);
                if (expectedPlaybackMs <= clockDelta + SAMPLE_TOLERANCE_MS) {
                    watched += Math.min(expectedPlaybackMs, clockDelta);
                    shortCovered += positionDelta;
                } else {
                    // Position moved faster than playback could explain.
                    shortPath = false;
                }
            }
        }
        anchor(positionMs, elapsedRealtimeMs, speed, playing);
        if (qualified) return;

        // An 8000 ms video gets min(250, 400) = 250 ms of slack at the end; a 3000 ms one gets
        // 150.
        long endTolerance = Math.min(250, durationMs / 20);
        boolean trustedShort = shortPath && trustedDuration && durationMs > 0
                && durationMs <= VIEW_MS
                && positionMs >= durationMs - endTolerance
                && shortCovered >= durationMs - endTolerance;
        // qualified stays set until a reset, so record fires at most once per tracked video.
        if (watched >= VIEW_MS || trustedShort) {
            qualified = true;
            long videoId = Long.parseLong(mediaId.substring(PREFIX.length()));
            qualifiedView.record(videoId, trustedShort ? shortCovered : watched,
                    durationMs, trustedShort);
        }
    }

    // A jump back to the start reopens the short-video path; a jump anywhere else closes it.
    void discontinuity(String mediaId, long positionMs, long elapsedRealtimeMs,
                       float speed, boolean playing) {
        if (!isVideo(mediaId) || positionMs < 0) {
            active = "";
            lastPlaying = false;
            return;
        }
        if (!active.equals(mediaId)) {
            reset(mediaId, positionMs);
        } else if (positionMs <= HEAD_TOLERANCE_MS) {
            shortPath = true;
            shortCovered = 0;
        } else if (positionMs != lastPosition) {
            shortPath = false;
        }
        anchor(positionMs, elapsedRealtimeMs, speed, playing);
    }

    private void reset(String mediaId, long positionMs) {
        active = mediaId;
        watched = 0;
        shortCovered = 0;
        // A new video starts on the short path only if it begins within 150 ms of the start.
        shortPath = positionMs <= HEAD_TOLERANCE_MS;
        qualified = false;
    }

    private void anchor(long positionMs, long elapsedRealtimeMs, float speed,
                        boolean playing) {
        lastPosition = positionMs;
        lastClock = elapsedRealtimeMs;
        lastSpeed = speed;
        lastPlaying = playing;
    }
}
