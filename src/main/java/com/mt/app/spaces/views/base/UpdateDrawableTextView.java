package com.mt.app.spaces.views.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that redraws on drawable changes and runs drawable animation frames through its own
 * message queue.
 */
public class UpdateDrawableTextView extends AppCompatTextView {
	public UpdateDrawableTextView(Context context) {
		super(context);
	}

	public UpdateDrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		super.invalidateDrawable(drawable);
		invalidate();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if (who != null && what != null) {
			// when is in uptime millis, so the delay is the time still left before the frame.
			long delay = when - SystemClock.uptimeMillis();
			postDelayed(what, delay);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		if (who != null && what != null) {
			removeCallbacks(what);
		}
	}

}
