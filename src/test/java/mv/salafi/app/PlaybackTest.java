/*
 * Drives the app's playback end to end under Robolectric. Each test launches MainActivity through
 * Host and reads the ExoPlayer out of the bound playback service. It then clicks through screens
 * and waits until the player's queue, index, position or speed, or the text on screen, matches.
 * Results are also read from saved state, such as PlaybackService's stored positions and
 * DarsMetrics counts. The radio test turns the site's live flag off and sets it back on at its
 * end, so later tests still find the radio live.
 */
package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.containing;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.lessonButton;
import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.string;
import static mv.salafi.app.Host.text;
import static mv.salafi.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import mv.salafi.stubs.SiteServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * RealTimeAudioTrack makes audio output consume frames at the clock's pace, so player positions
 * advance only as test time passes. HostDownloads becomes the download manager's shadow, so the
 * video test can complete a download itself.
 */
@Config(shadows = {RealTimeAudioTrack.class, HostDownloads.class})
public class PlaybackTest extends AppTest {
    // Title of lesson-2, which the assertions below show is the second of four items in its
    // series.
    private static final String PART_2 = "Explaining Foundations of Belief, part 2";

    @Test
    public void lessonQueuesItsSeriesResumesAndAnswersTheFullPlayer() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        ExoPlayer player = player();
        // Storing 20 000 ms for lesson-2 before any click is what makes the play button ask first,
        // offering to resume at 0:20.
        PlaybackService.storePosition(main, "lesson-2", 20_000);
        waitFor("series", () -> shows(root, "Explaining Foundations of Belief"));
        click(text(root, "Explaining Foundations of Belief"));
        click(lessonButton(root, R.string.media_action_play, PART_2));
        click(containing(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Resume at 0:20"));
        waitFor("ready", () -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying());
        // Playing one lesson queues its whole series, lesson-1 to lesson-4 in order, with the
        // chosen lesson as the current item at index 1.
        assertEquals(4, player.getMediaItemCount());
        for (int i = 0; i < 4; i++) assertEquals("lesson-" + (i + 1), player.getMediaItemAt(i).mediaId);
        assertEquals(1, player.getCurrentMediaItemIndex());
        // The check is at least rather than equal because playback keeps moving between the resume
        // seek and this check.
        assertTrue(player.getCurrentPosition() >= 20_000);
        assertTrue(shows(root, PART_2));
        assertTrue(shows(root, string(R.string.media_state_playing)));

        // Robolectric records started activities without running them, so the full player is built
        // here from the intent that starting playback recorded.
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), full.getComponent().getClassName());
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, full).setup();
        View screen = controller.get().getWindow().getDecorView();
        waitFor("full player", () -> shows(screen, PART_2)
                && described(screen, string(R.string.media_action_pause)) != null);

        click(described(screen, string(R.string.media_action_pause)));
        waitFor("paused", () -> !player.getPlayWhenReady());
        click(described(screen, string(R.string.media_action_play)));
        waitFor("playing", player::getPlayWhenReady);

        SeekBar seek = Host.all(screen, SeekBar.class, view -> true).get(0);
        // Sets the seek bar through its accessibility action, as a screen reader would; the wait
        // shows that a value of 5000 lands 30 s in.
        seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress(5000));
        waitFor("seek to the middle", () -> Math.abs(player.getCurrentPosition() - 30_000) < 1_000);
        click(text(screen, "+30"));
        // The index check also passes if the 30 s skip carries playback past the end of the lesson
        // into the next queue item.
        waitFor("forward 30 s", () -> Math.abs(player.getCurrentPosition() - 60_000) < 1_000
                || player.getCurrentMediaItemIndex() == 2);
        // The label uses the minus sign character, not a hyphen, so the text must match it
        // exactly.
        click(text(screen, "−15"));
        waitFor("back 15 s", () -> player.getCurrentPosition() < 50_000);

        click(containing(screen, "Speed"));
        // Item 3 of the speed list is the choice that the next wait pins to 1.5x.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor("speed", () -> player.getPlaybackParameters().speed == 1.5f);

        click(described(screen, string(R.string.audio_player_next_lesson)));
        waitFor("next lesson", () -> player.getCurrentMediaItemIndex() == 2
                && shows(screen, "Explaining Foundations of Belief, part 3"));
        // The jump control is matched by its tooltip text; views without a tooltip map to null,
        // which never equals the title, so they are skipped.
        click(Host.all(screen, View.class, view -> string(R.string.audio_player_jump_title)
                .equals(view.getTooltipText() == null ? null : view.getTooltipText().toString())).get(0));
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        // Typed as minutes and seconds; the wait below expects 0:45 to become a position near 45
        // 000 ms.
        Host.all(jump.getWindow().getDecorView(), EditText.class, view -> true).get(0).setText("0:45");
        click(jump.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("jump", () -> Math.abs(player.getCurrentPosition() - 45_000) < 1_000);

        click(described(screen, string(R.string.media_action_pause)));
        waitFor("paused", () -> !player.getPlayWhenReady());
        // Pausing also saved lesson-3's position, within a second of the 45 s jump.
        assertTrue(Math.abs(PlaybackService.position(main, "lesson-3") - 45_000) < 1_000);
        // The full player is taken through the rest of its lifecycle before the test returns to
        // the main activity's home tab.
        controller.pause().stop().destroy();
        click(described(root, string(R.string.nav_home)));
        assertTrue(shows(root, string(R.string.library_continue_listening)));
        assertNotNull(containing(root, "Explaining Foundations of Belief, part 3"));

        // Starting over plays the same lesson from its beginning.
        click(containing(root, "Explaining Foundations of Belief, part 3"));
        // Part 3 now has a saved position, so play asks first, and start over is the other choice
        // in that dialog.
        click(lessonButton(root, R.string.media_action_play, "Explaining Foundations of Belief, part 3"));
        click(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.lesson_start_over)));
        waitFor("start over", () -> player.getPlayWhenReady() && player.getCurrentPosition() < 2_000);
        // The queue stays on the same item, index 2, rather than restarting the series.
        assertEquals(2, player.getCurrentMediaItemIndex());
    }

    @Test
    public void tenSecondsOfListeningRecordOneListen() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        ExoPlayer player = player();
        waitFor("series", () -> shows(root, "Lessons on Prayer"));
        click(text(root, "Lessons on Prayer"));
        click(lessonButton(root, R.string.media_action_play, "Lessons on Prayer, part 1"));
        waitFor("ready", () -> player.isPlaying());
        // Lessons on Prayer, part 1 is lesson-5, the id whose metrics this test reads.
        DarsMetrics metrics = DarsMetrics.get(main);
        // Host.play(9) keeps playback going short of the ten seconds the test name sets, so at
        // that point lesson-5 may lack a metrics entry or show zero listens.
        Host.play(9);
        assertTrue(metrics.episode("lesson-5") == null || metrics.episode("lesson-5").listens == 0);
        // Keeps playing until the count is exactly one; the first listen must come from the
        // continued playback.
        Host.playUntil("one listen", () -> metrics.episode("lesson-5") != null
                && metrics.episode("lesson-5").listens == 1);
    }

    @Test
    public void videoPlaysCountsItsViewAndSaves() throws Exception {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        ExoPlayer player = player();
        click(described(root, string(R.string.nav_video)));
        waitFor("videos", () -> shows(root, "Advice to Students"));
        click(text(root, "Advice to Students"));
        waitFor("detail", () -> text(root, string(R.string.videos_play)) != null);
        // The detail screen shows the site's count before playing; the wait below expects it one
        // higher, 20 to 21.
        assertNotNull(containing(root, "20 views"));
        click(text(root, string(R.string.videos_play)));
        waitFor("video plays", () -> player.isPlaying());
        assertEquals("video-2", player.getCurrentMediaItem().mediaId);
        Host.playUntil("view counted", () -> containing(root, "21 views") != null);

        waitFor("save enabled", () -> text(root, string(R.string.videos_download)).isEnabled());
        click(text(root, string(R.string.videos_download)));
        waitFor("saving", () -> shows(root, string(R.string.library_download_queued)));
        DownloadManager manager = main.getSystemService(DownloadManager.class);
        // The download manager's shadow is HostDownloads through this class's Config, so the test
        // finishes download 1, the only one this test enqueues, by hand.
        HostDownloads downloads = Shadow.extract(manager);
        downloads.finish(1);
        // The saved label appears only after the app notices the finished download, so the test
        // keeps the clock running until it shows.
        Host.playUntil("saved", () -> shows(root, string(R.string.videos_download_saved)));
        assertTrue(shows(root, string(R.string.videos_download_open)));
    }

    @Test
    public void radioListensGoesLiveWatchesAndFollowsTheStatus() {
        // The live flag is set at the start and set back to true at the end, because the test
        // turns it off for its last part.
        SiteServer.setLive(true);
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        ExoPlayer player = player();
        // The home card shows while the radio is live.
        waitFor("home card", () -> shows(root, string(R.string.media_radio_join)));
        click(described(root, string(R.string.nav_radio)));
        waitFor("live", () -> shows(root, string(R.string.media_radio_listen)));
        click(text(root, string(R.string.media_radio_listen)));
        Host.liveUntil("radio audio", () -> player.isPlaying() && player.isCurrentMediaItemLive());
        // Listening picks the audio-only item, which is why video tracks are disabled and an audio
        // format is present.
        assertEquals("salafi-radio-audio", player.getCurrentMediaItem().mediaId);
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        assertNotNull(player.getAudioFormat());

        // Back to the start of the live window, then "Go live" returns to the live edge.
        Host.liveUntil("go live", () -> shows(root, string(R.string.media_radio_go_live)));
        SeekBar seek = Host.all(root, SeekBar.class, view -> true).get(0);
        // Progress 0 is the start of the live window; the following waits measure distance from
        // the live edge in milliseconds.
        seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress(0));
        Host.liveUntil("behind the edge", () -> player.getCurrentLiveOffset() > 14_000);
        click(text(root, string(R.string.media_radio_go_live)));
        Host.liveUntil("at the edge", () -> player.getCurrentLiveOffset() < 10_000);

        click(text(root, string(R.string.radio_watch_live)));
        // Watching switches to a different media item, salafi-radio, with video tracks enabled
        // again.
        Host.liveUntil("radio video", () -> "salafi-radio".equals(player.getCurrentMediaItem().mediaId)
                && !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));

        // Off air, the listen and watch buttons go and the home card hides.
        click(described(root, string(R.string.media_close_playback)));
        SiteServer.setLive(false);
        // The radio tab is left and opened again after the flag changes, and only then is the
        // off-air text expected.
        click(described(root, string(R.string.nav_home)));
        click(described(root, string(R.string.nav_radio)));
        waitFor("off air", () -> shows(root, string(R.string.media_radio_off_air)));
        assertNull(text(root, string(R.string.media_radio_listen)));
        assertNull(text(root, string(R.string.radio_watch_live)));
        click(described(root, string(R.string.nav_home)));
        // Lets a short stretch of time pass so the home screen can update before the join card is
        // checked.
        Host.play(1);
        assertNull(text(root, string(R.string.media_radio_join)));
        SiteServer.setLive(true);
    }

    @Test
    public void volumePopupSetsTheMediaVolume() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        click(described(root, string(R.string.nav_radio)));
        waitFor("live", () -> shows(root, string(R.string.media_radio_listen)));
        click(text(root, string(R.string.media_radio_listen)));
        // The volume control belongs to the inline player, so the test waits until the radio
        // stream brings it up.
        Host.playUntil("inline player", () -> described(root, string(R.string.player_show_volume)) != null);
        click(described(root, string(R.string.player_show_volume)));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AudioManager audio = main.getSystemService(AudioManager.class);
        int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar slider = Host.all(popup.getContentView(), SeekBar.class, view -> true).get(0);
        // The slider's progress counts steps above the stream's minimum; with a maximum of 15,
        // progress 5 would set the volume to the minimum plus 5.
        slider.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress(maximum / 3));
        assertEquals(audio.getStreamMinVolume(AudioManager.STREAM_MUSIC) + maximum / 3,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void closingPlaybackStopsAndHidesTheMiniPlayer() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        ExoPlayer player = player();
        waitFor("series", () -> shows(root, "Lessons on Prayer"));
        click(text(root, "Lessons on Prayer"));
        click(lessonButton(root, R.string.media_action_play, "Lessons on Prayer, part 2"));
        waitFor("playing", player::isPlaying);
        click(described(root, string(R.string.media_close_playback)));
        // Closing empties the queue and clears play-when-ready, and the close control itself
        // disappears.
        waitFor("closed", () -> player.getMediaItemCount() == 0 && !player.getPlayWhenReady());
        assertNull(described(root, string(R.string.media_close_playback)));

        // The full player's close does the same, and closes the full player.
        click(lessonButton(root, R.string.media_action_play, "Lessons on Prayer, part 3"));
        waitFor("playing", player::isPlaying);
        PlaybackActivity full = Robolectric.buildActivity(PlaybackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("full player", () -> shows(full.getWindow().getDecorView(), "Lessons on Prayer, part 3"));
        click(described(full.getWindow().getDecorView(), string(R.string.media_close_playback)));
        // One close in the full player both empties the queue and finishes that activity.
        waitFor("closed", () -> player.getMediaItemCount() == 0 && full.isFinishing());
        assertNull(described(root, string(R.string.media_close_playback)));
    }

    // Builds the argument bundle for the set-progress accessibility action; the value is in the
    // seek bar's own units, not milliseconds.
    private static Bundle progress(float value) {
        Bundle arguments = new Bundle();
        arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        return arguments;
    }

    // Reads the private player field by reflection from the object Host.bindPlayback() yields, so
    // renaming that field breaks each test that calls this.
    static ExoPlayer player() {
        return ReflectionHelpers.getField(Host.bindPlayback().get(), "player");
    }
}
