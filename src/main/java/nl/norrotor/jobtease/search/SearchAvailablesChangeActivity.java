/*
 * Lets the active user edit their availability grid and note. onCreate first takes the
 * controller's current values as a fallback backup. It then replaces them with the values parsed
 * from the user's JSON and lets the controller draw the buttons. Back restores the backup. Next
 * requires at least one selected slot, saves the trimmed note, disables Next, shows a spinner and
 * sends a profile edit through JobteaseAPI. The result returns through onFinish and
 * onFinishWithToast: success closes the screen and keeps the new values, while failure re-arms
 * Next. All shared state lives in the ApplicationController singleton.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAvailablesChangeActivity extends Activity
		implements MyPreviousNextOnTouchListener.MyPreviousNextListener, JobteaseAPI.JobteaseAPIEventListener {

	private ProgressBar mActivityIndicator;
	private ApplicationController mController;
	private ImageView mNextView;
	/**
	 * Availables restored by showPrevious; set in onCreate before any edits happen.
	 */
	private JSONArray backup;
	private String backupNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_availables_change);

		mController = ApplicationController.getInstance();

		// use the active user's data for setting up the availability,
		// keeping a backup to restore when the user goes back
		backup = mController.getAvailables();
		backupNote = mController.getAvailableNote();
		try {

			// The availables are stored on the user as a JSON string and parsed here. If parsing
			// fails, the rest of the try block is skipped: the backups keep the controller's own
			// values and the note is not read.
			backup = new JSONArray(
					mController.getActiveUser().getString("availables"));
			mController.setAvailables(backup);

			backupNote = mController.getActiveUser()
					.getString("available_note");
			// A null or empty note leaves the controller's note and the field untouched.
			// backupNote still holds that value, so going back writes it to the controller.
			if (backupNote != null && !backupNote.isEmpty()) {
				mController.setAvailableNote(backupNote);
				EditText note = (EditText) findViewById(R.id.note);
				note.setText(mController.getAvailableNote());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		TableLayout tl = (TableLayout) findViewById(R.id.tableForButtons);

		// narrow screens get a different button layout
		if (displaymetrics.widthPixels < 541) {
			// Same exclusive 541-pixel threshold as the fragment; the returned button array is not
			// kept here.
			mController.populateButtons(tl, getApplicationContext(), true);
		} else {
			mController.populateButtons(tl, getApplicationContext(), false);
		}

		// hide the keyboard until the user starts typing
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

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
	public void onDestroy() {
		super.onDestroy();
		mActivityIndicator = null;
		mNextView = null;
		mController = null;
	}

	@Override
	public void onFinish(Boolean value) {
		// Only chooses the success or failure text; all further handling is in onFinishWithToast.
		if (value) {
			onFinishWithToast(value,
					getResources().getString(R.string.succes_availability));
		} else {
			onFinishWithToast(value,
					getResources().getString(R.string.failure_availability));
		}
	}

	@Override
    public void onFinishWithToast(Boolean value, String toastString) {
        // Removed in both outcomes, since showNext always activated it before sending.
        mController.removeActivityIndicator();
        Toast toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG);
        toast.show();
        // On success the backup is not restored, so the controller keeps the edited availables and
        // note.
        if (value)
        {
            // close activity
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
        }
        else
        {
            // re-enable next button and make it listen for user input
            mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(SearchAvailablesChangeActivity.this, R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));
        }
    }

	@Override
	public void onBackPressed() {
		showPrevious();
	}

	@Override
	public void showPrevious() {

		// undo any changes made in this screen,
		// so user profile will still show original version
		mController.setAvailables(backup);
		mController.setAvailableNote(backupNote);

		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void showNext() {
		// When no slot is selected, a Dutch alert is shown and nothing is sent.
		if (!mController.isAvailablesSet(mController.getAvailables())) {
			UiUtils.alert("Selecteer minimaal 1 dagdeel",
					SearchAvailablesChangeActivity.this);
		} else {
			EditText note = (EditText) findViewById(R.id.note);
			// The note is trimmed, so a note of only spaces is stored as an empty string.
			mController.setAvailableNote(note.getText().toString().trim());
			// Next stays unresponsive until a result arrives, so one tap sends at most one
			// request.
			mNextView.setOnTouchListener(null);
			mController.activateActivityIndicator(this);
			JSONObject user = mController.getActiveUser();
			JobteaseAPI api = new JobteaseAPI(this, this);

			try {
				// Name, email and phone come from the user JSON. The fifth argument is true
				// exactly when "notifications" equals "0". The remaining arguments are passed as
				// written.
				api.editProfile(user.getString("firstname"),
						user.getString("lastname"), user.getString("email"),
						user.getString("phone"),
						user.getString("notifications").equals("0"),
						mController.getUserBirthdate(), "", null, true);
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing user field is treated as a failed request, which removes the spinner
				// and re-arms Next.
				onFinish(false);
			}
		}
	}
}
