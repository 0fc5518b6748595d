/*
 * Shows a PDF full screen with a title bar, a page counter, and previous, jump and next buttons.
 * onCreate either opens a given file or first downloads a link into a temporary cache file, both
 * on one single-thread worker. openDocument then measures every page and hands the shapes to
 * PdfPageView on the main thread. The view asks for bitmaps through renderVisible, which queues
 * each new request on the same worker and posts the bitmap back. It reports the visible page
 * through pagePosition, which updates the controls and stores the page. Every PdfRenderer call
 * goes through that one worker, so the renderer is opened, used and closed in submission order,
 * and onDestroy queues the close last.
 */
package mv.salafi.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads one PDF: a site PDF by link, a book or lesson PDF (offline file or link), or a saved
 * article PDF. Pages are drawn by PdfPageView and rendered here with PdfRenderer on one worker
 * thread, which also owns the renderer. The reading place is remembered for books and articles.
 */
public final class PdfActivity extends Activity implements PdfPageView.Listener {
    private static final String URL = "url";
    private static final String FILE = "file";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String ARTICLE = "article";
    /** ArticlePdfs.remove clears this key with the article. */
    private static final String OFFSET = "article-pdf-offset:";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so the download, the open, every render and the final close run one after
     * another and never use the renderer at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Requests handed to the worker and not answered yet, so each is rendered once. */
    private final Set<PdfPageView.Render> pending = new HashSet<>();
    /**
     * Assigned and used only on the worker.
     */
    private PdfRenderer renderer;
    /**
     * Page widths in PDF points, set on the main thread once the document opens; render() divides
     * by them to get the scale.
     */
    private float[] pageWidths;
    private PdfPageView pages;
    private TextView counter;
    private TextView message;
    private Button previous;
    private Button next;
    private Button jump;
    /**
     * Temporary copy of a linked PDF, deleted on the worker when the activity is destroyed.
     */
    private File download;
    private String id;
    private boolean article;
    private int pageCount;
    /**
     * Stays -1 until PdfPageView first reports a page, which keeps the buttons disabled until
     * then.
     */
    private int page = -1;
    /**
     * Latest in-page offset from pagePosition, saved in onPause for articles.
     */
    private float fraction;

    static void open(Activity activity, String url) {
        open(activity, url, null, null, null);
    }

    /**
     * Null extras are still put, so getStringExtra returns null for any missing part, and onCreate
     * takes the link path when the file is null.
     */
    static void open(Activity activity, String url, File file, String id, String title) {
        activity.startActivity(new Intent(activity, PdfActivity.class).putExtra(URL, url)
                .putExtra(FILE, file == null ? null : file.getPath()).putExtra(ID, id)
                .putExtra(TITLE, title));
    }

    /**
     * Shows a toast and starts nothing when ArticlePdfs.file gives no file.
     */
    static void openArticle(Context context, ArticlePdfs.Entry entry) {
        File file = ArticlePdfs.file(context, entry);
        if (file == null) {
            Toast.makeText(context, R.string.article_pdf_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, PdfActivity.class).putExtra(FILE, file.getPath())
                .putExtra(ID, entry.id).putExtra(TITLE, entry.title).putExtra(ARTICLE, true);
        // Android needs the new-task flag to start an activity from a context that is not an
        // Activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity goes through the context that
        // NativeChrome.dhivehiContext returns for the base.
        super.attachBaseContext(NativeChrome.dhivehiContext(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        id = intent.getStringExtra(ID);
        article = intent.getBooleanExtra(ARTICLE, false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(NativeChrome.PAPER);

        LinearLayout bar = NativeChrome.toolbar(this);
        ImageButton close = NativeChrome.command(this, R.drawable.ic_close, R.string.close_pdf);
        close.setOnClickListener(view -> finish());
        bar.addView(close);
        TextView title = NativeChrome.heading(this);
        String name = intent.getStringExtra(TITLE);
        title.setText(TextUtils.isEmpty(name) ? getString(R.string.app_name) : name);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        NativeChrome.styleText(title, true);
        bar.addView(title, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        counter = NativeChrome.heading(this);
        counter.setTextSize(14);
        counter.setTextColor(NativeChrome.GOLD);
        // The counter is forced left to right so its numbers read in order inside the
        // right-to-left bar.
        counter.setTextDirection(View.TEXT_DIRECTION_LTR);
        counter.setText(R.string.pdf_reader_counter_loading);
        counter.setPaddingRelative(NativeChrome.dp(this, 8), 0, NativeChrome.dp(this, 8), 0);
        bar.addView(counter, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, NativeChrome.dp(this, 52)));

        FrameLayout frame = new FrameLayout(this);
        pages = new PdfPageView(this, this);
        frame.addView(pages, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        message = new TextView(this);
        message.setTextSize(17);
        message.setTextColor(NativeChrome.GREEN);
        message.setGravity(Gravity.CENTER);
        message.setBackgroundColor(NativeChrome.PAPER);
        NativeChrome.styleText(message, false);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The message covers the pages until a document opens, and covers them again after a
        // failure.
        frame.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(NativeChrome.PAPER);
        // These buttons only ask PdfPageView to move; the new page comes back through
        // pagePosition, which updates page and the controls.
        previous = control(R.string.pdf_previous, () -> pages.goTo(page - 1));
        jump = control(R.string.pdf_jump, this::chooseJump);
        next = control(R.string.pdf_next, () -> pages.goTo(page + 1));
        for (Button button : new Button[] {previous, jump, next}) {
            controls.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        root.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // Called before anything loads, so all three buttons start disabled.
        updateControls();

        String file = intent.getStringExtra(FILE);
        // A local file takes precedence; when one is given, any link extra is ignored.
        if (file != null) {
            message.setText(R.string.loading_pdf);
            worker.execute(() -> openDocument(new File(file)));
            return;
        }
        String url = intent.getStringExtra(URL);
        // A link-only PDF is fetched through the library's download rules, Wi-Fi-only included.
        if (LibraryStorage.settings(this).getBoolean("wifi_only", false)
                && !LibraryStorage.wiFiConnected(this)) {
            message.setText(R.string.article_pdf_wifi_required);
            return;
        }
        message.setText(R.string.download_pdf);
        Context app = getApplicationContext();
        worker.execute(() -> {
            try {
                // download is set before the download starts, so onDestroy removes the temp file
                // even when the download fails.
                download = File.createTempFile("reader-", ".pdf", app.getCacheDir());
                LibraryStorage.downloadPdf(app, url, download);
            } catch (IOException | RuntimeException error) {
                main.post(this::fail);
                return;
            }
            main.post(() -> message.setText(R.string.loading_pdf));
            // Opened in the same worker task, right after the download finishes.
            openDocument(download);
        });
    }

    /** Runs on the worker. */
    private void openDocument(File file) {
        float[] widths;
        float[] ratios;
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY));
            int count = renderer.getPageCount();
            // A file with zero pages is handled like any other open failure.
            if (count < 1) throw new IOException("The PDF has no pages.");
            widths = new float[count];
            ratios = new float[count];
            for (int index = 0; index < count; index++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next one opens.
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    widths[index] = page.getWidth();
                    // Height over width; for example, a 612 by 792 point page gives about 1.294.
                    ratios[index] = page.getHeight() / (float) page.getWidth();
                }
            }
        } catch (IOException | RuntimeException error) {
            main.post(this::fail);
            return;
        }
        main.post(() -> {
            // The activity may have been closed while the worker was opening the file.
            if (isDestroyed()) return;
            pageWidths = widths;
            pageCount = widths.length;
            message.setVisibility(View.GONE);
            // Saved pages are 1-based. A saved 5 in a 3-page file gives min(3, 5) - 1 = 2, the
            // last page; a saved 0 gives -1, which Math.max below turns into 0.
            int start = Math.min(pageCount, article ? ArticlePdfs.savedPage(this, id)
                    : StudyLibrary.savedPage(this, id)) - 1;
            // Only articles resume inside a page; other documents start at the top of the page.
            float offset = article ? LibraryStorage.settings(this)
                    .getFloat(OFFSET + id, 0f) : 0f;
            // Every page first takes the first page's shape; the exact sizes follow at once.
            float[] estimate = new float[pageCount];
            Arrays.fill(estimate, ratios[0]);
            pages.show(estimate, Math.max(0, start), offset);
            pages.updateGeometry(ratios);
            updateControls();
        });
    }

    /**
     * Resetting pageCount disables every control, and clearing the counter removes the loading
     * text.
     */
    private void fail() {
        if (isDestroyed()) return;
        pageCount = 0;
        message.setText(R.string.pdf_unavailable);
        message.setVisibility(View.VISIBLE);
        counter.setText("");
        updateControls();
    }

    /**
     * pending is also cleared on the main thread, so a request asked for again before its bitmap
     * returns is skipped rather than queued twice.
     */
    @Override public void renderVisible(List<PdfPageView.Render> requests) {
        for (PdfPageView.Render request : requests) {
            if (!pending.add(request)) continue;
            worker.execute(() -> {
                Bitmap bitmap = render(request);
                main.post(() -> {
                    // Removed only once the bitmap, or null for a failure, is handed over, so the
                    // same request can be asked for again later.
                    pending.remove(request);
                    pages.setBitmap(request, bitmap);
                });
            });
        }
    }

    /** Runs on the worker. A failed render gives null, which the view keeps as a failure. */
    private Bitmap render(PdfPageView.Render request) {
        // Requests queued before onDestroy still run, so they stop here once the activity is gone.
        if (renderer == null || isDestroyed()) return null;
        try (PdfRenderer.Page page = renderer.openPage(request.page)) {
            // The scale maps PDF points to pixels: a 612-point-wide page asked for at 1224 px gets
            // 2, so a 792-point height becomes a 1584 px preview.
            float scale = request.width / pageWidths[request.page];
            // A preview is the whole page at the requested width; a tile is a fixed-size piece of
            // the page drawn at that same scale.
            int width = request.isPreview() ? request.width : request.tileWidth;
            int height = request.isPreview()
                    ? Math.max(1, Math.round(page.getHeight() * scale)) : request.tileHeight;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bitmap starts white, so transparent parts of the page show as paper instead of
            // clear pixels.
            bitmap.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // A tile shows the part of the page sampled at width that starts at x, y.
            if (!request.isPreview()) matrix.postTranslate(-request.x, -request.y);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * fraction follows every report, but the controls and the stored page change only when the
     * page number does, and the page is stored 1-based.
     */
    @Override public void pagePosition(int current, float offset) {
        fraction = offset;
        if (current == page) return;
        page = current;
        updateControls();
        if (article) ArticlePdfs.rememberPage(this, id, page + 1);
        else StudyLibrary.rememberPage(this, id, page + 1);
    }

    private void updateControls() {
        // Nothing is enabled before the first pagePosition report or after a failure; on page 0 of
        // a 1-page file all three stay off, since there is nowhere to go.
        boolean ready = pageCount > 0 && page >= 0;
        previous.setEnabled(ready && page > 0);
        next.setEnabled(ready && page < pageCount - 1);
        jump.setEnabled(ready && pageCount > 1);
        if (ready) {
            // Updated only when ready, so the loading text stays until the first report.
            counter.setText(getString(R.string.pdf_page_number, page + 1, pageCount));
            counter.setContentDescription(getString(R.string.pdf_reader_counter_accessible,
                    page + 1, pageCount));
        }
    }

    private void chooseJump() {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(getString(R.string.pdf_page_range, pageCount));
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        FrameLayout holder = new FrameLayout(this);
        holder.setPadding(NativeChrome.dp(this, 24), 0, NativeChrome.dp(this, 24), 0);
        holder.addView(input, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.pdf_jump)
                .setView(holder).setNegativeButton(R.string.pdf_reader_cancel, null)
                .setPositiveButton(R.string.pdf_reader_go, null).show();
        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Replacing the default listener keeps the dialog open on a page outside the document.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int target;
            try {
                // Empty, non-numeric or too-long input throws and becomes 0, which the range check
                // rejects; with 10 pages, 11 shows the error, while 3 goes to index 2 and closes
                // the dialog.
                target = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException invalid) {
                target = 0;
            }
            if (target < 1 || target > pageCount) {
                input.setError(getString(R.string.pdf_page_range, pageCount));
                return;
            }
            pages.goTo(target - 1);
            dialog.dismiss();
        });
    }

    private Button control(int label, Runnable action) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(NativeChrome.GREEN);
        button.setMinHeight(NativeChrome.dp(this, 48));
        NativeChrome.styleText(button, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override protected void onPause() {
        super.onPause();
        // The place inside the page is kept for saved articles, whose settings have a key for it.
        if (article && page >= 0) {
            LibraryStorage.settings(this).edit()
                    .putFloat(OFFSET + id, fraction).apply();
        }
    }

    @Override protected void onDestroy() {
        // The view is disposed first; the renderer close and the temp-file delete are then queued
        // behind any renders already waiting.
        pages.dispose();
        worker.execute(() -> {
            if (renderer != null) renderer.close();
            if (download != null) download.delete();
        });
        // shutdown still runs the tasks already queued, including the close above, but accepts no
        // new ones.
        worker.shutdown();
        super.onDestroy();
    }
}
