/*
 * Builds a scrolling right-to-left page with section headings and one tappable card for each
 * channel. Tapping a card opens its URL outside the app through Downloads.outside with the BROWSER
 * action. view creates a new view tree on every call, and the only state kept is the Context.
 * Channel names and handles are shown left-to-right inside the RTL layout. In each card, only the
 * row is exposed to accessibility services, with a single combined description.
 */
package mv.salafi.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Presents the broadcast and social channels as RTL cards.

final class ChannelDirectory {
    /**
     * Background colour of a card, passed to NativeChrome.ripple.
     */
    private static final int CARD = 0xfffffdf7;
    /**
     * Fill colour of the icon tile and of the action label.
     */
    private static final int ACTION = 0xffe7efe8;

    private final Context context;

    /**
     * Stores the Context only. No views are built until view() is called.
     */
    ChannelDirectory(Context context) {
        this.context = context;
    }

    /**
     * The content is laid out RTL, so the start padding and the card children start from the right
     * edge. Headings and cards are added in display order. The six cards use fixed names, handles
     * and URLs.
     */
    View view() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(NativeChrome.PAPER);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(dp(16), dp(14), dp(16), dp(20));
        // The column fills the width and wraps its height, so the ScrollView can scroll once the
        // cards are taller than the screen.
        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The last two arguments are the text size in sp and the top padding in dp. The top
        // heading is large with little space above it, and section headings are smaller with more
        // space.
        heading(content, R.string.nav_channels, 28, 2);
        heading(content, R.string.channels_telegram, 16, 12);
        card(content, "Example Radio", "@exampleradio",
                "https://t.me/exampleradio", R.drawable.channel_radio,
                R.string.channel_join);
        card(content, "Example Community", "@examplecommunity",
                "https://t.me/examplecommunity", R.drawable.channel_maldives,
                R.string.channel_join);
        card(content, "Example Library", "@ExampleLibrary",
                "https://t.me/ExampleLibrary", R.drawable.channel_maktaba,
                R.string.channel_join);
        card(content, "Example Benefits", "@examplebenefits",
                "https://t.me/examplebenefits", R.drawable.channel_fawaaid,
                R.string.channel_join);
        heading(content, R.string.channels_social, 16, 14);
        card(content, "Facebook", "@ExampleLibrary",
                "https://www.facebook.com/ExampleLibrary/",
                R.drawable.channel_brand, R.string.channel_open);
        card(content, "Instagram", "@examplelibrary",
                "https://www.instagram.com/examplelibrary/",
                R.drawable.channel_brand, R.string.channel_open);
        return scrollView;
    }

    /**
     * The accessibility heading flag exists only from API 28, so earlier versions get only the
     * styled text.
     */
    private void heading(LinearLayout content, int title, int size, int topDp) {
        TextView text = text(context.getString(title), size, NativeChrome.GREEN, true);
        text.setPadding(0, dp(topDp), 0, dp(8));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text.setAccessibilityHeading(true);
        }
        content.addView(text);
    }

    /**
     * The row's children, in order, are the icon, then labels that take all spare width, then the
     * action label. In the RTL parent, the icon sits at the right and the action at the left.
     */
    private void card(LinearLayout content, String name, String handle, String url,
                      int icon, int action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(11), dp(12), dp(11));
        row.setBackground(NativeChrome.ripple(context, CARD, 0x25375e47, 14));
        row.setFocusable(true);
        row.setOnClickListener(ignored -> Downloads.outside(context, url,
                SiteLinks.Action.BROWSER));
        String actionText = context.getString(action);
        // The formatter is built for an RTL context. Wrapping name and handle as LTR keeps Latin
        // text such as "@handle" in its own order inside the translated sentence.
        BidiFormatter formatter = BidiFormatter.getInstance(true);
        row.setContentDescription(context.getString(R.string.channel_action_description,
                actionText, formatter.unicodeWrap(name, TextDirectionHeuristics.LTR),
                formatter.unicodeWrap(handle, TextDirectionHeuristics.LTR)));

        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(round(ACTION, 28));
        // Clips the picture to the rounded background shape.
        image.setClipToOutline(true);
        // The icon and the labels are hidden from accessibility services, so the row's content
        // description is read once instead of each child being read as well.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(54), dp(54));
        imageParams.setMarginEnd(dp(12));
        row.addView(image, imageParams);

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        labels.addView(officialName(name, 16, NativeChrome.GREEN, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        labels.addView(officialName(handle, 13, NativeChrome.MUTED, false),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 makes the labels take all width left over from the icon and the
        // action label.
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView actionView = text(actionText, 14, NativeChrome.GREEN, false);
        actionView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        actionView.setGravity(Gravity.CENTER);
        actionView.setPadding(dp(10), dp(7), dp(10), dp(7));
        actionView.setBackground(round(ACTION, 8));
        actionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.setMarginStart(dp(8));
        row.addView(actionView, actionParams);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(8);
        content.addView(row, rowParams);
    }

    /**
     * Text is aligned to the view's start edge, which is the right side inside the RTL column.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        NativeChrome.styleText(text, bold);
        text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        text.setGravity(Gravity.START);
        return text;
    }

    /**
     * Forces LTR so handles and names in Latin script keep their order. text() is called with
     * false, and the typeface is set afterwards, so this later setTypeface call decides the final
     * font and weight.
     */
    private TextView officialName(String value, int sp, int color, boolean bold) {
        TextView text = text(value, sp, color, false);
        text.setTextDirection(View.TEXT_DIRECTION_LTR);
        text.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return text;
    }

    /**
     * The radius is in dp and is converted through dp() before it is set.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Converts dp to pixels through NativeChrome for this view's Context.
     */
    private int dp(int value) {
        return NativeChrome.dp(context, value);
    }
}
