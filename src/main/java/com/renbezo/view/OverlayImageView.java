package com.renbezo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.renbezo.R;
import com.renbezo.drawable.CrossFadeDrawable;

/**
 * This class is a imageview which can have an overlay drawn on top of it. Layer
 * (overlay) order is then: imageview, [mask], overlay.
 * <p/>
 * A mask can also be drawn to cut out the image while leaving the overlay intact.
 * 
 */
public class OverlayImageView extends ImageView {

	public static final int MASK_TYPE_NONE = -1;

	public static final int MASK_TYPE_ROUNDRECT = 0;

	public static final int MASK_TYPE_CIRCLE = 1;


	/**
	 * The mask type: rect, circle, none, etc.
	 */
	int maskType = MASK_TYPE_NONE;

	/**
	 * Optional overlay drawable
	 */
	Drawable overlay;

	int overlayId;

	/**
	 * The container and the gravity result used to place the overlay
	 */
	Rect tmpRectA;
	Rect tmpRectB;
	
	
	float radius;
	
	int inset;
	
	RectF roundRect;
	
	final static String TAG = "OverlayIV";

	final static float CORNER_RADIUS = 4.0f;

	final static int INSET = 1; // in density pixels
	
	/**
	 * Use a single xfer mode object for extra speedup.
	 */
	final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	/**
	 * Paint used to draw the mask
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Constructor
	 */
	public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Process attributes: 0 overlay, 1 radius, 2 inset, 3 maskType
		TypedArray imgAtt = context.obtainStyledAttributes(attrs, R.styleable.OverlayImageView, 0, 0);
		
		float density = getContext().getResources().getDisplayMetrics().density;
		
		// Attribute indexes follow the styleable order. Defaults are scaled by density, e.g.
		// density 2 gives a radius of 8 px and an inset of 2 px.
		radius = imgAtt.getDimension(1, CORNER_RADIUS * density);
		inset = (int) imgAtt.getDimension(2, INSET * density);
		// Read as given, not through setMaskType, so any integer is kept; values other than 0 and
		// 1 draw no mask.
		maskType = imgAtt.getInteger(3, MASK_TYPE_NONE);
	
		final Drawable d = imgAtt.getDrawable(0);
		if (d != null) {
			setOverlayDrawable(d);
		}
		
		imgAtt.recycle();

		tmpRectA = new Rect();
		tmpRectB = new Rect();
	}

	/**
	 * Constructor
	 */
	public OverlayImageView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 */
	public OverlayImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Set the overlay drawable
	 */
	public void setOverlayDrawable(final Drawable d) {
		// A new overlay gets no bounds until the next setFrame.
		if (d != this.overlay) {
			this.overlay = d;
		}
	}

	/**
	 * Return the overlay drawable object
	 */
	public Drawable getOverlayDrawable() {
		return overlay;
	}
	
	/**
	 * Set the mask type. Use one the MASK_TYPE_XXX constants
	 */
	public void setMaskType(final int maskType) {
		// Other values are ignored and the current type stays.
		if (maskType == MASK_TYPE_NONE || maskType == MASK_TYPE_ROUNDRECT
		|| maskType == MASK_TYPE_CIRCLE) {
			this.maskType = maskType;
		}
	}
	
	/**
	 * Places the overlay in view-local coordinates, matching the canvas in onDraw.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Center overlay
		boolean changed = super.setFrame(l, t, r, b);

		if (overlay != null) {
			// Assume center.
			int w = overlay.getIntrinsicWidth();
			int h = overlay.getIntrinsicHeight();

			// must set size of overlay to our dimens if intrinsic
			// size is invalid or the overlay is a nine-patch
			if (w <= 0 || h <= 0 || overlay instanceof NinePatchDrawable) {
				w = r - l;
				h = b - t;
			}

			tmpRectA.set(0, 0, r - l, b - t);

			Gravity.apply(Gravity.CENTER, w, h, tmpRectA, tmpRectB);

			overlay.setBounds(tmpRectB);
		}

		return changed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int sc = canvas.getSaveCount();
		boolean usedMask = false;
		
		// Draws into an offscreen layer so CLEAR and SRC_IN only touch this view's pixels, not
		// what lies behind it; restoreToCount composites it back.
		canvas.saveLayer(0, 0, w, h, null, Canvas.MATRIX_SAVE_FLAG
			|Canvas.CLIP_SAVE_FLAG
			|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
			|Canvas.FULL_COLOR_LAYER_SAVE_FLAG
			|Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		
		paint.setAntiAlias(true);
		
		// The layer starts fully transparent, so the mask drawn next is the only opaque area the
		// image can land on.
		canvas.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);
		
		final Drawable imageDrawable = getDrawable();

		if (imageDrawable != null) {

			if (maskType == MASK_TYPE_ROUNDRECT) {
				// draw "mask" to cut out the imageview drawable later
				paint.setColor(Color.WHITE);
				
				if (roundRect == null) {
					roundRect = new RectF();
				}
				
				// The inset applies on every side, e.g. a 100x100 view with inset 2 gives a rect
				// from 2 to 98.
				roundRect.set(inset, inset, w - inset, h - inset);
				
				canvas.drawRoundRect(roundRect, radius, radius, paint);
				usedMask = true;
			} else if (maskType == MASK_TYPE_CIRCLE) {
				paint.setColor(Color.WHITE);
				
				// The circle fills the smaller view dimension, less the same inset as the round rect.
				canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - inset, paint);
				usedMask = true;
			}

			if (usedMask) {
				paint.setXfermode(srcInMode);
			}
			
			if (usedMask) {
				// With SRC_IN the image keeps only pixels where the mask is opaque. The mode is
				// cleared from the drawable's own paint after this draw.
				setXferMode(imageDrawable, srcInMode); // must apply mode to mask			
			}

			// **********
			// Paint us
			// **********
			super.onDraw(canvas);

			if (usedMask) {
				setXferMode(imageDrawable, null);
			}
		} else {
			super.onDraw(canvas);
		}

		// Paint overlay now
		if (overlay != null) {
			// Drawn after the image with its own paint, so the mask does not cut it.
			overlay.draw(canvas);

		}
		
		// Resets the shared paint so the next draw starts without a transfer mode.
		paint.setXfermode(null);
		canvas.restoreToCount(sc);
	}

	/**
	 * Helper method to set a porterduff mode on the BitmapDrawable's internal paint object
	 */
	static void setXferMode(BitmapDrawable d, PorterDuffXfermode mode) {
		if (d != null) {
			Paint p = d.getPaint();
			p.setFilterBitmap(true);
			p.setXfermode(mode);
		}
	}

	/**
	 * Helper method to set a porterduff mode on the CrossFadeDrawable's internal paint object
	 */
	static void setXferMode(CrossFadeDrawable d, PorterDuffXfermode mode) {
		if (d != null) {
			Paint p = d.getPaint();
			p.setFilterBitmap(true);
			p.setXfermode(mode);
		}
	}
	
	/**
	 * Each layer goes back through the Drawable overload, so nested layer drawables are also
	 * handled.
	 */
	static void setXferMode(LayerDrawable d, PorterDuffXfermode mode) {
		if (d != null) {
			final int count = d.getNumberOfLayers();
			for (int i = 0; i < count; i++) {
				Drawable layer = d.getDrawable(i);
				if (layer != null) {
					setXferMode(layer, mode);
				}
			}
		}
	}
	
	static void setXferMode(TransitionDrawable d, PorterDuffXfermode mode) {
		setXferMode((LayerDrawable) d, mode);
	}

	static void setXferMode(ShapeDrawable d, PorterDuffXfermode mode) {
		if (d != null) {
			Paint p = d.getPaint();
			p.setFilterBitmap(true);
			p.setXfermode(mode);
		}
	}
	
	/**
	 * Helper method to set a porterduff mode on a drawable, if its the right piece
	 */
	static void setXferMode(Drawable d, PorterDuffXfermode mode) {
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				setXferMode((BitmapDrawable) d, mode);
			} 
			
			if (d instanceof CrossFadeDrawable) {
				setXferMode((CrossFadeDrawable) d, mode);
			} else if (d instanceof LayerDrawable) {
				setXferMode((LayerDrawable) d, mode);
			} else if (d instanceof ShapeDrawable) {
				setXferMode((ShapeDrawable) d, mode);
			}
		}
	}
	
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        
        final Drawable d = this.overlay;
        // The overlay is not one of the ImageView's own drawables, so pressed and focused states
        // must be forwarded here.
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

}
