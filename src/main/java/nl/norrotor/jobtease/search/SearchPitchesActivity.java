/*
 * Hosts a list fragment of pitches and opens a watch screen for the tapped pitch. The fragment
 * hands the tapped row id to onItemInteraction, which passes it as "pitchId" with
 * "showTeaseToolbar" set, and fills "fileRes" with either the video path from
 * ApplicationController or a "downloading" marker when the video is not available. Back, by key or
 * back image, opens the new-pitch screen and finishes this one.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

public class SearchPitchesActivity extends FragmentActivity 
		implements 	SearchPitchesFragment.OnItemInteractionListener,
					MyPreviousNextOnTouchListener.MyPreviousNextListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_pitches);
		
		// Interactive background button
		ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setDrawingCacheEnabled(true);
		prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

		// Only a first create adds the fragment; after recreation the fragment manager already
		// holds the restored one.
		if (savedInstanceState == null) {
			// Initialize and open the new fragment
			SearchPitchesFragment fragment = new SearchPitchesFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}
	

	@Override
	public void onItemInteraction(int id) {
		Intent intent = new Intent(this, SearchWatchPitchActivity.class); 
		// The id goes under "pitchId" here, while the tips screen sends its id under "isPitchTip".
		intent.putExtra("pitchId", id);
		intent.putExtra("showTeaseToolbar", true);
		
		// Decide whether to show a video, or a placeholder
		ApplicationController controller = ApplicationController.getInstance();
		if (!controller.isPitchVideoAvailable(id, true)) {
			// The literal "downloading" stands in place of a file path when the availability check
			// fails.
			intent.putExtra("fileRes", "downloading");
		}
		else {
			// Unlike the tips screen, the path is looked up only after the video is known to be
			// available.
			intent.putExtra("fileRes", 
				controller.getPitchVideoPath(id));
		}
		
		// Start the new activity to view the new pitch
		startActivity(intent);
		
		// Animate the transition
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		showPrevious();
	}
	
	@Override
	public void showPrevious() {
		Intent intent = new Intent(this, SearchPitchNewActivity.class); 
		startActivity(intent);
		
		// Finishing after the start removes this screen from the back stack, so back from the
		// new-pitch screen does not return here.
		finish();
		
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}	
	
	@Override
	public void showNext() {
		// Disabled
	}

}
