/*
 * Home screen for a logged-in candidate: avatar, first name and two image buttons for a new tease
 * and for teases. Views are set up in onResume, so they refresh each time the screen returns. The
 * avatar is shown at once, or when the controller's download reports task 1 as successful through
 * onDownloadFinish. The teases button calls feedbackPitches. Its result reaches onFinishWithToast,
 * which reads the feedback pitch id from the controller and opens SearchWatchPitchActivity. Back
 * is disabled.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.view.CustomImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHomeActivity extends Activity implements
		
		ApplicationController.DownloadEventListener, JobteaseAPI.JobteaseAPIEventListener {

	private CustomImageView mImageView; 
	
	private String mProfileImagePath;
	private ApplicationController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_home);

		// RESULT_OK is set at creation, so a caller that started this screen for a result gets OK
		// whenever it closes.
		setResult(Activity.RESULT_OK);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// target for the avatar
		mImageView = (CustomImageView) findViewById(R.id.photo);

		// to put firstname in
		final TextView profileOwnerFirstname = (TextView) findViewById(R.id.profileOwnerFirstname);

		

		ImageView newTeaseButton = (ImageView) findViewById(R.id.search_home_button_top);
		newTeaseButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// only react when the touch is on a non-transparent part of the image
				boolean result = FileUtil.isTransparant(v, event);
				if (result == false) {
					SearchHomeActivity.this.newTease(v);
				}

				// The button acts only when isTransparant returns false, and that same value is
				// returned, so the touch counts as handled only when it returned true.
				return result;
			}
		});

		ImageView teasesButton = (ImageView) findViewById(R.id.search_home_button_bottom);
		teasesButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = FileUtil.isTransparant(v, event);
				if (result == false) {
					SearchHomeActivity.this.showTeases(v);
				}
				return result;

			}
		});
		
		try {
			mController = ApplicationController.getInstance();
			JSONObject user = mController.getActiveUser();

			// is there a profile image for this user?
			mProfileImagePath = mController.getProfileImagePath();

			// if there is a profile image
			if (user.has("image") && !mProfileImagePath.contains("--1")) {

				// When the download has not finished, this activity waits as the listener and
				// onDownloadFinish draws the image.
				if (!mController.isProfileImageAvailable()) {
					// wait for the download to finish
					mController.setDownloadListener(this);
					
				} else {
					showProfileImage();
				}

				// no image in the user data; use a local file if it exists
			} else if (!mProfileImagePath.contains("--1")) {
				File file = new File(mProfileImagePath);
				// Without an image in the user data, the avatar is drawn only when the local file
				// already exists.
				if (file.exists()) {
					showProfileImage();
				}

			}
			// A missing "firstname" throws into the empty catch, which also skips
			// waitIfNotYetUpToDate.
			profileOwnerFirstname.setText(user.getString("firstname"));
			mController.waitIfNotYetUpToDate(this);

		} catch (JSONException e) {
			
		}

	}

	private void showProfileImage() {
		Bitmap bitmap = mController.getUserProfileImage(mProfileImagePath);
		// Wrapping with the activity's resources lets the drawable take the screen density into
		// account.
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		mImageView.resetImageDrawable(drawable);
	}
	

	public void newTease(View v) {
		Intent i = new Intent(this, SearchTeaseStartActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void showProfile(View v) {
		Intent i = new Intent(this, SearchProfileActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void showTeases(View v) {
		// The result does not come back here but through onFinish and onFinishWithToast.
		JobteaseAPI api = new JobteaseAPI(this, this);
		api.feedbackPitches();
	}

	@Override
	public void onDownloadFinish(Boolean value, int taskId) {
		//only interested in profile picture-related results
		if (taskId == 1 && value)
		{
			showProfileImage();
		}
	}

	@Override
	public void onProgressUpdate(Integer progress) {
		// won't be used
		
	}

	// Disable the back button
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onFinish(Boolean value) {
		onFinishWithToast(value,
				getResources().getString(R.string.failure_download));
	}

	@Override
	public void onFinishWithToast(Boolean value, String toastString) {

		// Example: -1 shows the toast. -2 opens the watch screen with "No pitch" and starts no
		// download. Any other id, say 12, starts downloading pitch 12 and opens it with
		// "downloading". A false value shows the toast whatever the id.
		int pitchId = mController.getFeedbackPitchId();
		if (value && pitchId != -1) {
			
			if (pitchId != -2){
				// download pitch-intro
				mController.downloadPitchVideo(pitchId, false);
			}
			Intent intent = new Intent(this, SearchWatchPitchActivity.class);
			
			if (pitchId == -2){
				// there were no pitches yet
				intent.putExtra("fileRes", "No pitch");
			}
			else
			{
				// the download has been started above; the watching
				// activity is started without waiting for it
				intent.putExtra("fileRes", "downloading");	
			}
			
			// The id is passed in every case, including -2.
			intent.putExtra("showFeedbackToolbar", true);
			intent.putExtra("pitchId", pitchId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);

		} else {
			Toast toast = Toast.makeText(getApplicationContext(), toastString,
					Toast.LENGTH_LONG);
			toast.show();
		}

	}

}
