/*
 * Builds a vertical volume control for the music stream: a rounded track holding a rotated
 * SeekBar, above a speaker button that shows or hides the track. While active, a settings observer
 * and a self-rescheduling 750 ms ticker on the main looper both call sync, which reads the
 * stream's minimum, maximum, current level and mute state into the icon, the slider range and
 * position, and the spoken description. User drags go through applyVolume, which writes the stream
 * volume and then syncs again. In slider-only mode the button is gone and the track stays
 * expanded. setActive(false), also run on detach, stops the ticker and the observer.
 */
package mv.salafi.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

final class MediaVolumeControl extends LinearLayout {
	/**
	 * Package-visible; here it only sets the speaker button's height in dp.
	 */
	static final int WIDTH_DP = 48;
	private static final int STREAM = AudioManager.STREAM_MUSIC;
	private static final int ACCENT = 0xFF174C3B;
	private static final int SURFACE = 0xFFEAEFE9;
	private static final int REFRESH_INTERVAL_MS = 750;
	private final AudioManager audio;
	private final SeekBar slider;
	private final VerticalTrack track;
	private final ImageButton speaker;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Its callbacks run on the main-looper handler, so sync can touch views directly.
	 */
	private final ContentObserver settingsObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			sync();
		}
	};
	/**
	 * The chain continues only while active; setActive(false) also removes any pending post.
	 */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (active) {
				sync();
				handler.postDelayed(this, REFRESH_INTERVAL_MS);
			}
		}
	};
	private final boolean sliderOnly;
	private boolean active;
	private boolean observing;
	private boolean expanded;
	private boolean dragging;
	/**
	 * Null means no icon has been chosen yet, so the first sync always sets one.
	 */
	private Boolean mutedIcon;
	/**
	 * The -1 sentinels make the first updateDescription call always write.
	 */
	private int displayedProgress = -1;
	private int displayedRange = -1;

	MediaVolumeControl(Context context) {
		this(context, false);
	}

	MediaVolumeControl(Context context, boolean sliderOnly) {
		super(context);
		this.sliderOnly = sliderOnly;
		setClipChildren(false);
		audio = context.getSystemService(AudioManager.class);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setVisibility(INVISIBLE);

		track = new VerticalTrack(context);
		GradientDrawable trackBackground = new GradientDrawable();
		trackBackground.setColor(SURFACE);
		trackBackground.setCornerRadius(dp(24));
		track.setBackground(trackBackground);

		slider = track.slider;
		slider.setContentDescription(context.getString(R.string.player_volume));
		slider.setProgressTintList(ColorStateList.valueOf(ACCENT));
		slider.setThumbTintList(ColorStateList.valueOf(ACCENT));
		slider.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF7C8D80));
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Slider progress is an offset from the stream minimum: with minimum 1, progress 4
				// requests volume 5.
				if (fromUser) applyVolume(minimumVolume() + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While true, sync leaves the thumb where the finger put it.
				dragging = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dragging = false;
				// Snaps the thumb to the level the system actually accepted.
				sync();
			}
		});

		// Zero height with weight 1 lets the track fill whatever space the 48 dp button leaves.
		LayoutParams trackParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
		trackParams.bottomMargin = sliderOnly ? 0 : dp(4);
		addView(track, trackParams);

		speaker = new ImageButton(context);
		speaker.setImageResource(R.drawable.ic_media_volume_on);
		speaker.setScaleType(ImageView.ScaleType.FIT_CENTER);
		speaker.setPadding(dp(12), dp(12), dp(12), dp(12));
		speaker.setImageTintList(ColorStateList.valueOf(ACCENT));
		speaker.setBackground(NativeChrome.ripple(context, SURFACE, 0x30234334, 24));
		speaker.setOnClickListener(view -> {
			setExpanded(!expanded);
			sync();
		});
		addView(speaker, new LayoutParams(LayoutParams.MATCH_PARENT, dp(WIDTH_DP)));
		speaker.setVisibility(sliderOnly ? GONE : VISIBLE);
		setExpanded(sliderOnly);
	}

	void setActive(boolean active) {
		// Guards against registering the observer twice or starting a second ticker chain.
		if (this.active == active) return;
		this.active = active;
		setVisibility(active ? VISIBLE : INVISIBLE);
		if (active) {
			if (sliderOnly) setExpanded(true);
			// Registration can throw SecurityException; observing records success so unregistering
			// happens only after a real registration, and the ticker still polls either way.
			try {
				getContext().getContentResolver().registerContentObserver(
						Settings.System.CONTENT_URI, true, settingsObserver);
				observing = true;
			} catch (SecurityException ignored) {}
			// Syncs at once and schedules the next tick.
			ticker.run();
		} else {
			dragging = false;
			setExpanded(false);
			handler.removeCallbacks(ticker);
			if (observing) {
				getContext().getContentResolver().unregisterContentObserver(settingsObserver);
				observing = false;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		setActive(false);
		super.onDetachedFromWindow();
	}

	private void sync() {
		if (!active || audio == null) return;
		int minimum = minimumVolume();
		int maximum = audio.getStreamMaxVolume(STREAM);
		int current = audio.getStreamVolume(STREAM);
		// A level of zero counts as muted even without the mute flag.
		boolean muted = audio.isStreamMute(STREAM) || current == 0;
		if (mutedIcon == null || mutedIcon != muted) {
			mutedIcon = muted;
			speaker.setImageResource(muted ? R.drawable.ic_media_volume_off : R.drawable.ic_media_volume_on);
		}
		// Disabled when the device uses fixed volume or the stream has no adjustable span.
		boolean enabled = !audio.isVolumeFixed() && maximum > minimum;
		slider.setEnabled(enabled);
		// At least 1, so the description's division and setMax never see zero; minimum 0 and
		// maximum 15 give 15.
		int range = Math.max(1, maximum - minimum);
		if (slider.getMax() != range) {
			slider.setMax(range);
			slider.setKeyProgressIncrement(1);
		}
		// A muted stream shows 0 even if its stored level is higher.
		if (!dragging) slider.setProgress(muted ? 0 : Math.max(0, current - minimum));
		updateDescription(slider.getProgress(), range);
	}

	private void updateDescription(int progress, int range) {
		// setStateDescription exists only from API 30.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
		// Skips rebuilding the string on ticks where nothing changed.
		if (displayedProgress == progress && displayedRange == range) return;
		displayedProgress = progress;
		displayedRange = range;
		// Progress 5 of range 15 gives round(33.3) = 33 percent.
		slider.setStateDescription(getContext().getString(R.string.player_volume_percent,
				Math.round(progress * 100f / range)));
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// INVISIBLE rather than GONE keeps the track's space, so the button does not move.
		track.setVisibility(expanded ? VISIBLE : INVISIBLE);
		String label = getContext().getString(expanded
				? R.string.player_hide_volume : R.string.player_show_volume);
		speaker.setContentDescription(label);
		speaker.setTooltipText(label);
	}

	private void applyVolume(int volume) {
		if (audio == null || audio.isVolumeFixed()) return;
		try {
			// Flags 0 asks the system not to show its own volume UI.
			audio.setStreamVolume(STREAM, volume, 0);
		} catch (SecurityException ignored) {}
		// Resyncs so the thumb reflects the level the system actually set.
		sync();
	}

	private int minimumVolume() {
		// getStreamMinVolume needs API 28; older versions use 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || audio == null) return 0;
		return audio.getStreamMinVolume(STREAM);
	}

	private int dp(int value) {
		return NativeChrome.dp(getContext(), value);
	}

	private static final class VerticalTrack extends FrameLayout {
		private final SeekBar slider;

		VerticalTrack(Context context) {
			super(context);
			setClipChildren(false);
			slider = new SeekBar(context) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					// Stops scrolling parents from stealing the vertical drag once it starts on an
					// enabled slider.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled())
						getParent().requestDisallowInterceptTouchEvent(true);
					return super.onTouchEvent(event);
				}

				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					int mapped = keyCode;
					// After the -90° turn, up moves the thumb like right, which raises the value.
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) mapped = KeyEvent.KEYCODE_DPAD_RIGHT;
					else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) mapped = KeyEvent.KEYCODE_DPAD_LEFT;
					return super.onKeyDown(mapped, event);
				}
			};
			// Forced left-to-right so the rotated minimum stays at the bottom under right-to-left
			// locales.
			slider.setLayoutDirection(LAYOUT_DIRECTION_LTR);
			slider.setRotation(-90f);
			int padding = NativeChrome.dp(context, 13);
			slider.setPadding(padding, 0, padding, 0);
			addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			// The slider is measured with width and height swapped because it is drawn rotated.
			slider.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int width = right - left;
			int height = bottom - top;
			// Centers the unrotated slider on the track: a 48×200 track gives left -76, top 76, a
			// 200×48 slider that turns about its center into 48×200.
			int sliderLeft = (width - height) / 2;
			int sliderTop = (height - width) / 2;
			slider.layout(sliderLeft, sliderTop, sliderLeft + height, sliderTop + width);
		}
	}
}
