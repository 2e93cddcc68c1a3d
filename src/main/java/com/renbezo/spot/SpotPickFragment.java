/*
 * Offers the image-source step: take a photo with the camera or pick one through a gallery
 * chooser. Both actions show a progress dialog, set waitingOnSubactivity and launch through the
 * activity's startActivityForResult. The result therefore reaches SpotActivity, with request code
 * 1 for the camera and 2 for the gallery. The camera button is disabled when no app handles
 * ACTION_IMAGE_CAPTURE.
 */
package com.renbezo.spot;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbezo.RenbezoApplication;
import com.renbezo.R;

public class SpotPickFragment extends Fragment implements View.OnClickListener {
   static final String TAG = "SpotPick";

   View takePhotoButton;
   View pickPhotoButton;
   /**
    * Set before each launch; nothing in this class clears it.
    */
   boolean waitingOnSubactivity = false;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      return inflater.inflate(R.layout.spot_pick_fragment, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      final View v = getView();
      pickPhotoButton = v.findViewById(R.id.gallery_button);
      takePhotoButton = v.findViewById(R.id.camera_button);

      pickPhotoButton.setOnClickListener(this);
      // Without a camera app the button gets no listener and is disabled, so onClick's camera
      // branch cannot run.
      if (RenbezoApplication.isIntentAvailable(getActivity(),
            MediaStore.ACTION_IMAGE_CAPTURE)) {
         takePhotoButton.setOnClickListener(this);
      } else {
         takePhotoButton.setEnabled(false);
      }
   }

   @Override
   public void onClick(View v) {
      if (v == takePhotoButton) {
         SpotActivity activity = (SpotActivity)getActivity();

         activity.showProgressDialog(getString(R.string.starting_camera));
         waitingOnSubactivity = true;

         final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         // The launched app is cleared from the task when the task is reset, for example when it
         // is relaunched from the launcher.
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
         // The camera writes the full image into activity.cameraFile; ProcessImageTask later
         // deletes that file on the PHOTO_URI path.
         i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.cameraFile));
         i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

         try {
            // Started from the activity, not the fragment, so the activity's onActivityResult
            // receives request code 1.
            activity.startActivityForResult(i, 1);
         } catch (android.content.ActivityNotFoundException ae) {
            activity.showErrorDialog(R.string.generic_error, R.string.camera_not_found, null);
         }
      } else if (v == pickPhotoButton) {
         SpotActivity activity = (SpotActivity)getActivity();

         activity.showProgressDialog(getString(R.string.loading_photos));
         waitingOnSubactivity = true;

         final Intent i = new Intent(Intent.ACTION_GET_CONTENT,
               MediaStore.Images.Media.INTERNAL_CONTENT_URI);
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
         i.setType("image/*");

         try {
            // The chooser lets the user pick among the apps that can supply an image; the activity
            // receives request code 2.
            activity.startActivityForResult(Intent.createChooser(i,
                  getString(R.string.choose_photo_source)),
                  2);
         } catch (android.content.ActivityNotFoundException ae) {
            activity.showErrorDialog(R.string.generic_error, R.string.gallery_not_found, null);
         }
      }
   }
}
