/*
 * Totals real listening time per lesson from periodic player samples and fires the callback once a
 * lesson reaches ten seconds. Each `sample()` is measured against the previous one, so samples
 * must arrive in clock order. Time is credited only when the previous sample held the same playing
 * lesson, below the minimum. Once a lesson qualifies it is never active again, so the callback
 * fires at most once per lesson per instance.
 */
package mv.salafi.app;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

final class LessonListenProgress {
    static final long MINIMUM_MS = 10_000L;
    private static final long POSITION_TOLERANCE_MS = 400L;
    /**
     * Accepts "lesson-" followed by one to ten digits with no leading zero.
     */
    private static final Pattern LESSON = Pattern.compile("lesson-[1-9][0-9]{0,9}");
    private final Map<String, Long> playedByLesson = new HashMap<>();
    private final BiConsumer<String, Long> qualified;
    private String activeId;
    private long lastPositionMs;
    private long lastClockMs;
    private float lastSpeed;

    LessonListenProgress(BiConsumer<String, Long> qualified) {
        this.qualified = qualified;
    }

    void sample(
            String lessonId, long positionMs, long clockMs, float speed, boolean playing) {
        boolean lesson = lessonId != null && LESSON.matcher(lessonId).matches() && positionMs >= 0L;
        // The first sample of a lesson only sets the baseline. Time accrues only when `activeId`
        // still names this lesson from the previous sample.
        if (lesson && lessonId.equals(activeId)) {
            long clockProgress = clockMs - lastClockMs;
            long positionProgress = positionMs - lastPositionMs;
            if (clockProgress > 0L && positionProgress > 0L && lastSpeed > 0f) {
                // The position advance is divided by the previous speed to give real time, e.g.
                // 3000 ms of media at 1.5x is 2000 ms.
                long realProgress = Math.round(positionProgress / (double) lastSpeed);
                // Seeks are rejected when they exceed elapsed clock time plus 400 ms. Otherwise
                // the smaller value is credited: real 1200 ms over 1000 ms of clock credits 1000,
                // while real 1500 credits nothing.
                if (realProgress <= clockProgress + POSITION_TOLERANCE_MS) {
                    addTime(lessonId, Math.min(realProgress, clockProgress));
                }
            }
        }
        // Paused samples, non-lesson IDs and lessons already at the minimum all clear the active
        // lesson.
        activeId = lesson && playing && playedByLesson.getOrDefault(lessonId, 0L) < MINIMUM_MS
                ? lessonId : null;
        // The baseline is stored on every call, even for non-lessons, so the next sample compares
        // against it.
        lastPositionMs = positionMs;
        lastClockMs = clockMs;
        lastSpeed = speed;
    }

    private void addTime(String lessonId, long milliseconds) {
        long played = playedByLesson.getOrDefault(lessonId, 0L) + milliseconds;
        playedByLesson.put(lessonId, played);
        if (played >= MINIMUM_MS) qualified.accept(lessonId, played);
    }
}
