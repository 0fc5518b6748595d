/*
 * Checks the alerts tab in a freshly started app: alerts are listed with "new" markers, opening
 * one from a notification-style intent and tapping the other each mark one read, and with the site
 * server stopped the tab still lists the alerts, with an offline note.
 */
package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.string;
import static mv.salafi.app.Host.text;
import static mv.salafi.app.Host.waitFor;
import static mv.salafi.app.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mv.salafi.stubs.SiteServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class InboxTest extends AppTest {
    /**
     * Sent as both the intent's data and its "url" extra, and expected back as the web view's last
     * loaded URL.
     */
    private static final String ARTICLE = "https://portal.example/articles/the-rights-of-neighbours";

    @Test
    public void listsAlertsNewestFirstAndMarksThemRead() {
        // Host.start keeps the controller so that newIntent can later deliver the notification's
        // intent to this same activity.
        ActivityController<MainActivity> controller = Host.start();
        View root = controller.get().getWindow().getDecorView();
        click(described(root, string(R.string.alerts)));
        waitFor("alerts", () -> shows(root, "New article"));
        // Host.all walks shown views in tree order, so a smaller index means the view is listed
        // higher on screen.
        List<TextView> texts = Host.all(root, TextView.class, view -> true);
        assertTrue(texts.indexOf(text(root, "Class schedule")) < texts.indexOf(text(root, "New article")));
        // Both alerts are unread before either is opened.
        assertEquals(2, newMarkers(root));

        // The article alert is opened from its notification, as UpdatesService builds it.
        controller.newIntent(new Intent(controller.get(), MainActivity.class).setData(Uri.parse(ARTICLE))
                .putExtra("url", ARTICLE).putExtra("mv.salafi.app.alert_id", "alert-1"));
        // The "alert_id" extra names alert-1, which is why only one new marker is left on
        // reopening the tab.
        assertEquals(ARTICLE, shadowOf(web(root)).getLastLoadedUrl());
        click(described(root, string(R.string.alerts)));
        waitFor("alerts", () -> shows(root, "New article"));
        assertEquals(1, newMarkers(root));

        // Tapping the other alert loads its page and, as the zero count after the stop shows,
        // marks it read as well.
        click(text(root, "Class schedule"));
        assertEquals("https://portal.example/announcements/class-schedule",
                shadowOf(web(root)).getLastLoadedUrl());

        // Stopped before the tab loads again, so no request from an earlier load is still running.
        SiteServer.stop();
        try {
            click(described(root, string(R.string.alerts)));
            // Counted straight after the tap, before waiting on the failed refresh.
            assertEquals(0, newMarkers(root));
            waitFor("offline note", () -> shows(root, string(R.string.alerts_inbox_offline)));
            assertTrue(shows(root, "Class schedule"));
        } finally {
            // The server is started once per class in AppTest, so it is restarted here for the
            // tests that follow.
            SiteServer.start();
        }
    }

    /**
     * Counts only shown text views whose whole text equals the "new" label.
     */
    private static int newMarkers(View root) {
        return Host.all(root, TextView.class, view -> string(R.string.alerts_inbox_new)
                .equals(view.getText().toString())).size();
    }
}
