package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.containing;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.string;
import static mv.salafi.app.Host.text;
import static mv.salafi.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import mv.salafi.stubs.SiteServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlaybackTest {
    private static final String PART_2 = "Explaining Foundations of Belief, part 2";

    @BeforeClass
    public static void server() {
        SiteServer.start();
    }

    @Test
    public void lessonQueuesItsSeriesResumesAndAnswersTheFullPlayer() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        ExoPlayer player = player();
        PlaybackService.storePosition(main, "lesson-2", 20_000);
        waitFor("series", () -> shows(root, "Explaining Foundations of Belief"));
        click(text(root, "Explaining Foundations of Belief"));
        click(lessonButton(root, R.string.media_action_play, PART_2));
        click(containing(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Resume at 0:20"));
        waitFor("ready", () -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying());
        assertEquals(4, player.getMediaItemCount());
        for (int i = 0; i < 4; i++) assertEquals("lesson-" + (i + 1), player.getMediaItemAt(i).mediaId);
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertTrue(player.getCurrentPosition() >= 20_000);
        assertTrue(shows(root, PART_2));
        assertTrue(shows(root, string(R.string.media_state_playing)));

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
        Bundle progress = new Bundle();
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 5000);
        seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        waitFor("seek to the middle", () -> Math.abs(player.getCurrentPosition() - 30_000) < 1_000);
        click(text(screen, "+30"));
        waitFor("forward 30 s", () -> Math.abs(player.getCurrentPosition() - 60_000) < 1_000
                || player.getCurrentMediaItemIndex() == 2);
        click(text(screen, "−15"));
        waitFor("back 15 s", () -> player.getCurrentPosition() < 50_000);

        click(containing(screen, "Speed"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor("speed", () -> player.getPlaybackParameters().speed == 1.5f);

        click(described(screen, string(R.string.audio_player_next_lesson)));
        waitFor("next lesson", () -> player.getCurrentMediaItemIndex() == 2
                && shows(screen, "Explaining Foundations of Belief, part 3"));
        click(Host.all(screen, View.class, view -> string(R.string.audio_player_jump_title)
                .equals(view.getTooltipText() == null ? null : view.getTooltipText().toString())).get(0));
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        Host.all(jump.getWindow().getDecorView(), EditText.class, view -> true).get(0).setText("0:45");
        click(jump.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("jump", () -> Math.abs(player.getCurrentPosition() - 45_000) < 1_000);

        click(described(screen, string(R.string.media_action_pause)));
        waitFor("paused", () -> !player.getPlayWhenReady());
        assertTrue(Math.abs(PlaybackService.position(main, "lesson-3") - 45_000) < 1_000);
        controller.pause().stop().destroy();
        click(described(root, string(R.string.nav_home)));
        assertTrue(shows(root, string(R.string.library_continue_listening)));
        assertNotNull(containing(root, "Explaining Foundations of Belief, part 3"));

        // Starting over plays the same lesson from its beginning.
        click(containing(root, "Explaining Foundations of Belief, part 3"));
        click(lessonButton(root, R.string.media_action_play, "Explaining Foundations of Belief, part 3"));
        click(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.lesson_start_over)));
        waitFor("start over", () -> player.getPlayWhenReady() && player.getCurrentPosition() < 2_000);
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
        DarsMetrics metrics = DarsMetrics.get(main);
        Host.play(9);
        assertTrue(metrics.episode("lesson-5") == null || metrics.episode("lesson-5").listens == 0);
        Host.playUntil("one listen", () -> metrics.episode("lesson-5") != null
                && metrics.episode("lesson-5").listens == 1);
    }

    static ExoPlayer player() {
        return ReflectionHelpers.getField(Host.bindPlayback().get(), "player");
    }

    private static View lessonButton(View root, int label, String lesson) {
        List<Button> found = Host.all(root, Button.class, button -> button.getContentDescription() != null
                && Host.plain(button.getContentDescription()).equals(string(label) + ": " + lesson));
        assertEquals(1, found.size());
        return found.get(0);
    }
}
