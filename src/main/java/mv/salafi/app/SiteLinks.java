/*
 * Sorts every URL the app meets into an Action and, for in-app links, works out what they point
 * to. action() is the gate: it returns INSIDE only for https links to the portal host on the
 * default port. Every other helper checks for INSIDE before it looks at the path or query. tab()
 * maps an in-app path to a bottom tab and uses videoId() for the video section. notificationLink()
 * and alertLink() turn push payload links into absolute in-app URLs or null, and downloadName()
 * turns an arbitrary name into a usable file name.
 */
package mv.salafi.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class SiteLinks {
    static final String HOME = "https://portal.example/";
    static final String RADIO = "https://portal.example/live";
    static final String AUDIO = "https://portal.example/c/salafiadu";
    static final String BOOKS = "https://portal.example/c/salafifoi";
    static final String VIDEO = "https://portal.example/video";

    /**
     * Each tab's url is the page it loads. NOTIFICATIONS and CHANNELS carry null, so they have no
     * page of their own here.
     */
    enum Tab {
        HOME(SiteLinks.HOME),
        RADIO(SiteLinks.RADIO),
        AUDIO(SiteLinks.AUDIO),
        BOOKS(SiteLinks.BOOKS),
        VIDEO(SiteLinks.VIDEO),
        NOTIFICATIONS(null),
        CHANNELS(null);

        final String url;

        Tab(String url) {
            this.url = url;
        }
    }

    enum Action { INSIDE, BROWSER, EMAIL, PHONE, BLOCK }

    /**
     * Any link that is not INSIDE falls back to HOME. Matching ignores case and works by whole
     * path segment, so "/Live/now" gives RADIO but "/lively" does not. Radio is checked first,
     * then audio, books and video.
     */
    static Tab tab(String url) {
        if (action(url) != Action.INSIDE) return Tab.HOME;
        // URI.create cannot throw here, because action() already parsed the same string
        // successfully before returning INSIDE.
        String path = URI.create(url).getPath().toLowerCase(Locale.ROOT);
        if (matches(path, "/live") || matches(path, "/radio")) return Tab.RADIO;
        if (matches(path, "/c/salafiadu") || matches(path, "/salafiadu")
                || matches(path, "/adu")) return Tab.AUDIO;
        if (matches(path, "/c/salafifoi") || matches(path, "/salafifoi")
                || matches(path, "/library")) return Tab.BOOKS;
        if (videoId(url) >= 0L) return Tab.VIDEO;
        return Tab.HOME;
    }

    /**
     * Returns 0 for the list page ("/video" or "/video/"), the positive id for "/video/123" or
     * "/video/123/", and -1 for everything else. It works on the raw path, so an encoded slash
     * never looks like a separator.
     */
    static long videoId(String url) {
        if (action(url) != Action.INSIDE) return -1L;
        String path = URI.create(url).getRawPath();
        if ("/video".equals(path) || "/video/".equals(path)) return 0L;
        if (path == null || !path.startsWith("/video/")) return -1L;
        String value = path.substring("/video/".length());
        // The first digit must be 1-9, so "/video/0042" gives -1. Up to 19 digits pass the
        // pattern, so 9999999999999999999 gets through here but overflows in parseLong, which is
        // caught and gives -1.
        if (!value.matches("[1-9][0-9]{0,18}/?")) return -1L;
        if (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * The trailing slash keeps the match on a segment boundary, so "/adu" matches "/adu/x" but not
     * "/aduio".
     */
    private static boolean matches(String path, String base) {
        return path.equals(base) || path.startsWith(base + "/");
    }

    static boolean isPdf(String url) {
        if (action(url) != Action.INSIDE) return false;
        String path = URI.create(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /**
     * True only when the raw query holds exactly one articlepdf parameter and its value is exactly
     * 1. For example, "articlepdf=1&articlepdf=1", a bare "articlepdf" and "articlepdf=true" all
     * give false.
     */
    static boolean isArticlePdf(String url) {
        if (url == null || url.length() > 4096 || action(url) != Action.INSIDE) return false;
        String query = URI.create(url).getRawQuery();
        if (query == null) return false;
        boolean found = false;
        for (String part : query.split("&")) {
            if (!part.equals("articlepdf") && !part.startsWith("articlepdf=")) continue;
            if (found || !part.equals("articlepdf=1")) return false;
            found = true;
        }
        return found;
    }

    /**
     * A site-relative link such as "/video/7" gets HOME's scheme and host in front, with HOME's
     * trailing slash dropped so no double slash appears. A protocol-relative "//" link is left as
     * it is and then blocked because it has no scheme. Whatever is not INSIDE comes back as null.
     */
    static String notificationLink(String link) {
        if (link == null || link.length() > 2048) return null;
        if (link.startsWith("/") && !link.startsWith("//")) link = HOME.substring(0, HOME.length() - 1) + link;
        return action(link) == Action.INSIDE ? link : null;
    }

    /**
     * A "radio" alert always opens the radio page and ignores its own link.
     */
    static String alertLink(String type, String link) {
        return "radio".equals(type) ? RADIO : notificationLink(link);
    }

    /**
     * Null, unparseable and scheme-less strings are blocked, and so is plain http. https with user
     * info is blocked, and so is the portal host on a port other than 443. Any other https host
     * opens in the browser. mailto must be opaque and non-empty, and tel must be 1 to 32
     * characters from digits and + ( ) . -.
     */
    static Action action(String url) {
        if (url == null) return Action.BLOCK;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null) return Action.BLOCK;
            switch (scheme.toLowerCase(Locale.ROOT)) {
                case "https": {
                    String host = uri.getHost();
                    if (host == null || uri.getUserInfo() != null) return Action.BLOCK;
                    if (host.equalsIgnoreCase("portal.example") || host.equalsIgnoreCase("www.portal.example")) {
                        return uri.getPort() == -1 || uri.getPort() == 443
                                ? Action.INSIDE : Action.BLOCK;
                    }
                    return Action.BROWSER;
                }
                case "mailto":
                    return uri.isOpaque() && !uri.getRawSchemeSpecificPart().isEmpty()
                            && !uri.getRawSchemeSpecificPart().startsWith("//") ? Action.EMAIL : Action.BLOCK;
                case "tel":
                    return uri.isOpaque() && uri.getRawSchemeSpecificPart()
                            .matches("[+0-9().-]{1,32}") ? Action.PHONE : Action.BLOCK;
                default:
                    return Action.BLOCK;
            }
        } catch (URISyntaxException exception) {
            return Action.BLOCK;
        }
    }

    /**
     * Replaces control characters and the characters < > : " / \ | ? * with "_", then strips
     * leading dots. A name left blank becomes the fallback. Past 180 characters, the name keeps
     * its extension only when the last dot falls within the final 11 characters. For example, a
     * 200-character name ending ".pdf" has its dot at index 196, which is greater than 188, so the
     * result is the first 160 characters plus ".pdf", 164 in total.
     */
    static String downloadName(String name) {
        String safe = name.replaceAll("[\\p{Cntrl}<>:\"/\\\\|?*]", "_")
                .replaceAll("^\\.+", "");
        if (safe.trim().isEmpty()) return "salafi-download";
        if (safe.length() <= 180) return safe;
        int dot = safe.lastIndexOf('.');
        if (dot > safe.length() - 12)
            return safe.substring(0, 160) + safe.substring(dot);
        return safe.substring(0, 180);
    }
}
