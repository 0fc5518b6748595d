/*
 * Robolectric tests drive MainActivity's first-launch welcome, the alert settings dialog and
 * UpdatesService's message handling. They check the posted notifications, the toasts and the
 * values stored in the salafi_alerts preferences. Test methods run in name order. Helpers hand
 * push messages straight to the service, find settings check boxes by their label, and read those
 * preferences.
 */
package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.string;
import static mv.salafi.app.Host.text;
import static mv.salafi.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings changes run one at a time on the app's alert worker, and each one that reaches Firebase
 * waits 20 s for Google Play services, which is absent here; the order keeps those waits last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlertsTest extends AppTest {
    /**
     * Article link carried by the test push and expected in the web view after its notification is
     * tapped.
     */
    private static final String ARTICLE = "https://portal.example/articles/the-rights-of-neighbours";

    @Test
    public void whenAlertsAreOnPushesPostOnTheirChannelAndMutedOnesStaySilent() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification permission is granted up front so a received alert is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Host.start().windowFocusChanged(true);
        View root = controller.get().getWindow().getDecorView();
        // The first launch's welcome turns every category on.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(text(welcome.getWindow().getDecorView(), string(R.string.alerts_welcome_title)));
        click(welcome.getButton(AlertDialog.BUTTON_POSITIVE));
        // Waits until the cached public config contains the articles topic string, which shows the
        // welcome's choice was acted on.
        waitFor("config", () -> prefs().getString("public", "").contains("salafi_mv_articles_v2"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        receive("alert-1", "article", "New article", ARTICLE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("salafi_articles", posted.getChannelId());
        assertEquals("New article", posted.extras.getString(Notification.EXTRA_TITLE));
        // Delivering the notification's saved content intent to the running activity acts as a tap
        // on the notification.
        controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(ARTICLE, shadowOf(Host.web(root)).getLastLoadedUrl());

        // Radio is switched off in the settings; a radio alert then posts nothing, and the
        // article alert already shown is cancelled once articles are switched off too.
        click(described(root, string(R.string.alerts)));
        click(text(root, string(R.string.alerts_settings_title)));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Radio is unticked and the dialog saved before the radio alert arrives.
        click(box(settings, R.string.alerts_category_radio));
        click(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        receive("alert-3", "radio", "The radio is live", SiteLinks.RADIO);
        // Still one notification: the radio alert posted none.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        click(text(root, string(R.string.alerts_settings_title)));
        settings = ShadowAlertDialog.getLatestAlertDialog();
        click(box(settings, R.string.alerts_category_article));
        click(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        // Switching articles off also removes the article notification that was already posted.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void firstLaunchWelcomeShowsOnceAndSavingAsksForThePermission() {
        MainActivity first = Host.start().windowFocusChanged(true).get();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(text(welcome.getWindow().getDecorView(), string(R.string.alerts_welcome_title)));
        click(welcome.getButton(AlertDialog.BUTTON_POSITIVE));
        // Saving the welcome asks for POST_NOTIFICATIONS, which this test has not granted.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // The stored wanted-categories value must be 7 right after saving.
        assertEquals(7, prefs().getInt("wanted_categories", 0));
        // Feeding a denial back through the result callback must show the need-permission toast
        // once the main looper has run.
        first.onRequestPermissionsResult(58, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertEquals(string(R.string.alerts_need_permission), ShadowToast.getTextOfLatestToast());

        // Clearing the shadow's record means any dialog found after the second launch was shown by
        // that launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // The second launch shows no welcome.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The public config comes from the stand-in and is cached.
        waitFor("config", () -> prefs().getString("public", "").contains("salafi_mv_updates_v1"));
    }

    /** The topic calls go to Firebase, which cannot finish them without Google Play services. */
    @Test
    public void savedChoiceWaitsForFirebaseWithoutPlayServices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        View root = Host.start().windowFocusChanged(true).get().getWindow().getDecorView();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("pending", () -> string(R.string.alerts_pending).equals(ShadowToast.getTextOfLatestToast()));
        // The pending flag stays set while the topic changes cannot finish.
        assertTrue(prefs().getBoolean("topic_changes_pending", false));
        // Without Play services there is no token to copy either.
        click(described(root, string(R.string.alerts)));
        click(text(root, string(R.string.alerts_settings_title)));
        click(text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                string(R.string.alerts_copy_test_token)));
        waitFor("no token", () -> string(R.string.alerts_test_token_unavailable)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void receive(String id, String type, String title, String url) {
        // A fresh service is built per message and called directly, so Firebase delivery plays no
        // part.
        UpdatesService service = Robolectric.buildService(UpdatesService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("id", id).addData("type", type).addData("title", title)
                .addData("body", "Open it in the app.").addData("url", url).build());
    }

    private static View box(AlertDialog dialog, int label) {
        // Takes the first matching check box; if there is none, get(0) throws and the test fails.
        return Host.all(dialog.getWindow().getDecorView(), CheckBox.class,
                box -> string(label).equals(box.getText().toString())).get(0);
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("salafi_alerts", Context.MODE_PRIVATE);
    }
}
