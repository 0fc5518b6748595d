package mv.salafi.app;

import mv.salafi.stubs.SiteServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @Test
    public void fetch() throws Exception {
        System.out.println("server " + SiteServer.start());
        System.out.println(java.security.Security.getProviders()[0]);
        AppFeed.Page page = AppFeed.fetch(RuntimeEnvironment.getApplication(), 1);
        System.out.println("items " + page.entries.size());
    }
}
