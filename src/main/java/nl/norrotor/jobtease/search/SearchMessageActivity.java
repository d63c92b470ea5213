/*
 * Shows a message screen whose only way out is back to the logon screen, reached both by the
 * system back key and by touching the back image, whose MyPreviousNextOnTouchListener calls
 * showPrevious.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

public class SearchMessageActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_message);
		
		// Interactive background button
		ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setDrawingCacheEnabled(true);
		prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_white, MyPreviousNextOnTouchListener.Action.PREVIOUS));
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy(); 
        
		((ImageView) findViewById(R.id.backButton)).setOnTouchListener(null);
    }	
	
	@Override
	public void onBackPressed() {
		showPrevious();
	}
	
	@Override
	public void showPrevious() {		
		finish();
		// The logon screen is started fresh instead of returned to, because the password screen
		// finishes itself before opening this one and so is not underneath on the back stack.
		Intent intent = new Intent(this, SearchLogonActivity.class); 
		startActivity(intent);		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	/**
	 * No view in this screen is given a NEXT listener, so nothing is expected to call this.
	 */
	@Override
	public void showNext() {
		// Disabled
	}
}
