/*
 * Asks for an email address and sends a forgot-password request for it. A touch on the next image
 * runs showNext, which validates the trimmed address, locks the next button, shows the shared
 * activity indicator and starts the API call. The reply comes back through onFinish or
 * onFinishWithToast: success opens the message screen and closes this one, failure unlocks the
 * button and shows a toast. onDestroy detaches the activity from a call still in flight, so a late
 * reply does not reach a destroyed screen.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.Validator;

public class SearchPasswordActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener, JobteaseAPI.JobteaseAPIEventListener {

	private ProgressBar mActivityIndicator;
	private ApplicationController mController;
	/**
	 * Stays null until the first valid submit; kept so onDestroy can detach from a request that is
	 * still running.
	 */
	private JobteaseAPI mApi;
	/**
	 * Kept as a field because its touch listener is removed while a request runs and put back when
	 * it fails.
	 */
	private ImageView mNextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_password);
		// Remember the instance of the app
				mController = ApplicationController.getInstance();
		
		// Interactive background button
		ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setDrawingCacheEnabled(true);
		prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_white, MyPreviousNextOnTouchListener.Action.PREVIOUS));

		mNextView = (ImageView) findViewById(R.id.next_button_bottom);
		mNextView.setDrawingCacheEnabled(true);
		mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy(); 
        
        // Detach from any running service call
        if(mApi!=null)mApi.nullListener();
        mApi = null; 
		
		((ImageView) findViewById(R.id.backButton)).setOnTouchListener(null);
		mNextView.setOnTouchListener(null);
		mNextView = null;    
		// Unreference the reference
		mActivityIndicator = null;

		mController = null;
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
		EditText emailField = (EditText) findViewById(R.id.emailaddressField);
		// Trimmed, so surrounding spaces neither fail the EMAIL rule nor get sent to the server.
		String emailAddress = emailField.getText().toString().trim();

		// Try to validate the data
		Validator.ValidatorRule[] arrayOfRules = {
				new Validator.ValidatorRule(
						emailField, 
						getResources().getString(R.string.emailField), 			
						emailAddress,
						Validator.Rule.REQUIRED),
				new Validator.ValidatorRule(
						emailField, 
						getResources().getString(R.string.emailField), 			
						emailAddress,
						Validator.Rule.EMAIL)};

		// Both rules check the same field and value; when validate() fails, nothing is sent and
		// showErrorMessages reports the broken rules instead.
		Validator validator = new Validator(arrayOfRules, this);

		// Removing the next listener blocks a second submit while the request is open;
		// onFinishWithToast puts it back only on failure.
		if (validator.validate()) {
			// Deactivate all controls
			mNextView.setOnTouchListener(null);

			// Create the activity indicator
			mController.activateActivityIndicator(this);

			// This activity is both the context and the listener, so the reply arrives in onFinish
			// or onFinishWithToast.
			mApi = new JobteaseAPI(this, this);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", emailAddress);
			// The server receives the address under the single key "email".
			mApi.forgotPassword(params);
		}
		else {
			validator.showErrorMessages();
		}
	}

    @Override
    public void onFinish(Boolean value) {
    	// Always passes the failure text; on success that text goes unused, because the success
    	// branch shows no toast.
    	onFinishWithToast(value, getResources().getString(R.string.failure_password_email));
    }


    @Override
    public void onFinishWithToast(Boolean value, String toastString) {
        // Remove the activity indicator
    	mController.removeActivityIndicator();
        if (value) {
        		
			// Show the Message activity
			Intent intent = new Intent(this, SearchMessageActivity.class); 
			// Finishing after the start leaves this screen off the back stack, so back from the
			// message screen leads to the logon screen, not here.
			startActivity(intent);
			
			// Terminate the activity
			finish();
			
			// Run the transition
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else {
			// Enable the buttons
			mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));

        	// Failure is the only case that shows a toast here.
        	Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
        }
    }
}
