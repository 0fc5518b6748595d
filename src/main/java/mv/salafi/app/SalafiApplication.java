/*
 * Wraps the base context with NativeChrome.dhivehiContext and restores saved alert preferences
 * when the process starts.
 */
package mv.salafi.app;

import android.app.Application;
import android.content.Context;

public final class SalafiApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(NativeChrome.dhivehiContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlertPreferences.restore(this);
    }
}
