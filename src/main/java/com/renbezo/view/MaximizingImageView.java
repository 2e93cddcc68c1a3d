package com.renbezo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio so the image fills the width or the height,
 * whichever fits first.
 */
public class MaximizingImageView extends ImageView {

	public MaximizingImageView(Context context) {
		this(context, null);
	}

	public MaximizingImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaximizingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// scale image to max height or width
		final int requestedW = MeasureSpec.getSize(widthMeasureSpec);
		final int requestedH = MeasureSpec.getSize(heightMeasureSpec);
		final Drawable d = getDrawable();

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// should only do this if width is NOT wrap_content, else will
			// scale up to fill width, no matter image size.
		} else {
			float scaleBy;
			int w, h;

			w = requestedW;
			// Height follows the drawable's aspect ratio at the full requested width, e.g. a
			// 200x100 drawable at width 400 gives height 200.
			h = (int) (d.getIntrinsicHeight() * ((float)w / (float)d.getIntrinsicWidth()));

			// Too tall, so both sides shrink by one factor to keep the ratio, e.g. 400x200 with
			// height 100 gives 0.5 and 200x100.
			if (h > requestedH) {
				scaleBy = (float) requestedH / (float) h;
				h *= scaleBy;
				w *= scaleBy;
			}

			setMeasuredDimension(w, h);
		}

	}

}
