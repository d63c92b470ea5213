/*
 * Serves as the entry screen of the search flow, offering three forward routes (register, logon,
 * code) that each start their activity with a slide-in-from-right transition. Going back is
 * switched off: the system back key is routed into a showPrevious that does nothing, so this
 * screen stays open.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

public class SearchOnboardingActivity extends FragmentActivity implements MyPreviousNextOnTouchListener.MyPreviousNextListener {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_onboarding);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy(); 
        
        // onCreate attaches no touch listener here, so the back image may be absent from this
        // layout; the null check keeps onDestroy from throwing in that case.
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        if (prevView != null) {        	
        	prevView.setOnTouchListener(null);
        }
    }	
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}
		
	/**
	 * Takes a View so it fits the signature of a layout onClick handler; the view itself is never
	 * read, and the same holds for showLogin and showCode.
	 */
	public void showRegister(View view) {
		Intent intent = new Intent(this, SearchRegisterActivity.class); 
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void showLogin(View view) {
		Intent intent = new Intent(this, SearchLogonActivity.class); 
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void showCode(View view) {
		Intent intent = new Intent(this, SearchCodeActivity.class); 
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	public void onBackPressed() {
		// Because showPrevious is empty, pressing back is swallowed instead of finishing the
		// activity.
		showPrevious();
	}
	
	@Override
	public void showPrevious() {		
		// Disabled
	}
	
	@Override
	public void showNext() {
		// Disabled
	}
}
