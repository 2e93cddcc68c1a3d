/*
 * Lets the signed-in user replace their profile avatar: it shows the current large avatar, takes a
 * camera photo or a picked image, scales it into a private temporary file on a background task,
 * and uploads that file. A button click starts the camera or chooser, and onActivityResult only
 * records the chosen photoUri and sets needToProcessPhoto. The next onResume starts
 * ProcessImageTask, whose onPostExecute sets photoFile and shows the upload item. Choosing upload
 * posts UPLOAD through the handler to uploadForm. The response handler stores the new avatar URL
 * and posts FINISH_WITH_PERSON, which returns the updated Person through setResult. The shared
 * fields photoUri, needToProcessPhoto, deleteCameraImage, photoFile and progressDialog carry state
 * between these callbacks.
 */
package com.renbezo.profile;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.browse.TextChangeAnimation;
import com.renbezo.model.Person;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.ImageUtilities;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Serves as the click listener for both photo buttons, the Handler callback and the dialog button
 * listener, so button clicks, posted messages and dialog buttons all land in the overloaded
 * onClick and handleMessage below.
 */
public class ProfilePhotoActivity extends BaseActivity implements View.OnClickListener, Handler.Callback, DialogInterface.OnClickListener
{
    // --------------------------------------------------------------------------------
    // CONSTANTS
    
    final static String TAG = "ProfilePhoto";

    /**
     * Passed to ImageUtilities.scaleImage as both the width and the height limit when tmpFile is
     * written.
     */
    final static int MAX_IMAGE_DIMENSION = 800;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they share values
     * with DIALOG_PROGRESS but live in a separate id space.
     */
    final static int PHOTO_TAKE = 1;
    final static int PHOTO_PICK = 2;
    /**
     * Id for showDialog and dismissDialog; onCreateDialog builds this dialog once and caches it in
     * progressDialog.
     */
    final static int DIALOG_PROGRESS = 1;

    // msgs
    final static int UPLOAD = 0x100; 
    final static int NETWORK_ERROR_RETRY = 0x102;
    /**
     * Posted after a successful upload so that the activity finishes from the handler rather than
     * inside the network callback.
     */
    final static int FINISH_WITH_PERSON = 0x103;
    
    /**
     * Action of the result intent sent back to the caller when the avatar has been replaced.
     */
    public final static String PERSON_UPDATED = "person-updated";
    /**
     * Extra key read in onResume for the incoming Person and reused for the updated Person in the
     * result intent.
     */
    public final static String PERSON = "person";
    public final static String AVATAR_BITMAP = "avatar-bitmap";

    // --------------------------------------------------------------------------------
    // MEMBERS

    Person person;
    ImageView photo;
    View takeButton, pickButton;
    TextView infoLabel;
    TextChangeAnimation infoLabelAnimation;
    /**
     * Private app file that holds the scaled image; ProcessImageTask writes it and uploadForm
     * sends it.
     */
    File tmpFile;

    /**
     * Stays null until onCreateOptionsMenu runs, and showHideUploadMenuItem only records the
     * wanted visibility before then.
     */
    MenuItem uploadMenuItem;
    boolean uploadMenuItemVisible = true;
    
    /**
     * Built during construction, so its messages reach handleMessage on the thread that created
     * the activity.
     */
    Handler handler = new Handler(this);
    AsyncHttpRequest apiRequest;
    /**
     * Cached by onCreateDialog, so it is null until the first showDialog(DIALOG_PROGRESS).
     */
    Dialog progressDialog;

    /**
     * Non-null only after a successful ProcessImageTask; it controls whether the upload item is
     * visible and whether uploadForm proceeds.
     */
    File photoFile = null;
    /**
     * Weak, so the preview bitmap can still be collected; the ImageView holds the strong
     * reference.
     */
    WeakReference<Bitmap> photoBitmap = null;
    boolean waitingOnSubactivity = false;
    /**
     * True only after a camera capture, and copied into each ProcessImageTask so that only camera
     * output is deleted.
     */
    boolean deleteCameraImage = false;
    /**
     * Source image from the last activity result; once processing succeeds, onPostExecute
     * replaces it with tmpFile's Uri.
     */
    Uri photoUri = null;
    /**
     * Set by onActivityResult and read in onResume. onResume clears it when processing starts and
     * onPostExecute sets it again when processing failed, so the next resume processes again.
     */
    boolean needToProcessPhoto = false;
    /**
     * Written from the background thread in doInBackground.
     */
    boolean haveImage = false;
    
    // --------------------------------------------------------------------------------
    // TYPES

    // forwards images to the real view and hides the progress bar once one is set
    class ImageViewWrapper extends ImageView
    {
    	ImageView theRealView;
    	
    	/**
    	 * Built from the real view's context and never added to a layout; it only serves as the
    	 * target that setImageFromUrl draws into.
    	 */
    	public ImageViewWrapper(ImageView view)
    	{
    		super (view.getContext());
        	theRealView = view;
        }
    	
        public ImageViewWrapper(Context context)
        {
            super(context);
        }
        
        /**
         * bm must be non-null because its size is read after the bitmap is forwarded.
         */
        @Override
        public void setImageBitmap(Bitmap bm)
        {
        	theRealView.setImageBitmap(bm);
        	onPostSetImage(bm.getWidth(), bm.getHeight());
        }

        @Override
        public void setImageDrawable(Drawable drawable)
        {
        	theRealView.setImageDrawable(drawable);
        	onPostSetImage(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        /**
         * The width and height are ignored; the only effect is to hide the spinner under the
         * top-level layout once an image has arrived.
         */
        void onPostSetImage(int w, int h)
        {
            // kill progress bar
            View rootView = ProfilePhotoActivity.this.getWindow().findViewById(R.id.top_level);
            if (rootView != null)
            {
                View progress = rootView.findViewById(android.R.id.progress);
                if (progress != null)
                	progress.setVisibility(View.GONE);
            }            
        }
    }
    
    // scales the chosen image into tmpFile and loads a preview bitmap.
    class ProcessImageTask extends AsyncTask<Uri,Void,Bitmap>
    {
        /**
         * Copied from the activity before execute, so a later change to the activity field does
         * not affect this run.
         */
        boolean deleteCameraImage = false;

        /**
         * Runs on the UI thread before doInBackground. It frees the displayed bitmap's memory
         * before a new one is decoded, then clears the view so it no longer draws the recycled
         * bitmap.
         */
        @Override
        protected void onPreExecute()
        {
            // recycle previous bitmap if available
            Drawable d = photo.getDrawable();
            if (d instanceof BitmapDrawable)
            {
                Bitmap b = ((BitmapDrawable)d).getBitmap();
                if (b != null)
                    b.recycle();
            }
            
            // dump old bitmap.
            photo.setImageBitmap(null);

            showProgressDialog(getString(R.string.processing_image));
        }

        /**
         * Only the first Uri is used. The image is scaled into tmpFile, then decoded again from
         * tmpFile at a size fitted to the photo view. Either failure yields null.
         */
        @Override
        protected Bitmap doInBackground(Uri... uris)
        {
            // ask VM to release memory
            System.gc();
            
            Bitmap bitmap = null;
            Uri uri = uris[0];
            // A false result skips decoding, so bitmap stays null and onPostExecute treats the run
            // as failed.
            haveImage = ImageUtilities.scaleImage(uri, tmpFile, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);
            if (!haveImage)
                Log.e(TAG, "ProcessImageTask.doInBackground(): Scaling image failed!");
            else
                bitmap = ImageUtilities.scaleImageForImageView(Uri.fromFile(tmpFile), photo);
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // The task can outlive the activity, so the UI is not touched once the activity is
            // finishing.
            if (isFinishing()) return;
            
            if (handler == null)
                return;
            
            // On success photoFile points at tmpFile. On failure it is cleared, which hides the
            // upload item on the next line.
            setPhoto(bitmap != null ? tmpFile : null, bitmap);
            needToProcessPhoto = (bitmap == null);
            // always pick up cached version once we've scaled.
            if (bitmap != null)
                photoUri = Uri.fromFile(tmpFile);
            hideProgressDialog();
            showHideUploadMenuItem(getPhotoFile() != null ? true : false);
            
            if (infoLabelAnimation != null)
                infoLabelAnimation.setText(getString(R.string.profile_photo_info2));

            if (bitmap == null)
                showErrorDialog(R.string.photo_fail_title, R.string.photo_fail, null);

            // On failure the view stays empty, because null is set here after the error dialog.
            photo.setImageBitmap(bitmap);

            // The camera output file is deleted whether or not scaling succeeded, since tmpFile
            // now holds any usable copy.
            if (deleteCameraImage)
                if (cameraFile != null)
                    cameraFile.delete();
        }
    }

    /**
     * Fixed file at the external storage root. It is the camera's EXTRA_OUTPUT target and the
     * fallback source when the picker returns no Uri.
     */
    final File cameraFile = new File(Environment.getExternalStorageDirectory(), "spot_camera.jpg");

    /**
     * Runs when the profile photo upload completes. It hides the progress UI and, on a 2xx status
     * with a person object, updates the stored user and finishes.
     */
    final JsonHttpResponseHandler uploadResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFinish(JSONObject json, AsyncHttpResponse response)
        {
            hideProgressDialog();
            setActionBarProgress(Boolean.FALSE);

            int code = Renbezo.getStatusCode(json);
            // The status is read from the JSON body, so a body status such as 422 reaches
            // handleError(null) even though the request itself finished.
            if (code < 200 || code > 299)
            {
                handleError(null);
                return;
            }

            JSONObject data = json.optJSONObject("data");
            JSONObject personJson = null;
            if (data != null)
                personJson = data.optJSONObject("person");
            // Without a person object nothing is stored and the activity stays open, but the
            // upload item is shown again so the user can retry.
            if (personJson != null)
            {
                // don't store until we have a successful server response...
                User user = User.currentUser();
                if (user != null)
                {
                    // The old URL is kept so that it can be purged from the image cache after the
                    // new one is saved; otherwise the cached old avatar could still be shown for
                    // that URL.
                    String oldPicUrl = user.avatarUrl;
                    Person p = new Person(personJson);
                    user.avatarUrl = p.getAvatarUrl();
                    // The user is archived before being set as current, so the stored copy and the
                    // in-memory user carry the same new avatar URL.
                    User.archiveUser(user);
                    User.setCurrentUser(user);

                    // The Person built from the response replaces the incoming one and is what
                    // FINISH_WITH_PERSON returns.
                    person = p;
                    
                    if (oldPicUrl != null)
                    	Macros.FS_CACHE().purgeUrl(oldPicUrl);
                }
                
                handler.sendEmptyMessage(FINISH_WITH_PERSON);                            
            }
            
            showHideUploadMenuItem(true);
        }

        @Override
        public void onFailure(AsyncHttpResponse response)
        {
            // The failure is logged before the finishing check, so it is recorded even when the UI
            // is no longer updated.
            Log.d(TAG, "onFailure(" + response + ")");
            if (isFinishing()) return;
            hideProgressDialog();
            setActionBarProgress(Boolean.FALSE);
            handleError(response);
            showHideUploadMenuItem(true);
        }
    };

    // adjusts the info label's shadow while its text animates
    TextChangeAnimation.AnimationListener infoChangeAnimListener = new TextChangeAnimation.AnimationListener()
    {
        // Skips shadow changes once the activity is finishing.
        @Override
		public void onAnimationStart(Animation animation)
        {
        	if (isFinishing())
        		return;
        	
            // set the shadow to be almost empty
            infoLabel.setShadowLayer(0, 0, 1, 0xffffff);
        }

        @Override
		public void onTextChanged(Animation animation)
        {
            // do nothing
        }

        @Override
		public void onAnimationEnd(Animation animation)
        {
        	if (isFinishing())
        		return;
        	
            // set the shadow back to a small value
            // so that we don't have the unsightly box
            infoLabel.setShadowLayer(0.1f, 0, 1, 0xffffff);
        }

        @Override
		public void onAnimationRepeat(Animation animation)
        {
            // do nothing
        }
    };
    
    // --------------------------------------------------------------------------------
    // UI

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Binds the views and creates the info label animation; the avatar load and photo
        // processing wait for onResume.
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.profile_photo);

		photo = (ImageView) findViewById(R.id.photo);
		takeButton = findViewById(R.id.camera_button);
		pickButton = findViewById(R.id.gallery_button);

		takeButton.setOnClickListener(this);
		pickButton.setOnClickListener(this);

		// need to show dynamic content
    	infoLabel = (TextView) findViewById(R.id.info_label);
        infoLabelAnimation = new TextChangeAnimation(infoLabel);
        infoLabelAnimation.setAnimationListener(infoChangeAnimListener);

        // getFileStreamPath places the file in the app's private files directory.
        if (tmpFile == null)
        	tmpFile = getFileStreamPath("profile_jpg.dat");
	}

    /**
     * Activity results are delivered before onResume, so a returned photo is processed here, after
     * onActivityResult has recorded it.
     */
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume()");
    	super.onResume();

        // Dismisses the dialog that onClick showed before it launched the camera or the chooser.
        hideProgressDialog();

    	Bundle extras = getIntent().getExtras();
        // Runs only while person is still null, so the avatar is fetched once, on the first
        // resume.
        if (person == null && extras != null)
        {
            // do we have a person ?
            Person p = (Person) extras.getParcelable(ProfilePhotoActivity.PERSON);
            if (p != null)
            {
                person = p;

                // try to load the avatar
                String hugeUrl = p.getHugeAvatarUrl();
                if (!TextUtils.isEmpty(hugeUrl))
                {
    				AsyncHttpClient client = Renbezo.getClient();
    				// The wrapper hides the spinner when the image arrives; a null request means
    				// nothing is loading, so the spinner is hidden at once.
    				AsyncHttpRequest request = ViewUtilities.setImageFromUrl(client, hugeUrl, new ImageViewWrapper(photo));
    				if (request != null)
    				{
    					View progressView = findViewById(android.R.id.progress);
    					if (progressView != null)
    						progressView.setVisibility(View.VISIBLE);
    				}
    				else
    				{
    					// kill progress.
    					View progressView = findViewById(android.R.id.progress);
    					if (progressView != null)
    						progressView.setVisibility(View.GONE);
    				}
                }                
            }
        }
                
        // The layout is reapplied on every resume, so it matches the current orientation even
        // after a change that happened elsewhere.
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    	if (isLandscape)
    		configureLandscape();
    	else
    		configurePortrait();

        Uri photoUri_ = photoUri;
        if (photoUri_ != null && needToProcessPhoto)
        {
            needToProcessPhoto = false;
            ProcessImageTask processTask = new ProcessImageTask();
            processTask.deleteCameraImage = deleteCameraImage;
            processTask.execute(photoUri_);
        }
        
    	// Keeps the upload item in step with whether a processed photo exists.
    	showHideUploadMenuItem(getPhotoFile() != null ? true : false);
    }

	/**
	 * Only records the chosen image; processing waits for onResume. Cancelled results leave every
	 * field unchanged.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PHOTO_TAKE:
                if (resultCode == RESULT_OK)
                {
                    photoUri = null;
                    photoUri = Uri.fromFile(cameraFile);
                    needToProcessPhoto = true;
                    deleteCameraImage = true;
                }
                break;

            case PHOTO_PICK:
                if (resultCode == RESULT_OK)
                {
                    photoUri = null;
                    if (data != null)
                        photoUri = data.getData();
                    // When the chooser returns no data Uri, the code falls back to the camera file
                    // location.
                    if (photoUri == null)
                        photoUri = Uri.fromFile(cameraFile);
                    needToProcessPhoto = true;
                    deleteCameraImage = false;
                }
                break;
        }
    }

    /**
     * The upload item uses a custom button as its action view. The button's listener calls
     * onOptionsItemSelected, so a tap takes the same path as selecting the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.profile_photo, menu);
        BaseActivity.convertMenuWithSelectableState(menu);

    	uploadMenuItem = menu.findItem(R.id.menu_upload);

		View v = getLayoutInflater().inflate(R.layout.menu_button_submit, null);
		Button btn = (Button) v.findViewById(R.id.menu_button);
		btn.setText(R.string.upload);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProfilePhotoActivity.this.onOptionsItemSelected(uploadMenuItem);
			}
		});
		uploadMenuItem.setActionView(v);

		if (uploadMenuItem != null)
		{
			// The item starts hidden until a processed photo exists.
			boolean enabled = (getPhotoFile() != null) && uploadMenuItemVisible;
			uploadMenuItem.setVisible(enabled);
		}

		return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Returns to the dashboard, clearing activities above it, and closes this screen.
            case android.R.id.home:
            {
            	Intent intent = new Intent(this, DashboardActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
            	finish();
            	return true;
            }
            case R.id.menu_upload:
            {
            	startUpload();
            	return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Invalidating the options menu makes the action bar redraw with the new visibility.
     */
    void showHideUploadMenuItem(boolean yes)
    {
        uploadMenuItemVisible = yes;
        if (uploadMenuItem != null)
        {
            uploadMenuItem.setVisible(yes);
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Called once per id by showDialog; the result is cached so showProgressDialog can set its
     * message.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_PROGRESS:
                dialog = DialogUtilities.newCustomDialog(this, R.layout.progress_dialog);
                dialog.setCanceledOnTouchOutside(false);
                progressDialog = dialog;
                break;
        }
        
        if (dialog == null)
            dialog = super.onCreateDialog(id);
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                // restart the indeterminate progress animation
                ProgressBar pb = (ProgressBar) dialog.findViewById(android.R.id.progress);
                if (pb != null)
                {
                    pb.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                }
                break;
            }
            
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Switches the layout in place when an orientation change is delivered to the running
     * activity.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
    	boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    	if (isLandscape)
    		configureLandscape();
    	else
    		configurePortrait();

    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Places the photo beside a vertical column of full-width buttons. Example: 10 dp at density
     * 2.0 becomes 20 px of left padding.
     */
    void configureLandscape()
    {
    	// top level
    	LinearLayout topLevel = (LinearLayout) findViewById(R.id.top_level);
    	topLevel.setOrientation(LinearLayout.HORIZONTAL);
    	
    	// button group
    	LinearLayout group = (LinearLayout) topLevel.findViewById(R.id.button_group);
    	group.setOrientation(LinearLayout.VERTICAL);

    	// inject a 10 dp separator
    	float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    	group.setPadding((int) offset, 0, 0, 0);

    	// update buttons to take up full space
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) takeButton.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        takeButton.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) pickButton.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        pickButton.setLayoutParams(params);

        // adjust image
        final View photoParent = (View) photo.getParent();
        LinearLayout.LayoutParams photoLayoutParams = (LinearLayout.LayoutParams) photoParent.getLayoutParams();
        photoLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        photoParent.setLayoutParams(photoLayoutParams);

        // not going to use info blob in landscape
    	if (infoLabel != null)
    		infoLabel.setVisibility(View.GONE);
    }

    /**
     * Stacks the photo above a horizontal row of buttons and sizes the photo frame as a square.
     */
    void configurePortrait()
    {
    	// top level
    	LinearLayout topLevel = (LinearLayout) findViewById(R.id.top_level);
    	topLevel.setOrientation(LinearLayout.VERTICAL);
    	
    	// button group
    	LinearLayout group = (LinearLayout) topLevel.findViewById(R.id.button_group);
    	group.setOrientation(LinearLayout.HORIZONTAL);

    	// inject a 10 dp separator
    	float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    	group.setPadding(0, (int) offset, 0, 0);

    	// zero widths so the buttons share the row
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) takeButton.getLayoutParams();
        params.width = 0;
        takeButton.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) pickButton.getLayoutParams();
        params.width = 0;
        pickButton.setLayoutParams(params);

        // compute image size
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        final View photoParent = (View) photo.getParent();
        LinearLayout.LayoutParams photoLayoutParams = (LinearLayout.LayoutParams) photoParent.getLayoutParams();
        photoLayoutParams.width = (int)(width + 0.5f);
        photoLayoutParams.height = (int)(width + 0.5f);
        photoParent.setLayoutParams(photoLayoutParams);

    	if (infoLabel != null)
    		infoLabel.setVisibility(View.VISIBLE);
	}
    
	// --------------------------------------------------------------------------------
    // LOGIC

    void startUpload()
    {
        // Without a login the authentication screen is shown and nothing is queued. Otherwise the
        // upload runs from the handler on a later loop pass.
        if (User.isNotLoggedIn())
            HomeActivity.showAuthentication(this);
        else
            handler.sendEmptyMessage(UPLOAD);            
    }

    /**
     * Requires a processed photo. When photoFile is null the condition is logged to Crashlytics
     * and nothing is sent.
     */
    void uploadForm()
    {
        if (photoFile == null)
        {
            String msg = "ProfilePhoto:: uploadForm(): photoFile is null!";
            Log.e(TAG, "uploadForm(): photoFile is null!");
            Crashlytics.logException(new Exception(msg));
            return;
        }

        showProgressDialog(getString(R.string.profile_photo_uploading));
        setActionBarProgress(Boolean.TRUE);
        
        // Sends tmpFile, the file that photoFile points to after processing. The upload item is
        // then hidden until the response handler shows it again.
        apiRequest = Renbezo.uploadProfilePhoto(tmpFile, User.currentUser().uid, uploadResponseHandler);
    	showHideUploadMenuItem(false);
    }
    
    /**
     * A null bitmap also clears any earlier weak reference, so no stale preview is kept.
     */
    void setPhoto(File file, Bitmap bitmap)
    {
        photoFile = file;

        if (bitmap != null)
        {
            photoBitmap = new WeakReference<Bitmap>(bitmap);
        }
        else
        {
            if (photoBitmap != null)
                photoBitmap.clear();
            photoBitmap = null;
        }
    }

    File getPhotoFile()
    {
        return photoFile;
    }
    
    // --------------------------------------------------------------------------------
    // EVENTS
    
    @Override
    public void onClick(View view)
    {
        // Both buttons set a progress dialog that stays up until onResume hides it after the other
        // activity returns, or until the launch fails.
        if (view == takeButton)
        {
            photoUri = null;
            showProgressDialog(getString(R.string.starting_camera));
            waitingOnSubactivity = true;

            // set an output file incase camera manager fails to return
            // a uri
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // The camera writes its image to cameraFile, and onActivityResult reads it back from
            // there.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            try
            {
                startActivityForResult(intent, PHOTO_TAKE);
            }
            catch (ActivityNotFoundException exc)
            {
                hideProgressDialog();
                showErrorDialog(R.string.generic_error, R.string.camera_not_found, null);
            }
        }
        else
        if (view == pickButton)
        {
            photoUri = null;
            showProgressDialog(getString(R.string.loading_photos));
            waitingOnSubactivity = true;

            // The chooser lets any app that offers image content answer; its result arrives as
            // PHOTO_PICK.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setType("image/*");
            try
            {
                startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_source)), PHOTO_PICK);
            }
            catch (ActivityNotFoundException exc)
            {
                hideProgressDialog();
                showErrorDialog(R.string.generic_error, R.string.gallery_not_found, null);
            }
        }
    }
    
    /**
     * UPLOAD and FINISH_WITH_PERSON arrive here. Any other message returns false so it is left
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case UPLOAD:
                uploadForm();
                return true;
                
            case FINISH_WITH_PERSON:
            	// When already finishing, the message is consumed without finishing again.
            	if (isFinishing()) return false;
            	Intent resultIntent = new Intent(PERSON_UPDATED);
            	resultIntent.putExtra(PERSON, person);
            	setResult(RESULT_OK, resultIntent);
                finish();
                return true;
        
        }
        
        return false;
    }

    /**
     * Any showing dialog is hidden first. showDialog then creates it on first use through
     * onCreateDialog, so progressDialog is set for the message update.
     */
    void showProgressDialog(CharSequence msg)
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
        showDialog(DIALOG_PROGRESS);
        if (progressDialog != null)
        {
            if (msg != null)
            {
                TextView msgText = (TextView) progressDialog.findViewById(android.R.id.message);
                msgText.setText(msg);
            }
            
            // Hiding and reshowing the spinner restarts its animation for the new message.
            progressDialog.findViewById(android.R.id.progress).setVisibility(View.GONE);
            progressDialog.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    void hideProgressDialog()
    {
        // Only dismisses a dialog that is showing, so extra calls from onResume or the callbacks
        // are harmless.
        if (progressDialog != null && progressDialog.isShowing())
            dismissDialog(DIALOG_PROGRESS);
    }

    /**
     * Only the positive button queues an upload, and only while a person is known and the activity
     * is not finishing.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	if (isFinishing() || person == null)
    		return;

		switch (whichButton)
    	{
		case DialogInterface.BUTTON1:
			if (handler != null)
			{
	    		// proceed :|
	    		handler.sendEmptyMessage(UPLOAD);
			}
			break;
	}
    }
}
