package mv.salafi.app;

import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as the README's start command: Robolectric starts
 * SalafiApplication and MainActivity against the site stand-in, and the first screen is drawn to
 * target/first-screen.png. Not part of the test suite; run it by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        View root = Host.launch().getWindow().getDecorView();
        waitFor("the catalog", () -> shows(root, "The Rights of Neighbours"));
        Host.play(1);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1520, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1520);
        Bitmap picture = Bitmap.createBitmap(720, 1520, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/first-screen.png");
        try (FileOutputStream file = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("First screen: " + out.getAbsolutePath());
    }
}
