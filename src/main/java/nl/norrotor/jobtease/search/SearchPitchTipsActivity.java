/*
 * Hosts a list fragment of pitch tips and opens a watch screen for the tapped tip. The fragment
 * reports taps through onItemInteraction with the row id; the activity then asks
 * ApplicationController whether that tip's video is available and passes either its path or a
 * "downloading" marker as "fileRes", plus the id as "isPitchTip". Back, by key or back image,
 * opens the new-pitch screen, then finishes this one.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

public class SearchPitchTipsActivity 	extends FragmentActivity 
										implements 	SearchPitchTipsFragment.OnItemInteractionListener,
													MyPreviousNextOnTouchListener.MyPreviousNextListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_pitch_tips);
		
		// Interactive background button
		ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setDrawingCacheEnabled(true);
		prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

		// On recreation the fragment manager restores the fragment it already holds; adding
		// another here would stack a second list in the container.
		if (savedInstanceState == null) {
			// Initialize and open the new fragment
			SearchPitchTipsFragment fragment = new SearchPitchTipsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public void onItemInteraction(int id) {
		Intent intent = new Intent(this, SearchWatchPitchActivity.class);
		ApplicationController controller = ApplicationController.getInstance();
		
		// Decide whether to show a video, or a placeholder
		String filePath = controller.getPitchTipVideoPath(id);
		
		if (!controller.isPitchTipVideoAvailable(id)) {
			// The literal "downloading" goes into "fileRes" in place of a file path.
			intent.putExtra("fileRes", "downloading");
		}
		else {
			intent.putExtra("fileRes", filePath);
		}

		// Pass on additional info
		intent.putExtra("isPitchTip", id);

		// Start the new activity to view the new pitch
		startActivity(intent);
		
		// Animate the transition
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);		
	}


	@Override
	public void onBackPressed() {
		showPrevious();
	}
	
	@Override
	public void showPrevious() {
		Intent intent = new Intent(this, SearchPitchNewActivity.class); 
		startActivity(intent);
		
		// Starting the new-pitch screen before finishing keeps a screen in front, and finishing
		// drops this one from the back stack.
		finish();

		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}	
	
	@Override
	public void showNext() {
		// Disabled
	}
}
