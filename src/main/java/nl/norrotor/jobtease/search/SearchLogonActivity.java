/*
 * Email and password login for candidates. showNext checks that both fields are filled and the
 * email is well-formed, then disables Next, shows a spinner and calls login with the literal
 * "Candidate". The result arrives in onFinish, which forwards to onFinishWithToast. Success opens
 * SearchHomeActivity with CLEAR_TOP; failure re-arms Next and shows a toast. onDestroy detaches
 * the API listener and the touch listeners.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.Validator;

public class SearchLogonActivity extends Activity implements
		MyPreviousNextOnTouchListener.MyPreviousNextListener, JobteaseAPI.JobteaseAPIEventListener {

	/**
	 * Kept so onDestroy can detach its listener from a request that is still running.
	 */
	private JobteaseAPI mApi;
	private ProgressBar mActivityIndicator;
	private ApplicationController mController;

	private ImageView mNextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_logon);

		mController = ApplicationController.getInstance();

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setDrawingCacheEnabled(true);
		backButton
				.setOnTouchListener(new MyPreviousNextOnTouchListener(this,
						R.drawable.back_button_white,
						MyPreviousNextOnTouchListener.Action.PREVIOUS));

		mNextView = (ImageView) findViewById(R.id.next_button_bottom);
		mNextView.setDrawingCacheEnabled(true);
		mNextView
				.setOnTouchListener(new MyPreviousNextOnTouchListener(this,
						R.drawable.search_button_bottom_white,
						MyPreviousNextOnTouchListener.Action.NEXT));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (mApi != null) {
			// Stops a late login result from calling back into a destroyed activity.
			mApi.nullListener();
		}
		mApi = null;

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnTouchListener(null);

		mNextView.setOnTouchListener(null);
		mNextView = null;

		mActivityIndicator = null;

		mController = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void showPassword(View v) {

		Intent intent = new Intent(this, SearchPasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onFinish(Boolean value) {
		// The failure text is always passed but only shown when value is false.
		onFinishWithToast(value,
				getResources().getString(R.string.failure_logon));
	}

    @Override
    public void onFinishWithToast(Boolean value, String toastString) {
        // Removed in both outcomes, matching the activation in showNext.
        mController.removeActivityIndicator();
        if (value)
        {
            Intent intent = new Intent(SearchLogonActivity.this, SearchHomeActivity.class);
            // With CLEAR_TOP, an existing home screen in the task is brought forward and the
            // activities above it, including this one, are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
        }
        else
        {
            // re-enable next button and make it listen for user input
            mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(SearchLogonActivity.this, R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));
            Toast toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG);
            toast.show();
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

		EditText emailField = (EditText) findViewById(R.id.emailField);
		String emailAddress = emailField.getText().toString().trim();

		EditText passwordField = (EditText) findViewById(R.id.passwordField);
		// The password is trimmed like the email, so leading and trailing spaces are never sent.
		String password = passwordField.getText().toString().trim();
		// The email field has two rules, required and format; the password only has to be
		// non-empty.
		Validator.ValidatorRule[] rules = {
				new Validator.ValidatorRule(emailField, getResources().getString(
						R.string.emailField), emailAddress, Validator.Rule.REQUIRED),
				new Validator.ValidatorRule(passwordField, getResources().getString(
						R.string.passwordField), password, Validator.Rule.REQUIRED),
				new Validator.ValidatorRule(emailField, getResources().getString(
						R.string.emailField), emailAddress, Validator.Rule.EMAIL) };

		Validator validator = new Validator(rules, this);

		if (validator.validate()) {

			// Disabling Next keeps a second login from starting while the first is pending.
			mNextView.setOnTouchListener(null);
			mController.activateActivityIndicator(this);
			mApi = new JobteaseAPI(this, this);
			mApi.login(emailAddress, password, "Candidate");
		} else {
			validator.showErrorMessages();
		}
	}

}
