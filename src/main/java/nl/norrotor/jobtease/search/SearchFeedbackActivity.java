/*
 * Shows a feedback message and a tip looked up in ApplicationController by the feedbackId intent
 * extra. The back button and system back both close it with a slide animation.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.view.FontTextView;

public class SearchFeedbackActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_feedback);

		Bundle extras = getIntent().getExtras();
		// Without extras the message and tip keep their layout text.
		if (extras != null) {

			ApplicationController controller = ApplicationController.getInstance();
			
			// Bundle.getInt returns 0 when the key is absent, so a missing id looks up feedback 0.
			int feedbackId = extras.getInt("feedbackId");

			FontTextView message = (FontTextView) findViewById(R.id.message);
			FontTextView tip = (FontTextView) findViewById(R.id.tip);

			message.setText(controller.getFeedbackMessage(feedbackId));
			tip.setText(controller.getFeedbackTip(feedbackId));
		}

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setDrawingCacheEnabled(true);
		backButton.setOnTouchListener(new MyPreviousNextOnTouchListener(this,
				R.drawable.back_button_white,
				MyPreviousNextOnTouchListener.Action.PREVIOUS));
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

}
