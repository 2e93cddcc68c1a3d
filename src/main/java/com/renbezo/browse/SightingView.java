package com.renbezo.browse;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.CardView;
import com.renbezo.R;
import com.renbezo.model.Filter;
import com.renbezo.model.Guide;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;
import com.renbezo.util.DateUtilities;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ExpandablePanel;

/**
 * Subclass of CardView for use with Sightings from the Renbezo.com service.
 */
public class SightingView extends CardView {
	static final String TAG = "SightingView";

	// events dispatched to the event listener
	public static final int HIDE_SIGHTING = 13;
	public static final int HIDE_DISH = 14;
	public static final int HIDE_PLACE = 15;
	public static final int GHOST_BUTTON = 16;

	static final int MSG_ADD_GHOST = 1;

	// ghost mode display options
	/** Shows ghost mode message */
	public static final int SHOW_MESSAGE = 1;
	/** shows ghost mode image */
	public static final int SHOW_ICON = 2;
	/** shows ghost mode button */
	public static final int SHOW_BUTTON = 4;
	/** shows nothing */
	public static final int SHOW_NONE = 0;

	static final int ghostLayoutId = R.layout.browse_ghost_card;
	static final int landscapeLayoutId = R.layout.browse_sighting_land;

	// main layout variants
	protected int portraitLayoutId = R.layout.browse_sighting;

	public SightingView(Context context) {
		this(context, null);
	}
	
	/**
	 * The ghost panel is added once, here, and only ever toggled between VISIBLE and INVISIBLE
	 * afterwards, so it survives orientation swaps that tear down and rebuild the card layouts.
	 */
	public SightingView(Context context, AttributeSet attrs) {
		super(context, attrs);
        loadGhostGroup();
        if (ghostGroup != null) {
            ghostGroup.setVisibility(View.INVISIBLE);
            addView(ghostGroup);
        }
	}

    // pointers to set-aside panels
    int orientation = Configuration.ORIENTATION_PORTRAIT;
    ViewGroup portraitGroup;
    ViewGroup landscapeGroup;
    // pointers within the active layout
    ExpandablePanel tabLeft;
    ImageView tabLeftButton;
    View hideSightingButton;
    View hideDishButton;
    View hidePlaceButton;
    WidthAnimation shrinkTabAnimation;
    WidthAnimation growTabAnimation;

    /**
     * Call this method to discard any decoded images, to prepare the view for placement
     * into a pool, or similar.
     * @see com.renbezo.CardView#recycle()
     */
    public void recycle() {
        // Leaving ghost mode first makes the active card group visible again, so a pooled view
        // does not come back with its card hidden.
        setGhostMode(false, false);
        super.recycle();
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Landscape cards are forced square: the child is measured exactly at the offered height
		// in both directions and the view reports height x height, so a 300px-tall slot yields a
		// 300x300 card whatever width was offered.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // special case for shorter layout
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int measureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // This relies on setOrientation having built landscapeGroup before the first landscape
            // measure pass; a null group here would throw.
            landscapeGroup.measure(measureSpec, measureSpec);
            setMeasuredDimension(height, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setOrientation(int newOrientation) {
		boolean portrait = (newOrientation == Configuration.ORIENTATION_PORTRAIT);
		if (portrait) {
			// toggling from landscape mode into portrait mode
			if (landscapeGroup != null) {
				// Recycling before tearing the group down releases bitmaps through the normal path
				// rather than dropping them with the views; note this also clears ghost mode.
				recycle(); // avoid dumping bitmaps when we destroy the layout
				// flush it out
				removeView(landscapeGroup);
				landscapeGroup.removeAllViews();
				landscapeGroup = null;
			}
			if (portraitGroup == null) {
				portraitGroup = buildLayout(getPortraitLayoutId());
			}
		} else {
			// toggling from portrait mode into landscape mode
			if (portraitGroup != null) {
				recycle(); // avoid dumping bitmaps when we destroy the layout
				// flush it out
				removeView(portraitGroup);
				portraitGroup.removeAllViews();
				portraitGroup = null;
			}
			if (landscapeGroup == null) {
				landscapeGroup = buildLayout(landscapeLayoutId);
			}
		}
		// The field changes only after the new group exists, so setGhostMode and onMeasure pick
		// the group matching the current orientation.
		orientation = newOrientation;
	}

	/**
	 * Allows the subclass to return an alternate specific portrait layout id.
	 * 
	 * @return resource id for the portrait layout
	 */
	@Override
	protected int getPortraitLayoutId() {
		return portraitLayoutId;
	}

	@Override
	protected ViewGroup buildLayout(int layoutId) {
		ViewGroup parent = super.buildLayout(layoutId);
		// found the parent group; find the other components
		tabLeft = (ExpandablePanel) findViewById(R.id.controltab_left_ref);
		if (tabLeft != null) {
			tabLeft.setOnExpandListener(this);
			tabLeftButton = (ImageView) tabLeft.findViewById(R.id.controltab_left_button);
		    hideSightingButton = tabLeft.findViewById(R.id.controltab_hide_this);
		    hideDishButton = tabLeft.findViewById(R.id.controltab_hide_dish);
		    hidePlaceButton = tabLeft.findViewById(R.id.controltab_hide_place);
		    // All three hide buttons must exist once the tab does, otherwise these calls throw.
		    hideSightingButton.setOnClickListener(this);
		    hideDishButton.setOnClickListener(this);
		    hidePlaceButton.setOnClickListener(this);
		}
		return parent;
	}

	/**
	 * @return the current data object if it is an instance of Sighting
	 */
    public Sighting getSighting() {
        return data instanceof Sighting? (Sighting)data : null;
    }

    /**
	 * {@inheritDoc}
	 * <p/>
	 * This implementation clears the current photo objects and calls out to the more
	 * specific utility methods.
	 */
    @Override
    protected void configureForData() {
    	photoBitmap = null;
    	// The cast assumes only Sighting data (or null) is ever bound to this view; any other type
    	// throws here.
    	Sighting data = (Sighting) this.data;
    	// A nonzero actionsApplied means the user already acted on this sighting, so the card
    	// opens straight into the ghost panel without animation.
    	if (data != null && data.actionsApplied != Sighting.ACTION_TYPE_NONE) {
    		configureGhostMode(data);
    		setGhostMode(true, false);
    	}
        // The builder is pooled: it is obtained, used for the whole card and handed back, so it
        // must not be kept by anything configured below.
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        configureCard(data, msb);
        msb.recycle();
    }

    /**
     * <p/>
     * 	 {@inheritDoc}
     */
    @Override
    protected void configureCard(Sighting data, MarkupStringBuilder msb) {
        super.configureCard(data, msb);
        configureRightTab(data);
        ImageView img = (ImageView) findViewById(R.id.badge);
        if (img != null) {
            img.setVisibility(View.GONE);
            // The badge stays GONE unless there is at least one guide; only the first guide is
            // consulted.
            if (data != null && data.guides != null && data.guides.size() > 0) {
                Guide guide = data.guides.get(0);
                String uri = guide != null? guide.getAvatarUrl() : null;
                if (uri == null || !uri.startsWith("http")) {
                    // missing or non-HTTP uri: show the placeholder image instead
                    img.setImageResource(R.drawable.icon);
                    img.setVisibility(View.VISIBLE);
                } else {
                    // dispatch image loader
                	ViewUtilities.setImageFromUrl(Renbezo.getClient(), uri, img);
                }
            }
        }
    }

    /**
     * Configures the info box, adding the review age and resetting the left tab.
     *
     * @param r the Review object to display
     * @param msb a MarkupStringBuilder instance to use to build rich text (may be null)
     */
    protected void configureCardInfoBox(Review r, MarkupStringBuilder msb) {
        super.configureCardInfoBox(r, msb);
        TextView tv = (TextView) findViewById(R.id.age);
        if (tv != null) {
            // The review age is shown only for filter sort 2, and only when the sighting has a
            // last review time.
            if (Filter.filterSort() == 2) {
            	// This cast assumes data is a Sighting; it would fail for other bound types.
            	Sighting sighting = (Sighting)data;
            	if (sighting.lastReviewAt != null) {
                	tv.setText(DateUtilities.getRelativeTimeSpanString(sighting.lastReviewAt.getTime()));
	                tv.setVisibility(View.VISIBLE);
            	} else {
            		tv.setVisibility(View.GONE);
            	}
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        if (tabLeft != null) {
            // The tab is collapsed without animation and its width reset to WRAP_CONTENT so a
            // reused card does not keep a width left over from a shrink or grow animation.
            collapseLeftTab(false);
            configureLeftTab(r);
	        ViewGroup.LayoutParams lp = tabLeft.getLayoutParams();
	        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	        tabLeft.setLayoutParams(lp);
        }
    }

	/**
	 * Configures the item and place text. If no subtitle field is configured,
	 * it calls out to a helper method to display a single-line card title.
	 *
	 * @param r
	 * @param msb
	 */
    protected void configureCardItemPlace(Review r, MarkupStringBuilder msb) {
        if (cardSubtitle == null) {
            // alternate text layout for sightings: [item name] at [place name]
            configureOneLineCardInfo(r, msb);
        } else {
            super.configureCardItemPlace(r, msb);
        }
    }

    /**
     * Formats the item and place names to fit into the card title.
     * @param r
     * @param msb
     */
    void configureOneLineCardInfo(Review r, MarkupStringBuilder msb) {
    	// Item and place are dereferenced without null checks; only their names may be empty.
    	if (!TextUtils.isEmpty(r.item.name)) {
            msb.appendLink(r.item.name, this, r.item.uid, true, darkLinkColor);
    	} else {
    		msb.append("<unknown>");
    	}
        if (!TextUtils.isEmpty(r.place.name)) {
            // With an empty place name the title is just the item link, with no trailing "at".
            msb.append(' ').append(atPlace).append(' ');
            msb.appendLink(r.place.name, this, r.place.uid, true, darkLinkColor);
        }
        cardTitle.setText(msb);
    }
    
    /**
     * Default configuration for left tab (static buttons)
     * @param data
     */
    public void configureLeftTab(Review data) {
        // An expanded tab keeps its "close" image; the default image is restored only while
        // collapsed, which onCollapseEnd relies on.
        if (tabLeft == null || tabLeft.isExpanded()) {
            // do nothing
        } else {
	        tabLeftButton.setImageResource(R.drawable.explorehide_sighting_small);
        }
    }
    
    public void collapseLeftTab(boolean animated) {
        if (tabLeft != null) {
            tabLeft.collapse(animated);
        }
    }
    
    // ============================== Ghost Mode ===================================
    TextView ghostMessage;
    Button ghostButton;
    ViewGroup ghostGroup;
	ImageView ghostIcon;
	boolean ghostMode = false;

    void loadGhostGroup() {
    	if (ghostGroup == null) {
	    	Context context = getContext();
	        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        ghostGroup = (ViewGroup) infl.inflate(ghostLayoutId, this, false);
	        ghostButton = (Button) ghostGroup.findViewById(R.id.button1);
	        ghostMessage = (TextView) ghostGroup.findViewById(R.id.message);
	        ghostIcon = (ImageView) ghostGroup.findViewById(R.id.icon);
	        if (ghostButton != null) {
	        	ghostButton.setOnClickListener(this);
	        }
    	}
    }

    /**
     * Toggles visibility of the ghost mode panel and main data panel.
     *
     * @param newMode if true, puts the view into ghost mode, if false, removes card from ghost mode
     * @param animate if true, animate the transition between modes
     */
    public void setGhostMode(boolean newMode, boolean animate) {
        if (newMode) {
            // to ghost mode
        	// show the ghost group
        	if (ghostGroup != null) {
            	ghostGroup.setVisibility(View.VISIBLE);
        	}
            // hide card group(s)
            ViewGroup group = orientation == Configuration.ORIENTATION_PORTRAIT? portraitGroup : landscapeGroup;
            if (group != null) {
                if (animate) {
                    fade(group, View.GONE, 1f, 0f);
                } else {
                    group.setVisibility(View.GONE);
                }
            }
        } else {
            // from ghost mode
            ViewGroup group = orientation == Configuration.ORIENTATION_PORTRAIT? portraitGroup : landscapeGroup;
            if (group != null) {
                if (animate) {
                    fade(group, View.VISIBLE, 0f, 1f);
                } else {
                    group.setVisibility(View.VISIBLE);
                }
            }
        	// hide ghost group
        	if (ghostGroup != null) {
	            // INVISIBLE rather than GONE keeps the ghost panel taking part in layout while
	            // hidden.
	            ghostGroup.setVisibility(View.INVISIBLE);
        	}
        }
        ghostMode = newMode;
    }
    
    
    public void configureGhostMode(Sighting data) {
    	if (data == null || data.actionsApplied == Sighting.ACTION_TYPE_NONE) {
    		return;
    	}
        Context context = getContext();
    	// Each known action code picks its message template, icon and button label; the template
    	// receives the item name then the place name. Other nonzero codes leave the ghost panel
    	// text unchanged.
    	if (data.actionsApplied == Sighting.ACTION_TYPE_HIDE_SIGHTING) {
    		CharSequence msg = TextUtils.expandTemplate(context.getText(R.string.browse_hide_sighting), data.item.name, data.place.name);
    		setGhostMessage(msg);
    		setGhostIcon(R.drawable.explorehide_sighting);
    		setGhostButtonText(R.string.browse_hint_dialog_cancel);
    	} else if (data.actionsApplied == Sighting.ACTION_TYPE_HIDE_DISH) {
    		CharSequence msg = TextUtils.expandTemplate(context.getText(R.string.browse_hide_dish), data.item.name, data.place.name);
    		setGhostMessage(msg);
    		setGhostIcon(R.drawable.explorehide_dish);
    		setGhostButtonText(R.string.browse_hint_dialog_cancel);
    	} else if (data.actionsApplied == Sighting.ACTION_TYPE_HIDE_PLACE) {
    		CharSequence msg = TextUtils.expandTemplate(context.getText(R.string.browse_hide_place), data.item.name, data.place.name);
    		setGhostMessage(msg);
    		setGhostIcon(R.drawable.explorehide_place);
    		setGhostButtonText(R.string.browse_hint_dialog_cancel);
    	} else if (data.actionsApplied == Sighting.ACTION_TYPE_TRIED_SIGHTING) {
    		CharSequence msg = TextUtils.expandTemplate(context.getText(R.string.browse_tried_sighting), data.item.name, data.place.name);
    		setGhostMessage(msg);
    		setGhostIcon(R.drawable.explorewant_tried);
    		setGhostButtonText(R.string.browse_hint_dialog_show_me);
    	}
    }

    public void setGhostMessage(int messageResId) {
    	setGhostMessage(getContext().getText(messageResId));
    }
    
    public void setGhostMessage(CharSequence message) {
    	if (ghostMessage != null) {
    		ghostMessage.setText(message);
    		this.invalidate();
    	}
    }
    
    public void setGhostIcon(int iconResId) {
    	if (ghostIcon != null) {
        	// A resource id of zero or less clears and hides the icon.
        	if (iconResId > 0) {
        		ghostIcon.setImageResource(iconResId);
        		ghostIcon.setVisibility(View.VISIBLE);
        	} else {
        		ghostIcon.setImageDrawable(null);
        		ghostIcon.setVisibility(View.GONE);
        	}
    	}
    }
    
    public void setGhostButtonText(int buttonResId) {
    	setGhostButtonText(getContext().getText(buttonResId));
    }
    
    public void setGhostButtonText(CharSequence buttonText) {
    	if (ghostButton != null) {
    		ghostButton.setText(buttonText);
    	}
    }
    
    /**
     * Options are bit flags and may be combined; for example SHOW_MESSAGE | SHOW_BUTTON (5) shows
     * the message and button and hides the icon.
     */
    public void setGhostDisplayOptions(int options) {
		if ((options & SHOW_MESSAGE) != 0) {
			if (ghostMessage != null) {
				ghostMessage.setVisibility(View.VISIBLE);
			}
		} else {
			if (ghostMessage != null) {
				ghostMessage.setVisibility(View.GONE);
			}
		}
		if ((options & SHOW_ICON) != 0) {
			if (ghostIcon != null) {
				ghostIcon.setVisibility(View.VISIBLE);
			}
		} else {
			if (ghostIcon != null) {
				ghostIcon.setVisibility(View.GONE);
			}
		}
		if ((options & SHOW_BUTTON) != 0) {
			if (ghostButton != null) {
				ghostButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (ghostButton != null) {
				ghostButton.setVisibility(View.GONE);
			}
		}
    }
    
    // ==================== Entry/Exit Animations ==================
    static final int FADE_DURATION = 300;
    
    /**
     * Fades this view in and out
     */
    public void show() {
    	if (getParent() == null) {
    		// not attached yet
    		setVisibility(VISIBLE);
    	} else {
    		fade(this, View.VISIBLE, 0f, 1f);
    	}
    }
    
    public void hide() {
    	if (getParent() == null) {
    		// not attached yet
    		setVisibility(GONE);
    	} else {
    		fade(this, View.GONE, 1f, 0f);
    	}
    }
    
    /**
     * Utility method to fade a view in or out.
     *
     * @param group the view to fade in/out
     * @param visibleWhenDone visibility to set the view to when the fade is complete
     * @param fromAlpha alpha to start fading from
     * @param toAlpha alpha to fade to
     */
    static void fade(View group, int visibleWhenDone, float fromAlpha, float toAlpha) {
        // A detached view is left completely untouched, including its visibility, so callers
        // wanting the final state on an unattached view must set it themselves, as show and hide
        // do.
        if (group != null && group.getParent() != null) {
            // only if the view is attached to a parent, though
            AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
            anim.setDuration(FADE_DURATION);
            group.startAnimation(anim);
            // Visibility is set at once while the animation plays, so a fade-out view is already
            // GONE for layout even though it is still drawn fading.
            group.setVisibility(visibleWhenDone);
        }
    }
    /**
     * Animates the width of a view
     */
    class WidthAnimation extends Animation {
    	int startSize;
    	int deltaSize;
    	View view;
    	
    	public WidthAnimation(View view, int startSize, int endSize) {
    		this.startSize = startSize;
    		this.deltaSize = endSize - startSize;
    		this.view = view;
    	}
    	
		@Override
    	protected void applyTransformation(float time, Transformation transform) {
	        if (view != null) {
	        	ViewGroup.LayoutParams params = view.getLayoutParams();
	            // Width moves linearly with the interpolated time; for example 200 to 0 gives 100
	            // at time 0.5.
	            params.width = (int) (startSize + deltaSize * time);
	            view.setLayoutParams(params);
	            // The 0.99 threshold catches the last frame, which may not land on exactly 1.
	            if (time >= 0.99 && getFillAfter()) {
	            	fillAfter();
	            }
	        }
		}
		
		void fillAfter() {
			// nothing for now
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
    }
    
    /*
     * Horizontal animation coordination
     */
    @Override
    public void onCollapseStart(View panel, Animation anim) {
    	View other = null;
    	if (panel == tabRight) {
    		other = tabLeft;
    	} else if (panel == tabLeft) {
    		other = tabRight;
    	}
		if (other != null && growTabAnimation != null) {
        	// start growing the other tab
    		long duration = (long) (anim.getDuration() * 0.5);
        	growTabAnimation.setDuration(duration);
        	growTabAnimation.setStartOffset(0);
        	other.startAnimation(growTabAnimation);
		}
    }
    
    @Override
    public void onCollapseEnd(View panel, Animation anim) {
    	if (panel == tabRight) {
    		configureRightTab(getSighting());
    	} else if (panel == tabLeft) {
    		configureLeftTab(getReview());
    	}
    	if (tabRight != null) {
        	// Handles were disabled at expand start; re-enabling them here and at expand end keeps
        	// both tabs from being toggled mid-animation.
        	tabRight.getHandle().setEnabled(true);
    	}
    	if (tabLeft != null) {
    		tabLeft.getHandle().setEnabled(true);
    	}
    }

    @Override
    public void onExpandStart(View panel, Animation anim) {
    	if (tabRight != null) {
	    	tabRight.getHandle().setEnabled(false);
    	}
    	if (tabLeft != null) {
    		tabLeft.getHandle().setEnabled(false);
    	}
		// change button image to "close"
    	View other = null;
    	// tabRight and tabRightButton are assumed to be set together; a non-null tabRight without
    	// its button would throw.
    	if (panel == tabRight) {
    		tabRightButton.setImageResource(R.drawable.explorewant_close);
    		other = tabLeft;
    	} else if (panel == tabLeft) {
    		tabLeftButton.setImageResource(R.drawable.explorewant_close);
    		other = tabRight;
    	}
		if (other != null) {
			makeShrinkGrowAnimations(other);
        	// start shrinking the other tab halfway through the expansion
			long animDuration = anim.getDuration();
    		long halfDuration = (long) (animDuration * 0.5);
			shrinkTabAnimation.setDuration(animDuration - halfDuration);
			shrinkTabAnimation.setStartOffset(halfDuration);
        	other.startAnimation(shrinkTabAnimation);
		}
    }
    
    @Override
    public void onExpandEnd(View panel, Animation anim) {
    	if (tabRight != null) {
	    	tabRight.getHandle().setEnabled(true);
    	}
    	if (tabLeft != null) {
    		tabLeft.getHandle().setEnabled(true);
    	}
    }
    
    // helper method to generate matching horizontal animations for a tab view
    void makeShrinkGrowAnimations(View view) {
    	// The current width becomes the grow target, so the tab shrinks to 0 and later grows back
    	// to the same size.
    	int startSize = view.getWidth();

    	// The two animations are created once and then retargeted, so only one tab can be
    	// shrinking or growing at a time.
    	if (shrinkTabAnimation == null) {
    		shrinkTabAnimation = new WidthAnimation(view, startSize, 0);
    	} else {
    		shrinkTabAnimation.view = view;
    		shrinkTabAnimation.startSize = startSize;
    		shrinkTabAnimation.deltaSize = 0 - startSize;
    	}
    	
    	if (growTabAnimation == null) {
    		growTabAnimation = new WidthAnimation(view, 0, startSize);
    	} else {
        	growTabAnimation.view = view;
        	growTabAnimation.startSize = 0;
        	growTabAnimation.deltaSize = startSize;
        }
    	growTabAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				WidthAnimation animation = (WidthAnimation) arg0;
				View view = animation.view;
				if (view != null) {
					// Clearing the view and restoring WRAP_CONTENT after growing lets the tab size
					// to its content instead of a fixed pixel width.
					animation.view = null;
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					view.setLayoutParams(params);
				}
			}

			public void onAnimationRepeat(Animation arg0) {}

			public void onAnimationStart(Animation arg0) {}
    	});
    }
    

    // ==================== Event Listener Coordination ==================

    /**
     * dispatches generic event, passing object of interest through
     * @param view the clicked view
     */
    @Override
	public void onClick(View view) {
        // Hide and ghost-button clicks go to the listener with the bound data; anything else, or
        // no matching code, falls back to the parent's handling.
        if (view != null && eventListener != null) {
            int eventCode = -1;
            Object dispatchObject = null;
            switch(view.getId()) {
            case R.id.controltab_hide_this:
            	eventCode = HIDE_SIGHTING;
            	dispatchObject = data;
            	break;
            case R.id.controltab_hide_dish:
            	eventCode = HIDE_DISH;
            	dispatchObject = data;
            	break;
            case R.id.controltab_hide_place:
            	eventCode = HIDE_PLACE;
            	dispatchObject = data;
            	break;
            default:
            	if (view == ghostButton) {
                	eventCode = GHOST_BUTTON;
                	dispatchObject = data;
            	}
                break;
            }
            if (eventCode >= 0 && eventListener != null) {
                eventListener.onViewEvent(this, eventCode, dispatchObject);
            } else {
                super.onClick(view);
            }
        }
    }
}
