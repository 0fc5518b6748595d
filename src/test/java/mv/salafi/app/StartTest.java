/*
 * Checks that the app starts on home, with its title, search and library controls. It then checks
 * that clicking each navigation control shows a text from that tab's screen.
 */
package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.string;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void startsOnHomeAndEachTabShowsItsScreen() {
        Host.bindPlayback();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(shows(root, string(R.string.app_name)));
        assertNotNull(described(root, string(R.string.app_search)));
        assertNotNull(described(root, string(R.string.app_library)));
        assertTrue(shows(root, string(R.string.library_welcome_title)));

        // Each pair holds a control's content description and a string expected on its screen;
        // home comes last, so the loop also shows that returning home works.
        int[][] tabs = {
                {R.string.nav_radio, R.string.media_radio_title},
                {R.string.nav_audio, R.string.library_audio},
                {R.string.nav_books, R.string.article_pdf_library},
                {R.string.nav_video, R.string.videos_refresh},
                {R.string.alerts, R.string.alerts_inbox_title},
                {R.string.nav_channels, R.string.channels_telegram},
                {R.string.nav_home, R.string.library_welcome_title},
        };
        for (int[] tab : tabs) {
            click(described(root, string(tab[0])));
            // The tab label is the failure message, naming the tab that broke.
            assertTrue(string(tab[0]), shows(root, string(tab[1])));
        }
    }
}
