/*
 * Screen where the user enters a code to open a tease. showVacancies requires a non-empty trimmed
 * code, starts a new tease in the controller, shows a spinner and calls loginCode. The result
 * arrives in onFinish, which detaches the API and forwards to onFinishWithToast. On success, that
 * method registers for the company image and calls isCompanyImageAvailable(false);
 * onDownloadFinish then opens SearchTeaseCodeActivity. On failure it removes the spinner and shows
 * a toast.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.Validator;

public class SearchCodeActivity extends FragmentActivity implements
		MyPreviousNextOnTouchListener.MyPreviousNextListener, JobteaseAPI.JobteaseAPIEventListener,
		ApplicationController.DownloadCompanyImageListener {

	private JobteaseAPI mApi;
	/**
	 * Only non-null between onResume and onPause, so showVacancies and onDownloadFinish see it
	 * only while the activity is resumed.
	 */
	private ApplicationController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_code);

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setDrawingCacheEnabled(true);
		backButton.setOnTouchListener(new MyPreviousNextOnTouchListener(this,
				R.drawable.back_button_gray,
				MyPreviousNextOnTouchListener.Action.PREVIOUS));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController = ApplicationController.getInstance();
		// Clears any spinner left over from an earlier attempt when the user returns to this
		// screen.
		mController.removeActivityIndicator();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mController = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void showVacancies(View v) {

		EditText codeField = (EditText) findViewById(R.id.codeField);
		String code = codeField.getText().toString().trim();

		Validator.ValidatorRule[] rules = { new Validator.ValidatorRule(codeField, getResources()
				.getString(R.string.codeField), code, Validator.Rule.REQUIRED), };

		Validator validator = new Validator(rules, this);

		if (validator.validate()) {
			// The tease is started before the request, so the controller holds the code even if
			// the login fails.
			mController.startNewTease(code, "code");
			mController.activateActivityIndicator(this);
			mApi = new JobteaseAPI(this, this);
			mApi.loginCode(code, true);
		} else {
			validator.showErrorMessages();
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
		// won't be reached
	}

	@Override
	public void onFinish(Boolean value) {
		if (mApi != null) {
			// Detaching the listener keeps the finished request from calling back into this
			// activity again.
			mApi.nullListener();
		}
		mApi = null;
		// The failure text is always passed, but onFinishWithToast only shows it when value is
		// false.
		onFinishWithToast(value,
				getResources().getString(R.string.failure_code));
	}

	@Override
	public void onFinishWithToast(Boolean value, String toastString) {
		if (value) {
			// getInstance is used directly, so this path works even while mController is null
			// after onPause.
			ApplicationController.getInstance().setDownloadCompanyImageListener(this);
			ApplicationController.getInstance().isCompanyImageAvailable(false);

		} else {

			ApplicationController.getInstance().removeActivityIndicator();
			Toast toast = Toast.makeText(getApplicationContext(), toastString,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onDownloadFinish(Boolean value, int taskId) {

		// When paused, mController is null and the listener registration is left in place.
		if (mController != null) {
			mController.setDownloadCompanyImageListener(null);
		}

		// Opened whatever value reports. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
		// existing instance in the task.
		Intent intent = new Intent(SearchCodeActivity.this,
				SearchTeaseCodeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
