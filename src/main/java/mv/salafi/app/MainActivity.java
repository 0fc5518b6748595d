/*
 * Builds the app's single screen in code: a toolbar, a content frame that switches between native
 * screens and one WebView created only when first needed, a mini player and a bottom tab row, all
 * laid out right to left. Native destinations go through showNative, and site URLs go through
 * openSitePage, which sends video links, article PDFs and other PDFs elsewhere before anything
 * loads in the WebView. The fields section, returnSection, lastPage, webStart and lastVideoId
 * record where the user is, so back presses and saved instance state can return them there.
 * SiteClient and PlaybackChrome report page loads, failures and full-screen video back into those
 * same fields and overlays.
 */
package mv.salafi.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view tree is built by hand. onCreate fills every view field through createChrome and
 * createOverlays, except web, which exists only after createWebView and is set back to null when
 * its renderer dies or the activity is destroyed.
 */
public final class MainActivity extends Activity {
    /**
     * Intent extra holding the page to open. consumePageIntent removes it after reading, so a
     * later getIntent() no longer carries the page. Package-private so other classes in the
     * package can set it.
     */
    static final String EXTRA_PAGE = "url";

    /**
     * Keys for the instance-state bundle that onSaveInstanceState writes and onCreate reads.
     */
    private static final String LAST_PAGE = "last_page";
    private static final String SECTION = "section";
    private static final String RETURN_SECTION = "return_section";
    private static final String WEB_START = "web_start";
    private static final String WEB_STATE = "web_state";
    private static final String VIDEO_ID = "video_id";
    /**
     * ARGB colours. PAPER is the background of root, the native container, the WebView, the error
     * pane and the tab row; GREEN colours the selected tab and dialog text.
     */
    private static final int PAPER = 0xfff8f5ed;
    private static final int GREEN = 0xff0a2a22;
    /**
     * Runs after each successful in-site page load. It returns early unless the body has the
     * sf-view-article class and main contains .sf-article, and again if the style element with its
     * id already exists, so repeated runs add nothing. Otherwise it adds a style that hides the
     * masthead and utility elements and tightens the top spacing, and tags the html element with
     * the class that style keys on.
     */
    private static final String EMBEDDED_ARTICLE =
            "(function(){if(!document.body || !document.body.classList.contains('sf-view-article') || "
                    + "!document.querySelector('main .sf-article'))return;if(document.getElementById('salafi-android-article'))return;"
                    + "const style=document.createElement('style');style.id='salafi-android-article';"
                    + "style.textContent='.sf-masthead,.sf-utility{display:none!important}"
                    + "html.salafi-android-article{scroll-padding-block-start:0!important}"
                    + ".sf-layout{margin-block-start:.75rem!important;padding-block-start:0!important}';"
                    + "document.documentElement.classList.add('salafi-android-article');"
                    + "document.head.appendChild(style);})();";

    /**
     * Pages whose article PDF is being saved right now, shared by every instance of this activity.
     * add returns false for a page already in the set, so a second tap during a save starts
     * nothing. The set is concurrent because the executor thread removes entries.
     */
    private static final Set<String> SAVING_ARTICLE_PDFS = ConcurrentHashMap.newKeySet();
    /**
     * One worker thread, so article PDF downloads run one at a time, in the order they were
     * requested, off the UI thread.
     */
    private static final ExecutorService ARTICLE_PDF_DOWNLOADS = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    private LinearLayout shell;
    private FrameLayout webContainer;
    private FrameLayout nativeContainer;
    private TextView errorMessage;
    private ImageButton webBack;
    private ImageView brandMark;
    private ProgressBar progress;
    private LinearLayout errorPane;
    private WebView web;
    /**
     * The full-screen view and its callback from PlaybackChrome.onShowCustomView. Both are
     * non-null only until hideVideo runs.
     */
    private View video;
    private WebChromeClient.CustomViewCallback videoCallback;
    /**
     * Set only while the video section is showing; every showNative call clears it first.
     */
    private VideoCatalogScreen videoCatalog;
    /**
     * Set by showFailure and cleared by prepareLoad. While it is true, progress updates are
     * ignored, the article script is not injected, and the WebView state is not saved.
     */
    private boolean pageFailed;
    private StudyLibrary library;
    private PlaybackUi playback;
    /**
     * The video that was selected when the user left the catalog for a web page, so a back press
     * can reopen the catalog at that video.
     */
    private long lastVideoId;
    /**
     * Last in-site URL. Retry reloads it, and onCreate restores it only if it is still INSIDE,
     * otherwise keeping HOME.
     */
    private String lastPage = SiteLinks.HOME;
    /**
     * section is "web" or the destination string last passed to showNative; returnSection is the
     * native section to go back to when leaving the web.
     */
    private String section = "home";
    private String returnSection = "home";
    /**
     * History index of the first page loaded in the current web visit; back presses inside the web
     * stop there. Example: with history at current index 2, entering from a native screen sets
     * webStart to 3; the new page gets index 3, and since 3 is not greater than 3, back returns to
     * returnSection.
     */
    private int webStart;
    /**
     * Filled by addTab. selectTab looks up every Tab value here, so a value without an entry would
     * give it a null item.
     */
    private final EnumMap<SiteLinks.Tab, LinearLayout> navigation = new EnumMap<>(SiteLinks.Tab.class);

    @Override protected void attachBaseContext(Context base) {
        // Resources and strings looked up later come from the context that
        // NativeChrome.dhivehiContext returns.
        super.attachBaseContext(NativeChrome.dhivehiContext(base));
    }

    @Override protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        // Volume keys adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final Window window = getWindow();
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root = new FrameLayout(this);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(PAPER);
        setContentView(root);
        // Must exist before createChrome, which adds playback's mini player to the shell.
        playback = new PlaybackUi(this);
        library = new StudyLibrary(this, new StudyLibrary.Actions() {
            @Override public void openPage(String url) {
                // Library links pass through SiteLinks.notificationLink and then the same in-site
                // checks as every other page.
                openSitePage(SiteLinks.notificationLink(url));
            }

            @Override public void openPdf(String title, File file, String lessonId) {
                // When the library has no entry for the lesson id, null is passed in place of a
                // title.
                final AppFeed.Entry entry = library.entry(lessonId);
                PdfActivity.open(MainActivity.this, title, file, lessonId, entry == null ? null : entry.title);
            }

            @Override public void playLesson(AppFeed.Entry entry, Uri source) {
                openLesson(entry, source);
            }
        });
        // createOverlays adds its views to webContainer, so it has to run after createChrome.
        createChrome();
        createOverlays();

        String savedSection = "home";
        if (saved != null) {
            final String page = saved.getString(LAST_PAGE);
            if (SiteLinks.action(page) == SiteLinks.Action.INSIDE) {
                lastPage = page;
            }
            savedSection = saved.getString(SECTION, "home");
            returnSection = saved.getString(RETURN_SECTION, "home");
            webStart = saved.getInt(WEB_START, 0);
            lastVideoId = saved.getLong(VIDEO_ID);
        }

        // A page in the launch intent takes priority over any saved section. Home is shown first
        // so that openSitePage records home as returnSection.
        final String launchPage = consumePageIntent(getIntent());
        if (launchPage != null) {
            showNative("home");
            openContent(launchPage);
        } else if ("web".equals(savedSection)) {
            // Sets up the web section by hand, because showNative would hide webContainer and
            // switch back to a native screen.
            section = "web";
            showWebBack(true);
            nativeContainer.setVisibility(View.GONE);
            selectTab(SiteLinks.tab(lastPage));
            createWebView();
            // saved is non-null here, because savedSection can only be "web" when it came from
            // the bundle.
            final Bundle state = saved.getBundle(WEB_STATE);
            // restoreState returns null when it fails. In that case webStart goes back to 0 and
            // lastPage loads fresh; because section is already "web", openSitePage does not
            // recompute webStart.
            if (state == null || web.restoreState(state) == null) {
                webStart = 0;
                openSitePage(lastPage);
            }
        } else {
            // Passing lastVideoId lets the video catalog reopen at its saved selection.
            showNative(savedSection, lastVideoId);
        }
    }

    /**
     * The vertical shell holds, from top to bottom: the 52dp toolbar, a content frame that takes
     * the remaining height, the mini player, a 1dp divider and the tab row.
     */
    private void createChrome() {
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        final LinearLayout bar = NativeChrome.toolbar(this);
        bar.setElevation(dp(3));
        shell.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        // webBack and brandMark take turns at the start of the toolbar; showWebBack shows one and
        // hides the other.
        webBack = NativeChrome.command(this, R.drawable.ic_back, R.string.app_back);
        webBack.setVisibility(View.GONE);
        // Uses onBackPressed, so the toolbar button follows the same rules as the system back key.
        webBack.setOnClickListener(view -> onBackPressed());
        bar.addView(webBack);
        brandMark = new ImageView(this);
        brandMark.setImageResource(R.mipmap.ic_launcher);
        brandMark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout.LayoutParams brandLayout = new LinearLayout.LayoutParams(dp(34), dp(34));
        brandLayout.setMarginEnd(dp(10));
        bar.addView(brandMark, brandLayout);
        final TextView heading = NativeChrome.heading(this);
        heading.setText(R.string.app_name);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(heading, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        final ImageButton search = NativeChrome.command(this, R.drawable.ic_search, R.string.app_search);
        search.setOnClickListener(view -> showNative("search"));
        bar.addView(search);
        // This local shadows the library field for the rest of the method.
        final ImageButton library = NativeChrome.command(this, R.drawable.ic_saved, R.string.app_library);
        library.setOnClickListener(view -> showNative("library"));
        bar.addView(library);

        final FrameLayout contentFrame = new FrameLayout(this);
        shell.addView(contentFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        webContainer = new FrameLayout(this);
        contentFrame.addView(webContainer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // nativeContainer is added after webContainer, so it draws on top. Which of the two the
        // user sees depends only on their visibility.
        nativeContainer = new FrameLayout(this);
        nativeContainer.setBackgroundColor(PAPER);
        contentFrame.addView(nativeContainer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        shell.addView(playback.miniPlayer(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        final View divider = new View(this);
        divider.setBackgroundColor(NativeChrome.LINE);
        shell.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        final HorizontalScrollView tabScroller = new HorizontalScrollView(this);
        tabScroller.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabScroller.setFillViewport(true);
        tabScroller.setHorizontalScrollBarEnabled(false);
        tabScroller.setBackgroundColor(PAPER);
        // The scroll position is not restored from saved state; selectTab scrolls the selected tab
        // into view instead.
        tabScroller.setSaveEnabled(false);
        // Larger font scales get taller tabs: 80dp from 1.5x up, otherwise 62dp.
        final int tabHeight = getResources().getConfiguration().fontScale >= 1.5f ? 80 : 62;
        shell.addView(tabScroller, new LinearLayout.LayoutParams(MATCH_PARENT, dp(tabHeight)));
        final LinearLayout tabs = new LinearLayout(this);
        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Tab width is 64dp from 1.35x up, otherwise 48dp. The row's minimum width adds 6dp for
        // the 3dp padding on each side; for example, seven tabs at 48dp give 7*48+6 = 342dp.
        final int tabWidth = getResources().getConfiguration().fontScale >= 1.35f ? 64 : 48;
        tabs.setMinimumWidth(dp(SiteLinks.Tab.values().length * tabWidth + 6));
        tabScroller.addView(tabs, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END));
        addTab(tabs, SiteLinks.Tab.HOME, R.drawable.ic_home, R.string.nav_home, tabWidth);
        addTab(tabs, SiteLinks.Tab.RADIO, R.drawable.ic_radio, R.string.nav_radio, tabWidth);
        addTab(tabs, SiteLinks.Tab.AUDIO, R.drawable.ic_audio, R.string.nav_audio, tabWidth);
        addTab(tabs, SiteLinks.Tab.BOOKS, R.drawable.ic_books, R.string.nav_books, tabWidth);
        addTab(tabs, SiteLinks.Tab.VIDEO, R.drawable.ic_video, R.string.nav_video, tabWidth);
        addTab(tabs, SiteLinks.Tab.NOTIFICATIONS, R.drawable.ic_bell, R.string.alerts, tabWidth);
        addTab(tabs, SiteLinks.Tab.CHANNELS, R.drawable.ic_channels, R.string.nav_channels, tabWidth);
    }

    /**
     * Clicking a tab passes its enum name in lower case as the destination. For example,
     * NOTIFICATIONS becomes "notifications", which matches a showNative case, while AUDIO and
     * BOOKS fall through to its default branch.
     */
    private void addTab(final LinearLayout row, final SiteLinks.Tab tab,
            final int icon, final int label, final int width) {
        final LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // The description is set on the whole item and both children are hidden from
        // accessibility, so a screen reader announces each tab once.
        item.setContentDescription(getString(label));
        item.setMinimumWidth(dp(width));
        item.setFocusable(true);
        item.setOnClickListener(view -> showNative(tab.name().toLowerCase(Locale.ROOT)));

        final ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(image, new LinearLayout.LayoutParams(dp(23), dp(23)));
        final TextView text = new TextView(this);
        text.setText(label);
        NativeChrome.styleText(text, false);
        text.setTextSize(12);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        row.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // The image goes in at child 0 and the text at child 1, which is the order selectTab casts
        // to.
        navigation.put(tab, item);
    }

    /**
     * active may be null, for example for "search" or "library"; then no tab is shown as selected.
     */
    private void selectTab(final SiteLinks.Tab active) {
        for (final SiteLinks.Tab tab : SiteLinks.Tab.values()) {
            final LinearLayout item = navigation.get(tab);
            final boolean selected = tab == active;
            item.setSelected(selected);
            item.setBackground(NativeChrome.ripple(this, selected ? 0xffdde8de : Color.TRANSPARENT,
                    0x25375e47, 12));
            final int color = selected ? GREEN : NativeChrome.MUTED;
            ((ImageView) item.getChildAt(0)).setImageTintList(ColorStateList.valueOf(color));
            ((TextView) item.getChildAt(1)).setTextColor(color);
            if (selected) {
                // Scrolling is posted so the item has its laid-out size first. The isSelected
                // check skips the scroll if a later selectTab call has moved the selection in the
                // meantime.
                item.post(() -> {
                    if (item.isSelected()) {
                        item.requestRectangleOnScreen(
                                new Rect(0, 0, item.getWidth(), item.getHeight()), true);
                    }
                });
            }
        }
    }

    private void showWebBack(final boolean visible) {
        webBack.setVisibility(visible ? View.VISIBLE : View.GONE);
        brandMark.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showNative(final String destination) {
        showNative(destination, 0);
    }

    /**
     * Each call builds a new screen object for the destination and adds it to an emptied
     * nativeContainer. Nothing from the previous native view is kept.
     */
    private void showNative(final String destination,
            final long videoId) {
        hideVideo();
        // Leaving the web pauses every audio and video element on the page and then the WebView
        // itself. openSitePage resumes the WebView.
        if ("web".equals(section) && web != null) {
            web.evaluateJavascript(
                    "document.querySelectorAll('audio, video').forEach(function(player) { player.pause(); });",
                    null);
            web.onPause();
        }
        section = destination;
        showWebBack(false);
        webContainer.setVisibility(View.GONE);
        nativeContainer.setVisibility(View.VISIBLE);
        nativeContainer.removeAllViews();
        videoCatalog = null;
        final View view;
        switch (destination) {
            case "home":
                selectTab(SiteLinks.Tab.HOME);
                final LinearLayout home = new LinearLayout(this);
                home.setOrientation(LinearLayout.VERTICAL);
                // The home card's click opens the native radio section; the runnable given to
                // RadioScreen opens the radio site page instead.
                final RadioScreen homeRadioScreen = new RadioScreen(this, playback,
                        () -> openSitePage(SiteLinks.RADIO));
                final View radio = homeRadioScreen.homeCard(() -> showNative("radio"));
                final LinearLayout.LayoutParams radioLayout =
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                radioLayout.setMargins(dp(16), dp(12), dp(16), 0);
                home.addView(radio, radioLayout);
                home.addView(library.view("home"), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
                view = home;
                break;
            case "radio":
                selectTab(SiteLinks.Tab.RADIO);
                final RadioScreen radioScreen = new RadioScreen(this, playback,
                        () -> openSitePage(SiteLinks.RADIO));
                view = radioScreen.view();
                break;
            case "video":
                selectTab(SiteLinks.Tab.VIDEO);
                videoCatalog = new VideoCatalogScreen(this, playback);
                view = videoCatalog.view(videoId);
                // Records the requested id, which is 0 when the caller used the one-argument
                // overload.
                lastVideoId = videoId;
                break;
            case "notifications":
                selectTab(SiteLinks.Tab.NOTIFICATIONS);
                final NotificationInbox inbox = new NotificationInbox(this, this::openContent);
                view = inbox.view();
                break;
            case "channels":
                selectTab(SiteLinks.Tab.CHANNELS);
                final ChannelDirectory channels = new ChannelDirectory(this);
                view = channels.view();
                break;
            default:
                // Audio, books, search, library and any other destination are all handled by the
                // library view.
                selectTab("audio".equals(destination) ? SiteLinks.Tab.AUDIO
                        : "books".equals(destination) ? SiteLinks.Tab.BOOKS : null);
                view = library.view(destination);
                break;
        }
        nativeContainer.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * There are three cases. If this lesson is already playing, the full player opens. If there is
     * no saved position (0 or less), playback starts from the beginning. Otherwise a dialog offers
     * to resume at the saved position, start over, or cancel.
     */
    private void openLesson(final AppFeed.Entry entry, final Uri source) {
        if (playback.playing(entry.id)) {
            playback.showFullPlayer();
            return;
        }
        final long position = playback.position(entry.id);
        if (position <= 0) {
            playLessonFrom(entry, source, 0);
            return;
        }

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPaddingRelative(dp(20), dp(12), dp(20), dp(16));
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final TextView title = NativeChrome.heading(this);
        title.setText(R.string.lesson_start_choice);
        title.setTextColor(GREEN);
        title.setGravity(Gravity.START);
        NativeChrome.styleText(title, true);
        content.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The dialog is created before the choices are added, so each choice's lambda can dismiss
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        addLessonChoice(content, getString(R.string.lesson_resume_at, PlaybackUi.clock(position)),
                true, () -> {
                    dialog.dismiss();
                    playLessonFrom(entry, source, position);
                });
        addLessonChoice(content, getString(R.string.lesson_start_over), false, () -> {
            dialog.dismiss();
            playLessonFrom(entry, source, 0);
        });
        addLessonChoice(content, getString(R.string.app_cancel), false, dialog::dismiss);
        dialog.show();
        // Set after show() so the dialog's window lays out right to left.
        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    private void addLessonChoice(final LinearLayout content, final CharSequence label,
            final boolean primary, final Runnable action) {
        final Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(GREEN);
        // Sets the 48dp minimum through both the TextView and the View setter, since each keeps
        // its own minimum.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setGravity(Gravity.CENTER);
        NativeChrome.styleText(button, false);
        button.setBackground(NativeChrome.ripple(this, primary ? NativeChrome.GOLD : 0xffe8eee8,
                0x200a2a22, 12));
        // Removes the default press-elevation animation, leaving only the ripple.
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> action.run());
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(8);
        content.addView(button, params);
    }

    /**
     * Builds a playback queue from the entry's series. The chosen entry is added at the front if
     * the series list lacks it. It plays from the given source, and the others play from
     * library.mediaUri. Items with a null URI are skipped, and so is every non-file item when the
     * source is a local file. startAt is the chosen entry's index after that filtering. Example:
     * series A, B, C, with B chosen from a file; A has a file URI and C an https URI; the queue is
     * A, B, and startAt is 1.
     */
    private void playLessonFrom(final AppFeed.Entry entry, final Uri source, final long position) {
        final List<AppFeed.Entry> sourceItems = new ArrayList<>(library.seriesLessons(entry.seriesId));
        if (sourceItems.stream().noneMatch(item -> entry.id.equals(item.id))) {
            sourceItems.add(0, entry);
        }
        final AppFeed.Entry series = library.entry(entry.seriesId);
        int startAt = 0;
        final List<PlaybackUi.Lesson> lessons = new ArrayList<>();
        final boolean firstIsLocal = "file".equals(source.getScheme());
        for (final AppFeed.Entry item : sourceItems) {
            final boolean first = entry.id.equals(item.id);
            final Uri uri = first ? source : library.mediaUri(item);
            if (uri == null || firstIsLocal && !"file".equals(uri.getScheme())) {
                continue;
            }
            if (first) {
                startAt = lessons.size();
            }
            lessons.add(new PlaybackUi.Lesson(item, series, uri));
        }
        playback.playLessons(lessons, startAt, position);
    }

    private void openContent(final String url) {
        // Radio links open the native radio screen, not the site page.
        if (url != null && SiteLinks.tab(url) == SiteLinks.Tab.RADIO) {
            showNative("radio");
        } else {
            openSitePage(url);
        }
    }

    /**
     * The checks run in this order: video id, then article PDF, then any other PDF. Only the
     * remaining in-site pages reach the WebView.
     */
    private void openSitePage(final String page) {
        if (SiteLinks.action(page) != SiteLinks.Action.INSIDE) {
            return;
        }
        final long videoId = SiteLinks.videoId(page);
        if (videoId >= 0) {
            showNative("video", videoId);
            return;
        } else if (SiteLinks.isArticlePdf(page)) {
            downloadArticlePdf(page);
            return;
        } else if (SiteLinks.isPdf(page)) {
            PdfActivity.open(this, page);
            return;
        }
        if (web == null) {
            createWebView();
        }
        // returnSection, lastVideoId and webStart are recorded only when arriving from a native
        // section. Moving between web pages keeps them, so back still leads to the screen the web
        // visit began from.
        if (!"web".equals(section)) {
            returnSection = section;
            if (videoCatalog != null) {
                lastVideoId = videoCatalog.selectedId();
            }
            // Read before loadUrl, so webStart is the index the new page will take. An empty
            // history gives -1 + 1 = 0.
            webStart = web.copyBackForwardList().getCurrentIndex() + 1;
        }
        section = "web";
        showWebBack(true);
        nativeContainer.setVisibility(View.GONE);
        webContainer.setVisibility(View.VISIBLE);
        // Undoes the web.onPause() that showNative called when the user left the web.
        web.onResume();
        lastPage = page;
        selectTab(SiteLinks.tab(page));
        web.loadUrl(page);
    }

    private void downloadArticlePdf(final String page) {
        // The result toast uses the application context, which outlives this activity.
        final Context context = getApplicationContext();
        if (!SAVING_ARTICLE_PDFS.add(page)) {
            return;
        }
        // The title is read on the UI thread before the task starts; it is null when no WebView
        // exists.
        final String pageTitle = web == null ? null : web.getTitle();
        Toast.makeText(this, R.string.article_pdf_saving, Toast.LENGTH_SHORT).show();
        ARTICLE_PDF_DOWNLOADS.execute(() -> {
            int outcome;
            try {
                ArticlePdfs.download(context, page, pageTitle);
                outcome = R.string.article_pdf_saved;
            } catch (final IOException | RuntimeException ignored) {
                outcome = R.string.article_pdf_save_failed;
            } finally {
                // Runs whether the save succeeded or failed, so a later tap on the same page can
                // try again.
                SAVING_ARTICLE_PDFS.remove(page);
            }
            final int result = outcome;
            runOnUiThread(() -> {
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                // Refreshes the library only if the activity is still alive and the books or
                // library section is showing.
                if (!isDestroyed() && ("books".equals(section) || "library".equals(section))) {
                    library.refresh();
                }
            });
        });
    }

    /**
     * Reads the page, the type and the alert id; the namespaced id is preferred and "id" is the
     * fallback. It marks that alert read and strips those extras, so a later getIntent() carries
     * no page. For ACTION_VIEW without the extra, it uses the data URI and clears it. The result
     * of SiteLinks.alertLink may be null, and callers treat null as nothing to open.
     */
    private String consumePageIntent(final Intent intent) {
        if (intent == null) {
            return null;
        }
        String url = intent.getStringExtra(EXTRA_PAGE);
        final String type = intent.getStringExtra("type");
        final String alertId = intent.getStringExtra("mv.salafi.app.alert_id");
        NotificationInbox.markRead(this,
                alertId == null ? intent.getStringExtra("id") : alertId);
        intent.removeExtra(EXTRA_PAGE);
        intent.removeExtra("mv.salafi.app.alert_id");
        intent.removeExtra("id");
        intent.removeExtra("type");
        if (url == null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            url = intent.getDataString();
            intent.setData(null);
        }
        return SiteLinks.alertLink(type, url);
    }

    @Override protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // getIntent() now returns this newer intent.
        setIntent(intent);
        final String page = consumePageIntent(intent);
        if (page != null) {
            // A full-screen video is closed before the new page opens.
            hideVideo();
            openContent(page);
        }
    }

    @Override public void onRequestPermissionsResult(final int code,
            final String[] permissions, final int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // STORAGE_PERMISSION_REQUEST belongs to the video catalog's download permission. Every other
        // code goes to AlertPreferences.
        if (code == VideoDownloads.STORAGE_PERMISSION_REQUEST) {
            if (videoCatalog != null) {
                // An empty grants array, as happens when the request is cancelled, counts as
                // denied.
                videoCatalog.onDownloadPermissionResult(
                        grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
            }
            return;
        }
        AlertPreferences.permissionResult(this, code, grants);
    }

    /**
     * The WebView goes in at index 0 of webContainer, so the progress bar and error pane that
     * createOverlays added stay drawn above it.
     */
    @SuppressLint("SetJavaScriptEnabled") private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(PAPER);
        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        web.setWebViewClient(new SiteClient());
        web.setWebChromeClient(new PlaybackChrome());
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            // Article PDF URLs are dropped here. downloadArticlePdf is reached only through
            // openSitePage and shouldOverrideUrlLoading.
            if (SiteLinks.isArticlePdf(url)) {
                return;
            }
            // In-site PDFs, recognised by URL or by MIME type, open in PdfActivity. Everything
            // else goes to Downloads.file.
            if (SiteLinks.action(url) == SiteLinks.Action.INSIDE
                    && (SiteLinks.isPdf(url) || "application/pdf".equalsIgnoreCase(mime))) {
                PdfActivity.open(this, url);
            } else {
                Downloads.file(this, url, disposition, mime);
            }
        });
        webContainer.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * A 4dp progress bar at the top and a full-size error pane with a retry button, both inside
     * webContainer, so they only show within the web section.
     */
    private void createOverlays() {
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setContentDescription(getString(R.string.loading));
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        webContainer.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(4), Gravity.TOP));

        errorPane = new LinearLayout(this);
        errorPane.setOrientation(LinearLayout.VERTICAL);
        errorPane.setGravity(Gravity.CENTER);
        errorPane.setBackgroundColor(PAPER);
        errorPane.setPadding(dp(24), dp(16), dp(24), dp(24));
        final TextView title = new TextView(this);
        title.setText(R.string.offline_heading);
        title.setTextColor(GREEN);
        title.setTextSize(23);
        NativeChrome.styleText(title, true);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        errorPane.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        errorMessage = new TextView(this);
        errorMessage.setTextSize(16);
        NativeChrome.styleText(errorMessage, false);
        errorMessage.setTextColor(GREEN);
        errorMessage.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        body.setMargins(0, dp(12), 0, dp(16));
        errorPane.addView(errorMessage, body);
        final Button retry = new Button(this);
        retry.setText(R.string.retry);
        NativeChrome.styleText(retry, false);
        retry.setMinHeight(dp(48));
        retry.setOnClickListener(view -> {
            // Needed because onRenderProcessGone sets web to null.
            if (web == null) {
                createWebView();
            }
            prepareLoad();
            web.loadUrl(lastPage);
        });
        errorPane.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        errorPane.setVisibility(View.GONE);
        webContainer.addView(errorPane, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Clears the failed state, makes the WebView readable by accessibility again, and restarts the
     * progress bar at 0.
     */
    private void prepareLoad() {
        pageFailed = false;
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        errorPane.setVisibility(View.GONE);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
    }

    private void showFailure(final String page, final int message) {
        // lastPage changes only for in-site pages, so retry never loads an outside URL.
        if (SiteLinks.action(page) == SiteLinks.Action.INSIDE) {
            lastPage = page;
        }
        pageFailed = true;
        progress.setVisibility(View.GONE);
        if (web != null) {
            // Hides the page behind the error pane from accessibility, so a screen reader lands on
            // the error.
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        errorMessage.setText(message);
        errorPane.setVisibility(View.VISIBLE);
        errorPane.announceForAccessibility(
                getString(R.string.offline_heading) + ". " + getString(message));
    }

    private int dp(final int value) {
        return NativeChrome.dp(this, value);
    }

    /**
     * Back presses are handled in this order. A full-screen video closes. The web goes back while
     * its history index is above webStart. Leaving the web reopens returnSection. The video
     * catalog handles its own back, else home shows. Library-backed sections try library.back().
     * Any other section goes home. On home, the default behaviour runs.
     */
    @Override public void onBackPressed() {
        if (video != null) {
            hideVideo();
        } else if ("web".equals(section) && web != null && web.canGoBack()
                && web.copyBackForwardList().getCurrentIndex() > webStart) {
            prepareLoad();
            web.goBack();
        } else if ("web".equals(section)) {
            showNative(returnSection, lastVideoId);
        } else if ("video".equals(section)) {
            if (videoCatalog == null || !videoCatalog.back()) {
                showNative("home");
            }
        } else if (!"radio".equals(section) && !"notifications".equals(section)
                && !"channels".equals(section) && library.back()) {
            // The library handled the back press within its own screens.
        } else if (!"home".equals(section)) {
            showNative("home");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The saved video id is the catalog's current selection while the video section is showing,
     * otherwise lastVideoId.
     */
    @Override protected void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(LAST_PAGE, lastPage);
        state.putString(SECTION, section);
        state.putString(RETURN_SECTION, returnSection);
        state.putInt(WEB_START, webStart);
        state.putLong(VIDEO_ID, "video".equals(section) && videoCatalog != null
                ? videoCatalog.selectedId() : lastVideoId);
        // WebView state is not saved after a failure, so onCreate reloads lastPage instead of
        // restoring the error.
        if ("web".equals(section) && web != null && !pageFailed) {
            final Bundle webState = new Bundle();
            web.saveState(webState);
            state.putBundle(WEB_STATE, webState);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // playback.start here is paired with playback.stop in onStop.
        playback.start();
    }

    @Override protected void onStop() {
        playback.stop();
        super.onStop();
    }

    @Override protected void onPause() {
        super.onPause();
        if (web != null) {
            // Pauses the WebView in any section. onResume only resumes it in the web section,
            // because native sections keep it paused.
            web.onPause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        AlertPreferences.prepare(this);
        // Only home is refreshed on resume; the other sections are rebuilt whenever showNative
        // runs.
        if ("home".equals(section)) {
            library.refresh();
        }
        if (web != null && "web".equals(section)) {
            web.onResume();
        }
    }

    @Override public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs each time the window gains focus; what happens on later calls is left to
            // AlertPreferences.
            AlertPreferences.promptOnFirstLaunch(this);
        }
    }

    @Override protected void onDestroy() {
        // Any full-screen video is closed first, so its callback is told before the WebView is
        // destroyed.
        hideVideo();
        if (web != null) {
            web.stopLoading();
            webContainer.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Clears video and videoCallback before calling onCustomViewHidden. If that call leads back to
     * onHideCustomView, hideVideo finds video null and returns at once.
     */
    private void hideVideo() {
        if (video == null) {
            return;
        }
        final View closing = video;
        video = null;
        root.removeView(closing);
        root.setBackgroundColor(PAPER);
        shell.setVisibility(View.VISIBLE);
        setVideoBars(false);
        final WebChromeClient.CustomViewCallback closingCallback = videoCallback;
        videoCallback = null;
        if (closingCallback != null) {
            closingCallback.onCustomViewHidden();
        }
    }

    /**
     * On Android 11 and later, the insets controller hides the system bars, and a swipe shows them
     * briefly. Older versions use the immersive-sticky flags.
     */
    @SuppressWarnings("deprecation") private void setVideoBars(final boolean full) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insets = getWindow().getInsetsController();
            if (insets != null) {
                if (full) {
                    insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    insets.hide(WindowInsets.Type.systemBars());
                } else {
                    insets.show(WindowInsets.Type.systemBars());
                    insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
                }
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(full
                    ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private final class SiteClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(final WebView view,
                final WebResourceRequest request) {
            // Navigation inside frames is left to the WebView; only top-level navigation is
            // checked.
            if (!request.isForMainFrame()) {
                return false;
            }
            final String target = request.getUrl().toString();
            final SiteLinks.Action action = SiteLinks.action(target);
            if (action == SiteLinks.Action.INSIDE) {
                final long videoId = SiteLinks.videoId(target);
                // Video links open the native catalog at that video instead of loading in the
                // WebView.
                if (videoId >= 0) {
                    showNative("video", videoId);
                    return true;
                } else if (SiteLinks.isArticlePdf(target)) {
                    // Without a user gesture, an article PDF navigation is blocked and nothing is
                    // downloaded.
                    if (request.hasGesture()) {
                        downloadArticlePdf(target);
                    }
                    return true;
                }
                if (SiteLinks.isPdf(target)) {
                    PdfActivity.open(MainActivity.this, target);
                    return true;
                }
                return false;
            }
            // Outside URLs never load in the WebView. They go to Downloads.outside only after a
            // user gesture, or for a BROWSER redirect; otherwise they are dropped.
            if (request.hasGesture()
                    || action == SiteLinks.Action.BROWSER && request.isRedirect()) {
                Downloads.outside(MainActivity.this, target, action);
            }
            return true;
        }

        @Override public void onPageStarted(final WebView view, final String url,
                final Bitmap favicon) {
            // Checked again here in case an outside page starts anyway. The load is stopped, and
            // lastPage keeps the last in-site page for retry.
            if (SiteLinks.action(url) != SiteLinks.Action.INSIDE) {
                view.stopLoading();
                showFailure(lastPage, R.string.untrusted_body);
                return;
            }
            lastPage = url;
            selectTab(SiteLinks.tab(url));
            prepareLoad();
        }

        @Override public WebResourceResponse shouldInterceptRequest(final WebView view,
                final WebResourceRequest request) {
            // Runs on a WebView worker thread. Main-frame requests for URLs that are not INSIDE
            // get an empty 403 response; subresources load normally.
            if (!request.isForMainFrame()
                    || SiteLinks.action(request.getUrl().toString()) == SiteLinks.Action.INSIDE) {
                return null;
            }
            return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                    Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
        }

        @Override public void onPageFinished(final WebView view, final String url) {
            progress.setVisibility(View.GONE);
            // The script is injected only when the load did not fail, the URL is still the
            // WebView's current page, and that page is in-site.
            if (!pageFailed && url.equals(view.getUrl())
                    && SiteLinks.action(url) == SiteLinks.Action.INSIDE) {
                view.evaluateJavascript(EMBEDDED_ARTICLE, null);
            }
        }

        @Override public void onReceivedError(final WebView view, final WebResourceRequest request,
                final WebResourceError error) {
            // Errors in subresources are ignored; only a main-frame failure shows the error pane.
            if (request.isForMainFrame()) {
                showFailure(request.getUrl().toString(), R.string.offline_body);
            }
        }

        @Override public void onReceivedHttpError(final WebView view,
                final WebResourceRequest request, final WebResourceResponse response) {
            // Only 5xx main-frame responses show the pane; 4xx pages render as the server sent
            // them.
            if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                showFailure(request.getUrl().toString(), R.string.server_body);
            }
        }

        @Override public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                final SslError error) {
            // Every certificate error cancels the load. The pane shows only when the failing URL
            // is the page being loaded, which onPageStarted stored in lastPage.
            handler.cancel();
            if (lastPage.equals(error.getUrl())) {
                showFailure(error.getUrl(), R.string.ssl_body);
            }
        }

        /**
         * Returning true keeps the app running. The dead WebView is destroyed and never reused,
         * and web stays null until retry or the next site page creates a new one. Its history goes
         * with it, so webStart starts again at 0 for the new WebView.
         */
        @Override public boolean onRenderProcessGone(final WebView view,
                final RenderProcessGoneDetail detail) {
            // Closes any full-screen view from the dead page before the WebView is removed.
            hideVideo();
            webContainer.removeView(view);
            view.destroy();
            web = null;
            webStart = 0;
            showFailure(lastPage, R.string.offline_body);
            return true;
        }
    }

    private final class PlaybackChrome extends WebChromeClient {
        @Override public void onProgressChanged(final WebView view, final int value) {
            // While a failure is showing, progress updates are ignored, so the bar does not
            // reappear over the error pane.
            if (!pageFailed) {
                progress.setProgress(value);
                progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
            }
        }

        @Override public void onShowCustomView(final View view,
                final CustomViewCallback callback) {
            // A second full-screen request while one is showing is refused at once through its own
            // callback.
            if (video != null) {
                callback.onCustomViewHidden();
                return;
            }
            video = view;
            videoCallback = callback;
            // A view can have only one parent, so it is detached before being added to root.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // INVISIBLE rather than GONE keeps the shell's layout in place while the video covers
            // it.
            shell.setVisibility(View.INVISIBLE);
            root.setBackgroundColor(Color.BLACK);
            root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            setVideoBars(true);
        }

        @Override public void onHideCustomView() {
            hideVideo();
        }
    }
}
