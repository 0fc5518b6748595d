/*
 * Builds an Android screen, entirely in code, that pages through a video catalog as tappable cards
 * and switches the same scroll container to a single-video detail view with play, download and
 * share actions. view() creates the ScrollView, and attaching it to a window registers a
 * view-count observer and shows either the list or a preselected detail; detaching unregisters it
 * and invalidates pending work. A generation counter, raised on every layout reset and on detach,
 * is captured by each asynchronous catalog or download callback so replies for a screen no longer
 * shown are dropped. Loaded videos, the page counter and the list scroll position survive trips to
 * the detail view, so returning rebuilds cards from memory instead of refetching.
 */
package mv.salafi.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/** Video catalog with paged cards, a detail view, view counts and download state. */
final class VideoCatalogScreen {
    private final Activity activity;
    private final VideoCatalog catalog;
    private final VideoDownloads downloads;
    private final PlaybackUi playback;
    /**
     * Loaded videos in page order; videoIds guards against a video that reappears on a later page
     * being added twice.
     */
    private final List<VideoCatalog.Video> videos = new ArrayList<>();
    private final Set<Long> videoIds = new HashSet<>();
    /**
     * Count labels currently on screen by video id, cleared on every layout reset so live updates
     * only reach visible labels; counts keeps the highest view count seen per id across rebuilds.
     */
    private final Map<Long, TextView> countViews = new HashMap<>();
    private final Map<Long, Long> counts = new HashMap<>();
    /**
     * Held in fields so the same instances reach addViewObserver/removeViewObserver and
     * postDelayed/removeCallbacks; a fresh method reference would be a different object and would
     * not be removed.
     */
    private final BiConsumer<Long, Long> countObserver = this::updateCount;
    private final Runnable pollDownload = this::checkDownload;

    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout cards;
    private LinearLayout footer;
    private Button downloadButton;
    private TextView downloadStatus;
    /**
     * displayedVideo is non-null only while a detail view's action row exists; legacyDownload is
     * the video waiting on the storage permission answer.
     */
    private VideoCatalog.Video displayedVideo;
    private VideoCatalog.Video legacyDownload;
    /**
     * selected is 0 for the list, otherwise the id of the video in the detail view.
     */
    private long selected;
    /**
     * nextPage counts pages already loaded, so the next request asks for nextPage + 1;
     * listPosition is the list's scroll Y saved when a card is tapped.
     */
    private int nextPage, generation, listPosition;
    private boolean requestRunning, failed, exhausted;

    private static final int RIPPLE = 0x29436D59;
    private static final int CARD = 0xFFFFFDF7;
    private static final int WASH = 0xFFE6EEE7;
    /**
     * Interval between download status re-checks while a download is waiting or running.
     */
    private static final long DOWNLOAD_POLL_MS = 1250L;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale.ROOT)
            .withZone(ZoneId.of("Indian/Maldives"));

    VideoCatalogScreen(Activity activity, PlaybackUi playback) {
        this.activity = activity;
        this.playback = playback;
        catalog = VideoCatalog.get(activity);
        downloads = new VideoDownloads(activity.getApplicationContext());
    }

    View view() { return view(0L); }

    /**
     * Each call creates a new ScrollView; nothing is filled in until it is attached, and
     * re-attaching rebuilds whichever of list or detail the selected field names at that moment.
     */
    View view(long selected) {
        this.selected = selected;
        scroll = new ScrollView(activity);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        scroll.setBackgroundColor(NativeChrome.PAPER);
        scroll.setFillViewport(true);
        content = column();
        content.setPaddingRelative(dp(14), dp(14), dp(14), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                catalog.addViewObserver(countObserver);
                if (VideoCatalogScreen.this.selected > 0) loadDetail(VideoCatalogScreen.this.selected);
                else showCatalog();
            }

            @Override public void onViewDetachedFromWindow(View view) {
                catalog.removeViewObserver(countObserver);
                // Raising the generation makes every callback still in flight discard its result;
                // clearing requestRunning lets the next attach start a new page request.
                generation++;
                requestRunning = false;
                scroll.removeCallbacks(pollDownload);
            }
        });
        return scroll;
    }

    long selectedId() {
        return selected;
    }

    /**
     * Returns false on the list so the caller can handle back itself; from a detail view it
     * returns to the list.
     */
    boolean back() {
        if (selected == 0) return false;
        showCatalog();
        return true;
    }

    /**
     * Rebuilds the list from the videos already held, then restores the saved scroll position.
     */
    private void showCatalog() {
        int token = resetLayout(0L);
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(heading(R.string.nav_video), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        titleRow.addView(action(R.string.videos_refresh, false, this::refresh));
        content.addView(titleRow, matchWidth());

        cards = column();
        add(content, cards, 12);
        footer = column();
        add(content, footer, 8);
        for (VideoCatalog.Video video : videos) addCard(video);
        renderFooter();
        // Only an empty, non-failed list fetches automatically; later pages wait for the "more"
        // button and failures wait for retry.
        if (nextPage == 0 && !failed) loadPage();
        // Posted so the scroll happens after layout gives the cards height; the token check skips
        // it if the user has already opened a detail view.
        scroll.post(() -> {
            if (token == generation) scroll.scrollTo(0, listPosition);
        });
    }

    /**
     * Forgets every loaded page and the saved scroll position so showCatalog starts over from page
     * 1.
     */
    private void refresh() {
        videos.clear();
        videoIds.clear();
        nextPage = 0;
        listPosition = 0;
        failed = false;
        exhausted = false;
        showCatalog();
    }

    /**
     * Clearing requestRunning lets a new load start at once; any request still outstanding is
     * ignored because its captured token no longer matches the returned generation.
     */
    private int resetLayout(long selectedVideo) {
        selected = selectedVideo;
        requestRunning = false;
        content.removeAllViews();
        countViews.clear();
        scroll.removeCallbacks(pollDownload);
        displayedVideo = null;
        return ++generation;
    }

    private void loadPage() {
        if (requestRunning || exhausted) return;
        requestRunning = true;
        failed = false;
        renderFooter();
        int token = generation;
        // Pages are 1-based: with nextPage 0 this asks for page 1, and a successful reply makes
        // nextPage 1.
        catalog.list(nextPage + 1, page -> {
            if (token != generation) return;
            requestRunning = false;
            // A null page marks failure without advancing nextPage, so retry asks for the same
            // page again.
            if (page == null) failed = true;
            else {
                nextPage++;
                exhausted = !page.hasMore;
                for (VideoCatalog.Video video : page.videos) {
                    // Counts are recorded even for duplicates so the highest figure still wins.
                    rememberCount(video);
                    if (videoIds.add(video.id)) {
                        videos.add(video);
                        addCard(video);
                    }
                }
            }
            renderFooter();
        });
    }

    /**
     * Precedence is loading, then failure with retry, then the empty message, then "more"; an
     * exhausted non-empty list, or an idle list with no page loaded, shows no footer.
     */
    private void renderFooter() {
        footer.removeAllViews();
        if (requestRunning) addStatus(footer, R.string.loading);
        else if (failed) {
            addStatus(footer, R.string.videos_load_failed);
            add(footer, action(R.string.retry, false, this::loadPage), 5);
        } else if (exhausted && videos.isEmpty()) addStatus(footer, R.string.videos_empty);
        else if (nextPage > 0 && !exhausted) {
            add(footer, action(R.string.videos_more, false, this::loadPage), 0);
        }
    }

    private void addCard(VideoCatalog.Video video) {
        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPaddingRelative(dp(11), dp(11), dp(11), dp(11));
        card.setBackground(NativeChrome.ripple(activity, CARD, RIPPLE, 17));
        card.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) card.setScreenReaderFocusable(true);
        card.setOnClickListener(view -> {
            // Saved so showCatalog can return the list to this spot.
            listPosition = scroll.getScrollY();
            loadDetail(video.id);
        });
        // Poster width is 88 dp when the screen is under 355 dp wide, otherwise 107 dp.
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                dp(activity.getResources().getConfiguration().screenWidthDp < 355 ? 88 : 107), dp(68));
        posterParams.setMarginEnd(dp(12));
        card.addView(poster(video, true), posterParams);
        LinearLayout text = column();
        TextView title = label(video.title, 19, NativeChrome.GREEN, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title, matchWidth());
        metadata(text, video, 4);
        card.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        add(cards, card, 8);
    }

    /**
     * Replaces the content with a back button and a loading message, then fills the body when the
     * detail reply arrives.
     */
    private void loadDetail(long id) {
        int token = resetLayout(id);
        scroll.scrollTo(0, 0);
        content.addView(action(R.string.app_back, false, this::showCatalog));
        LinearLayout body = column();
        add(content, body, 12);
        addStatus(body, R.string.loading);
        catalog.detail(id, video -> {
            if (token != generation) return;
            body.removeAllViews();
            // A reply for a different id is treated like a failure.
            if (video == null || video.id != id) {
                addStatus(body, R.string.videos_detail_failed);
                add(body, action(R.string.retry, false, () -> loadDetail(id)), 8);
                return;
            }
            renderDetail(body, video);
        });
    }

    private void renderDetail(LinearLayout body, VideoCatalog.Video video) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(CARD);
        panel.setCornerRadius(dp(17));
        panel.setStroke(dp(1), NativeChrome.LINE);
        body.setBackground(panel);
        body.setPaddingRelative(dp(12), dp(12), dp(12), dp(16));
        FrameLayout poster = poster(video, false);
        poster.setFocusable(true);
        poster.setContentDescription(activity.getString(R.string.videos_play_title, video.title));
        poster.setOnClickListener(view -> playback.playVideo(video));
        // Height is a 16:9 share of the screen width less 52 dp, clamped to 130–290 dp: 411 dp
        // gives 359 × 9 / 16 = 201 dp, and 300 dp gives 139 dp.
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                dp(Math.min(290, Math.max(130, (activity.getResources().getConfiguration().screenWidthDp - 52) * 9 / 16))));
        body.addView(poster, posterParams);
        TextView title = label(video.title, 26, NativeChrome.GREEN, true);
        markHeading(title);
        add(body, title, 14);
        rememberCount(video);
        metadata(body, video, 8);
        renderActions(body, video);
        // A description that is blank after trimming adds no text view.
        if (!video.description.trim().isEmpty()) {
            TextView description = label(video.description, 17, NativeChrome.MUTED, false);
            description.setLineSpacing(dp(2), 1f);
            add(body, description, 12);
        }
    }

    /**
     * The download button starts disabled; checkDownload's first status reply enables and labels
     * it.
     */
    private void renderActions(LinearLayout body, VideoCatalog.Video video) {
        displayedVideo = video;
        LinearLayout row = new LinearLayout(activity);
        Configuration configuration = activity.getResources().getConfiguration();
        // Narrow screens and large fonts stack the buttons vertically.
        boolean vertical = !(configuration.screenWidthDp >= 340 && !(configuration.fontScale >= 1.35f));
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Button play = action(R.string.videos_play, true, () -> playback.playVideo(video));
        downloadButton = action(R.string.videos_download, false, () -> requestDownload(video));
        downloadButton.setEnabled(false);
        addPlayerAction(row, play, vertical, false);
        addPlayerAction(row, downloadButton, vertical, true);
        add(body, row, 14);
        downloadStatus = label("", 14, NativeChrome.MUTED, false);
        downloadStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        downloadStatus.setVisibility(View.GONE);
        add(body, downloadStatus, 6);
        Button share = action(R.string.videos_share, false, () -> share(video));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        shareParams.topMargin = dp(9);
        body.addView(share, shareParams);
        checkDownload();
    }

    /**
     * Horizontal rows split width evenly with a gap after the primary button; vertical rows put
     * the gap above the secondary one.
     */
    private void addPlayerAction(LinearLayout row, Button button, boolean vertical, boolean secondary) {
        LinearLayout.LayoutParams params = vertical ? matchWidth()
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        if (vertical && secondary) params.topMargin = dp(7);
        else if (!vertical && !secondary) params.setMarginEnd(dp(8));
        row.addView(button, params);
    }

    /**
     * Serves both as the first status check and as each polling tick; the token stops a reply from
     * reaching a later screen.
     */
    private void checkDownload() {
        VideoCatalog.Video video = displayedVideo;
        if (video == null) return;
        int token = generation;
        downloads.check(video, status -> showDownloadStatus(token, status));
    }

    /**
     * When legacy storage permission is missing, the video is parked and the activity must pass
     * the permission result to onDownloadPermissionResult.
     */
    private void requestDownload(VideoCatalog.Video video) {
        if (!VideoDownloads.isDownloadable(video.media)) return;
        if (VideoDownloads.needsStoragePermission(activity)) {
            legacyDownload = video;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, VideoDownloads.STORAGE_PERMISSION_REQUEST);
        } else download(video);
    }

    void onDownloadPermissionResult(boolean granted) {
        // The pending video is cleared before use so a repeated result cannot start a second
        // download.
        VideoCatalog.Video pending = legacyDownload;
        legacyDownload = null;
        if (pending == null) return;
        if (granted) download(pending);
        else Toast.makeText(activity, R.string.videos_download_permission, Toast.LENGTH_SHORT).show();
    }

    /**
     * The button stays disabled and polling stops until activate reports a status, which blocks
     * repeated taps.
     */
    private void download(VideoCatalog.Video video) {
        int token = generation;
        downloadButton.setEnabled(false);
        scroll.removeCallbacks(pollDownload);
        downloads.activate(activity, video, status -> showDownloadStatus(token, status));
    }

    /**
     * Drops replies from an older generation or after the action row is gone, then updates the
     * button, the status line and polling.
     */
    private void showDownloadStatus(int token, VideoDownloads.Status status) {
        if (token != generation || displayedVideo == null) return;
        boolean supported = VideoDownloads.isDownloadable(displayedVideo.media);
        // The button is usable only for downloadable media with no active download; once saved it
        // reads as "open".
        downloadButton.setEnabled(supported && !status.isActive());
        downloadButton.setAlpha(supported ? 1f : .65f);
        downloadButton.setText(status.state == VideoDownloads.State.SAVED ? R.string.videos_download_open
                : status.isActive() ? R.string.videos_downloading : R.string.videos_download);
        CharSequence message;
        if (!supported) message = activity.getText(R.string.videos_download_unavailable);
        else switch (status.state) {
            case WAITING -> message = activity.getText(R.string.library_download_queued);
            // A negative percent means progress is unknown and shows the plain downloading text;
            // 42 shows as "42%".
            case DOWNLOADING -> message = status.percent < 0
                    ? activity.getText(R.string.videos_downloading)
                    : activity.getString(R.string.library_downloading, status.percent + "%");
            case SAVED -> message = activity.getText(R.string.videos_download_saved);
            case FAILED -> message = activity.getText(R.string.library_download_failed);
            default -> message = "";
        }
        // Text is only replaced when it changes, and the live region is off while downloading so
        // each percentage tick is not announced.
        if (!TextUtils.equals(downloadStatus.getText(), message)) {
            downloadStatus.setAccessibilityLiveRegion(status.state == VideoDownloads.State.DOWNLOADING
                    ? View.ACCESSIBILITY_LIVE_REGION_NONE : View.ACCESSIBILITY_LIVE_REGION_POLITE);
            downloadStatus.setText(message);
        }
        downloadStatus.setVisibility(message.length() > 0 ? View.VISIBLE : View.GONE);
        // Removing before posting keeps at most one poll pending; polling ends when the status is
        // no longer active.
        scroll.removeCallbacks(pollDownload);
        if (status.isActive()) scroll.postDelayed(pollDownload, DOWNLOAD_POLL_MS);
    }

    /**
     * Compact posters get a 30 dp play badge, full ones 54 dp; both image and badge are hidden
     * from accessibility.
     */
    private FrameLayout poster(VideoCatalog.Video video, boolean compact) {
        FrameLayout frame = new FrameLayout(activity);
        GradientDrawable mat = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF20503D, NativeChrome.GREEN});
        mat.setCornerRadius(dp(12));
        frame.setBackground(mat);
        frame.setClipToOutline(true);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // With no thumbnail the gradient mat and play badge are shown alone.
        if (!video.thumbnail.isEmpty()) Glide.with(activity).load(video.thumbnail).into(image);
        ImageView play = new ImageView(activity);
        play.setImageResource(android.R.drawable.ic_media_play);
        play.setImageTintList(ColorStateList.valueOf(NativeChrome.PAPER));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xCF102D25);
        play.setBackground(circle);
        int size = compact ? 30 : 54;
        int padding = dp(compact ? 5 : 13);
        play.setPadding(padding, padding, padding, padding);
        play.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(play, new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER));
        return frame;
    }

    /**
     * An unparseable date is left out and the count label then takes the top margin itself; the
     * label is registered so later count updates reach it.
     */
    private void metadata(LinearLayout body, VideoCatalog.Video video, int top) {
        String date = date(video.publishedAt);
        if (!date.isEmpty()) {
            TextView dateView = label(date, 13, NativeChrome.MUTED, false);
            dateView.setTextDirection(View.TEXT_DIRECTION_LTR);
            add(body, dateView, top);
        }
        // The remembered count overrides the video's own figure when present.
        TextView views = label(countText(counts.getOrDefault(video.id, video.views)), 14, NativeChrome.GREEN, false);
        views.setBackground(NativeChrome.ripple(activity, WASH, 0, 8));
        views.setPaddingRelative(dp(7), dp(2), dp(7), dp(3));
        countViews.put(video.id, views);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.topMargin = dp(date.isEmpty() ? top : 4);
        body.addView(views, params);
    }

    private void rememberCount(VideoCatalog.Video video) {
        updateCount(video.id, video.views);
    }

    /**
     * Keeps the larger of the new and the remembered count, so 120 followed by a stale 118 still
     * shows 120; the catalog observer also calls this.
     */
    private void updateCount(long id, long views) {
        long effective = Math.max(views, counts.getOrDefault(id, 0L));
        counts.put(id, effective);
        TextView view = countViews.get(id);
        if (view != null) view.setText(countText(effective));
    }

    /**
     * Root-locale grouping with an LTR wrap keeps the digits in order inside right-to-left text,
     * so 12345 appears as 12,345.
     */
    private String countText(long views) {
        String number = BidiFormatter.getInstance(true).unicodeWrap(
                NumberFormat.getIntegerInstance(Locale.ROOT).format(views), TextDirectionHeuristics.LTR);
        return activity.getString(R.string.videos_views, number);
    }

    /**
     * Instant.parse needs an ISO-8601 instant; a string it rejects yields an empty date.
     */
    private String date(String iso) {
        try { return DATE.format(Instant.parse(iso)); }
        catch (DateTimeParseException ignored) { return ""; }
    }

    private void share(VideoCatalog.Video video) {
        // Without an explicit link the shared URL is built from the site's video path and the id.
        String url = video.link.isEmpty() ? SiteLinks.VIDEO + "/" + video.id : video.link;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        try { activity.startActivity(Intent.createChooser(send, activity.getString(R.string.videos_share))); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(activity, R.string.videos_share_failed, Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Both minimum heights are set because TextView and View keep separate minimums; together they
     * ensure a 48 dp touch target.
     */
    private Button action(int text, boolean primary, Runnable action) {
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(NativeChrome.GREEN);
        button.setPaddingRelative(dp(12), dp(4), dp(12), dp(5));
        button.setBackground(NativeChrome.ripple(activity,
                primary ? NativeChrome.GOLD : WASH, RIPPLE, 12));
        NativeChrome.styleText(button, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Status text is a polite live region so loading and error messages are announced.
     */
    private void addStatus(LinearLayout body, int text) {
        TextView message = label(activity.getString(text), 17, NativeChrome.MUTED, false);
        message.setPaddingRelative(dp(8), dp(12), dp(8), dp(12));
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(message, matchWidth());
    }

    private TextView heading(int text) {
        TextView view = label(activity.getString(text), 30, NativeChrome.GREEN, true);
        markHeading(view);
        return view;
    }

    private void markHeading(TextView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.START);
        NativeChrome.styleText(view, bold);
        return view;
    }

    /**
     * Columns are forced right-to-left regardless of the device's layout direction.
     */
    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return result;
    }

    /**
     * Appends a full-width child with a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = matchWidth();
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private int dp(int value) {
        return NativeChrome.dp(activity, value);
    }
}
