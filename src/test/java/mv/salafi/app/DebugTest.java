package mv.salafi.app;

import android.net.ConnectivityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @Test
    public void fetch() throws Exception {
        ConnectivityManager c = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        System.out.println("active " + c.getActiveNetwork() + " caps " + c.getNetworkCapabilities(c.getActiveNetwork()));
        System.out.println("wifi " + LibraryStorage.wiFiConnected(RuntimeEnvironment.getApplication()));
    }
}
