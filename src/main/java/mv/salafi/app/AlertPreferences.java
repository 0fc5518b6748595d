/*
 * Manages notification alert opt-in. It creates Android notification channels, stores the user's
 * chosen categories as a bit mask in private shared preferences, and mirrors that choice onto
 * Firebase Cloud Messaging topic subscriptions. The dialog entry points save the wanted mask,
 * cancel notifications for deselected channels and may request the posting permission. They then
 * queue synchronize on a single worker thread, which can fetch and cache a public JSON config and
 * compares the wanted mask with the last applied mask and topic mode before subscribing or
 * unsubscribing. Results reach the user as toasts posted to the main thread.
 */
package mv.salafi.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns notification permission, Android channels, category preferences and Firebase topics.
 */
final class AlertPreferences {
    /**
     * Single topic used when the server offers no per-category topics; a fetched or cached config
     * is accepted only if its "topic" field equals this value.
     */
    static final String TOPIC = "salafi_mv_updates_v1";
    /**
     * Set before topic changes begin and cleared only after they all succeed, so a failed or
     * interrupted attempt forces another try on the next synchronize even when the wanted and
     * applied masks match.
     */
    private static final String PENDING = "topic_changes_pending";
    /**
     * Key used two ways: as an older single on/off preference (legacyChoice maps true to ALL) and
     * as the remote config field that must be true for the config to count.
     */
    private static final String LEGACY_ENABLED = "enabled";
    private static final String WANTED = "wanted_categories";
    /**
     * Mask whose subscriptions were last confirmed; synchronize compares it with WANTED to decide
     * whether any topic work is needed.
     */
    private static final String APPLIED = "applied_categories";
    /**
     * Whether the applied subscriptions used per-category topics rather than the single TOPIC.
     */
    private static final String CATEGORIZED = "using_category_topics";
    private static final String WELCOME_HANDLED = "notification_welcome_handled";
    private static final String CONFIG_URL =
            "https://alerts.example/index.php?option=com_alertnotify"
                    + "&task=config.publicConfig&format=raw";
    private static final int PERMISSION_REQUEST = 58;
    /**
     * Mask with every category bit set, 7.
     */
    private static final int ALL = 1 | 2 | 4;
    /**
     * One thread serialises every synchronize call, so two topic changes never interleave and
     * preference writes happen in call order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final String CHANNEL = "salafi_updates";
    /**
     * Elapsed-realtime milliseconds of the last accepted config fetch; 0 means none in this
     * process. It is read and written only from tasks on WORKER.
     */
    private static long configCheckedAt;

    /**
     * Each category ties a mask bit, the type string used in messages and config, its messaging
     * topic, its Android channel id and its label resource.
     */
    private enum Category {
        ARTICLE(1, "article", "salafi_mv_articles_v2",
                "salafi_articles", R.string.alerts_category_article),
        RADIO(2, "radio", "salafi_mv_live_v2", "salafi_live",
                R.string.alerts_category_radio),
        MANUAL(4, "manual", "salafi_mv_announcements_v2",
                "salafi_announcements", R.string.alerts_category_manual);

        final int bit; final String type; final String topic;
        final String channel; final int label;
        Category(int bit, String type, String topic, String channel, int label) {
            this.bit = bit; this.type = type; this.topic = topic;
            this.channel = channel; this.label = label;
        }
        /**
         * Returns null for an unknown or null type, because no constant's type equals it; callers
         * treat null as a message outside any category.
         */
        static Category forType(String type) {
            for (Category c : values()) if (c.type.equals(type)) return c;
            return null;
        }
    }

    private AlertPreferences() {}

    /**
     * Creates the general channel and one channel per category, then initialises messaging from
     * the cached config only, with no network, when some category is wanted and posting is
     * allowed.
     */
    static void restore(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, c.getString(R.string.updates_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            for (Category category : Category.values()) {
                manager.createNotificationChannel(new NotificationChannel(
                        category.channel, c.getString(category.label),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        if (allowed(c) && canPost(c)) messaging(c, cachedConfig(c));
    }

    static void prepare(Context c) {
        Context app = c.getApplicationContext();
        WORKER.execute(() -> {
            // Refetches only if nothing was fetched yet or over 5 minutes passed: last check at
            // 100000 ms and now 350000 ms gives 250000, under 300000, so the cache is used. Only
            // accepted fetches move configCheckedAt, so a failing server is retried on each call.
            long now = SystemClock.elapsedRealtime();
            synchronize(app, configCheckedAt == 0 || now - configCheckedAt
                    > TimeUnit.MINUTES.toMillis(5), false, false);
        });
    }

    static void onNewToken(Context c) {
        Context app = c.getApplicationContext();
        // recreateToken bypasses synchronize's nothing-changed shortcut so subscriptions are
        // reapplied for the new token; nothing runs when no category is wanted.
        if (allowed(app)) WORKER.execute(() -> synchronize(app, false, true, false));
    }

    static boolean allowed(Context c) {
        return wanted(preferences(c)) != 0;
    }

    /**
     * An unknown type passes if any category is wanted; a known type needs its own bit. With
     * wanted 5 (article and manual), "radio" gives 5 & 2 = 0, so false.
     */
    static boolean allowed(Context c, String type) {
        int wanted = wanted(preferences(c));
        Category category = Category.forType(type);
        return category == null ? wanted != 0 : (wanted & category.bit) != 0;
    }

    static String channelFor(String type) {
        Category category = Category.forType(type);
        return category == null ? CHANNEL : category.channel;
    }

    /**
     * Only the exact default English live-radio title is swapped for the localised string; any
     * other title or type is returned unchanged.
     */
    static String displayTitle(Context context, String type, String title) {
        return "radio".equals(type) && "Radio Salafi is live".equals(title)
                ? context.getString(R.string.alerts_history_live_title) : title;
    }

    static String displayBody(Context context, String type, String body) {
        return "radio".equals(type)
                && "Listen to the live broadcast from Radio Salafi.".equals(body)
                ? context.getString(R.string.alerts_history_live_body) : body;
    }

    /**
     * Needs notifications enabled for the app and, from API 33, the runtime permission; on older
     * releases that permission is granted at install.
     */
    static boolean canPost(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    static void show(Activity activity) {
        // The refresh is only queued, and the dialog below reads the cached config now, so a newly
        // fetched config affects later dialogs only.
        prepare(activity);
        showChoices(activity, false);
    }

    static void promptOnFirstLaunch(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences preferences = preferences(activity);
        if (shouldOfferWelcome(preferences)) {
            // Marked handled before the dialog opens, so the welcome is offered once even if the
            // user dismisses it.
            preferences.edit().putBoolean(WELCOME_HANDLED, true).apply();
            showChoices(activity, true);
        }
    }

    /**
     * The welcome appears only when neither a category mask nor the older on/off flag was ever
     * stored.
     */
    static boolean shouldOfferWelcome(SharedPreferences preferences) {
        return !preferences.getBoolean(WELCOME_HANDLED, false)
                && !preferences.contains(WANTED) && !preferences.contains(LEGACY_ENABLED);
    }

    private static void showChoices(Activity activity, boolean firstLaunch) {
        // First launch preselects all categories and always shows per-category boxes; later opens
        // show them only when the cached config lists every category topic, otherwise a single
        // legacy checkbox.
        int wanted = firstLaunch ? ALL : wanted(preferences(activity));
        JSONObject config = cachedConfig(activity);
        boolean categorized = firstLaunch || hasCategoryTopics(config);
        // In categorized mode boxes are indexed by category ordinal, which the positive button
        // relies on when rebuilding the mask.
        final CheckBox[] boxes = new CheckBox[
                categorized ? Category.values().length : 1];
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = NativeChrome.dp(activity, 20);
        layout.setPadding(pad, NativeChrome.dp(activity, 6), pad, 0);
        if (categorized) {
            for (Category category : Category.values()) {
                boxes[category.ordinal()] = addChoice(activity, layout, category.label,
                        category.channel, (category.bit & wanted) != 0);
            }
        } else {
            boxes[0] = addChoice(activity, layout, R.string.alerts_category_legacy,
                    CHANNEL, wanted != 0);
        }
        // Token copy is offered only outside the welcome and only when some category is already
        // wanted.
        if (!firstLaunch && wanted != 0) {
            Button copy = new Button(activity, null,
                    android.R.attr.borderlessButtonStyle);
            copy.setText(R.string.alerts_copy_test_token);
            NativeChrome.styleText(copy, false);
            copy.setAllCaps(false);
            copy.setOnClickListener(button -> copyTestToken(activity));
            layout.addView(copy);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        TextView title = new TextView(activity);
        title.setText(firstLaunch ? R.string.alerts_welcome_title
                : R.string.alerts_settings_title);
        title.setTextColor(Color.rgb(10, 42, 34));
        title.setTextSize(21);
        title.setPadding(pad, pad, pad, 0);
        NativeChrome.styleText(title, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        // Outside the welcome, the permission message replaces the category message when alerts
        // are wanted but cannot be posted.
        int message = firstLaunch ? R.string.alerts_welcome_message
                : wanted != 0 && !canPost(activity)
                ? R.string.alerts_need_permission : R.string.alerts_category_message;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCustomTitle(title).setMessage(message).setView(scroll)
                .setPositiveButton(firstLaunch ? R.string.alerts_enable_selected
                        : R.string.alerts_save, (dialog, which) -> {
                    int selected = 0;
                    if (categorized) {
                        for (Category category : Category.values()) {
                            if (boxes[category.ordinal()].isChecked()) selected |= category.bit;
                        }
                    } else if (boxes[0].isChecked()) selected = wanted == 0 ? ALL : wanted;
                    requestOrSave(activity, selected);
                })
                .setNegativeButton(firstLaunch ? R.string.alerts_not_now
                        : R.string.alerts_cancel, null);
        if (!firstLaunch) {
            builder.setNeutralButton(R.string.alerts_android_settings, (dialog, which) ->
                    activity.startActivity(new Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE,
                                    activity.getPackageName())));
        }
        AlertDialog dialog = builder.show();
        // The decor view is set right-to-left as well, since the layout's own direction does not
        // cover the title, message and buttons.
        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            NativeChrome.styleText(messageView, false);
        }
        // Buttons exist only after show, so styling must follow it; getButton returns null for a
        // button that was never set.
        for (int id : new int[] {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(id);
            if (button != null) {
                NativeChrome.styleText(button, false);
                button.setAllCaps(false);
                button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                button.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Adds one checkbox; a checked choice whose channel the user set to importance none in system
     * settings gets the blocked label wrapping its normal label.
     */
    private static CheckBox addChoice(Activity activity, LinearLayout layout,
                                      int label, String channel, boolean checked) {
        CheckBox box = new CheckBox(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = manager == null ? null
                : manager.getNotificationChannel(channel);
        if (checked && notificationChannel != null
                && notificationChannel.getImportance()
                == NotificationManager.IMPORTANCE_NONE) {
            box.setText(activity.getString(R.string.alerts_category_android_blocked,
                    activity.getString(label)));
        } else {
            box.setText(label);
        }
        NativeChrome.styleText(box, false);
        box.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        box.setChecked(checked);
        box.setMinHeight(NativeChrome.dp(activity, 48));
        layout.addView(box, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    private static void requestOrSave(Activity activity, int wanted) {
        Context context = activity.getApplicationContext();
        // The mask is saved and stale notifications are cancelled at once, even before any
        // permission answer.
        preferences(context).edit().putInt(WANTED, wanted).apply();
        removeInactiveAlerts(context, wanted);
        // On API 33 and later without the permission, synchronizing is deferred to
        // permissionResult; choosing nothing never asks.
        if (wanted != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {
                    Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            return;
        }
        updateSavedChoice(context);
    }

    /**
     * Only the first result is checked; a denial leaves the saved mask in place but topics
     * untouched and shows the permission message.
     */
    static void permissionResult(Activity activity, int requestCode, int[] results) {
        if (requestCode != PERMISSION_REQUEST) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            updateSavedChoice(activity.getApplicationContext());
        } else {
            tell(activity, R.string.alerts_need_permission);
        }
    }

    private static void updateSavedChoice(Context c) {
        // Fetches a fresh config and reports the outcome, since this follows a user choice.
        WORKER.execute(() -> synchronize(c, true, false, true));
    }

    /**
     * General-channel notifications are cancelled only when every category is off; category
     * notifications when their bit is clear. With wanted 1, radio and manual notifications go,
     * article and general ones stay.
     */
    private static void removeInactiveAlerts(Context c, int wanted) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String channel = notification.getNotification().getChannelId();
            boolean remove = wanted == 0 && CHANNEL.equals(channel);
            for (Category category : Category.values()) {
                remove |= (category.bit & wanted) == 0
                        && category.channel.equals(channel);
            }
            if (remove) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    private static void synchronize(Context c, boolean loadNetwork,
                                    boolean recreateToken, boolean userAction) {
        SharedPreferences preferences = preferences(c);
        JSONObject remote = loadNetwork ? fetchConfig() : null;
        // A fetched config is cached only if enabled and naming TOPIC; a failed or rejected fetch
        // keeps the earlier cached copy.
        if (remote != null && remote.optBoolean(LEGACY_ENABLED)
                && TOPIC.equals(remote.optString("topic"))) {
            preferences.edit().putString("public", remote.toString()).apply();
            configCheckedAt = SystemClock.elapsedRealtime();
        } else remote = cachedConfig(c);
        int wanted = wanted(preferences);
        // Without posting rights no topic is touched and APPLIED stays unchanged, so a later call
        // retries.
        if (wanted != 0 && !canPost(c)) {
            if (userAction) tell(c, R.string.alerts_need_permission);
            return;
        }
        // Before any mask was applied, the older on/off flag gives the starting value.
        int applied = preferences.getInt(APPLIED, legacyChoice(preferences));
        boolean categoryServer = hasCategoryTopics(remote);
        boolean categorized = preferences.getBoolean(CATEGORIZED, false);
        boolean pending = preferences.getBoolean(PENDING, false);
        // Skips all topic work when nothing is pending and the masks match; when both are 0 the
        // topic mode is ignored.
        if (!recreateToken && !pending && wanted == applied && (wanted == 0
                || categoryServer == categorized)) {
            if (userAction) tell(c, R.string.alerts_updated);
            return;
        }
        FirebaseMessaging messaging = messaging(c, remote);
        // The single topic can only stand for all or nothing, so a partial mask such as 3 without
        // category topics waits, reported as pending.
        boolean canMigrate = categoryServer || wanted == 0 || wanted == ALL;
        if (messaging == null || !canMigrate) {
            if (userAction) tell(c, R.string.alerts_pending);
            return;
        }
        preferences.edit().putBoolean(PENDING, true).apply();
        try {
            if (categoryServer) {
                applyCategoryTopics(messaging, wanted);
            } else {
                Tasks.await(wanted == 0 ? messaging.unsubscribeFromTopic(TOPIC)
                        : messaging.subscribeToTopic(TOPIC), 20, TimeUnit.SECONDS);
                // Category topics are cleared when they were last in use or a previous attempt may
                // have left some subscribed.
                if (categorized || pending) {
                    List<Task<Void>> tasks = new ArrayList<>();
                    for (Category category : Category.values()) {
                        tasks.add(messaging.unsubscribeFromTopic(category.topic));
                    }
                    Tasks.await(Tasks.whenAll(tasks), 20, TimeUnit.SECONDS);
                }
            }
            // Automatic messaging initialisation stays on only while some category is wanted.
            messaging.setAutoInitEnabled(wanted != 0);
            preferences.edit().putBoolean(LEGACY_ENABLED, wanted != 0)
                    .putInt(APPLIED, wanted).putBoolean(CATEGORIZED, categoryServer)
                    .putBoolean(PENDING, false).apply();
            if (userAction) tell(c, wanted == 0 ? R.string.alerts_disabled_short
                    : R.string.alerts_updated);
        } catch (InterruptedException e) {
            // PENDING stays true and the interrupt flag is restored for the worker thread.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            // A failed task or a 20-second timeout leaves PENDING true, so the change is retried
            // later.
            if (userAction) tell(c, R.string.alerts_pending);
        }
    }

    /**
     * Wanted topics are subscribed and awaited before anything is removed, so if a subscription
     * fails the exception stops the run while the single topic is still subscribed. With wanted 0
     * the first list is empty and the combined task completes at once.
     */
    private static void applyCategoryTopics(FirebaseMessaging messaging, int wanted)
            throws InterruptedException, ExecutionException, TimeoutException {
        List<Task<Void>> add = new ArrayList<>();
        for (Category category : Category.values()) {
            if ((category.bit & wanted) != 0) {
                add.add(messaging.subscribeToTopic(category.topic));
            }
        }
        Tasks.await(Tasks.whenAll(add), 20, TimeUnit.SECONDS);
        List<Task<Void>> remove = new ArrayList<>();
        for (Category category : Category.values()) {
            if ((category.bit & wanted) == 0) {
                remove.add(messaging.unsubscribeFromTopic(category.topic));
            }
        }
        remove.add(messaging.unsubscribeFromTopic(TOPIC));
        Tasks.await(Tasks.whenAll(remove), 20, TimeUnit.SECONDS);
    }

    private static boolean hasCategoryTopics(JSONObject config) {
        if (config == null || !config.optBoolean(LEGACY_ENABLED)) return false;
        // Category topics are used only when the server lists every category.
        JSONObject topics = config.optJSONObject("topics");
        if (topics == null) return false;
        // Each type key must map to exactly that category's topic; one missing or different entry
        // disables category mode.
        for (Category category : Category.values()) {
            if (!category.topic.equals(topics.optString(category.type))) return false;
        }
        return true;
    }

    private static void copyTestToken(Activity activity) {
        FirebaseMessaging messaging = messaging(activity, cachedConfig(activity));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        if (messaging == null || clipboard == null) {
            tell(activity, R.string.alerts_test_token_unavailable);
            return;
        }
        // The token goes only to the clipboard, marked as sensitive.
        messaging.getToken().addOnCompleteListener(activity, task -> {
            // A failed task or an empty token is reported as unavailable, and nothing reaches the
            // clipboard.
            String token = task.isSuccessful() ? task.getResult() : null;
            if (token == null || token.isEmpty()) {
                tell(activity, R.string.alerts_test_token_unavailable);
                return;
            }
            ClipData clip = ClipData.newPlainText(
                    activity.getString(R.string.alerts_copy_test_token), token);
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
            clipboard.setPrimaryClip(clip);
            tell(activity, R.string.alerts_test_token_copied);
        });
    }

    /**
     * The stored mask wins; without it the older on/off flag maps to ALL or 0.
     */
    private static int wanted(SharedPreferences preferences) {
        return preferences.getInt(WANTED, legacyChoice(preferences));
    }

    private static int legacyChoice(SharedPreferences preferences) {
        return preferences.getBoolean(LEGACY_ENABLED, false) ? ALL : 0;
    }

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences("salafi_alerts", Context.MODE_PRIVATE);
    }

    /**
     * With nothing cached, "{}" parses to an empty object that fails every enabled check; only a
     * corrupt stored string yields null.
     */
    private static JSONObject cachedConfig(Context c) {
        try { return new JSONObject(preferences(c).getString("public", "{}")); }
        catch (JSONException ignored) { return null; }
    }

    /**
     * Synchronized because both the main thread and the worker call it, and FirebaseApp creation
     * must not race.
     */
    private static synchronized FirebaseMessaging messaging(Context c,
                                                            JSONObject config) {
        // Firebase is initialised only once the remote configuration is enabled
        // and names the expected topic.
        if (config == null || !config.optBoolean(LEGACY_ENABLED)
                || !TOPIC.equals(config.optString("topic"))) return null;
        JSONObject init = config.optJSONObject("firebase");
        // All identifiers must be present and well formed.
        if (init == null) return null;
        String application = init.optString("applicationId");
        String apiKey = init.optString("apiKey");
        String project = init.optString("projectId");
        String sender = init.optString("senderId");
        // The application id must embed the sender id: sender 123456 requires an id starting
        // "1:123456:android:" followed by hex digits.
        if (!application.matches("1:[0-9]+:android:[0-9a-fA-F]+")
                || !sender.matches("[0-9]{4,24}")
                || !application.startsWith("1:" + sender + ":")
                || apiKey.isEmpty() || project.isEmpty()) return null;
        try {
            FirebaseApp app;
            try {
                // Reuses the default app if one exists; only its absence triggers initialisation
                // with the configured values.
                app = FirebaseApp.getInstance();
            } catch (IllegalStateException missing) {
                app = FirebaseApp.initializeApp(c.getApplicationContext(),
                        new FirebaseOptions.Builder()
                                .setApplicationId(application).setApiKey(apiKey)
                                .setProjectId(project).setGcmSenderId(sender).build());
            }
            // Only use an existing Firebase app that matches the configured application id.
            return application.equals(app.getOptions().getApplicationId())
                    ? FirebaseMessaging.getInstance() : null;
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // Firebase rejecting the options or its state yields null, which callers treat as
            // messaging being unavailable.
            return null;
        }
    }

    /**
     * Returns null on any non-200 status, including redirects because they are not followed, on
     * I/O or parse failure, or on an oversized body; connecting and reading are each limited to 7
     * seconds.
     */
    private static JSONObject fetchConfig() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // Responses larger than 16 KiB are rejected.
                    if (output.size() + read > 16 * 1024) return null;
                    output.write(chunk, 0, read);
                }
                // The collected bytes are decoded as UTF-8 only after the whole body has been read
                // within the limit.
                return new JSONObject(new String(output.toByteArray(),
                        StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException ignored) {
            return null;
        } finally {
            // Disconnect runs on every exit path, including early returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posting to the main looper lets worker-thread callers show toasts; the application context
     * keeps no activity alive.
     */
    private static void tell(Context c, int text) {
        Context app = c.getApplicationContext();
        MAIN.post(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
    }

}
