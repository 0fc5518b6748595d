package mv.salafi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in tests: binding the playback service as Android would, waiting, finding views. */
final class Host {
    private static ServiceController<PlaybackService> service;

    private Host() {}

    /**
     * Starts the app as Android does after a new process start: the app's process-wide
     * singletons are cleared, the device has a network and a decoder, the playback service is
     * bound, and MainActivity is set up.
     */
    static ActivityController<MainActivity> start() {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void prepare() {
        ReflectionHelpers.setStaticField(DarsMetrics.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoCatalog.class, "instance", null);
        ReflectionHelpers.setStaticField(AlertPreferences.class, "configCheckedAt", 0L);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        HostCodecs.install();
        bindPlayback();
    }

    static MainActivity launch() {
        return start().get();
    }

    /** The device's active network: validated internet over the given transport. */
    static void network(int transport) {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Binds the app's PlaybackService, creating it once for each application as Android does. */
    static ServiceController<PlaybackService> bindPlayback() {
        Application app = RuntimeEnvironment.getApplication();
        if (service != null && service.get().getApplication() == app) return service;
        service = Robolectric.buildService(PlaybackService.class).create();
        IBinder binder = service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), binder);
        return service;
    }

    /** Ends the test's process: the playback service is destroyed, as media sessions are process-wide. */
    static void end() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Runs the main looper while background work posts back, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the clock run for this many seconds, in small steps, as playback would. */
    static void play(int seconds) {
        for (int step = 0; step < seconds * 10; step++) tick(5);
    }

    static void playUntil(String what, BooleanSupplier condition) {
        until(what, condition, 5);
    }

    /** As playUntil, with the clock kept at the wall clock's pace, as a live stream's server is. */
    static void liveUntil(String what, BooleanSupplier condition) {
        until(what, condition, 100);
    }

    private static void until(String what, BooleanSupplier condition, long pause) {
        for (int step = 0; step < 600; step++) {
            if (condition.getAsBoolean()) return;
            tick(pause);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the clock on by 100 ms, and gives other threads this long to keep up. */
    private static void tick(long pause) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(pause);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> all(View root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(root, type, test, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> test, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, test, found);
        }
    }

    /** The shown text view whose text is exactly this, or null. */
    static TextView text(View root, String value) {
        List<TextView> found = all(root, TextView.class, view -> value.equals(view.getText().toString()));
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean shows(View root, String value) {
        return text(root, value) != null;
    }

    /** The shown text view whose text, without direction marks, contains this, or null. */
    static TextView containing(View root, String part) {
        List<TextView> found = all(root, TextView.class, view -> plain(view.getText()).contains(part));
        return found.isEmpty() ? null : found.get(0);
    }

    static String plain(CharSequence text) {
        return text.toString().replaceAll("[\u2066-\u2069\u200e\u200f\u202a-\u202e]", "");
    }

    static View described(View root, String description) {
        List<View> found = all(root, View.class,
                view -> description.equals(String.valueOf(view.getContentDescription())));
        return found.isEmpty() ? null : found.get(0);
    }

    /** A lesson's button, told apart from the others by the lesson its description names. */
    static View lessonButton(View root, int label, String lesson) {
        List<Button> found = all(root, Button.class, button -> button.getContentDescription() != null
                && plain(button.getContentDescription()).equals(string(label) + ": " + lesson));
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Clicks the view, or the nearest clickable view that holds it, as a tap on it would. */
    static void click(View view) {
        View target = view;
        while (target != null && !target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        assertTrue("not clickable: " + view, target != null && target.isClickable() && target.isEnabled());
        target.performClick();
        idle();
    }

    /** The first shown web view: the app's site page. */
    static WebView web(View root) {
        return all(root, WebView.class, view -> true).get(0);
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
