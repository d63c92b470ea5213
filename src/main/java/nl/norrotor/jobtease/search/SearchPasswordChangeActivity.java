/*
 * Changes the user's password from three fields: current password, new password and its repeat.
 * showNext validates them, locks the next button, shows the activity indicator and sends all three
 * to the API. onFinish picks a success or failure text and hands it to onFinishWithToast, which
 * always removes the indicator and shows the toast; success closes the screen, failure unlocks the
 * button for another try.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.Validator;

public class SearchPasswordChangeActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener, JobteaseAPI.JobteaseAPIEventListener {

	private ProgressBar mActivityIndicator;
	private ApplicationController mController;
	private ImageView mNextView;
	/**
	 * Set only once validation passes; onDestroy uses it to drop this activity as the listener of
	 * a running call.
	 */
	private JobteaseAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_password_change);
		
		// Remember the instance of the app
		mController = ApplicationController.getInstance();

		// Interactive background button
		ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setDrawingCacheEnabled(true);
		prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_white, MyPreviousNextOnTouchListener.Action.PREVIOUS));
		
		// Interactive background button
		mNextView = (ImageView) findViewById(R.id.next_button_bottom);
		mNextView.setDrawingCacheEnabled(true);
		mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A reply that comes after the screen is gone has nothing to call back into.
		if (mApi != null) { mApi.nullListener(); }
		mActivityIndicator = null;		
		mNextView = null;
		mController = null;
	}
	
	@Override
	public void onFinish(Boolean value) {
		// Both outcomes show a toast, unlike the forgot-password screen, which reports only
		// failure.
		if (value) {
			onFinishWithToast(value, getResources().getString(R.string.succes_password));
		}
		else {
			onFinishWithToast(value, getResources().getString(R.string.failure_password));
		}
	}

	@Override
	public void onFinishWithToast(Boolean value, String toastString) {
		// Remove the activity indicator
		mController.removeActivityIndicator();

		// Show a notification to the user
		Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
		
		// On success the screen closes; on failure the NEXT listener removed in showNext is
		// attached again so the user can resubmit.
		if (value) {
			// Terminate the activity
			finish();
			
			// Run the transition
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));
		}
	}

	@Override
	public void onBackPressed() {
		showPrevious();
	}
	
	@Override
	public void showPrevious() {		
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void showNext() {
		EditText passwordField = (EditText) findViewById(R.id.passwordField);
		// All three entries are trimmed, so leading and trailing spaces are never part of the
		// checked or sent password.
		String password = passwordField.getText().toString().trim();
		
		EditText newPasswordField = (EditText) findViewById(R.id.newPasswordField);
		String newPassword = newPasswordField.getText().toString().trim();
		
		EditText newPasswordField2 = (EditText) findViewById(R.id.newPasswordField2);
		String newPassword2 = newPasswordField2.getText().toString().trim();
		
		// Try to validate the data
		Validator.ValidatorRule[] arrayOfRules = {
				new Validator.ValidatorRule(
						passwordField, 
						getResources().getString(R.string.oldPasswordField), 			
						password, 
						Validator.Rule.REQUIRED),
				new Validator.ValidatorRule(
						newPasswordField, 
						getResources().getString(R.string.newPasswordField), 			
						newPassword, 
						Validator.Rule.REQUIRED),
				new Validator.ValidatorRule(
						newPasswordField2, 
						getResources().getString(R.string.newPassword2Field), 			
						newPassword2, 
						Validator.Rule.REQUIRED),
				new Validator.ValidatorRule(
						newPasswordField, 
						getResources().getString(R.string.newPasswordField), 			
						newPassword,
						8, 
						Validator.Rule.MINLENGTH),
				new Validator.ValidatorRule(
						newPasswordField2, 
						getResources().getString(R.string.newPassword2Field), 			
						newPassword2,
						getResources().getString(R.string.newPasswordField),					
						newPassword, 
						Validator.Rule.EQUAL)};

		// Rules: all three fields required, new password at least 8 characters, repeat equal to
		// the new password. For example, "  abcdefg " trims to 7 characters and fails MINLENGTH,
		// while "secret12" with repeat "secret13" passes the length rule but fails EQUAL.
		Validator validator = new Validator(arrayOfRules, this);
		
		if (validator.validate()) {
			// Deactivate all controls
			mNextView.setOnTouchListener(null);

			// Create the activity indicator
			mController.activateActivityIndicator(this);

			// Make the API call to change the password
			mApi = new JobteaseAPI(
					this,
					this);

			// The repeat is sent too, alongside the current and new passwords, even though EQUAL
			// has already matched it.
			mApi.changePassword(password, newPassword, newPassword2);
		}
		else {
			validator.showErrorMessages();
		}
	}
}
