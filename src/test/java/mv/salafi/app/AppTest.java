package mv.salafi.app;

import mv.salafi.stubs.SiteServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app in its host: the site stand-in runs, and each test ends its process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void server() {
        SiteServer.start();
    }

    @After
    public void end() {
        Host.end();
    }
}
