/*
 * Lets the user begin a tease by filling in exactly one of two fields, a company email or a
 * company code. An email starts an "open" tease and moves straight to SearchTeaseNewActivity. A
 * code starts a "code" tease, shows the activity indicator and sends the code to the server
 * through JobteaseAPI. On success the controller is asked about the company image, and
 * onDownloadFinish then opens SearchTeaseCodeActivity. On failure the indicator is removed and a
 * toast is shown.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.view.CustomEditText;

/**
 * Activity to start an open application or an application with a company code
 */
public class SearchTeaseOpenActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener, JobteaseAPI.JobteaseAPIEventListener, ApplicationController.DownloadCompanyImageListener {
    //Instance variables
    private JobteaseAPI mApi;
    /**
     * Only set between onResume and onPause, so callbacks that can arrive later check it for null.
     */
    private ApplicationController mController;
    private ProgressBar mActivityIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Sets the layout and show it
        setContentView(R.layout.activity_search_tease_open);

        //Set the previous and next listener
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

        ImageView nextView = (ImageView) findViewById(R.id.next_button_bottom);
        nextView.setDrawingCacheEnabled(true);
        nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, MyPreviousNextOnTouchListener.Action.NEXT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController = ApplicationController.getInstance();
        // Clears an indicator that may still be showing from an earlier code login, for example
        // when returning from the next screen.
        mController.removeActivityIndicator();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mController = null;
    }

    /**
     * Starts the SearchTeaseNewActivity for an open application
     */
    private void nextOpen() {
        Intent intent = new Intent(this, SearchTeaseNewActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * If pressed on back button go a view back
     */
    @Override
    public void onBackPressed() {
        showPrevious();
    }

    @Override
    public void showPrevious() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * If pressed on next check which data is filled in and do the correct actions
     */
    @Override
    public void showNext() {
        // Both fields are trimmed, so a field holding only spaces counts as empty.
        String compEmail = ((CustomEditText) findViewById(R.id.emailaddressField)).getText().toString().trim();
        String compCode = ((CustomEditText) findViewById(R.id.codeField)).getText().toString().trim();
        // Exactly one field must be filled: both empty and both filled each show their own toast,
        // and neither starts a tease.
        if(compEmail.isEmpty() && compCode.isEmpty()){
            Toast.makeText(this, R.string.failure_tease_open_next, Toast.LENGTH_SHORT).show();
        }else if(!compEmail.isEmpty() && !compCode.isEmpty()){
            Toast.makeText(this, R.string.failure_tease_open_next2, Toast.LENGTH_SHORT).show();
        }else if(compEmail.isEmpty()){
            // The tease is started before the server answers; the result comes back through
            // onFinish.
            mController.startNewTease(compCode, "code");
            mController.activateActivityIndicator(this);
            // send new company code to server
            mApi = new JobteaseAPI(this, this);
            mApi.loginCode(compCode, false);
        }else{
            mController.startNewTease(compEmail, "open");
            nextOpen();
        }
    }

    @Override
    public void onFinish(Boolean value) {
        // Drops the API listener and reference after its response, then reports failure with the
        // invalid-code text.
        if(mApi != null){
            mApi.nullListener();
        }
        mApi = null;
        onFinishWithToast(value, this.getResources().getString(R.string.failure_code));
    }

    @Override
    public void onFinishWithToast(Boolean value, String toastString) {
        if(value){
            // Registers for the company image callback so the flow continues in onDownloadFinish.
            ApplicationController.getInstance().setDownloadCompanyImageListener(this);
            ApplicationController.getInstance().isCompanyImageAvailable(false);
        }else{
            // mController is null if the response arrives after onPause, so the indicator is then
            // left to onResume.
            if(mController != null){
                mController.removeActivityIndicator();
            }
            Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDownloadFinish(Boolean value, int taskId) {
        // The listener is cleared and SearchTeaseCodeActivity opens whatever value reports, so a
        // failed image download does not stop the flow.
        if(mController != null){
            mController.setDownloadCompanyImageListener(null);
        }
        Intent intent = new Intent(this, SearchTeaseCodeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
