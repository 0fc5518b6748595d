/*
 * Sends a web download either to the system DownloadManager or to another app. `file()` classifies
 * the URL with `SiteLinks.action`. BROWSER links go to `outside()`, and so do INSIDE links on
 * devices below Android 10 (API 29). Any other action that is not INSIDE is ignored. For INSIDE
 * links, `file()` enqueues a public-Downloads request and falls back to the browser when the
 * service is missing or the request is rejected. `outside()` turns an action into an intent and
 * reports whether an activity started.
 */
package mv.salafi.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

final class Downloads {
    private Downloads() {
    }

    static void file(Context context, String url, String contentDisposition, String mimeType) {
        SiteLinks.Action action = SiteLinks.action(url);
        // Below Android 10 even INSIDE links are opened in a browser rather than handed to the
        // download manager.
        if (action == SiteLinks.Action.BROWSER ||
                (action == SiteLinks.Action.INSIDE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            outside(context, url, SiteLinks.Action.BROWSER);
            return;
        }
        // PHONE, EMAIL and any other action that is not INSIDE end here without starting anything.
        if (action != SiteLinks.Action.INSIDE) return;

        // The name is guessed from the URL, Content-Disposition and MIME type, then passed through
        // `SiteLinks.downloadName`. The result serves as both the notification title and the file
        // name under public Downloads.
        String file = SiteLinks.downloadName(URLUtil.guessFileName(url, contentDisposition, mimeType));
        try {
            DownloadManager manager = context.getSystemService(DownloadManager.class);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(file)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            // A null or empty MIME type leaves the request's type unset.
            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);

            if (manager == null) outside(context, url, SiteLinks.Action.BROWSER);
            else {
                manager.enqueue(request);
                Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
            }
        } catch (IllegalArgumentException | SecurityException ignored) {
            outside(context, url, SiteLinks.Action.BROWSER);
        }
    }

    /**
     * Returns true only when an activity was started. It returns false for unsupported actions and
     * when no app can take the intent.
     */
    static boolean outside(Context context, String url, SiteLinks.Action action) {
        String intentAction;
        switch (action) {
            case BROWSER:
                intentAction = Intent.ACTION_VIEW;
                break;
            case PHONE:
                intentAction = Intent.ACTION_DIAL;
                break;
            case EMAIL:
                intentAction = Intent.ACTION_SENDTO;
                break;
            // INSIDE and any other unlisted action start nothing.
            default:
                return false;
        }
        Intent intent = new Intent(intentAction, Uri.parse(url));
        if (action == SiteLinks.Action.BROWSER) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // For the site's own links a chooser is shown with MainActivity excluded, so the link
            // cannot loop back into this app.
            if (SiteLinks.action(url) == SiteLinks.Action.INSIDE) {
                intent = Intent.createChooser(
                        intent, context.getString(R.string.open_browser)).putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        new ComponentName[]{
                                new ComponentName(context, MainActivity.class)
                        });
            }
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(context, R.string.no_app, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
