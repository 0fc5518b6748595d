/*
 * Builds the alerts tab as a scrolling column and fills it from a JSON history fetched on a shared
 * single-thread executor, keeping the last good reply in SharedPreferences. view() lays out the
 * header and an empty list, then calls load(). load() marks the tab as loading, renders from the
 * cache at once, and calls fetch() on the worker; the result is posted back to the main thread,
 * stored if valid, and rendered again. render() always rebuilds the list from the cached string
 * through parse(), so the screen shows only what is stored. Read state lives in the same
 * preferences as one boolean key per alert id, which markRead sets and card() reads.
 */
package mv.salafi.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alerts tab: past alerts from the alerts server, newest first, cached for offline use. Read
 * alert ids are kept on the device, so an alert opened from its notification is no longer new.
 */
final class NotificationInbox {
    private static final String HISTORY_URL =
            "https://alerts.example/index.php?option=com_alertnotify"
                    + "&task=history.publicHistory&format=raw";
    private static final String PREFERENCES = "salafi_alert_inbox";
    private static final String HISTORY = "history";
    /**
     * Prefix for per-alert read flags: an alert with id x counts as read once the key READ + x
     * holds true.
     */
    private static final String READ = "read:";
    /**
     * Cap on the reply body, 65,536 bytes; fetch() drops a larger reply instead of cutting it
     * short.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    private static final int CARD = 0xfffffdf7;
    /**
     * One thread shared by all instances, so history requests run one at a time.
     */
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final Consumer<String> open;
    private final SharedPreferences preferences;
    /**
     * Posts worker results back to the UI thread, where loading, failed and all the views are
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set anew by each view() call; render() and card() always write into the latest one, so a
     * reply that arrives later lands in the newest view.
     */
    private LinearLayout list;
    /**
     * True from the start of a request until its result is posted back; a second load() in that
     * time does nothing.
     */
    private boolean loading;
    /**
     * Set by the last finished request when fetch() gave null, and read by render() to add the
     * offline note above a cached list.
     */
    private boolean failed;

    private static final class Alert {
        final String id, type, title, body, url, sentAt;

        Alert(String id, String type, String title, String body, String url, String sentAt) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.body = body;
            this.url = url;
            this.sentAt = sentAt;
        }
    }

    NotificationInbox(Activity activity, Consumer<String> open) {
        this.activity = activity;
        this.open = open;
        preferences = preferences(activity);
    }

    /**
     * Static and needing only a Context, so an alert can be marked read with no inbox on screen;
     * the flag goes into the same preferences that card() reads.
     */
    static void markRead(Context context, String id) {
        // A missing id, as from a push without one, marks nothing.
        if (id == null || id.isEmpty()) return;
        preferences(context).edit().putBoolean(READ + id, true).apply();
    }

    View view() {
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(NativeChrome.PAPER);
        scroll.setFillViewport(true);
        LinearLayout content = column();
        content.setPadding(dp(16), dp(14), dp(16), dp(20));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity.getString(R.string.alerts_inbox_title), 28, NativeChrome.GREEN, true);
        // Accessibility headings exist only from API 28, so older devices get a plain text title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The refresh button reuses load(), so tapping it while a request is running is ignored.
        titleRow.addView(action(R.string.alerts_inbox_refresh, this::load));
        content.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button settings = action(R.string.alerts_settings_title, () -> AlertPreferences.show(activity));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        settingsParams.topMargin = dp(6);
        content.addView(settings, settingsParams);

        list = column();
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        listParams.topMargin = dp(12);
        content.addView(list, listParams);
        // load() has to follow the list assignment above, because render() clears and fills the
        // list field straight away.
        load();
        return scroll;
    }

    /**
     * Renders before the request, so the cached list, or a loading note when there is no cache,
     * shows at once.
     */
    private void load() {
        if (loading) return;
        loading = true;
        render();
        REQUESTS.execute(() -> {
            String fetched = fetch();
            main.post(() -> {
                loading = false;
                // Each finished request overwrites failed, so one good reply clears an earlier
                // offline note.
                failed = fetched == null;
                // Only a reply that parses replaces the cached history.
                if (fetched != null) preferences.edit().putString(HISTORY, fetched).apply();
                render();
            });
        });
    }

    /**
     * Rebuilds the list from scratch out of the cache. With no parsable cache, a single status
     * line shows: loading or unavailable, depending on loading. Otherwise it shows an optional
     * offline line, an empty line when there are zero alerts, then one card per alert in parse()
     * order.
     */
    private void render() {
        list.removeAllViews();
        List<Alert> alerts = parse(preferences.getString(HISTORY, null));
        if (alerts == null) {
            status(loading ? R.string.alerts_inbox_loading : R.string.alerts_inbox_unavailable);
            return;
        }
        // A cached list stays on screen while loading, and after a failed refresh it is marked as
        // offline.
        if (failed && !loading) status(R.string.alerts_inbox_offline);
        if (alerts.isEmpty()) status(R.string.alerts_inbox_empty);
        for (Alert alert : alerts) card(alert);
    }

    /**
     * Each card reads its read flag when it is drawn, which is why a click re-renders the whole
     * list after markRead.
     */
    private void card(Alert alert) {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(NativeChrome.ripple(activity, CARD, 0x25375e47, 14));
        card.setFocusable(true);
        // An id that was never marked read reads as false, so an alert stays new until it is
        // opened.
        boolean unread = !preferences.getBoolean(READ + alert.id, false);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(activity.getString(category(alert.type)), 13, NativeChrome.MUTED, false),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (unread) {
            TextView marker = text(activity.getString(R.string.alerts_inbox_new), 12, NativeChrome.GREEN, true);
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(NativeChrome.GOLD);
            badge.setCornerRadius(dp(8));
            marker.setBackground(badge);
            marker.setPadding(dp(8), dp(1), dp(8), dp(2));
            top.addView(marker);
        }
        card.addView(top);
        card.addView(text(AlertPreferences.displayTitle(activity, alert.type, alert.title), 18,
                NativeChrome.GREEN, true));
        String body = AlertPreferences.displayBody(activity, alert.type, alert.body);
        if (!body.isEmpty()) card.addView(text(body, 15, NativeChrome.MUTED, false));
        // Marks the alert read before re-rendering so the new badge goes away, then passes the
        // link from SiteLinks.alertLink to the open callback.
        card.setOnClickListener(view -> {
            markRead(activity, alert.id);
            render();
            open.accept(SiteLinks.alertLink(alert.type, alert.url));
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(8);
        list.addView(card, params);
    }

    /**
     * Any type other than article or radio falls back to the manual label, including the empty
     * string that optString gives parse() for a missing type.
     */
    private static int category(String type) {
        switch (type) {
            case "article": return R.string.alerts_history_article;
            case "radio": return R.string.alerts_history_radio;
            default: return R.string.alerts_history_manual;
        }
    }

    /**
     * Returns null when there is nothing to show: no cache, or a body that does not parse. Items
     * without an id or a title are skipped, and the rest are sorted newest first by sentAt.
     */
    private static List<Alert> parse(String raw) {
        if (raw == null) return null;
        try {
            // A body that is not an object with an items array throws, and the method returns
            // null, the same as having no cache.
            JSONArray items = new JSONObject(raw).getJSONArray("items");
            List<Alert> alerts = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                // Entries that are not objects are passed over, so one bad entry does not fail the
                // whole list.
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                String id = item.optString("id").trim();
                String title = item.optString("title").trim();
                if (id.isEmpty() || title.isEmpty()) continue;
                alerts.add(new Alert(id, item.optString("type"), title, item.optString("body").trim(),
                        item.optString("url"), item.optString("sentAt")));
            }
            // sentAt is compared as text, descending, so the newest-first order holds only where
            // later times also sort later as strings.
            alerts.sort((first, second) -> second.sentAt.compareTo(first.sentAt));
            return alerts;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Gives the body only when it is a 200 reply that parses, so a bad reply never replaces the
     * cache.
     */
    private static String fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HISTORY_URL).openConnection();
            // Redirects are not followed, so a redirect reply fails the 200 check below and counts
            // as a failure.
            connection.setInstanceFollowRedirects(false);
            // Connecting and reading each wait at most 7 s; a timeout surfaces as an IOException,
            // which gives null.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // Checked before writing, so 16 full 4096-byte chunks, exactly 65,536 bytes,
                    // still pass, while one more byte makes the whole reply fail.
                    if (output.size() + read > MAX_RESPONSE_BYTES) return null;
                    output.write(chunk, 0, read);
                }
                String body = new String(output.toByteArray(), StandardCharsets.UTF_8);
                // Parsing here as well means the cache only ever holds a body that render() can
                // show.
                return parse(body) == null ? null : body;
            }
        } catch (IOException ignored) {
            return null;
        } finally {
            // Runs on every return path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void status(int message) {
        TextView view = text(activity.getString(message), 16, NativeChrome.MUTED, false);
        view.setPadding(0, dp(6), 0, dp(10));
        // A polite live region lets screen readers announce the loading, offline and empty notes
        // when they appear.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        list.addView(view);
    }

    private Button action(int label, Runnable run) {
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(NativeChrome.GREEN);
        // Both are set because TextView's minHeight and View's minimumHeight are separate limits;
        // either one alone could let the button shrink below 48 dp.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPaddingRelative(dp(12), dp(4), dp(12), dp(4));
        button.setBackground(NativeChrome.ripple(activity, 0xffe7efe8, 0x40375e47, 10));
        NativeChrome.styleText(button, false);
        button.setOnClickListener(view -> run.run());
        return button;
    }

    private TextView text(String value, int size, int color, boolean heading) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        NativeChrome.styleText(view, heading);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return view;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Columns lay out their children right to left, whatever the device's own direction is.
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return column;
    }

    private int dp(int value) {
        return NativeChrome.dp(activity, value);
    }
}
