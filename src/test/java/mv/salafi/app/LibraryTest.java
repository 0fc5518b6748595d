/*
 * Drives the library screens against the test site server, each test starting from Host.launch
 * with cleared singletons and a validated Wi-Fi network. The tests cover the catalog on home,
 * audio, books and search, including a teacher filter and paging older articles from the archive,
 * a cached catalog with the server down, a bookmark added and removed, a lesson download that is
 * saved, counted and deleted, the Wi-Fi-only setting refusing a download on cellular, and a queued
 * metrics event uploaded by a scheduled job. Stored state is checked through LibraryStorage and
 * DarsMetrics as well as on screen.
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
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.List;

import mv.salafi.stubs.SiteServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTest {
    @Test
    public void catalogShowsOnEveryScreenAndPagesOlderArticles() {
        View root = Host.launch().getWindow().getDecorView();
        waitFor("home articles", () -> shows(root, "The Rights of Neighbours"));
        // The six newest articles and the series are on home; the seventh article is not.
        assertTrue(shows(root, "Kindness to Parents"));
        // Home holds only the six newest articles, so the seventh is absent here and is fetched by
        // the archive step at the end.
        assertFalse(shows(root, "The Manners of the Mosque"));
        assertTrue(shows(root, "Explaining Foundations of Belief"));
        assertTrue(shows(root, "Lessons on Prayer"));

        click(described(root, string(R.string.nav_audio)));
        assertNotNull(containing(root, "A Single Talk on Good Manners"));
        click(described(root, string(R.string.nav_books)));
        assertTrue(shows(root, "Rulings of Prayer"));

        click(described(root, string(R.string.app_search)));
        click(text(root, string(R.string.library_teacher)));
        AlertDialog teachers = ShadowAlertDialog.getLatestAlertDialog();
        // The teacher is found by its label; if no item matches, yusuf stays -1. The loop keeps
        // the last match.
        int yusuf = -1;
        for (int i = 0; i < teachers.getListView().getAdapter().getCount(); i++) {
            if ("Teacher Yusuf".equals(teachers.getListView().getAdapter().getItem(i))) yusuf = i;
        }
        shadowOf(teachers).clickOnItem(yusuf);
        // Runs the main looper so the filter has been applied before the list is checked.
        Host.idle();
        assertTrue(shows(root, "Lessons on Prayer"));
        assertFalse(shows(root, "Explaining Foundations of Belief"));

        click(described(root, string(R.string.nav_home)));
        click(text(root, string(R.string.library_more_articles)));
        // "More articles" alone does not reach this older article; it needs the archive request
        // below.
        assertFalse(shows(root, "Patience in Hardship"));
        click(text(root, string(R.string.library_archive_search)));
        waitFor("page 2", () -> shows(root, "Patience in Hardship"));
        // Once page 2 has loaded, the archive search button is no longer shown.
        assertNull(text(root, string(R.string.library_archive_search)));
    }

    @Test
    public void cachedCatalogShowsWhileTheServerIsDown() {
        // The first launch loads the catalog while the server is up, so the second launch, with
        // the server stopped, has only what the app kept to show.
        View first = Host.launch().getWindow().getDecorView();
        waitFor("catalog", () -> shows(first, "The Rights of Neighbours"));
        SiteServer.stop();
        try {
            View root = Host.launch().getWindow().getDecorView();
            click(described(root, string(R.string.app_search)));
            waitFor("cached note", () -> shows(root, string(R.string.library_cached_catalog)));
            assertTrue(shows(root, "Foundations of Belief"));
        } finally {
            SiteServer.start();
        }
    }

    @Test
    public void bookmarkShowsInThePersonalLibraryUntilRemoved() {
        View root = Host.launch().getWindow().getDecorView();
        click(described(root, string(R.string.nav_books)));
        waitFor("books", () -> shows(root, "Manners of the Student"));
        click(text(root, "Manners of the Student"));
        click(text(root, string(R.string.library_save_bookmark)));
        click(described(root, string(R.string.app_library)));
        assertTrue(shows(root, "Manners of the Student"));
        click(text(root, "Manners of the Student"));
        click(text(root, string(R.string.library_remove_bookmark)));
        click(described(root, string(R.string.app_library)));
        assertTrue(shows(root, string(R.string.library_saved_empty)));
        // Checks the stored bookmarks, not just the screen's empty message.
        assertEquals(0, LibraryStorage.saved(root.getContext()).size());
    }

    @Test
    public void lessonDownloadIsSavedCountedAndRemoved() {
        // The device has been up a while, so download progress is reported at its first bytes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Launched after the clock is advanced, so the app starts on a clock five seconds in.
        View root = Host.launch().getWindow().getDecorView();
        waitFor("series", () -> shows(root, "Explaining Foundations of Belief"));
        click(text(root, "Explaining Foundations of Belief"));
        // lessonButton asserts that exactly one button's description names this lesson, so other
        // lessons' download buttons are never picked.
        click(lessonButton(root, R.string.library_download, "Explaining Foundations of Belief, part 2"));
        // Confirms the download in the dialog the button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File file = new File(root.getContext().getFilesDir(), "study-library/lesson-2.audio");
        // waitFor runs the main looper and polls for up to 30 seconds of wall time.
        waitFor("download", file::isFile);
        waitFor("offline mark", () -> containing(root, "Available offline") != null);
        // The download is uploaded, and the counts the server returns show on both cards.
        waitFor("lesson count", () -> containing(root, "1 downloads") != null);
        waitFor("series count", () -> containing(root, "1 downloads in the series") != null);

        click(containing(root, "Explaining Foundations of Belief, part 2"));
        click(containing(root, "Remove download"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Removing deletes both the file and its stored download record.
        assertFalse(file.exists());
        assertEquals(0, LibraryStorage.downloads(root.getContext()).size());
    }

    @Test
    public void wifiOnlyStopsDownloadsWithoutWifi() {
        View root = Host.launch().getWindow().getDecorView();
        // Switched to cellular after launch, so the app set up on Wi-Fi and only the download
        // meets the cellular network.
        Host.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        click(described(root, string(R.string.app_library)));
        click(text(root, string(R.string.library_wifi_only)));
        click(described(root, string(R.string.nav_audio)));
        waitFor("lessons", () -> containing(root, "A Single Talk on Good Manners") != null);
        click(lessonButton(root, R.string.library_download, "A Single Talk on Good Manners"));
        // The refusal shows as a toast only: no confirmation dialog opens and no library folder is
        // created.
        assertEquals(string(R.string.library_wifi_required), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(root.getContext().getFilesDir(), "study-library").exists());
    }

    @Test
    public void scheduledJobUploadsAQueuedEvent() {
        Host.launch();
        Context app = RuntimeEnvironment.getApplication();
        // With the server stopped, the recorded event stays queued and a job is scheduled for it.
        SiteServer.stop();
        DarsMetrics.get(app).recordDownload("lesson-6");
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        waitFor("scheduled job", () -> scheduler.getAllPendingJobs().size() == 1);
        // Restarted before the job runs, so its upload can reach the server.
        SiteServer.start();
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // The job is run by hand: the service is created and onStartJob is called with the pending
        // job's id.
        DarsMetricsSyncJob service = Robolectric.buildService(DarsMetricsSyncJob.class).create().get();
        // True from onStartJob means the work goes on after the call returns, so the test then
        // waits for jobFinished.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0,
                false, false, false, null, null, null)));
        waitFor("job finished", () -> shadowOf(service).getIsJobFinished());
        // The uploaded event counts as one download for lesson-6.
        assertEquals(1, DarsMetrics.get(app).episode("lesson-6").downloads);
    }
}
