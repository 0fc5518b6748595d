/*
 * Builds the study library screen entirely in code and keeps its catalog, bookmarks, offline
 * downloads and listen counts in step with it. Calling view() creates the root frame; compose()
 * rebuilds the navigation chrome and scroll area, and render() refills the content for the current
 * section or for the entry on top of the detail stack. Catalog pages load on one shared background
 * executor and downloads on another; results return through a main-thread Handler before any view
 * or field is touched. The static ACTIVE_DOWNLOADS map carries each download's status text between
 * the download thread and the cards. Until view() has run, compose() and render() return without
 * drawing anything.
 */
package mv.salafi.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.BidiFormatter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/** Loads the library catalog and keeps downloaded media on this device. */
final class StudyLibrary {

    /**
     * Hooks through which the host opens things: a web page by URL, a PDF with an optional local
     * file and the entry id, and playback of a lesson from the Uri that mediaUri() picked.
     */
    interface Actions {
        void openPage(String url);
        void openPdf(String url, File localFile, String entryId);
        void playLesson(AppFeed.Entry entry, Uri source);
    }

    /**
     * load(false) skips a new fetch while the last finished attempt is younger than 5 * 60 * 1000
     * = 300000 ms of elapsedRealtime; load(true) bypasses this age check.
     */
    private static final long REFRESH_INTERVAL = 5 * 60 * 1000L;
    /**
     * refreshMetrics() asks for fresh counts again only after 30000 ms, unless the set of visible
     * ids has changed.
     */
    private static final long METRICS_REFRESH_INTERVAL = 30_000L;
    /**
     * Starting number of cards per list and the step added by each "show more" press; compose()
     * resets listLimit back to this value.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * Number of newest lessons that audio() shows above the series list before they are dropped
     * from the remaining lesson list.
     */
    private static final int LATEST_LESSONS = 3;
    private static final int CREAM = 0xfffffdf7;
    private static final int LEAF = 0xffe7efe8;
    /**
     * Static single-thread executor, so first-page and archive fetches from every instance run one
     * after another and never overlap.
     */
    private static final ExecutorService CATALOG = Executors.newSingleThreadExecutor();
    /**
     * Static single-thread executor, so queued downloads from every instance run strictly one at a
     * time.
     */
    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();
    /**
     * Entry id to the status line shown while a file is queued or in progress. The download thread
     * writes it and the UI thread reads it, hence the concurrent map; putIfAbsent in
     * startDownloads keeps an id from being queued twice.
     */
    private static final Map<String, String> ACTIVE_DOWNLOADS = new ConcurrentHashMap<>();
    /**
     * Comparison with the arguments swapped, so the entry with the larger publishedAt sorts first.
     */
    private static final Comparator<AppFeed.Entry> NEWEST =
            (first, second) -> second.publishedAt.compareTo(first.publishedAt);
    /**
     * Formatter with a right-to-left context; unicodeWrap isolates a title or name so its
     * direction cannot disturb the surrounding right-to-left text.
     */
    private static final BidiFormatter RTL = BidiFormatter.getInstance(true);

    /**
     * Search facets. title labels the filter button and its dialog; all labels the "any" option at
     * index 0 of that dialog.
     */
    private enum Filter {
        TEACHER(R.string.library_teacher, R.string.library_any_teacher),
        TOPIC(R.string.library_topic, R.string.library_any_topic),
        LANGUAGE(R.string.library_language, R.string.library_any_language);

        final int title;
        final int all;

        Filter(int title, int all) {
            this.title = title;
            this.all = all;
        }
    }

    /**
     * context builds views, dialogs and strings; appContext serves storage, the feed, image
     * loading, metrics and toasts, which should not depend on the screen's context.
     */
    private final Context context;
    private final Context appContext;
    private final Actions actions;
    private final SharedPreferences prefs;
    private final RequestManager artwork;
    private final DarsMetrics metrics;
    /**
     * Background work posts its results here so that catalog fields and views are only changed on
     * the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Entry id to every counts TextView currently rendered for it. One id can map to several views
     * when an entry appears in more than one list. render() clears both maps, addMetrics() fills
     * them, and updateMetrics() and refreshMetrics() read them.
     */
    private final Map<String, List<TextView>> lessonMetrics = new LinkedHashMap<>();
    private final Map<String, List<TextView>> seriesMetrics = new LinkedHashMap<>();
    /**
     * Held as one instance so the exact object passed to addListener can later be passed to
     * removeListener.
     */
    private final Runnable metricsChanged = this::updateMetrics;
    /**
     * Counts are formatted with Locale.ROOT symbols, independent of the device locale.
     */
    private final NumberFormat countFormat = NumberFormat.getIntegerInstance(Locale.ROOT);
    /**
     * Stack of opened entries. The last one is the detail being shown, select() pushes and back()
     * pops, and a non-empty stack overrides the section.
     */
    private final ArrayDeque<AppFeed.Entry> details = new ArrayDeque<>();
    /**
     * Always replaced as a whole by addPage and never changed in place, so lists built from it
     * earlier stay valid.
     */
    private List<AppFeed.Entry> catalog = Collections.emptyList();
    /**
     * True while a first-page fetch is running. It blocks both a second load and archive paging.
     */
    private boolean loading;
    /**
     * True while an older article page is being fetched.
     */
    private boolean loadingArchive;
    /**
     * Set once any first-page fetch has finished, whether it succeeded or failed, which turns on
     * the REFRESH_INTERVAL throttle.
     */
    private boolean attempted;
    /**
     * True when the last first-page fetch failed. It drives the retry button in fallback() and the
     * cached-catalog note in search.
     */
    private boolean catalogUnavailable;
    private boolean hasMoreArticles;
    /**
     * Number of the last feed page merged; loadOlderArticles requests the one after it.
     */
    private int articlePage = 1;
    /**
     * elapsedRealtime at the end of the last first-page fetch, compared against REFRESH_INTERVAL.
     */
    private long updatedAt;
    private long metricRefreshAt;
    /**
     * Key of the list shown when no detail is open. render() maps "audio", "books",
     * "article-pdfs", "library" and "search"; any other value shows home.
     */
    private String section = "home";
    /**
     * Section to return to on back. Only one level is kept, and null means back has no section to
     * go to.
     */
    private String previousSection;
    /**
     * Raw search text; it is normalised only inside searchResults.
     */
    private String query = "";
    /**
     * Content-type filter matched against entry.type; an empty string here or in the three fields
     * below means no filter.
     */
    private String kind = "";
    private String teacher = "";
    private String topic = "";
    private String language = "";
    /**
     * Shared cap for every capped list on the page, so one "show more" press lengthens all of
     * them.
     */
    private int listLimit = PAGE_SIZE;
    private HashSet<String> recentMetricIds = new HashSet<>();

    /**
     * frame is created by view() and lives across compositions; scroll and content are replaced on
     * every compose().
     */
    private LinearLayout frame;
    private ScrollView scroll;
    private LinearLayout content;

    /**
     * Resolves the storage preferences, image loader and metrics store from the application
     * context once; no views exist until view() is called.
     */
    StudyLibrary(Context context, Actions actions) {
        this.context = context;
        this.actions = actions;
        appContext = context.getApplicationContext();
        prefs = LibraryStorage.settings(appContext);
        artwork = Glide.with(appContext);
        metrics = DarsMetrics.get(appContext);
    }

    /**
     * Every call starts fresh: navigation history, the query, all filters and the detail stack are
     * cleared, and a new frame is built, so the returned view always opens at requestedSection.
     */
    View view(String requestedSection) {
        previousSection = null;
        section = requestedSection;
        query = "";
        kind = "";
        teacher = "";
        topic = "";
        language = "";
        details.clear();

        frame = column();
        frame.setBackgroundColor(NativeChrome.PAPER);
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Counts are only listened for while the frame is on screen. On attach the current
                // values are drawn first, then a refresh is requested for the ids just rendered.
                metrics.addListener(metricsChanged);
                updateMetrics();
                refreshMetrics();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Unregisters the same Runnable instance, so a detached screen gets no further
                // count updates.
                metrics.removeListener(metricsChanged);
            }
        });
        // compose() builds the content first, so load() can render its loading state into an
        // existing content view.
        compose();
        load(false);
        return frame;
    }

    /**
     * Backs out of a detail first, then out of a subpage. It returns false when neither is
     * possible, leaving the back press to the caller.
     */
    boolean back() {
        if (!details.isEmpty()) {
            details.removeLast();
        } else if (previousSection != null) {
            section = previousSection;
            previousSection = null;
        } else {
            return false;
        }
        compose();
        return true;
    }

    /**
     * Redraws at once, keeping the scroll position. The fetch that follows is subject to the usual
     * throttle, so within five minutes of the last attempt only the redraw happens.
     */
    void refresh() {
        render(true);
        load(false);
    }

    /**
     * Looks up by id in the catalog first, then in downloads, then in saved entries; the first
     * match wins. A null or empty id returns null, which lets the "last_audio" and "last_book"
     * preferences default to "".
     */
    AppFeed.Entry entry(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (AppFeed.Entry candidate : catalog) {
            if (id.equals(candidate.id)) {
                return candidate;
            }
        }
        for (AppFeed.Entry downloaded : LibraryStorage.downloads(appContext)) {
            if (id.equals(downloaded.id)) {
                return downloaded;
            }
        }
        for (AppFeed.Entry saved : LibraryStorage.saved(appContext)) {
            if (id.equals(saved.id)) {
                return saved;
            }
        }
        return null;
    }

    /** Lessons of one series, ordered by their sequence number. */
    List<AppFeed.Entry> seriesLessons(String seriesId) {
        if (seriesId == null || seriesId.isEmpty()) {
            return Collections.emptyList();
        }
        // matching() also brings in saved and downloaded lessons, so a series still lists lessons
        // that have dropped out of the current catalog.
        List<AppFeed.Entry> lessons = matching("lesson");
        lessons.removeIf(entry -> !seriesId.equals(entry.seriesId));
        // List.sort is stable, so lessons sharing a sequence number keep their catalog, then
        // saved, then downloaded order.
        lessons.sort(Comparator.comparingInt(entry -> entry.sequence));
        return lessons;
    }

    /**
     * A stored file counts as playable audio only when the entry has no PDF URL; otherwise
     * mediaUrl is streamed. Returns null when there is neither, and play() then does nothing.
     */
    Uri mediaUri(AppFeed.Entry entry) {
        File file = LibraryStorage.file(appContext, entry);
        if (file != null && entry.pdfUrl.isEmpty()) {
            return Uri.fromFile(file);
        }
        if (!entry.mediaUrl.isEmpty()) {
            return Uri.parse(entry.mediaUrl);
        }
        return null;
    }

    /**
     * Saves the reading position under "page:" + id and marks the book as last read, which
     * continueCards() picks up. A null or empty id, or a page below 1, is ignored.
     */
    static void rememberPage(Context context, String id, int page) {
        if (id != null && !id.isEmpty() && page > 0) {
            LibraryStorage.settings(context).edit()
                    .putInt("page:" + id, page)
                    .putString("last_book", id)
                    .apply();
        }
    }

    /**
     * Defaults to page 1 for a null id or a book that has never been opened.
     */
    static int savedPage(Context context, String id) {
        return id == null ? 1 : LibraryStorage.settings(context).getInt("page:" + id, 1);
    }

    /**
     * Returns early while either fetch is running. Unless forced, it also returns early when an
     * attempt finished less than REFRESH_INTERVAL ago.
     */
    private void load(boolean force) {
        if (loading || loadingArchive
                || (!force && attempted && SystemClock.elapsedRealtime() - updatedAt < REFRESH_INTERVAL)) {
            return;
        }
        loading = true;
        // Renders at once so fallback() can show the loading message while the fetch runs.
        render(true);
        CATALOG.execute(() -> {
            // Any cached page is shown before the network call. It is only applied if the catalog
            // is still empty when the post runs, so it never overwrites newer data.
            AppFeed.Page cached = AppFeed.cached(appContext);
            if (!cached.entries.isEmpty()) {
                ui.post(() -> {
                    if (catalog.isEmpty()) {
                        addPage(cached, true);
                        render(true);
                    }
                });
            }
            try {
                // Always requests page 1. A success later replaces the catalog through
                // addPage(..., true) and resets article paging to that page.
                AppFeed.Page fresh = AppFeed.fetch(appContext, 1);
                ui.post(() -> loadFinished(fresh));
            } catch (IOException | JSONException error) {
                // Both network and parse failures end up as a null page, which loadFinished
                // reports as an unavailable catalog.
                ui.post(() -> loadFinished(null));
            }
        });
    }

    /**
     * Runs on the main thread. A failure keeps whatever catalog is already shown, including one
     * from the cache, and only sets catalogUnavailable.
     */
    private void loadFinished(AppFeed.Page page) {
        loading = false;
        attempted = true;
        updatedAt = SystemClock.elapsedRealtime();
        catalogUnavailable = page == null;
        if (page != null) {
            addPage(page, true);
        }
        render(true);
    }

    /** Merges entries by id; a first page replaces the catalog, later pages extend it. */
    private void addPage(AppFeed.Page page, boolean first) {
        // LinkedHashMap keyed by id. A repeated id takes the newer entry but keeps its first
        // position; for example, with catalog [a, b] and page [b', c], the result is [a, b', c].
        LinkedHashMap<String, AppFeed.Entry> merged = new LinkedHashMap<>();
        if (!first) {
            for (AppFeed.Entry entry : catalog) {
                merged.put(entry.id, entry);
            }
        }
        for (AppFeed.Entry entry : page.entries) {
            merged.put(entry.id, entry);
        }
        catalog = new ArrayList<>(merged.values());
        // Paging state always follows the page just merged. Merging a first page therefore
        // restarts archive paging, even after older pages were loaded.
        articlePage = page.number;
        hasMoreArticles = page.hasMore;
    }

    /**
     * Does nothing while any fetch runs or when the last page reported no more. The requested page
     * number is read on the main thread before the task is queued.
     */
    private void loadOlderArticles() {
        if (loading || loadingArchive || !hasMoreArticles) {
            return;
        }
        loadingArchive = true;
        render(true);
        int requestedPage = articlePage + 1;
        CATALOG.execute(() -> {
            try {
                AppFeed.Page page = AppFeed.fetch(appContext, requestedPage);
                ui.post(() -> {
                    loadingArchive = false;
                    // Appends to the current catalog instead of replacing it, so the entries
                    // already loaded stay visible.
                    addPage(page, false);
                    render(true);
                });
            } catch (IOException | JSONException error) {
                ui.post(() -> {
                    loadingArchive = false;
                    toast(context.getString(R.string.library_archive_failed));
                    render(true);
                });
            }
        });
    }

    /**
     * Rebuilds the whole frame in order: an optional back button, the search bar (search list
     * only, not in a detail), then a fresh scroll view and content. Any change of section, detail
     * or filter goes through here, and listLimit resets each time.
     */
    private void compose() {
        if (frame == null) {
            return;
        }
        listLimit = PAGE_SIZE;
        frame.removeAllViews();
        // The back button appears only when back() would actually consume the press.
        if (previousSection != null || !details.isEmpty()) {
            Button back = button(context.getString(R.string.library_back), false, this::back);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(12), dp(4), dp(12), 0);
            frame.addView(back, params);
        }
        if ("search".equals(section) && details.isEmpty()) {
            searchBar();
        }

        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Zero height with weight 1 lets the scroll area take all space left under the back button
        // and search bar.
        frame.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content = column();
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // A new screen starts at the top, so the scroll position is not preserved here.
        render(false);
    }

    /**
     * Refills content for the current section or detail. Both metrics maps are cleared first
     * because the views they point to are about to be removed. Returns early before compose() has
     * created content.
     */
    private void render(boolean preserveScroll) {
        if (content == null) {
            return;
        }
        // Read before removeAllViews, which would otherwise collapse the scroll range.
        int position = preserveScroll ? scroll.getScrollY() : 0;
        lessonMetrics.clear();
        seriesMetrics.clear();
        content.removeAllViews();
        AppFeed.Entry selected = details.peekLast();
        if (selected != null) {
            // Prefers the current catalog, download or saved copy of the selected entry, so
            // details reflect refreshed data. It falls back to the object pushed on the stack when
            // the id is no longer found.
            AppFeed.Entry current = entry(selected.id);
            detail(current != null ? current : selected);
        } else {
            switch (section) {
                case "audio": audio(); break;
                case "books": books(); break;
                case "article-pdfs": articlePdfs(false); break;
                case "library": library(); break;
                case "search": searchResults(); break;
                default: home(); break;
            }
        }
        updateMetrics();
        // Only fetches counts while attached; when the frame attaches later, its listener makes
        // the same calls.
        if (frame.isAttachedToWindow()) {
            refreshMetrics();
        }
        // Restoring is posted because the new children have not been laid out yet, and scrolling
        // beyond the current height would be clamped. The local copy pins the scroll view that
        // existed at this render.
        if (position > 0) {
            ScrollView target = scroll;
            target.post(() -> target.scrollTo(0, position));
        }
    }

    private void home() {
        // Green welcome card with shortcuts to search and to the personal library.
        LinearLayout intro = card(NativeChrome.GREEN);
        intro.addView(text(context.getString(R.string.library_welcome_title), 24, NativeChrome.PAPER, true));
        intro.addView(text(context.getString(R.string.library_welcome_subtitle), 15, LEAF, false));
        buttonRow(intro,
                button(context.getString(R.string.library_search), true, () -> subpage("search")),
                button(context.getString(R.string.library_personal), true, () -> subpage("library")));
        appendCard(intro);
        continueCards();

        List<AppFeed.Entry> articles = matching("article");
        articles.sort(NEWEST);
        if (!articles.isEmpty()) {
            heading(context.getString(R.string.library_recent_articles));
            // Shows at most the six newest articles. The "more" button presets the type filter to
            // articles before opening search.
            for (int index = 0; index < Math.min(6, articles.size()); index++) {
                entryCard(articles.get(index), false);
            }
            content.addView(button(context.getString(R.string.library_more_articles), false, () -> {
                kind = "article";
                subpage("search");
            }));
        }

        List<AppFeed.Entry> recordedSeries = matching("series");
        if (!recordedSeries.isEmpty()) {
            heading(context.getString(R.string.library_series));
            // Up to four series in catalog order; they are not sorted by date.
            for (AppFeed.Entry entry : recordedSeries.subList(0, Math.min(4, recordedSeries.size()))) {
                entryCard(entry, false);
            }
            content.addView(button(context.getString(R.string.library_browse_series), false,
                    () -> subpage("audio")));
        }

        // With no catalog at all, fallback() explains why (loading, failed or empty) and offers
        // the website instead.
        if (catalog.isEmpty()) {
            fallback(context.getString(R.string.library_browse_site), SiteLinks.HOME);
        }
    }

    /**
     * Orders the page as: newest lessons, all series, then the remaining lessons that belong to no
     * listed series. With 5 lessons, 2 of them in listed series, the 3 newest show first; from the
     * 2 left, those inside a listed series are dropped.
     */
    private void audio() {
        heading(context.getString(R.string.library_audio));
        buttonRow(content,
                button(context.getString(R.string.library_search_library), false, () -> subpage("search")),
                button(context.getString(R.string.library_personal), false, () -> subpage("library")));
        List<AppFeed.Entry> series = matching("series");
        List<AppFeed.Entry> lessons = matching("lesson");
        lessons.sort(NEWEST);
        // Clamped so that subList and clear() below stay in range when fewer than three lessons
        // exist.
        int recentCount = Math.min(lessons.size(), LATEST_LESSONS);
        if (recentCount > 0) {
            heading(context.getString(R.string.library_latest_lessons));
            for (AppFeed.Entry entry : lessons.subList(0, recentCount)) {
                lessonCard(entry, false);
            }
        }
        if (!series.isEmpty()) {
            heading(context.getString(R.string.library_series));
            showCards(series, listLimit, false);
        }
        // Clearing the subList removes the lessons already shown from the backing ArrayList, so
        // none appears twice.
        lessons.subList(0, recentCount).clear();
        HashSet<String> seriesIds = new HashSet<>();
        for (AppFeed.Entry seriesEntry : series) {
            seriesIds.add(seriesEntry.id);
        }
        // Lessons already belong to their series cards; one-off lessons stay visible.
        lessons.removeIf(entry -> seriesIds.contains(entry.seriesId));
        if (!lessons.isEmpty()) {
            heading(context.getString(R.string.library_individual_lessons));
            showCards(lessons, listLimit, false);
        }
        // The website link appears only when neither the recent lessons nor the series lists were
        // shown.
        if (recentCount == 0 && series.isEmpty()) {
            fallback(context.getString(R.string.library_browse_audio), SiteLinks.AUDIO);
        }
    }

    /**
     * Book list with shortcuts to search, the personal library and the saved article PDF list; an
     * empty book list gets the website fallback.
     */
    private void books() {
        heading(context.getString(R.string.library_books));
        buttonRow(content,
                button(context.getString(R.string.library_search_library), false, () -> subpage("search")),
                button(context.getString(R.string.library_personal), false, () -> subpage("library")));
        content.addView(button(context.getString(R.string.article_pdf_library), false,
                () -> subpage("article-pdfs")));
        List<AppFeed.Entry> books = matching("book");
        if (books.isEmpty()) {
            fallback(context.getString(R.string.library_browse_books), SiteLinks.BOOKS);
        } else {
            showCards(books, listLimit, false);
        }
    }

    /**
     * Personal page: up to three article PDFs, continue cards, the Wi-Fi-only switch, downloaded
     * entries, then saved bookmarks. Downloads and saved lists come straight from storage, so they
     * work without a catalog.
     */
    private void library() {
        heading(context.getString(R.string.library_personal));
        articlePdfs(true);
        continueCards();

        heading(context.getString(R.string.library_downloaded));
        Switch wifiOnly = new Switch(context);
        wifiOnly.setText(context.getString(R.string.library_wifi_only));
        wifiOnly.setTextColor(NativeChrome.GREEN);
        NativeChrome.styleText(wifiOnly, false);
        wifiOnly.setSwitchPadding(dp(12));
        wifiOnly.setMinHeight(dp(48));
        wifiOnly.setChecked(prefs.getBoolean("wifi_only", false));
        wifiOnly.setOnCheckedChangeListener((button, enabled) ->
                prefs.edit().putBoolean("wifi_only", enabled).apply());
        content.addView(wifiOnly);
        List<AppFeed.Entry> downloads = LibraryStorage.downloads(appContext);
        if (downloads.isEmpty()) {
            body(content, context.getString(R.string.library_downloaded_empty));
        } else {
            showCards(downloads, listLimit, true);
        }

        heading(context.getString(R.string.library_saved));
        List<AppFeed.Entry> saved = LibraryStorage.saved(appContext);
        if (saved.isEmpty()) {
            body(content, context.getString(R.string.library_saved_empty));
        } else {
            showCards(saved, listLimit, true);
        }
    }

    /**
     * In compact mode shows three PDFs and links to the full list; otherwise it shows up to
     * listLimit with a "show more" button. An empty list prints the empty message and returns
     * before any button.
     */
    private void articlePdfs(boolean compact) {
        heading(context.getString(R.string.article_pdf_library));
        List<ArticlePdfs.Entry> pdfs = ArticlePdfs.saved(appContext);
        if (pdfs.isEmpty()) {
            body(content, context.getString(R.string.article_pdf_empty));
            return;
        }
        int shown = compact ? 3 : listLimit;
        for (ArticlePdfs.Entry entry : pdfs.subList(0, Math.min(shown, pdfs.size()))) {
            LinearLayout card = card(CREAM);
            card.addView(text(entry.title, 18, NativeChrome.GREEN, true));
            // File size is shown only when the PDF resolves to a file; the open and remove buttons
            // are added either way.
            File file = ArticlePdfs.file(appContext, entry);
            if (file != null) {
                body(card, context.getString(R.string.library_pdf_size, fileSize(file.length())));
            }
            card.addView(button(context.getString(R.string.article_pdf_open), true,
                    () -> PdfActivity.openArticle(context, entry)));
            Button share = button(context.getString(R.string.article_pdf_share), false,
                    () -> ArticlePdfs.share(context, ArticlePdfs.file(appContext, entry), entry.title));
            Button remove = button(context.getString(R.string.article_pdf_remove), false,
                    () -> removeArticlePdf(entry));
            share.setTextSize(13);
            remove.setTextSize(13);
            share.setBackground(NativeChrome.ripple(context, CREAM, 0x30375e47, 10));
            remove.setBackground(NativeChrome.ripple(context, CREAM, 0x30375e47, 10));
            buttonRow(card, share, remove);
            appendCard(card);
        }
        if (shown < pdfs.size()) {
            if (compact) {
                content.addView(button(context.getString(R.string.article_pdf_show_all), false,
                        () -> subpage("article-pdfs")));
            } else {
                content.addView(button(context.getString(R.string.library_show_more), false, () -> {
                    listLimit += PAGE_SIZE;
                    render(true);
                }));
            }
        }
    }

    private void removeArticlePdf(ArticlePdfs.Entry entry) {
        // Asks before removing. A failed remove shows a toast, and the list is redrawn in both
        // cases.
        showDialog(dialog(R.string.article_pdf_remove_title)
                .setPositiveButton(R.string.article_pdf_remove, (dialog, which) -> {
                    if (!ArticlePdfs.remove(appContext, entry)) {
                        toast(context.getString(R.string.article_pdf_remove_failed));
                    }
                    render(true);
                })
                .setNegativeButton(R.string.app_cancel, null));
    }

    private void continueCards() {
        // Missing preferences default to "", for which entry() returns null, so no heading is
        // shown.
        AppFeed.Entry audio = entry(prefs.getString("last_audio", ""));
        if (audio != null) {
            heading(context.getString(R.string.library_continue_listening));
            lessonCard(audio, false);
        }
        AppFeed.Entry book = entry(prefs.getString("last_book", ""));
        if (book != null) {
            heading(context.getString(R.string.library_continue_reading));
            LinearLayout card = entryCard(book, false);
            int page = savedPage(appContext, book.id);
            // The resume button is added to a card that appendCard has already placed in content,
            // so it appears inside that card.
            card.addView(button(context.getString(R.string.library_resume_book, number(page)),
                    true, () -> openPdf(book)));
        }
    }

    private void subpage(String requested) {
        // Only the first origin is remembered; for example home → search → library still goes back
        // to home in one step.
        if (previousSection == null) {
            previousSection = section;
        }
        section = requested;
        details.clear();
        compose();
        load(false);
    }

    /**
     * The bar sits in frame above the scroll view, so re-rendering results while typing never
     * recreates the field and the keyboard keeps its target. Focus is given to the frame so the
     * field does not take initial focus.
     */
    private void searchBar() {
        LinearLayout bar = column();
        bar.setPadding(dp(16), dp(6), dp(16), 0);

        EditText input = new EditText(context);
        String hint = context.getString(R.string.library_search_hint);
        input.setHint(hint);
        // Screen readers should not have to infer the field from a hint that
        // disappears during keyboard input.
        input.setContentDescription(hint);
        input.setTextColor(NativeChrome.GREEN);
        input.setHintTextColor(NativeChrome.MUTED);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        NativeChrome.styleText(input, false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setBackground(surface(CREAM, NativeChrome.LINE, 12));
        // Set before the watcher is attached, so restoring the saved query after compose() does
        // not trigger a render.
        input.setText(query);
        bar.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke re-renders from the top with the list cap reset to PAGE_SIZE.
                query = text.toString();
                listLimit = PAGE_SIZE;
                render(false);
                scroll.scrollTo(0, 0);
            }
            @Override public void afterTextChanged(Editable text) {}
        });

        HorizontalScrollView filtersScroll = new HorizontalScrollView(context);
        filtersScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filters = new LinearLayout(context);
        // Each button's label reflects the current choice. Choosing calls compose(), which
        // rebuilds the bar with updated labels.
        addFilter(filters, button(summary(R.string.library_content_type, typeLabel(kind)), false, this::chooseType));
        addFilter(filters, button(summary(Filter.TEACHER.title, teacher), false, () -> chooseField(Filter.TEACHER)));
        addFilter(filters, button(summary(Filter.TOPIC.title, topic), false, () -> chooseField(Filter.TOPIC)));
        addFilter(filters, button(summary(Filter.LANGUAGE.title, language), false, () -> chooseField(Filter.LANGUAGE)));
        filtersScroll.addView(filters);
        bar.addView(filtersScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.setFocusableInTouchMode(true);
        frame.requestFocus();
    }

    private void addFilter(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(6));
        params.topMargin = dp(6);
        params.bottomMargin = dp(4);
        parent.addView(button, params);
    }

    private void chooseType() {
        String[] labels = {
                context.getString(R.string.library_all_content),
                context.getString(R.string.library_articles),
                context.getString(R.string.library_book),
                context.getString(R.string.library_series),
                context.getString(R.string.library_individual_lessons)
        };
        // Indexed in parallel with labels; the empty string means all types.
        String[] values = {"", "article", "book", "series", "lesson"};
        showDialog(dialog(R.string.library_content_type)
                .setAdapter(filterAdapter(labels), (dialog, index) -> {
                    kind = values[index];
                    compose();
                }));
    }

    private void chooseField(Filter mode) {
        // Options come from the current catalog only, not from saved or downloaded entries. The
        // case-insensitive set merges "Fiqh" and "fiqh" into whichever spelling is added first,
        // and sorts them.
        TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (AppFeed.Entry entry : catalog) {
            String value = field(entry, mode);
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        List<String> options = new ArrayList<>();
        options.add(context.getString(mode.all));
        options.addAll(values);
        showDialog(dialog(mode.title)
                .setAdapter(filterAdapter(options.toArray(new String[0])), (dialog, index) -> {
                    // Index 0 is the "any" option and clears the filter; every other index maps
                    // back into options.
                    String selected = index == 0 ? "" : options.get(index);
                    switch (mode) {
                        case TEACHER: teacher = selected; break;
                        case TOPIC: topic = selected; break;
                        case LANGUAGE: language = selected; break;
                    }
                    compose();
                }));
    }

    private ArrayAdapter<String> filterAdapter(String[] labels) {
        // Uses the platform one-line list item but re-styles each row with the app font and start
        // alignment.
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View reused, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reused, parent);
                NativeChrome.styleText(view, false);
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                return view;
            }
        };
    }

    /**
     * LANGUAGE falls to the default branch.
     */
    private static String field(AppFeed.Entry entry, Filter mode) {
        switch (mode) {
            case TEACHER: return entry.teacher;
            case TOPIC: return entry.topic;
            default: return entry.language;
        }
    }

    private void searchResults() {
        String normalized = AppFeed.searchText(query);
        // Splits on single spaces, so the result depends on AppFeed.searchText normalising the
        // query. An empty query yields no tokens, and every entry then passes hasWords.
        String[] tokens = normalized.isEmpty() ? new String[0] : normalized.split(" ");
        List<AppFeed.Entry> results = matching(kind);
        // Because && binds tighter than ||, each facet clause stands alone: an entry is dropped if
        // any set facet differs, ignoring case, or any word is missing.
        results.removeIf(entry -> !teacher.isEmpty() && !teacher.equalsIgnoreCase(entry.teacher)
                || !topic.isEmpty() && !topic.equalsIgnoreCase(entry.topic)
                || !language.isEmpty() && !language.equalsIgnoreCase(entry.language)
                || !hasWords(entry.search, tokens));

        heading(context.getString(R.string.library_search));
        if (!results.isEmpty()) {
            body(content, context.getString(R.string.library_results, number(results.size())));
            // The type line appears on cards only when results can mix types, that is, when no
            // type filter is set.
            showCards(results, listLimit, kind.isEmpty());
        } else if (!catalog.isEmpty()) {
            body(content, context.getString(R.string.library_no_results));
        } else {
            fallback(context.getString(R.string.library_search_site), SiteLinks.HOME);
        }
        // Archive paging is offered only when more pages exist, the type filter allows articles
        // and no first-page load is running. While a page loads, a note replaces the button.
        if (hasMoreArticles && (kind.isEmpty() || "article".equals(kind)) && !loading) {
            if (loadingArchive) {
                body(content, context.getString(R.string.library_archive_loading));
            } else {
                content.addView(button(context.getString(R.string.library_archive_search),
                        false, this::loadOlderArticles));
            }
        }
        // Marks results as coming from an older catalog after a refresh failed.
        if (catalogUnavailable && !catalog.isEmpty()) {
            body(content, context.getString(R.string.library_cached_catalog));
        }
    }

    /** Every search word must occur in the searchable text. */
    private static boolean hasWords(String searchable, String[] tokens) {
        // Plain substring test, so token "sal" matches "salah". Matching depends on entry.search
        // being normalised like the query.
        for (String token : tokens) {
            if (!searchable.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Union of catalog, saved and downloaded entries, keeping the first copy of each id in that
     * priority order. Returns a new mutable list that callers sort, trim or clear freely.
     */
    private List<AppFeed.Entry> matching(String requestedKind) {
        LinkedHashMap<String, AppFeed.Entry> merged = new LinkedHashMap<>();
        for (AppFeed.Entry entry : catalog) {
            merged.put(entry.id, entry);
        }
        for (AppFeed.Entry entry : LibraryStorage.saved(appContext)) {
            merged.putIfAbsent(entry.id, entry);
        }
        for (AppFeed.Entry entry : LibraryStorage.downloads(appContext)) {
            merged.putIfAbsent(entry.id, entry);
        }
        List<AppFeed.Entry> entries = new ArrayList<>(merged.values());
        if (!requestedKind.isEmpty()) {
            // An empty requestedKind keeps every type.
            entries.removeIf(entry -> !requestedKind.equals(entry.type));
        }
        return entries;
    }

    /**
     * Draws the detail card: artwork, title, metadata, counts and summary. The action buttons
     * follow, then any series, book or site sections placed below the card in content.
     */
    private void detail(AppFeed.Entry entry) {
        LinearLayout card = card(CREAM);
        boolean article = "article".equals(entry.type);
        boolean compactSeries = "series".equals(entry.type) || "lesson".equals(entry.type);
        String artworkUrl = artworkUrl(entry);
        LinearLayout text = card;
        // Series and lessons with artwork get a small side image next to the text. Other entries
        // get a full-width banner, 166 dp tall for articles and 216 dp otherwise; addArtwork does
        // nothing when the URL is empty.
        if (compactSeries && !artworkUrl.isEmpty()) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.TOP);
            addArtwork(row, artworkUrl, 64, 88, true);
            text = column();
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            card.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            addArtwork(card, artworkUrl, -1, article ? 166 : 216, false);
        }
        text.addView(text(entry.title, compactSeries ? 19 : 24, NativeChrome.GREEN, true));
        String meta = metadata(entry);
        if (!meta.isEmpty()) {
            body(text, meta);
        }
        addMetrics(card, entry);
        if (!entry.summary.isEmpty()) {
            body(card, entry.summary);
        }
        // Appended before its buttons are added, so the buttons still land inside this card while
        // sections added to content afterwards sit below it.
        appendCard(card);

        File file = LibraryStorage.file(appContext, entry);
        if (!entry.pdfUrl.isEmpty()) {
            // The label says "read offline" when a local file exists; openPdf() passes that file
            // to the host.
            int label = file != null ? R.string.library_read_offline : R.string.article_pdf_open;
            card.addView(button(context.getString(label), true, () -> openPdf(entry)));
        }
        if ("lesson".equals(entry.type)) {
            lessonActions(card, entry, file);
        }
        if (article && !entry.url.isEmpty()) {
            card.addView(button(context.getString(R.string.library_read_article), true,
                    () -> actions.openPage(entry.url)));
        }

        if ("series".equals(entry.type)) {
            seriesDetail(entry);
        }

        // Storage is read at render time, and the click handler flips the stored value and
        // re-renders so the label follows.
        boolean saved = LibraryStorage.saved(appContext, entry.id);
        // For a series the bookmark button follows the lesson list.
        LinearLayout controls = "series".equals(entry.type) ? content : card;
        controls.addView(button(context.getString(saved
                ? R.string.library_remove_bookmark : R.string.library_save_bookmark), false, () -> {
            LibraryStorage.save(appContext, entry, !saved);
            render(true);
        }));

        // A file action is shown for PDF entries, for non-lessons that can be downloaded, and for
        // lessons only once they are stored. Lessons that are not yet stored get their download
        // button from lessonActions instead.
        if (!entry.pdfUrl.isEmpty() || entry.recordedDownload() && !"lesson".equals(entry.type)
                || "lesson".equals(entry.type) && file != null) {
            fileAction(card, entry, file);
        }
        if ("book".equals(entry.type)) {
            bookDetail(entry);
        } else if ("lesson".equals(entry.type)) {
            // A lesson links back to its series when entry() can still find it.
            AppFeed.Entry series = entry(entry.seriesId);
            if (series != null) {
                heading(context.getString(R.string.library_part_of_series));
                entryCard(series);
            }
        }

        // Articles already have a read-article button, so the generic site link is only for other
        // types.
        if (!entry.url.isEmpty() && !article) {
            content.addView(button(context.getString(R.string.library_view_site), false,
                    () -> actions.openPage(entry.url)));
        }
    }

    /**
     * Lists the series whose bookId points at this book, capped by listLimit.
     */
    private void bookDetail(AppFeed.Entry book) {
        List<AppFeed.Entry> explanations = matching("series");
        explanations.removeIf(entry -> !book.id.equals(entry.bookId));
        if (!explanations.isEmpty()) {
            heading(context.getString(R.string.library_recorded_explanations));
            showCards(explanations, listLimit, false);
        }
    }

    private void seriesDetail(AppFeed.Entry series) {
        heading(context.getString(R.string.library_ordered_lessons));
        List<AppFeed.Entry> lessons = seriesLessons(series.id);
        if (lessons.isEmpty()) {
            body(content, context.getString(R.string.library_no_lessons));
        } else {
            showCards(lessons, listLimit, false);
            List<AppFeed.Entry> remaining = new ArrayList<>(lessons);
            // Keeps only lessons that can be downloaded, are not stored and are not already queued
            // or running. These are the ones a bulk download would actually fetch.
            remaining.removeIf(entry -> !entry.recordedDownload()
                    || LibraryStorage.file(appContext, entry) != null
                    || ACTIVE_DOWNLOADS.containsKey(entry.id));
            // The bulk button needs at least two such lessons; a single one is served by its own
            // download button.
            if (remaining.size() > 1) {
                content.addView(button(context.getString(R.string.library_download_series_count,
                        number(remaining.size())), false, () -> confirmDownloads(remaining)));
            }
        }
        // entry() returns null for an empty or unknown bookId, which skips the study-book section.
        AppFeed.Entry book = entry(series.bookId);
        if (book != null) {
            heading(context.getString(R.string.library_study_book));
            entryCard(book);
        }
    }

    private void openPdf(AppFeed.Entry entry) {
        File file = LibraryStorage.file(appContext, entry);
        // Hands over a local file when present, else only the URL; with neither nothing opens.
        if (file != null || !entry.pdfUrl.isEmpty()) {
            actions.openPdf(entry.pdfUrl, file, entry.id);
        }
    }

    private long position(String audioId) {
        return PlaybackService.position(appContext, audioId);
    }

    private void play(AppFeed.Entry entry) {
        Uri uri = mediaUri(entry);
        if (uri != null) {
            actions.playLesson(entry, uri);
        }
    }

    /**
     * Three states: a stored file offers removal with its size, a running download shows its
     * status text, and otherwise a download button shows the expected size when it is known.
     */
    private void fileAction(LinearLayout card, AppFeed.Entry entry, File file) {
        if (file != null) {
            card.addView(button(context.getString(R.string.library_remove_download,
                    fileSize(file.length())), false, () -> remove(entry)));
        } else if (ACTIVE_DOWNLOADS.containsKey(entry.id)) {
            body(card, ACTIVE_DOWNLOADS.get(entry.id));
        } else {
            // A size of 0 or less means unknown, so the button label has no size.
            String size = entry.sizeBytes > 0 ? fileSize(entry.sizeBytes) : "";
            card.addView(button(summary(R.string.library_download_offline, size), false,
                    () -> confirmDownloads(Collections.singletonList(entry))));
        }
    }

    private void confirmDownloads(List<AppFeed.Entry> entries) {
        // Checked before any dialog opens; startDownloads checks again for each file.
        if (prefs.getBoolean("wifi_only", false) && !LibraryStorage.wiFiConnected(appContext)) {
            toast(context.getString(R.string.library_wifi_required));
            return;
        }
        boolean allKnown = true;
        long total = 0;
        // The total is shown only if every size is known. For example, sizes 10 MB and 0 set
        // allKnown to false, and the unknown-size message is shown.
        for (AppFeed.Entry entry : entries) {
            allKnown &= entry.sizeBytes > 0;
            total += entry.sizeBytes;
        }
        String message = allKnown
                ? context.getString(R.string.library_download_size, fileSize(total))
                : context.getString(R.string.library_size_unknown);
        // A single-entry title versus a series title, chosen purely by list size.
        showDialog(dialog(entries.size() == 1
                ? R.string.library_save_offline
                : R.string.library_download_series)
                .setMessage(message)
                .setPositiveButton(R.string.library_download, (dialog, which) -> startDownloads(entries))
                .setNegativeButton(R.string.app_cancel, null));
    }

    private void startDownloads(List<AppFeed.Entry> requested) {
        List<AppFeed.Entry> queued = new ArrayList<>();
        // putIfAbsent reserves each id atomically, so a lesson already stored or already queued
        // from another card or dialog is skipped. Only the entries that won the reservation go
        // into queued.
        for (AppFeed.Entry entry : requested) {
            if (LibraryStorage.file(appContext, entry) == null
                    && ACTIVE_DOWNLOADS.putIfAbsent(entry.id,
                    context.getString(R.string.library_download_queued)) == null) {
                queued.add(entry);
            }
        }
        if (queued.isEmpty()) {
            return;
        }
        // Redraws so the queued status appears on cards before the first byte arrives.
        render(true);
        DOWNLOADS.execute(() -> {
            int saved = 0;
            boolean wifiBlocked = false;
            for (AppFeed.Entry entry : queued) {
                try {
                    // Re-checked for each file because the network can change while earlier files
                    // download; blocked entries are skipped and count as not saved.
                    if (prefs.getBoolean("wifi_only", false)
                            && !LibraryStorage.wiFiConnected(appContext)) {
                        wifiBlocked = true;
                        continue;
                    }
                    // A one-element array is mutable from inside the lambda, whereas a local
                    // boolean could not be reassigned there.
                    boolean[] recorded = {false};
                    LibraryStorage.download(appContext, entry, (done, total) -> {
                        // Count a lesson's audio download once, when the first bytes arrive.
                        if (!recorded[0] && done > 0 && "lesson".equals(entry.type)
                                && entry.pdfUrl.isEmpty()) {
                            recorded[0] = true;
                            metrics.recordDownload(entry.id);
                        }
                        String size = Formatter.formatFileSize(context, done);
                        if (total > 0) {
                            size += " / " + Formatter.formatFileSize(context, total);
                        }
                        // Progress text replaces the queued message, and every callback posts a
                        // re-render so the cards stay current.
                        ACTIVE_DOWNLOADS.put(entry.id,
                                context.getString(R.string.library_downloading, leftToRight(size)));
                        ui.post(() -> render(true));
                    });
                    saved++;
                } catch (IOException error) {
                    // A failed file counts toward the Wi-Fi message only if Wi-Fi-only is on and
                    // Wi-Fi is now absent.
                    wifiBlocked |= prefs.getBoolean("wifi_only", false)
                            && !LibraryStorage.wiFiConnected(appContext);
                } finally {
                    // Runs on success and failure alike, so the status line always disappears once
                    // a file is finished.
                    ACTIVE_DOWNLOADS.remove(entry.id);
                    ui.post(() -> render(true));
                }
            }
            // Copies into effectively final locals so the posted lambda can read them.
            int completed = saved;
            boolean blocked = wifiBlocked;
            ui.post(() -> {
                // Every file saved gives a full-success toast, for example with 3 queued and 3
                // saved. Some saved gives a partial toast with both counts, such as 3 queued and 2
                // saved. None saved reports Wi-Fi when that blocked any file, and a plain failure
                // otherwise.
                if (completed == queued.size()) {
                    toast(completed == 1
                            ? context.getString(R.string.library_offline_saved)
                            : context.getString(R.string.library_offline_saved_count, number(completed)));
                } else if (completed > 0) {
                    toast(context.getString(R.string.library_offline_partly_saved,
                            number(queued.size()), number(completed)));
                } else {
                    toast(context.getString(blocked ? R.string.library_wifi_required
                            : R.string.library_download_failed));
                }
            });
        });
    }

    private void remove(AppFeed.Entry entry) {
        // Asks before deleting a download; a failed removal gets a toast, and the view is redrawn
        // either way.
        showDialog(dialog(R.string.library_confirm_remove_download)
                .setPositiveButton(R.string.library_remove, (dialog, which) -> {
                    if (!LibraryStorage.remove(appContext, entry)) {
                        toast(context.getString(R.string.library_remove_failed));
                    }
                    render(true);
                })
                .setNegativeButton(R.string.app_cancel, null));
    }

    /**
     * Shows up to limit cards. The "show more" button raises the shared listLimit, which lengthens
     * every capped list on the page at the next render.
     */
    private void showCards(List<AppFeed.Entry> entries, int limit, boolean showType) {
        int count = Math.min(entries.size(), limit);
        for (int index = 0; index < count; index++) {
            entryCard(entries.get(index), showType);
        }
        if (count < entries.size()) {
            content.addView(button(context.getString(R.string.library_show_more), false, () -> {
                listLimit += PAGE_SIZE;
                render(true);
            }));
        }
    }

    /**
     * Shorthand that always shows the type line; the detail view uses it for linked series and
     * books.
     */
    private LinearLayout entryCard(AppFeed.Entry entry) { return entryCard(entry, true); }

    private LinearLayout entryCard(AppFeed.Entry entry, boolean showType) {
        // Lessons get their own card with play and download controls.
        if ("lesson".equals(entry.type)) {
            return lessonCard(entry, showType);
        }
        LinearLayout card = card(CREAM);
        card.setBackground(NativeChrome.ripple(context, CREAM, 0x20375e47, 14));
        // The whole card opens the detail, pushing onto the details stack.
        card.setOnClickListener(view -> select(entry));
        card.setFocusable(true);
        String artworkUrl = artworkUrl(entry);
        boolean article = "article".equals(entry.type);
        LinearLayout text = card;
        if (!artworkUrl.isEmpty()) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.TOP);
            // Articles get a wider 92 × 72 dp thumbnail, and other types a taller 76 × 100 dp
            // cover.
            addArtwork(row, artworkUrl, article ? 92 : 76, article ? 72 : 100, true);
            text = column();
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            card.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        String label = typeLabel(entry.type);
        if (showType && !label.isEmpty()) {
            text.addView(text(label, 12, NativeChrome.MUTED, false));
        }
        TextView title = text(entry.title, 18, NativeChrome.GREEN, true);
        // Article titles and metadata are capped at three and one lines with an ellipsis, to keep
        // the article list compact.
        if (article) {
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }
        text.addView(title);
        String meta = metadata(entry);
        if (!meta.isEmpty()) {
            TextView metaView = text(meta, 14, NativeChrome.MUTED, false);
            if (article) {
                metaView.setMaxLines(1);
                metaView.setEllipsize(TextUtils.TruncateAt.END);
            }
            text.addView(metaView);
        }
        addMetrics(card, entry);
        // A stored file takes priority over an in-progress status line.
        File file = LibraryStorage.file(appContext, entry);
        if (file != null) {
            body(card, context.getString(R.string.library_available_offline, fileSize(file.length())));
        } else if (ACTIVE_DOWNLOADS.containsKey(entry.id)) {
            body(card, ACTIVE_DOWNLOADS.get(entry.id));
        }
        appendCard(card);
        return card;
    }

    private LinearLayout lessonCard(AppFeed.Entry entry, boolean showType) {
        // Unlike entryCard, only the title opens the detail, so the play and download buttons
        // inside the card keep their own clicks.
        LinearLayout card = card(CREAM);
        if (showType) {
            card.addView(text(context.getString(R.string.library_lesson), 12, NativeChrome.MUTED, false));
        }
        // The sequence number is isolated as left-to-right text so its period
        // is not mirrored inside the right-to-left title.
        TextView title = text(entry.sequence > 0
                        ? context.getString(R.string.library_lesson_sequence,
                                leftToRight(entry.sequence + "."), RTL.unicodeWrap(entry.title))
                        : entry.title, 18, NativeChrome.GREEN, true);
        title.setBackground(NativeChrome.ripple(context, CREAM, 0x20375e47, 8));
        title.setOnClickListener(view -> select(entry));
        title.setFocusable(true);
        title.setMinHeight(dp(48));
        title.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(title);

        String meta = metadata(entry);
        if (!meta.isEmpty()) {
            body(card, meta);
        }
        addMetrics(card, entry);
        lessonActions(card, entry, LibraryStorage.file(appContext, entry));
        appendCard(card);
        return card;
    }

    private void lessonActions(LinearLayout card, AppFeed.Entry entry, File file) {
        // Stored audio needs a file and no PDF URL, the same rule mediaUri() uses. With neither
        // local audio nor a stream URL, only the unavailable message is shown.
        boolean localAudio = file != null && entry.pdfUrl.isEmpty();
        boolean streamableAudio = !entry.mediaUrl.isEmpty();
        if (!localAudio && !streamableAudio) {
            body(card, context.getString(R.string.media_unavailable));
            return;
        }

        long position = position(entry.id);
        // Positions under one second are not shown as a resume point.
        if (position >= 1000) {
            body(card, savedAudioPosition(position));
        }

        Button play = lessonButton(entry, R.string.media_action_play,
                R.drawable.ic_lesson_play, true, () -> play(entry));
        String activeDownload = ACTIVE_DOWNLOADS.get(entry.id);
        // The order matters: local audio wins, then an active download's status, then a download
        // button for downloadable lessons, else play alone.
        if (localAudio) {
            body(card, context.getString(R.string.library_available_offline,
                    fileSize(file.length())));
            card.addView(play);
        } else if (activeDownload != null) {
            body(card, activeDownload);
            card.addView(play);
        } else if (entry.recordedDownload()) {
            Button download = lessonButton(entry, R.string.library_download,
                    R.drawable.ic_download, false,
                    () -> confirmDownloads(Collections.singletonList(entry)));
            buttonRow(card, play, download);
        } else {
            card.addView(play);
        }
    }

    /**
     * Names the lesson in the button's content description so repeated
     * "Play" controls stay distinguishable for screen readers.
     */
    private Button lessonButton(AppFeed.Entry entry, int labelResource, int iconResource,
                                boolean primary, Runnable action) {
        Button button = button(context.getString(labelResource), primary, action);
        button.setContentDescription(context.getString(R.string.library_lesson_button_label,
                context.getString(labelResource), RTL.unicodeWrap(entry.title)));

        // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's
        // bounds as given; the icon is sized to 18 dp.
        Drawable icon = context.getDrawable(iconResource);
        icon.setBounds(0, 0, dp(18), dp(18));
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(6));
        return button;
    }

    private String artworkUrl(AppFeed.Entry entry) {
        // A lesson without its own cover borrows its series cover, or gets none if the series is
        // unknown.
        if (entry.coverUrl.isEmpty() && "lesson".equals(entry.type)) {
            AppFeed.Entry series = entry(entry.seriesId);
            return series != null ? series.coverUrl : "";
        }
        return entry.coverUrl;
    }

    private void addMetrics(LinearLayout card, AppFeed.Entry entry) {
        Map<String, List<TextView>> index;
        // Only series and lessons show listen and download counts.
        if ("series".equals(entry.type)) index = seriesMetrics;
        else if ("lesson".equals(entry.type)) index = lessonMetrics;
        else return;
        // A hidden placeholder per card; showMetrics fills and reveals it once counts arrive.
        TextView view = text("", 14, NativeChrome.MUTED, false);
        view.setVisibility(View.GONE);
        card.addView(view);
        index.computeIfAbsent(entry.id, key -> new ArrayList<>()).add(view);
    }

    private void updateMetrics() {
        // Applies the latest cached counts from the metrics store to every registered view, hiding
        // views whose counts are null.
        for (Map.Entry<String, List<TextView>> item : lessonMetrics.entrySet()) {
            showMetrics(item.getValue(), metrics.episode(item.getKey()),
                    R.string.library_lesson_metrics);
        }
        for (Map.Entry<String, List<TextView>> item : seriesMetrics.entrySet()) {
            showMetrics(item.getValue(), metrics.series(item.getKey()),
                    R.string.library_series_metrics);
        }
    }

    private void showMetrics(List<TextView> views, DarsMetrics.Counts totals, int format) {
        // A null totals object keeps every view hidden. Both counts are isolated left-to-right so
        // the digits read correctly inside the right-to-left template.
        String text = totals == null ? null : context.getString(format,
                leftToRight(countFormat.format(totals.listens)),
                leftToRight(countFormat.format(totals.downloads)));
        for (TextView view : views) {
            // Keep the line hidden until counts are known.
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshMetrics() {
        // Union of lesson and series ids currently on screen.
        HashSet<String> visible = new HashSet<>(lessonMetrics.keySet());
        visible.addAll(seriesMetrics.keySet());
        long now = SystemClock.elapsedRealtime();
        // Requests counts when ids are visible and either the set differs from the last request or
        // 30 s have passed. For example, re-rendering the same list 10 s later sends nothing.
        if (!visible.isEmpty() && (!visible.equals(recentMetricIds)
                || now - metricRefreshAt >= METRICS_REFRESH_INTERVAL)) {
            recentMetricIds = visible;
            metricRefreshAt = now;
            metrics.refresh(new ArrayList<>(seriesMetrics.keySet()),
                    new ArrayList<>(lessonMetrics.keySet()));
        }
    }

    /**
     * Loads the cover only while the image is attached to a window and
     * releases the request when it is detached.
     */
    private void addArtwork(LinearLayout parent, String imageUrl, int widthDp, int heightDp, boolean startEdge) {
        if (imageUrl.isEmpty()) {
            return;
        }
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(surface(LEAF, LEAF, 9));
        image.setClipToOutline(true);
        // Decorative artwork is intentionally omitted from accessibility output.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A negative width means full width, used for detail banners.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                widthDp < 0 ? LinearLayout.LayoutParams.MATCH_PARENT : dp(widthDp),
                dp(heightDp));
        if (startEdge) {
            params.setMarginEnd(dp(12));
        } else {
            params.bottomMargin = dp(10);
        }
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Re-shown on each attach, since an earlier failed load may have hidden the view.
                image.setVisibility(View.VISIBLE);
                artwork.load(imageUrl)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException error, Object model,
                                                        Target<Drawable> target, boolean firstResource) {
                                // Hide the empty slot when the cover cannot be loaded.
                                image.setVisibility(View.GONE);
                                // Returning false leaves Glide's normal failure handling in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean firstResource) {
                                // Returning false lets Glide set the loaded drawable into the
                                // image as usual.
                                return false;
                            }
                        })
                        .into(image);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Cancels or releases the request so a detached card does not keep loading or
                // holding the image.
                artwork.clear(image);
            }
        });
        parent.addView(image, params);
    }

    /**
     * Builds "teacher · topic · duration", using the author only when there is no teacher and
     * skipping empty parts; each part is isolated for direction. All parts empty gives "".
     */
    private static String metadata(AppFeed.Entry entry) {
        List<String> parts = new ArrayList<>();
        if (!entry.teacher.isEmpty()) {
            parts.add(RTL.unicodeWrap(entry.teacher));
        } else if (!entry.author.isEmpty()) {
            parts.add(RTL.unicodeWrap(entry.author));
        }
        if (!entry.topic.isEmpty()) parts.add(RTL.unicodeWrap(entry.topic));
        if (!entry.duration.isEmpty()) parts.add(RTL.unicodeWrap(entry.duration));
        return String.join(" · ", parts);
    }

    /**
     * Unknown or empty types map to "", which entryCard treats as "no type line".
     */
    private String typeLabel(String value) {
        switch (value) {
            case "article": return context.getString(R.string.library_article);
            case "book": return context.getString(R.string.library_book);
            case "series": return context.getString(R.string.library_series);
            case "lesson": return context.getString(R.string.library_lesson);
            default: return "";
        }
    }

    private void fallback(String label, String url) {
        // Explains the empty state: loading, a failed fetch with a forced retry, or a truly empty
        // catalog. Each case is followed by a link to the matching site page.
        if (loading) {
            body(content, context.getString(R.string.library_loading));
        } else if (catalogUnavailable) {
            body(content, context.getString(R.string.library_refresh_failed));
            // load(true) skips the age throttle but still returns early while a fetch is running.
            content.addView(button(context.getString(R.string.library_retry), false, () -> load(true)));
        } else {
            body(content, context.getString(R.string.library_empty));
        }
        content.addView(button(label, false, () -> actions.openPage(url)));
    }

    private void select(AppFeed.Entry entry) {
        // Pushes onto the detail stack and rebuilds, so back() returns to the previous entry or
        // list.
        details.addLast(entry);
        compose();
    }

    private String summary(int labelResource, String value) {
        String label = context.getString(labelResource);
        if (value.isEmpty()) {
            return label;
        }
        // For example, "Teacher · " followed by the chosen name isolated for direction; an empty
        // value shows the bare label.
        return label + " · " + RTL.unicodeWrap(value);
    }

    private String savedAudioPosition(long positionMilliseconds) {
        // Whole seconds, truncated. For example, 3725000 ms becomes 3725 s and shows as 1:02:05,
        // while 125000 ms shows as 2:05.
        long totalSeconds = positionMilliseconds / 1000;
        String time = totalSeconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", totalSeconds / 3600,
                        totalSeconds / 60 % 60, totalSeconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
        return context.getString(R.string.library_lesson_position, leftToRight(time));
    }

    /**
     * Size strings and plain numbers are isolated left-to-right before they go into right-to-left
     * strings.
     */
    private String fileSize(long bytes) { return leftToRight(Formatter.formatFileSize(context, bytes)); }
    private static String number(int value) { return leftToRight(Integer.toString(value)); }

    /** Wraps text in a left-to-right isolate so numbers read correctly inside right-to-left text. */
    private static String leftToRight(String value) {
        return "\u2066" + value + "\u2069";
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Every column is forced right-to-left regardless of the device language.
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return column;
    }

    private LinearLayout card(int fill) {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Green cards get a matching green outline; all other fills get the shared line color.
        card.setBackground(surface(fill, fill == NativeChrome.GREEN ? fill : NativeChrome.LINE, 14));
        return card;
    }

    private void appendCard(LinearLayout card) {
        // Full width with a 10 dp gap below, used for every card added to content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        content.addView(card, params);
    }

    private GradientDrawable surface(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Shared text factory; size is in sp, and title switches the app's title styling through
     * NativeChrome.
     */
    private TextView text(String value, int size, int color, boolean title) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        NativeChrome.styleText(view, title);
        // Align to the view's start edge, which follows the layout direction.
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    private void heading(String value) {
        TextView view = text(value, 20, NativeChrome.GREEN, true);
        // Larger top padding separates sections.
        view.setPadding(0, dp(10), 0, dp(6));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Let TalkBack jump directly between sections.
            view.setAccessibilityHeading(true);
        }
        content.addView(view);
    }

    private void body(LinearLayout parent, String value) { parent.addView(text(value, 15, NativeChrome.MUTED, false)); }

    private AlertDialog.Builder dialog(int title) {
        // A custom title gives the dialog heading the app's text style.
        TextView heading = text(context.getString(title), 20, NativeChrome.GREEN, true);
        heading.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        heading.setPadding(dp(24), dp(18), dp(24), dp(8));
        // The returned builder is finished by callers and then passed to showDialog().
        return new AlertDialog.Builder(context).setCustomTitle(heading);
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Styling happens after show() because the message view and the buttons only exist once
        // the dialog is shown.
        AlertDialog dialog = builder.show();
        View decor = dialog.getWindow().getDecorView();
        decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Align the message to the reading edge.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            NativeChrome.styleText(message, false);
            message.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        // getButton returns null for a button the builder never set, for example a dialog built
        // with only an adapter.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                NativeChrome.styleText(button, false);
                button.setAllCaps(false);
            }
        }
    }

    /**
     * Every button gets full-width layout params by default; buttonRow and addFilter add it with
     * their own params, which replace these.
     */
    private Button button(String value, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        NativeChrome.styleText(button, false);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setTextColor(NativeChrome.GREEN);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(7), dp(12), dp(7));
        // Primary actions get the gold background and others the leaf green.
        button.setBackground(NativeChrome.ripple(context, primary ? NativeChrome.GOLD : LEAF, 0x40375e47, 10));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(4), 0, dp(4));
        button.setLayoutParams(params);
        return button;
    }

    private void buttonRow(LinearLayout card, Button first, Button second) {
        // Two equal-weight halves with 5 dp on each side of the middle, so together they form a 10
        // dp gap.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        firstParams.setMarginEnd(dp(5));
        firstParams.topMargin = dp(6);
        firstParams.bottomMargin = dp(6);
        row.addView(first, firstParams);
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        secondParams.setMarginStart(dp(5));
        secondParams.topMargin = dp(6);
        secondParams.bottomMargin = dp(6);
        row.addView(second, secondParams);
        card.addView(row);
    }

    private int dp(int value) { return NativeChrome.dp(context, value); }

    private void toast(String message) {
        // Uses the application context so the toast can still show after the screen is gone, for
        // example when a download finishes.
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }
}
