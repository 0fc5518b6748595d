/*
 * Opens PDFs in PdfActivity from a book's detail screen, from a PDF link on the site and from a
 * saved article PDF. The page counter ("page / total"), the next and jump controls, the failure
 * state for a damaged file, and the saved reading place are each checked. Each reader is built by
 * hand from the intent MainActivity started, which Robolectric records without launching. Page
 * changes scroll smoothly, so scrollsTo drives them by running the clock in 16 ms steps and
 * drawing a frame at each step.
 */
package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.string;
import static mv.salafi.app.Host.text;
import static mv.salafi.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PdfTest extends AppTest {
    @Test
    public void bookOpensOnItsPagesAndReopensWhereReadingStopped() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        // The controller is kept so the reader can be run through pause, stop and destroy before
        // the book is reopened.
        ActivityController<PdfActivity> reader = openBook(main, root, "Rulings of Prayer");
        View pdf = reader.get().getWindow().getDecorView();
        waitFor("first page", () -> shows(pdf, "1 / 2"));
        click(text(pdf, string(R.string.pdf_next)));
        scrollsTo(pdf, "2 / 2");
        assertFalse(text(pdf, string(R.string.pdf_next)).isEnabled());
        // Ends the reader's lifecycle so the page it stopped on is stored; the second open is
        // expected to start at "2 / 2".
        reader.pause().stop().destroy();

        View again = openBook(main, root, "Rulings of Prayer").get().getWindow().getDecorView();
        waitFor("saved page", () -> shows(again, "2 / 2"));
        // Reading a book also makes it the home screen's "continue reading" card.
        click(described(root, string(R.string.nav_home)));
        // The home card appears only after a book has been read.
        assertTrue(shows(root, string(R.string.library_continue_reading)));
    }

    @Test
    public void damagedFileShowsTheFailureState() throws Exception {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        // A file at this path stands where the app keeps book-3 locally; its PDF header is
        // followed by no document, so rendering must fail.
        File file = new File(main.getFilesDir(), "study-library/book-3.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4 this is not a document".getBytes(StandardCharsets.ISO_8859_1));
        View pdf = openBook(main, root, "Manners of the Student").get().getWindow().getDecorView();
        waitFor("failure", () -> shows(pdf, string(R.string.pdf_unavailable)));
        // Paging stays off while no page can be shown.
        assertFalse(text(pdf, string(R.string.pdf_next)).isEnabled());
    }

    @Test
    public void sitePdfLinkAndSavedArticleOpenAndJumpToAPage() throws Exception {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        click(described(root, string(R.string.nav_radio)));
        click(text(root, string(R.string.media_radio_open_website)));
        WebView web = Host.web(root);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the app takes over the PDF link itself, and the activity it starts
        // is read below.
        assertTrue(client.shouldOverrideUrlLoading(web, WebTest.tap("https://portal.example/files/book-1.pdf")));
        View site = Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        // The site's PDF has three pages.
        waitFor("site PDF", () -> shows(site, "1 / 3"));

        // A saved article PDF opens from the books screen's list and keeps its reading place.
        client.shouldOverrideUrlLoading(web, WebTest.tap("https://portal.example/articles/praying-on-time?articlepdf=1"));
        waitFor("saved", () -> ArticlePdfs.saved(main).size() == 1);
        click(described(root, string(R.string.nav_books)));
        click(text(root, string(R.string.article_pdf_library)));
        click(text(root, string(R.string.article_pdf_open)));
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        View pdf = reader.get().getWindow().getDecorView();
        waitFor("article PDF", () -> shows(pdf, "1 / 2"));
        click(text(pdf, string(R.string.pdf_jump)));
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        EditText page = Host.all(jump.getWindow().getDecorView(), EditText.class, view -> true).get(0);
        // Page 3 is past the end of a two-page document, so the dialog must stay open.
        page.setText("3");
        click(jump.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(jump.isShowing());
        // A page in range closes the dialog and scrolls the reader there.
        page.setText("2");
        click(jump.getButton(AlertDialog.BUTTON_POSITIVE));
        scrollsTo(pdf, "2 / 2");
        // Pausing the reader stores its page and offset, checked under the article's id.
        reader.pause();
        String id = ArticlePdfs.saved(main).get(0).id;
        assertEquals(2, ArticlePdfs.savedPage(main, id));
        assertTrue(LibraryStorage.settings(main).contains("article-pdf-offset:" + id));
    }

    /** The page scrolls smoothly, over the frames the host draws, until the counter reads this. */
    private static void scrollsTo(View pdf, String counter) {
        // The reader's view must already have a nonzero size, as Bitmap.createBitmap rejects a
        // zero width or height.
        Canvas frame = new Canvas(Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(counter, () -> {
            // Each poll moves the clock 16 ms, about one 60 Hz frame, and draws it, so the scroll
            // animation advances one frame at a time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pdf.draw(frame);
            return shows(pdf, counter);
        });
    }

    /** Opens the book's detail in the library and taps its PDF button, as a reader would. */
    private static ActivityController<PdfActivity> openBook(MainActivity main, View root, String title) {
        click(described(root, string(R.string.nav_books)));
        waitFor("books", () -> shows(root, title));
        click(text(root, title));
        View button = text(root, string(R.string.article_pdf_open));
        // A book saved locally may show the read-offline button instead; if neither is shown,
        // click fails with "not clickable".
        click(button != null ? button : text(root, string(R.string.library_read_offline)));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent must name PdfActivity before a reader is built from it.
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PdfActivity.class, intent).setup();
    }
}
