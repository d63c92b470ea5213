/*
 * Collects the user's rating of a pitch and moves on to the next one. A FeedbackListFragment shows
 * the controller's feedback question, and tapping an item stores its id as the answer. The bottom
 * next image sends the pitch id and answer through JobteaseAPI.feedbackAnswer. mAction records
 * which request is outstanding: after the answer succeeds, it asks for the next pitch with
 * feedbackPitches; when that succeeds, it opens SearchWatchPitchActivity for the controller's
 * pitch id and finishes. Back is ignored.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

import nl.norrotor.jobtease.FeedbackListFragment;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

public class SearchRateActivity extends FragmentActivity
        implements JobteaseAPI.JobteaseAPIEventListener,
        FeedbackListFragment.OnItemInteractionListener,
        MyPreviousNextOnTouchListener.MyPreviousNextListener {

    private ImageView mNextView;
    private ProgressBar mActivityIndicator;
    /**
     * Null until an item is tapped; FEEDBACK while the answer request runs, NEXT while the
     * next-pitch request runs.
     */
    private Action mAction;
    private ApplicationController mController;
    /**
     * -1 means no answer chosen yet; showNext refuses to send in that state.
     */
    private int mAnswer = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_rate);

        // Activity indicator stuff
        mNextView = (ImageView) findViewById(R.id.next_button_bottom);
        mNextView.setDrawingCacheEnabled(true);
        mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green,
                MyPreviousNextOnTouchListener.Action.NEXT));

        mController = ApplicationController.getInstance();
        // Clears any answer left in the controller from an earlier rating.
        mController.setFeedbackAnswer(-1);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would duplicate the list.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FeedbackListFragment fragment;

            fragment = FeedbackListFragment.newInstance(1, mController.getFeedbackQuestion());
            fragmentManager.beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void onItemInteraction(int id) {
        mAction = Action.FEEDBACK;
        // Kept both in the controller and locally; showNext sends the local copy.
        mController.setFeedbackAnswer(id);
        mAnswer = id;

    }

    @Override
    public void onFinish(Boolean value) {
        // Passes an empty message; every toast here comes from string resources instead.
        onFinishWithToast(value, "");
    }

    @Override
    public void onFinishWithToast(Boolean success, String toastString) {
        // Jobtease feedback
        if (success) {

            // Success Message
            if (mAction == Action.FEEDBACK) {
                Toast.makeText(getApplicationContext(), R.string.succes_feedback, Toast.LENGTH_LONG).show();
                // Switched before the next request so its callback takes the NEXT branch.
                mAction = Action.NEXT;

                // Request the next pitch
                JobteaseAPI api = new JobteaseAPI(this, this);
                api.feedbackPitches();

            } else if (mAction == Action.NEXT) {
                // -1 opens nothing and just closes. -2 opens the watch screen with "No pitch" and
                // no download. Any other id, for example 42, starts its download and opens the
                // screen marked "downloading".
                int pitchId = mController.getFeedbackPitchId();

                if (pitchId != -1) {

                    if (pitchId != -2) {
                        mController.downloadPitchVideo(pitchId, false);
                    }


                    Intent intent = new Intent(this, SearchWatchPitchActivity.class);

                    if (pitchId == -2) {
                        intent.putExtra("fileRes", "No pitch");
                    } else {
                        intent.putExtra("fileRes", "downloading");
                    }
                    intent.putExtra("showFeedbackToolbar", true);
                    intent.putExtra("pitchId", pitchId);

                    startActivity(intent);
                }

                mController.removeActivityIndicator();
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {

                // Reached when a request succeeds with no action recorded; the screen just closes.
                mController.removeActivityIndicator();
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }

        } else {

            // Remove activity indicator
            mController.removeActivityIndicator();

            // Failure message
            if (mAction == Action.FEEDBACK) {
                // Show button again
                mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this,
                        R.drawable.search_button_bottom_green, MyPreviousNextOnTouchListener.Action.NEXT));
                Toast.makeText(getApplicationContext(), R.string.failure_feedback, Toast.LENGTH_LONG).show();

            } else if (mAction == Action.NEXT) {

                // A failed next-pitch request closes the screen without a message.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key to the empty showPrevious, so it does nothing.
        showPrevious();
    }

    @Override
    public void showPrevious() {
        // Back button should do nothing
    }

    @Override
    public void showNext() {

        if (mAnswer == -1) {

            // Nothing is sent until an item has been tapped.
            Toast.makeText(getApplicationContext(), R.string.failure_next, Toast.LENGTH_LONG).show();

        } else {

            // Remove actionlistener
            mNextView.setOnTouchListener(null);

            // Show activity indicator
            mController.activateActivityIndicator(this);

            JobteaseAPI api = new JobteaseAPI(this, this);
            HashMap<String, Integer> params = new HashMap<>();
            // The pitch id is read from the controller at send time, paired with the chosen item
            // id.
            params.put("pitch_id", mController.getFeedbackPitchId());
            params.put("answer_id", mAnswer);

            // Make request
            api.feedbackAnswer(params);
        }
    }

    private enum Action {
        FEEDBACK,
        NEXT
    }

}
