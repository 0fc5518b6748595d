/*
 * Holds shared colours and helpers that build views: dp conversion, a green toolbar, heading text,
 * gold icon buttons with tooltips, and rounded ripple backgrounds. Also creates a Dhivehi-locale
 * context and applies Dhivehi fonts, locale and right-to-left-leaning text direction to text
 * views.
 */
package mv.salafi.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class NativeChrome {
	static final int GREEN = 0xFF0A2A22;
	static final int GOLD = 0xFFD9BB82;
	static final int PAPER = 0xFFF8F5ED;
	static final int LINE = 0xFFDCD8CC;
	static final int MUTED = 0xFF435E54;

	private static final Locale DHIVEHI = Locale.forLanguageTag("dv-MV");

	private NativeChrome() {}

	static int dp(Context context, int value) {
		// Rounds to the nearest pixel: 48 dp at density 2.75 gives 132.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	static LinearLayout toolbar(Context context) {
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		// Relative padding, so start and end swap under right-to-left layout.
		header.setPaddingRelative(dp(context, 12), 0, dp(context, 4), 0);
		header.setBackgroundColor(GREEN);
		return header;
	}

	static Context dhivehiContext(Context base) {
		Configuration configuration = new Configuration();
		configuration.setLocale(DHIVEHI);
		// Only the locale is set; the returned context resolves resources as for Dhivehi.
		return base.createConfigurationContext(configuration);
	}

	static void styleText(TextView view, boolean heading) {
		view.setTypeface(view.getResources().getFont(
				heading ? R.font.mv_waheed : R.font.mv_faseyha));
		view.setTextLocale(DHIVEHI);
		// Text with no strong directional character falls back to right-to-left.
		view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
	}

	static TextView heading(Context context) {
		TextView view = new TextView(context);
		view.setTextColor(PAPER);
		view.setTextSize(17);
		view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		view.setGravity(Gravity.CENTER_VERTICAL);
		return view;
	}

	static ImageButton command(Context context, int icon, int label) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(icon);
		button.setImageTintList(ColorStateList.valueOf(GOLD));
		button.setContentDescription(context.getString(label));
		button.setTooltipText(context.getString(label));
		// The ripple is GOLD at alpha 0x40, over a transparent background.
		button.setBackground(ripple(context, Color.TRANSPARENT, 0x40D9BB82, 22));
		button.setLayoutParams(new LinearLayout.LayoutParams(
				dp(context, 48), dp(context, 48)));
		return button;
	}

	static RippleDrawable ripple(Context context, int color, int rippleColor, int radiusDp) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(dp(context, radiusDp));
		// The opaque mask only limits the ripple to the same rounded shape; its colour is not
		// drawn.
		GradientDrawable mask = new GradientDrawable();
		mask.setColor(Color.WHITE);
		mask.setCornerRadius(dp(context, radiusDp));
		return new RippleDrawable(ColorStateList.valueOf(rippleColor), background, mask);
	}
}
