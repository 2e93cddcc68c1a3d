/*
 * Runs the photo step of the spot flow. It either shows a photo the SpotActivity already holds, or
 * scales an incoming image URI into a private temporary file on a background task and hands the
 * result to the activity. onResume chooses the source from the fragment arguments. With HAS_PHOTO
 * it reuses the activity's file and thumbnail; otherwise an EXTRA_STREAM or PHOTO_URI argument
 * starts ProcessImageTask. When that task finishes, it stores the file through setPhoto and writes
 * HAS_PHOTO back into the arguments, so a later resume reuses the photo instead of processing it
 * again. Layout orientation is set in code on every resume and configuration change.
 */
package com.renbezo.spot;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.renbezo.R;
import com.renbezo.metrics.Metrics;
import com.renbezo.util.ImageUtilities;
import com.renbezo.util.ViewUtilities;

import java.io.File;

public class SpotPhotoFragment extends Fragment implements View.OnClickListener {
	static final String TAG = "SpotPhoto";
	/**
	 * Used as both the width and the height limit passed to scaleImage.
	 */
	static final int MAX_IMAGE_DIMENSION = 800;
	
	/**
	 * Argument key read only on the PHOTO_URI path, where a missing value counts as true, so the
	 * camera's output file is deleted after processing.
	 */
	static final String DELETE_CAMERA_IMAGE = "delete-camera-image";
	static final String CAMERA_FILE = "camera-file";
	
	/**
	 * Fixed file in the app's private files directory; each processing run overwrites it, and
	 * onResume's processing branches need it set by onActivityCreated first.
	 */
	File tmpFile;
	ImageView photo;
	Uri photoUri = null;
	/**
	 * Written on the background thread with the result of scaleImage.
	 */
	boolean haveImage = false;
	View nextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.spot_photo_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resolved only once per fragment instance, so every run writes to the same file.
		if (tmpFile == null) {
			tmpFile = getActivity().getFileStreamPath("spot_jpg.dat");
		}

		View v = getView();
		photo = (ImageView)v.findViewById(R.id.photo);
		nextButton = v.findViewById(R.id.next_button);
		
		v.findViewById(R.id.new_button).setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		if (savedInstanceState == null) { //only on create, not on rotation
			Metrics.log(Metrics.Spot.spot, Metrics.Spot.step_1_photo, Metrics.Explore.viewed, null);
		}
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume(): args[" + getArguments() + "]");
		super.onResume();
		
		//configure the layout's orientation explicitly.
		Configuration config = getResources().getConfiguration();
		// Orientation is applied on each resume because the layout's orientation is only set in
		// code.
		boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == config.orientation);
		if (isLandscape) {
			configureLandscape();
		} else {
			configurePortrait();
		}

      SpotActivity activity = (SpotActivity)getActivity();
		Bundle args = getArguments();
		
		// The activity already holds a processed file; its cached thumbnail is preferred, and the
		// file is decoded to fit the ImageView only when there is no thumbnail.
		if (args != null && args.getBoolean(SpotActivity.HAS_PHOTO, false)) {
			File photo = activity.getPhotoFile();
			if (photo != null) {
				Bitmap b = activity.getPhotoThumbnail();
				if (b == null) {
					b = ImageUtilities.scaleImageForImageView(Uri.fromFile(photo), this.photo);
				}
				
				if (b != null) {
					this.photo.setImageBitmap(b);
				}
				photoUri = Uri.parse(photo.getAbsolutePath());
			}
		} else {
			//do the arguments already contain the STREAM?
			if (args != null && args.containsKey(Intent.EXTRA_STREAM)) {
				// EXTRA_STREAM is checked first, so it wins when both keys are present; on this
				// path deleteCameraImage keeps its false default.
				Uri u = (Uri)args.get(Intent.EXTRA_STREAM);
				if (u != null) {
					ProcessImageTask task = new ProcessImageTask();
					task.execute(u);
					// Points at tmpFile at once, before the task has written the new image into
					// it.
					photoUri = Uri.parse(tmpFile.getAbsolutePath());
				}
			} else if (args != null && args.containsKey(SpotActivity.PHOTO_URI)) {
				Uri u = (Uri)args.get(SpotActivity.PHOTO_URI);
				if (u != null) {
					ProcessImageTask task = new ProcessImageTask();
					// Defaults to true, so a camera capture is removed unless the arguments say
					// otherwise.
					task.deleteCameraImage = args.getBoolean(DELETE_CAMERA_IMAGE, true);
					task.execute(u);
					photoUri = Uri.parse(tmpFile.getAbsolutePath());
				}
			}
			
			//enable the button only once a photo file exists
			if (nextButton != null && activity != null) {
				// While the task runs, this reflects whatever file the activity held before;
				// onPostExecute evaluates it again.
				nextButton.setEnabled(activity.getPhotoFile() != null);
			}
		}
		
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		if (photo != null) {
			ViewUtilities.unbindViewReferences(photo);
		}
		
		super.onDestroyView();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only closing transitions get the slide-out animation; returning null leaves the default
        // behaviour for the others.
        if ((transit & FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) != 0) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
        } else {
        	return null;
        }
	}
	
	/**
	 * Needed when the activity handles orientation changes itself, because the fragment is then
	 * not recreated and onResume does not run.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);
		if (isLandscape) {
			configureLandscape();
		} else {
			configurePortrait();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Places the photo beside a vertical column of buttons, each stretched to the column's width,
	 * with the photo at full height. The 10dp left padding is converted to pixels, e.g. 20 px at
	 * density 2.0.
	 */
	void configureLandscape() {
		LinearLayout v = (LinearLayout)getView().findViewById(R.id.top_level);
		v.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout buttons = (LinearLayout)v.findViewById(R.id.button_group);
		buttons.setOrientation(LinearLayout.VERTICAL);
		float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		buttons.setPadding((int)f, 0, 0, 0);
		
		View child = buttons.findViewById(R.id.new_button);
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		child.setLayoutParams(lp);
		
		child = buttons.findViewById(R.id.next_button);
		LayoutParams lp1 = (LayoutParams) child.getLayoutParams();
		lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
		child.setLayoutParams(lp1);
		
		child = v.findViewById(R.id.photo);
		LayoutParams l = (LayoutParams) child.getLayoutParams();
		l.height = LayoutParams.MATCH_PARENT;
		child.setLayoutParams(l);
	}

	/**
	 * Places the buttons in a row under a square photo, setting their widths back to 0 from
	 * landscape's MATCH_PARENT. The photo side is 300dp rounded to the nearest pixel by the +0.5f,
	 * e.g. 600 px at density 2.0.
	 */
	void configurePortrait() {
		LinearLayout v = (LinearLayout)getView().findViewById(R.id.top_level);
		v.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout buttons = (LinearLayout)v.findViewById(R.id.button_group);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(0, 0, 0, 0);
		
		View child = buttons.findViewById(R.id.new_button);
		LayoutParams lp0 = (LayoutParams) child.getLayoutParams();
		lp0.width = 0;
		child.setLayoutParams(lp0);
		
		child = buttons.findViewById(R.id.next_button);
		LayoutParams lp1 = (LayoutParams) child.getLayoutParams();
		lp1.width = 0;
		child.setLayoutParams(lp1);
		
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		child = v.findViewById(R.id.photo);
		
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		lp.width = (int) (size + 0.5f);
		lp.height = lp.width;
		child.setLayoutParams(lp);
	}
	
   @Override
   public void onClick(View v) {
      SpotActivity activity = (SpotActivity)getActivity();
      // Drops clicks that arrive after the fragment has detached or while the activity is
      // finishing.
      if (activity == null || activity.isFinishing() || v == null) {
         return;
      }

      final int id = v.getId();
      if (R.id.new_button == id) {
         activity.resetPhoto();
      } else if (R.id.next_button == id) {
         activity.validatePhoto();
      }
   }
   
   /**
    * Scales the chosen image on a worker thread. It returns the ImageView-sized bitmap, or null on
    * failure; onPostExecute reads null as failure.
    */
   class ProcessImageTask extends AsyncTask<Uri, Void, Bitmap> {
      boolean deleteCameraImage = false;

      @Override
      protected void onPreExecute() {
         // The old bitmap is recycled to free memory before a large decode, and the view is
         // cleared right after on the UI thread so it never draws the recycled bitmap.
         Drawable d = photo.getDrawable();
         if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            if (b != null) {
               b.recycle();
            }
         }
         photo.setImageBitmap(null);

         SpotActivity activity = (SpotActivity)getActivity();
         activity.showProgressDialog(getString(R.string.processing_image));
      }

      @Override
      protected Bitmap doInBackground(Uri... params) {
         // Asks for a collection before decoding a possibly large image.
         System.gc();
         Uri uri = params[0];

         // scale picture pinned to MAX_IMAGE_DIMENSION
         haveImage = ImageUtilities.scaleImage(uri, tmpFile, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);

         if (!haveImage) {
            Log.e(TAG, "ProcessImageTask.doInBackground(): Scaling image failed!");
            return null;
         }

         // scale picture to fit in ImageView
         return ImageUtilities.scaleImageForImageView(Uri.fromFile(tmpFile), photo);
      }

      @Override
      protected void onPostExecute(Bitmap result) {
         final SpotActivity activity = (SpotActivity) getActivity();
         // If the fragment is leaving or paused, the result is dropped: the activity gets no
         // setPhoto call, and tmpFile may still hold the scaled image.
         if (isRemoving() || !isResumed() || activity == null) {
            return;
         }

         // On failure the activity's photo is cleared by passing a null file.
         activity.setPhoto(result != null ? tmpFile : null, result);

         
         Bundle b = getArguments();
         if (b == null) {
            b = new Bundle();
            setArguments(b);
         }
         // Lets the next onResume take the HAS_PHOTO branch instead of processing the URI again.
         b.putBoolean(SpotActivity.HAS_PHOTO, result != null);
         activity.hideProgressDialog();

         if (nextButton != null) {
            nextButton.setEnabled(activity.getPhotoFile() != null);
         }

         if (result == null) {
            activity.showErrorDialog(R.string.photo_fail_title, R.string.photo_fail, null);
         }

         photo.setImageBitmap(result);

         // Set only on the PHOTO_URI path; the camera file is deleted whether or not scaling
         // succeeded.
         if (deleteCameraImage) {
            File file = ((SpotActivity) getActivity()).cameraFile;
            if (file != null && file.exists()) {
               file.delete();
            }
         }
      }      

   }
}
