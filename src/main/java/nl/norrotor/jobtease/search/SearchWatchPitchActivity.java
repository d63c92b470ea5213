package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.VideoViewFragment;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

/**
 * SearchWatchPitchActivity, this class shows a video in the video fragment
 * with an optional tease or feedback toolbar.
 */
public class SearchWatchPitchActivity extends FragmentActivity implements VideoViewFragment.OnFragmentInteractionListener, MyPreviousNextOnTouchListener.MyPreviousNextListener, ApplicationController.DownloadEventListener, JobteaseAPI.JobteaseAPIEventListener{
    // 0 = pitch video, 1 = pitch tip video
    private int mVideoType = 0;
    public boolean showTeaseToolbar = false;
    /**
     * Stays -1 unless isPitchTip or pitchId is passed. It is used for video paths, rating and
     * deletion.
     */
    private int id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the view to the container, so there is a default background
        setContentView(R.layout.activity_search_watch_pitch);

        // Registered in onCreate so video download results reach onDownloadFinish.
        ApplicationController.getInstance().setDownloadListener(this);

        //Set the previous listener
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

        //Setup the video fragment
        String fileRes = "";
        boolean showFeedbackToolbar = false;
        //Read the extras
        Bundle bundle = getIntent().getExtras();
        // Without extras, fileRes stays empty and both toolbars stay off.
        if(bundle != null){
            //Check if is a pitchTip
            if(bundle.containsKey("isPitchTip")){
                // The isPitchTip value is used as the id and switches to the tip video type.
                mVideoType = 1;
                id = bundle.getInt("isPitchTip");
            }
            //Get the toolbar values
            if(bundle.containsKey("showTeaseToolbar")){
                showTeaseToolbar = bundle.getBoolean("showTeaseToolbar");
            }
            if(bundle.containsKey("showFeedbackToolbar")){
                showFeedbackToolbar = bundle.getBoolean("showFeedbackToolbar");
            }
            //Get the pitch id
            if(bundle.containsKey("pitchId")){
                // Read after isPitchTip, so when both are present pitchId wins as the id while the
                // video type stays tip.
                id = bundle.getInt("pitchId");
            }
            // Overwrites the empty default and is null when the key is missing.
            fileRes = bundle.getString("fileRes");
        }

        VideoViewFragment fragment = (VideoViewFragment) getSupportFragmentManager().findFragmentById(R.id.videoViewFragment);
        //Set the fileRes
        fragment.setFileRes(fileRes);
        //Show the matching toolbar
        if(showTeaseToolbar){
            // The tease toolbar takes precedence when both toolbar flags are set.
            fragment.setNewPitchToolBar(id);
        }else if(showFeedbackToolbar){
            fragment.setFeedbackToolBar();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A closing screen leaves the download listener before the next screen can take it.
        if (isFinishing()) {
            ApplicationController.getInstance().setDownloadListener(null);
        }
    }

    @Override
    public void onDownloadFinish(Boolean value, int taskId) {
        // Only task ids 3 and 5 update the video; other downloads are ignored.
        if(taskId == 3 || taskId == 5){
            //Set the fileRes
            VideoViewFragment fragment = (VideoViewFragment) getSupportFragmentManager().findFragmentById(R.id.videoViewFragment);
            if(fragment != null){
                //Set the downloaded video or the error text
                if(value){
                    ApplicationController controller = ApplicationController.getInstance();
                    if(mVideoType == 0){
                        fragment.setFileRes(controller.getPitchVideoPath(id));
                    }else if(mVideoType == 1){
                        fragment.setFileRes(controller.getPitchTipVideoPath(id));
                    }
                }else{
                    fragment.setFileRes("Error downloading video");
                }
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer value) {
        //Not needed, so empty
    }

    /**
     * showButtons, this method shows the back button and the toolbar
     */
    private void showButtons(){
        View backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);

        View toolBar = findViewById(R.id.toolBar);
        toolBar.setVisibility(View.VISIBLE);
    }

    /**
     * hideButtons, this method hides the back button and the toolbar
     */
    private void hideButtons(){
        View backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.GONE);

        View toolBar = findViewById(R.id.toolBar);
        toolBar.setVisibility(View.GONE);
    }

    public void rate(int goodBadInt){
        ApplicationController controller = ApplicationController.getInstance();
        //Activate the indicator
        controller.activateActivityIndicator(this);

        //Set Params
        HashMap<String, Integer> params = new HashMap<String, Integer>();
        // Sent as -1 when no pitch id was passed in.
        params.put("pitch_id", id);
        // goodBadInt is sent unchanged as the positive flag.
        params.put("positive", goodBadInt);

        // The result arrives in onFinish, which forwards to onFinishWithToast.
        JobteaseAPI api = new JobteaseAPI(this, this);
        api.feedbackRate(params);
    }

    @Override
    public void onFragmentInteraction(boolean showButtons) {
        if(showButtons){
            showButtons();
        }else{
            hideButtons();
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
        //No Action
    }

    @Override
    public void onFinish(Boolean value) {
        onFinishWithToast(value, "");
    }

    @Override
    public void onFinishWithToast(Boolean value, String toastString) {
        if(value){
            //Delete Video
            ApplicationController.getInstance().deletePitchVideo(id);
            //New Activity
            Intent intent = new Intent(this, SearchRateActivity.class);
            startActivity(intent);
            finish();
            // Placed right after startActivity and finish so the slide animation applies to this
            // switch.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        ApplicationController controller = ApplicationController.getInstance();
        // The indicator from rate is removed whether the rating succeeded or not.
        controller.removeActivityIndicator();
    }
}
