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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import mv.salafi.stubs.SiteServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @BeforeClass
    public static void server() {
        SiteServer.start();
    }

    @Test
    public void catalogShowsOnEveryScreenAndPagesOlderArticles() {
        View root = Host.launch().getWindow().getDecorView();
        waitFor("home articles", () -> shows(root, "The Rights of Neighbours"));
        // The six newest articles and the series are on home; the seventh article is not.
        assertTrue(shows(root, "Kindness to Parents"));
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
        int yusuf = -1;
        for (int i = 0; i < teachers.getListView().getAdapter().getCount(); i++) {
            if ("Teacher Yusuf".equals(teachers.getListView().getAdapter().getItem(i))) yusuf = i;
        }
        shadowOf(teachers).clickOnItem(yusuf);
        Host.idle();
        assertTrue(shows(root, "Lessons on Prayer"));
        assertFalse(shows(root, "Explaining Foundations of Belief"));

        click(described(root, string(R.string.nav_home)));
        click(text(root, string(R.string.library_more_articles)));
        assertFalse(shows(root, "Patience in Hardship"));
        click(text(root, string(R.string.library_archive_search)));
        waitFor("page 2", () -> shows(root, "Patience in Hardship"));
        assertNull(text(root, string(R.string.library_archive_search)));
    }

    @Test
    public void cachedCatalogShowsWhileTheServerIsDown() {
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
        assertEquals(0, LibraryStorage.saved(root.getContext()).size());
    }
}
