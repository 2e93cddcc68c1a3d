/*
 * Shows one image, loaded from the URL argument, in a fragment whose layout holds an image and a
 * progress view, and closes when the user taps it. onCreateView starts the load through
 * ViewUtilities and hands it an ImageViewWrapper rather than the real view. The wrapper passes the
 * finished image on to the real ImageView and then hides the progress view by looking it up in the
 * fragment's current view. Closing only pops the back stack, so the fragment closes itself only
 * when it was added in a back-stack transaction.
 */
package com.renbezo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.util.ViewUtilities;

/** Shows a full-size image in a dialog. To dismiss the dialog simply tap on the
 * dialog image. */
public class ImageDialogFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bundle key under which newInstance stores the image URL that onCreateView reads back.
	 */
	public static final String ARG_URL = "url";
	ImageView imageView;

	/**
	 * The URL travels in the arguments bundle rather than a field, so it is still there when the
	 * framework recreates the fragment.
	 */
	public static ImageDialogFragment newInstance(String url) {
	    ImageDialogFragment frag = new ImageDialogFragment();
	    Bundle args = new Bundle();
	    args.putString(ARG_URL, url);
	    frag.setArguments(args);
	    return frag;
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// getArguments() is non-null only for fragments built with newInstance; a null or empty
    	// URL skips loading and leaves the progress view as the layout defines it.
    	String url = getArguments().getString(ARG_URL);

    	View content = inflater.inflate(R.layout.image_dialog, container, false);

    	imageView = (ImageView) content.findViewById(R.id.image);

    	// Both the root and the image listen, so a tap on the image or anywhere around it closes
    	// the fragment.
    	content.setOnClickListener(this);
    	imageView.setOnClickListener(this);

        if (!TextUtils.isEmpty(url)) {
        	AsyncHttpClient downloadClient = Renbezo.getClient();
        	// A non-null request means a download is still pending, so the spinner is shown until
        	// the wrapper receives the image.
        	AsyncHttpRequest req = ViewUtilities.setImageFromUrl(downloadClient, url, new ImageViewWrapper(imageView));

        	if (req != null) {
        		View v = content.findViewById(android.R.id.progress);
        		if (v != null) {
        			v.setVisibility(View.VISIBLE);
        		}
        	} else {
        		// Hit cache
        		View v = content.findViewById(android.R.id.progress);
        		if (v != null) {
        			v.setVisibility(View.GONE);
        		}
        	}
        }

    	return content;
    }

    /**
     * Pops whatever entry is on top of the back stack, which is this fragment only if it was the
     * last transaction added.
     */
    public void dismiss() {
    	getFragmentManager().popBackStack();
    }

    /**
     * Fades in on open (out when covered by an opening fragment) and out on close. Any other
     * transit returns null, so no custom animation
     * plays.
     */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if ((transit & FragmentTransaction.TRANSIT_FRAGMENT_OPEN) != 0) {
            return AnimationUtils.loadAnimation(getActivity(), enter ? android.R.anim.fade_in : android.R.anim.fade_out);
        } else if ((transit & FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) != 0) {
            return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        }
        return null;
    }

    @Override
	public void onClick(View v) {
		dismiss();
	}

    /**
     * ImageView that is never placed in a layout; it only receives the image from the loader,
     * forwards it to theRealView and then hides the progress view.
     */
    class ImageViewWrapper extends ImageView {
    	ImageView theRealView;

    	public ImageViewWrapper(Context context) {
			super(context);
		}

    	public ImageViewWrapper(ImageView iv) {
    		super(iv.getContext());
    		this.theRealView = iv;
    	}

		@Override
		public void setImageBitmap(Bitmap bm) {
			theRealView.setImageBitmap(bm);
			onPostSetImage(bm.getWidth(), bm.getHeight());
		}

		@Override
		public void setImageDrawable(Drawable drawable) {
			theRealView.setImageDrawable(drawable);
			onPostSetImage(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}

		void onPostSetImage(int w, int h) {
			// The progress view is looked up through the fragment's current root rather than a
			// stored reference, so an image that arrives after the view is destroyed (getView()
			// returns null) only updates the detached ImageView.
			View v = ImageDialogFragment.this.getView();

			if (v != null) {
				v = v.findViewById(android.R.id.progress);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
    }
}
