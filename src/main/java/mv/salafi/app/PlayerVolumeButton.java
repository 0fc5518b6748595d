/*
 * Builds a tinted image button that opens a MediaVolumeControl in a focusable popup positioned
 * over itself. The control is active only while the popup is showing: it is switched on after the
 * popup appears and off in the dismiss listener.
 */
package mv.salafi.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

final class PlayerVolumeButton {
    private PlayerVolumeButton() {
    }

    static ImageButton create(Context context, int color) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_media_volume_on);
        button.setImageTintList(ColorStateList.valueOf(color));
        button.setContentDescription(context.getString(R.string.player_show_volume));
        button.setTooltipText(context.getString(R.string.player_show_volume));
        button.setBackground(NativeChrome.ripple(context, Color.TRANSPARENT, 0x40D9BB82, 24));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = NativeChrome.dp(context, 12);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(view -> open(button));
        return button;
    }

    private static void open(ImageButton button) {
        // Nothing opens when the button is hidden or detached, since the popup anchors to the
        // button's window.
        if (!button.isShown() || !button.isAttachedToWindow()) return;
        Context context = button.getContext();
        int width = NativeChrome.dp(context, MediaVolumeControl.WIDTH_DP);
        int height = NativeChrome.dp(context, 148);
        MediaVolumeControl volume = new MediaVolumeControl(context, true);
        // A focusable popup takes input, and together with setOutsideTouchable a tap outside it
        // dismisses the popup.
        PopupWindow popup = new PopupWindow(volume, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(NativeChrome.dp(context, 8));
        popup.setOutsideTouchable(true);
        // Runs on every dismissal, including outside taps, undoing the setActive(true) below.
        popup.setOnDismissListener(() -> volume.setActive(false));
        // Shown above the button, centred horizontally on it.
        popup.showAsDropDown(button, 0, -button.getHeight() - height, Gravity.CENTER_HORIZONTAL);
        volume.setActive(true);
    }
}
