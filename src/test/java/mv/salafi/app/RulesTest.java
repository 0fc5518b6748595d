/*
 * Checks the app's rules on fixed inputs: how links are classified and rewritten, how catalog
 * entries are cleaned, when playback counts as a listen or a view, where PDF pages are placed, and
 * when a downloaded response may be saved. Each test calls the code directly with literal values
 * and asserts exact results. Only the last test writes files, under the app's files directory.
 */
package mv.salafi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: links, catalog entries, counting, layout, files. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Host matching ignores case and accepts a www prefix and an explicit 443; any other port,
     * user info or plain http is blocked. Tel links need a number form, and javascript is blocked.
     */
    @Test
    public void linksOpenInsideOnlyOnTheSiteHostAndPort() {
        assertEquals(SiteLinks.Action.INSIDE, SiteLinks.action("https://PORTAL.example/a"));
        assertEquals(SiteLinks.Action.INSIDE, SiteLinks.action("https://www.portal.example:443/a"));
        assertEquals(SiteLinks.Action.BLOCK, SiteLinks.action("https://portal.example:8443/a"));
        assertEquals(SiteLinks.Action.BLOCK, SiteLinks.action("https://user@portal.example/a"));
        assertEquals(SiteLinks.Action.BLOCK, SiteLinks.action("http://portal.example/a"));
        assertEquals(SiteLinks.Action.BROWSER, SiteLinks.action("https://example.org/"));
        assertEquals(SiteLinks.Action.PHONE, SiteLinks.action("tel:+960-300"));
        assertEquals(SiteLinks.Action.BLOCK, SiteLinks.action("tel:call-me"));
        assertEquals(SiteLinks.Action.EMAIL, SiteLinks.action("mailto:a@b.example"));
        assertEquals(SiteLinks.Action.BLOCK, SiteLinks.action("javascript:alert(1)"));
    }

    @Test
    public void linksPickTheirTabAndVideo() {
        // Path matching ignores case but needs the whole segment: /LIVE/now picks the radio tab
        // and /lives does not, and the same path on another host stays on home.
        assertEquals(SiteLinks.Tab.RADIO, SiteLinks.tab("https://portal.example/LIVE/now"));
        assertEquals(SiteLinks.Tab.HOME, SiteLinks.tab("https://portal.example/lives"));
        assertEquals(SiteLinks.Tab.BOOKS, SiteLinks.tab(SiteLinks.BOOKS + "/x"));
        assertEquals(SiteLinks.Tab.HOME, SiteLinks.tab("https://example.org/live"));
        assertEquals(SiteLinks.Tab.VIDEO, SiteLinks.tab(SiteLinks.VIDEO));
        assertEquals(12L, SiteLinks.videoId("https://portal.example/video/12/"));
        // Ids are refused as -1 when they have a leading zero or are past Long.MAX_VALUE, which
        // the 19 nines exceed.
        assertEquals(-1L, SiteLinks.videoId("https://portal.example/video/012"));
        assertEquals(-1L, SiteLinks.videoId("https://portal.example/video/9999999999999999999"));
        assertEquals(-1L, SiteLinks.videoId("https://example.org/video/12"));
        // A radio alert maps to the radio page whatever link it carries.
        assertEquals(SiteLinks.RADIO, SiteLinks.alertLink("radio", "https://portal.example/a"));
        assertEquals("https://portal.example/a", SiteLinks.notificationLink("/a"));
        // Site-relative paths are resolved against the site, but a scheme-relative //host link is
        // refused as null.
        assertNull(SiteLinks.notificationLink("//example.org/a"));
    }

    @Test
    public void articlePdfLinksNeedExactlyOneFlag() {
        // The flag must appear exactly once with value 1, on a site URL.
        assertTrue(SiteLinks.isArticlePdf("https://portal.example/a?x=1&articlepdf=1"));
        assertFalse(SiteLinks.isArticlePdf("https://portal.example/a?articlepdf=1&articlepdf=1"));
        assertFalse(SiteLinks.isArticlePdf("https://portal.example/a?articlepdf=2"));
        assertFalse(SiteLinks.isArticlePdf("https://example.org/a?articlepdf=1"));
        assertTrue(SiteLinks.isPdf("https://portal.example/files/A.PDF"));
    }

    @Test
    public void downloadNamesAreSafe() {
        // Slash and colon become underscores, and a name of only dots falls back to a fixed name.
        assertEquals("a_b_c.pdf", SiteLinks.downloadName("a/b:c.pdf"));
        assertEquals("salafi-download", SiteLinks.downloadName("..."));
        String longName = "x".repeat(194) + ".pdf";
        // 198 characters are cut to 160 before the extension, which is kept.
        assertEquals("x".repeat(160) + ".pdf", SiteLinks.downloadName(longName));
        assertTrue(VideoDownloads.isDownloadable("https://portal.example/v.MP4?x=1"));
        // A query string is allowed but a fragment is not, and only https counts.
        assertFalse(VideoDownloads.isDownloadable("https://portal.example/v.mp4#part"));
        assertFalse(VideoDownloads.isDownloadable("http://portal.example/v.mp4"));
        // The title is cut to 140 UTF-8 bytes without splitting a character.
        String name = VideoDownloads.destinationName(7, "ދ".repeat(100), "token123");
        // Each of these characters takes two UTF-8 bytes, so 100 of them make 200 bytes and 70 fit
        // in 140.
        assertEquals("ދ".repeat(70) + " - Salafi-7-token123.mp4", name);
    }

    @Test
    public void catalogEntriesAreChecked() throws Exception {
        // Entries come back null for an id with a space, the video type, or a blank title.
        assertNull(AppFeed.Entry.from(new JSONObject("{\"id\":\"a b\",\"type\":\"book\",\"title\":\"T\"}")));
        assertNull(AppFeed.Entry.from(new JSONObject("{\"id\":\"a\",\"type\":\"video\",\"title\":\"T\"}")));
        assertNull(AppFeed.Entry.from(new JSONObject("{\"id\":\"a\",\"type\":\"book\",\"title\":\" \"}")));
        AppFeed.Entry entry = AppFeed.Entry.from(new JSONObject("{\"id\":\"lesson-1\",\"type\":\"lesson\","
                + "\"title\":\"Lesson\",\"url\":\"https://example.org/x\",\"pdfUrl\":\"/files/a.pdf\","
                + "\"mediaUrl\":\"http://portal.example/a.wav\",\"sequence\":-3}"));
        // Other bad fields are cleaned rather than dropped: an off-site url and an http media URL
        // become empty, a relative PDF path is made absolute on the site, and a negative sequence
        // becomes 0.
        assertEquals("", entry.url);
        assertEquals("https://portal.example/files/a.pdf", entry.pdfUrl);
        assertEquals("", entry.mediaUrl);
        assertEquals(0, entry.sequence);
        AppFeed.Entry stream = AppFeed.Entry.from(new JSONObject("{\"id\":\"s\",\"type\":\"lesson\","
                + "\"title\":\"Live\",\"mediaUrl\":\"https://portal.example/live/index.M3U8\"}"));
        // A stream's .M3U8 URL, here in upper case, is not a recorded download.
        assertFalse(stream.recordedDownload());
        // Search text is trimmed and lower-cased, and the tab becomes a single space.
        assertEquals("salah times", AppFeed.searchText("  SALAH\tTimes "));
    }

    @Test
    public void listeningCountsOnlyRealPlayback() {
        List<String> qualified = new ArrayList<>();
        LessonListenProgress progress = new LessonListenProgress((id, ms) -> qualified.add(id));
        // The second and third arguments are media position and clock time in ms and the fourth is
        // the speed; this first sample only sets the baseline.
        progress.sample("lesson-1", 0, 0, 1f, true);
        // A seek forward earns nothing.
        progress.sample("lesson-1", 30_000, 1_000, 1f, true);
        // At double speed, two seconds of lesson take one second of clock and earn one.
        progress.sample("lesson-1", 30_000, 1_000, 2f, true);
        for (int second = 1; second <= 10; second++) {
            assertTrue(qualified.isEmpty());
            // Each pass adds 2 000 ms of lesson and 1 000 ms of clock at 2x, one earned second;
            // the isEmpty check before each sample shows the listen is reported on the tenth pass,
            // not before.
            progress.sample("lesson-1", 30_000 + second * 2_000, 1_000 + second * 1_000, 2f, true);
        }
        assertEquals(List.of("lesson-1"), qualified);
        // A lesson that has qualified is not reported again.
        progress.sample("lesson-1", 60_000, 20_000, 1f, true);
        assertEquals(1, qualified.size());
        progress.sample("lesson-01", 0, 0, 1f, true);
        progress.sample("lesson-01", 15_000, 15_000, 1f, true);
        // For lesson-01, 15 s of position arriving in a single sample adds no report.
        assertEquals(1, qualified.size());
    }

    @Test
    public void shortVideosCountWhenWatchedToTheEnd() {
        List<Long> views = new ArrayList<>();
        VideoViewProgress progress = new VideoViewProgress((id, watched, duration, isShort) -> views.add(id));
        // The sixth and seventh arguments are duration and the short flag. 3 900 ms of a 4 000 ms
        // short counts as the end, and the id is read from video-5 as 5.
        progress.sample("video-5", 0, 0, 1f, true, 4_000, true);
        progress.sample("video-5", 3_900, 3_900, 1f, true, 4_000, true);
        assertEquals(List.of(5L), views);
        // A jump into the middle closes the short path.
        VideoViewProgress jumped = new VideoViewProgress((id, watched, duration, isShort) -> views.add(id));
        jumped.sample("video-6", 0, 0, 1f, true, 4_000, true);
        jumped.discontinuity("video-6", 2_000, 100, 1f, true);
        jumped.sample("video-6", 3_950, 2_050, 1f, true, 4_000, true);
        // After the jump, reaching 3 950 ms adds no second view.
        assertEquals(1, views.size());
    }

    @Test
    public void pdfPagesAreFoundByPosition() {
        // The asserts fit pages 100 wide, with heights 1.5 and 0.5 times that, and 8 units of
        // margin and gap. Page 0 spans 8 to 158, page 1 spans 166 to 216, and 8 more below gives
        // 224. So 191 is 25 into page 1's 50, a fraction of 0.5.
        PdfPageLayout layout = new PdfPageLayout(new float[] {1.5f, 0.5f}, 100, 8);
        assertEquals(0, layout.pageAt(0));
        assertEquals(0, layout.pageAt(157));
        assertEquals(1, layout.pageAt(166));
        assertEquals(0.5f, layout.fractionAt(1, 191), 0.001f);
        assertEquals(191f, layout.position(1, 0.5f), 0.001f);
        assertEquals(224, layout.contentHeight(1f, 10));
    }

    @Test
    public void savedFilesMustBeCompleteAndOfTheRightKind() throws Exception {
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "checks");
        File output = new File(directory, "out.pdf");
        // Refused in turn: a body over the byte limit, a non-PDF content type, a body without the
        // %PDF start, and a declared length of 50 that the 13-byte body never reaches.
        expectRefused(response("application/pdf", 200, "%PDF-1.4 body"), output, 10);
        expectRefused(response("text/html", -1, "%PDF-1.4 body"), output, 1000);
        expectRefused(response("application/pdf", -1, "<html>"), output, 1000);
        expectRefused(response("application/pdf", 50, "%PDF-1.4 body"), output, 1000);
        // Parameters after the type are allowed; the saved file is 13 bytes and the directory ends
        // up holding only it.
        LibraryStorage.saveResponse(response("application/pdf; charset=x", 13, "%PDF-1.4 body"),
                output, true, 1000, (done, total) -> { });
        assertEquals(13, output.length());
        assertEquals(1, directory.list().length);
    }

    /**
     * Each refusal must throw IOException and leave neither the output nor any other file in the
     * directory.
     */
    private static void expectRefused(HttpURLConnection response, File output, long maximum) {
        try {
            LibraryStorage.saveResponse(response, output, true, maximum, (done, total) -> { });
            fail("saved");
        } catch (IOException expected) {
            assertFalse(output.exists());
            assertEquals(0, output.getParentFile().list().length);
        }
    }

    /**
     * A length of -1 means unknown, and ISO-8859-1 maps each character to one byte, so the body's
     * byte length equals its character count.
     */
    private static HttpURLConnection response(String type, long length, String body) throws Exception {
        return new HttpURLConnection(new URL("https://portal.example/a.pdf")) {
            @Override public String getContentType() { return type; }
            @Override public long getContentLengthLong() { return length; }
            @Override public InputStream getInputStream() {
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1));
            }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
    }
}
