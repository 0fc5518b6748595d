/*
 * Exercises the in-app web view and outside links with Robolectric's shadows. Pages are reached
 * through the radio tab's website button or through VIEW intents. The tests call the web view's
 * client and chrome client directly, as the engine would. They then check the intents started,
 * toasts, download requests and what the screen shows. One test stops the site server and restarts
 * it in a finally block so later tests find it running.
 */
package mv.salafi.app;

import static mv.salafi.app.Host.click;
import static mv.salafi.app.Host.containing;
import static mv.salafi.app.Host.described;
import static mv.salafi.app.Host.shows;
import static mv.salafi.app.Host.string;
import static mv.salafi.app.Host.text;
import static mv.salafi.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;

import mv.salafi.stubs.SiteServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * HostDownloads serves as the download manager's shadow, so a web download's request can be read
 * back by id.
 */
@Config(shadows = HostDownloads.class)
public class WebTest extends AppTest {
    /**
     * An in-site page, used for in-place loads, the error panes and the PDF flag.
     */
    private static final String ARTICLE = "https://portal.example/articles/praying-on-time";

    @Test
    public void sitePagesFollowTheLinkRulesAndRecoverFromErrors() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        // The radio screen's website button opens the live page in the app.
        click(described(root, string(R.string.nav_radio)));
        click(text(root, string(R.string.media_radio_open_website)));
        WebView web = Host.web(root);
        assertEquals(SiteLinks.RADIO, shadowOf(web).getLastLoadedUrl());
        // The web view commits each page it loads to its history.
        shadowOf(web).pushEntryToHistory(SiteLinks.RADIO);
        // The calls below go straight to the client the app installed; a true result means the app
        // took the link and started an intent, read back with getNextStartedActivity.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Outside links go to the browser, the dialler and mail; in-site pages load in place.
        assertTrue(client.shouldOverrideUrlLoading(web, tap("https://example.org/page")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, tap("tel:+9603001234")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, tap("mailto:office@portal.example")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        // False leaves the in-site article for the web view to load itself.
        assertFalse(client.shouldOverrideUrlLoading(web, tap(ARTICLE)));
        shadowOf(web).pushEntryToHistory(ARTICLE);
        client.onPageStarted(web, ARTICLE, null);

        // A file link goes to the download manager.
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/files/notes.zip",
                "agent", "attachment; filename=notes.zip", "application/zip", 100);
        HostDownloads downloads = Shadow.extract(main.getSystemService(DownloadManager.class));
        // The first request this download manager records gets id 1.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(1));
        assertEquals("https://portal.example/files/notes.zip", request.getUri().toString());
        assertEquals(string(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // Back walks the page history, then returns to the screen the visit began on.
        main.onBackPressed();
        // History holds the radio page and then the article, and the first back returns to index
        // 0. The second back has no earlier page, so it leaves the web view for the radio screen.
        assertEquals(0, web.copyBackForwardList().getCurrentIndex());
        main.onBackPressed();
        assertEquals(0, web.copyBackForwardList().getCurrentIndex());
        assertTrue(shows(root, string(R.string.media_radio_open_website)));

        // A failed main-frame load, and a 5xx, show the error pane; retry reloads the page.
        click(text(root, string(R.string.media_radio_open_website)));
        // Reopening the website loads the radio page, and the error then arrives for the article.
        client.onReceivedError(web, tap(ARTICLE), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        // A host lookup failure shows the offline pane, and the 503 that follows switches to the
        // server pane.
        assertTrue(shows(root, string(R.string.offline_body)));
        client.onReceivedHttpError(web, tap(ARTICLE), new WebResourceResponse("text/html", "utf-8",
                503, "Unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        assertTrue(shows(root, string(R.string.server_body)));
        click(text(root, string(R.string.retry)));
        // Retry hides the pane and loads the article that failed, not the page opened last.
        assertFalse(shows(root, string(R.string.server_body)));
        assertEquals(ARTICLE, shadowOf(web).getLastLoadedUrl());

        // A page's video goes full screen, and back leaves full screen first.
        View player = new View(main);
        boolean[] hidden = {false};
        // The callback records whether the app asked the page to leave full screen.
        shadowOf(web).getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        assertTrue(player.isAttachedToWindow());
        main.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(player.isAttachedToWindow());
        // Back only left full screen; the page stays on the article.
        assertEquals(ARTICLE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void libraryFallbackOpensTheSite() {
        // With the server down, the library refresh fails; finally restarts it so later tests find
        // it.
        SiteServer.stop();
        try {
            View root = Host.launch().getWindow().getDecorView();
            waitFor("fallback", () -> shows(root, string(R.string.library_refresh_failed)));
            click(text(root, string(R.string.library_browse_site)));
            assertEquals(SiteLinks.HOME, shadowOf(Host.web(root)).getLastLoadedUrl());
        } finally {
            SiteServer.start();
        }
    }

    @Test
    public void linksFromOutsideOpenTheirScreens() {
        // Each open builds a new MainActivity from a VIEW intent; an article link shows that page
        // in the web view, and the radio link opens the radio screen.
        MainActivity page = open(ARTICLE);
        assertEquals(ARTICLE, shadowOf(Host.web(page.getWindow().getDecorView())).getLastLoadedUrl());
        View live = open(SiteLinks.RADIO).getWindow().getDecorView();
        assertTrue(shows(live, string(R.string.media_radio_open_website)));

        // A shared video without its own link comes back as the site's video page.
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        click(described(root, string(R.string.nav_video)));
        waitFor("videos", () -> shows(root, string(R.string.videos_more)));
        // The video is on the second page of the list, so the test loads more first.
        click(text(root, string(R.string.videos_more)));
        waitFor("page 2", () -> shows(root, "Questions and Answers"));
        click(text(root, "Questions and Answers"));
        waitFor("detail", () -> text(root, string(R.string.videos_share)) != null);
        click(text(root, string(R.string.videos_share)));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing starts a chooser, and the link is the text of the intent it wraps.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        View video = open(shared).getWindow().getDecorView();
        waitFor("video detail", () -> shows(video, "Questions and Answers")
                && shows(video, string(R.string.videos_play)));
    }

    @Test
    public void articlePdfIsSavedListedSharedAndRemoved() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        click(described(root, string(R.string.nav_radio)));
        click(text(root, string(R.string.media_radio_open_website)));
        WebView web = Host.web(root);
        // The PDF flag is intercepted and saved by the app, first with a saving toast and later a
        // saved one.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap(ARTICLE + "?articlepdf=1")));
        assertEquals(string(R.string.article_pdf_saving), ShadowToast.getTextOfLatestToast());
        waitFor("saved", () -> string(R.string.article_pdf_saved).equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(main.getFilesDir(), "article-pdfs/salafi-article-108.pdf");
        assertTrue(file.isFile());

        click(described(root, string(R.string.nav_books)));
        click(text(root, string(R.string.article_pdf_library)));
        assertTrue(shows(root, "Praying on Time"));
        click(text(root, string(R.string.article_pdf_share)));
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI under the app's own authority, not as a file
        // path.
        assertEquals("content", shared.getScheme());
        assertEquals("mv.salafi.app.article-pdfs", shared.getAuthority());
        click(text(root, string(R.string.article_pdf_remove)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Host.idle is called before the checks so that the removal can finish.
        Host.idle();
        assertFalse(file.exists());
        assertFalse(shows(root, "Praying on Time"));
    }

    @Test
    public void channelCardsOpenTheirLinksOutside() {
        MainActivity main = Host.launch();
        View root = main.getWindow().getDecorView();
        click(described(root, string(R.string.nav_channels)));
        for (String name : new String[] {"Example Radio", "Example Community", "Example Library",
                "Example Benefits", "Facebook", "Instagram"}) {
            click(text(root, name));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Every card leads outside the site, so its link classifies as browser.
            assertEquals(SiteLinks.Action.BROWSER, SiteLinks.action(intent.getDataString()));
        }
        // With no intent left over, each click is shown to have started exactly one.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Starts the app from a VIEW intent for this link, as a browser or another app would. */
    private static MainActivity open(String url) {
        Host.prepare();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    /** A main-frame navigation the reader started by tapping a link. */
    static WebResourceRequest tap(String url) {
        // The main-frame and gesture flags are set, so the app treats each call as the reader
        // tapping a page link; the error pane in particular applies to main-frame loads.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
