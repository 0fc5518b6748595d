package mv.salafi.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part in tests: binding the playback service as Android would, waiting, finding views. */
final class Host {
    private Host() {}

    static ServiceController<PlaybackService> bindPlayback() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        IBinder binder = service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), binder);
        return service;
    }

    /** Runs the main looper while background work posts back, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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

    static View described(View root, String description) {
        List<View> found = all(root, View.class,
                view -> description.equals(String.valueOf(view.getContentDescription())));
        return found.isEmpty() ? null : found.get(0);
    }

    static void click(View view) {
        assertTrue("not clickable: " + view, view != null && view.isEnabled() && view.performClick());
        idle();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
