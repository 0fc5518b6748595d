/*
 * Receives push messages and turns each permitted one into a system notification that opens
 * MainActivity on a vetted in-app link. Token refreshes are handed to AlertPreferences. For each
 * message, the steps run in order: the preference and permission gate, link resolution, title and
 * body selection, choice of a stable id, then building and posting the notification. A message is
 * dropped silently at the first step that fails.
 */
package mv.salafi.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class UpdatesService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        AlertPreferences.onNewToken(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        // Nothing is built unless the user allows this alert type and the app can post
        // notifications.
        if (!AlertPreferences.allowed(this, type) || !AlertPreferences.canPost(this)) return;

        RemoteMessage.Notification notification = message.getNotification();
        String url = data.get("url");
        // A message with a visible notification but no url opens home. A data-only message without
        // a url resolves to null below and is dropped, unless its type is "radio".
        if (url == null && notification != null) url = SiteLinks.HOME;
        url = SiteLinks.alertLink(type, url);
        if (url == null) return;

        String title = data.get("title");
        String body = data.get("body");
        if (notification != null) {
            if (title == null) title = notification.getTitle();
            if (body == null) body = notification.getBody();
        }
        // Title and body from the data payload win over the notification part, and a blank title
        // falls back to the app name.
        if (title == null || title.trim().isEmpty()) title = getString(R.string.app_name);
        title = AlertPreferences.displayTitle(this, type, title);
        body = AlertPreferences.displayBody(this, type, body == null ? "" : body);

        String id = data.get("id");
        // The key is the payload id, else the message id, else the url. Its hashCode serves as
        // both the PendingIntent request code and the notification id, so a repeat of the same key
        // replaces the earlier notification. FLAG_UPDATE_CURRENT also refreshes that earlier
        // notification's intent.
        String requestKey = id != null ? id : message.getMessageId();
        if (requestKey == null) requestKey = url;
        int requestId = requestKey.hashCode();

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one. The link travels as both the intent data and the "url" extra.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse(url))
                .putExtra("url", url)
                .putExtra("mv.salafi.app.alert_id", id);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                requestId,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(
                this,
                AlertPreferences.channelFor(type))
                .setSmallIcon(R.drawable.ic_bell)
                .setColor(NativeChrome.GREEN)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(requestId, builder.build());
    }
}
