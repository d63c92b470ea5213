/*
 * Plays one video inside its host activity, with a play button, a thumbnail, a progress bar and
 * elapsed and remaining time labels. The host passes the source through setFileRes, which shows a
 * status text, shows a no-video feedback view, or loads a resource URI or file path into the
 * CustomVideoView; onPrepared then grabs a thumbnail and resets the clock. Pressing play starts a
 * MonitorProgressTask whose callbacks update the labels and bar, touching the video pauses it, and
 * at the end the video either resets or, in feedback mode, shows the rating toolbar. Toolbars and
 * rating buttons live in the activity, so setNewPitchToolBar and setFeedbackToolBar route their
 * clicks to onClick.
 */
package nl.norrotor.jobtease;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.tasks.MonitorProgressTask;
import nl.norrotor.jobtease.view.CustomPlayButton;
import nl.norrotor.jobtease.view.CustomVideoView;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class VideoViewFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MonitorProgressTask.MonitorProgressTaskEventListener {

    /**
     * Argument key under which newInstance stores the video source.
     */
    public static final String FILERESOURCE = "FILERESOURCE";
    private CustomVideoView mVideoView;
    private OnFragmentInteractionListener mListener;
    private ImageView mImageView;
    private Bitmap mVideoBitmap;
    private String mFileRes;
    private TextView msPassed;
    private TextView msLeft;
    /**
     * Video length in whole seconds, set by resetVideo and used to work out the remaining time.
     */
    private int mSecondsDuration;
    /**
     * Progress monitor for the current playback. doPlayPitch creates a new one on every start, and
     * it is cancelled on pause, pause-by-touch, end of progress and detach.
     */
    private AsyncTask mMonitorProgressTask;
    private ProgressBar mProgressBar;
    private CustomPlayButton mPlayButton;
    /**
     * -1 means not set. When mPitchId is -1, the use-recording action falls back to the
     * controller's pitch id.
     */
    private int mVacancyId = -1;
    private int mPitchId = -1;

    public VideoViewFragment() {
        // Required empty public constructor
        mSecondsDuration = 0;
    }

    public static final VideoViewFragment newInstance(String fileRes) {
        VideoViewFragment fragment = new VideoViewFragment();
        Bundle args = new Bundle();
        args.putString(FILERESOURCE, fileRes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set to false by onCreateView so the first onResume keeps the views it just bound. onPause
     * sets it to true because it nulls mVideoView, so a later onResume must call setVariables
     * again.
     */
    private boolean resetInOnResume = true;
    /**
     * Set by setFeedbackToolBar. It changes what onCompletion does and how setFileRes handles a
     * download error.
     */
    private boolean isFeedback = false;
    private boolean isOfferLocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_videoview, container, false);

        resetInOnResume = false;
        setVariables(v);

        return v;
    }
    private Activity mActivity;

    /**
     * Caches the activity for later lookups of its views. Registers this fragment as the video
     * view's completion, prepared and touch listener and as the play button's click listener.
     */
    private void setVariables(View v) {

        mActivity = getActivity();

        mImageView = (ImageView) v.findViewById(R.id.imageView);
        mVideoView = (CustomVideoView) v.findViewById(R.id.videoView);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnTouchListener(this);

        mPlayButton = (CustomPlayButton) v.findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(this);

        msPassed = (TextView) v.findViewById(R.id.msPassed);
        msLeft = (TextView) v.findViewById(R.id.msLeft);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

    }

    /**
     * Any touch on the video while it plays pauses it. Returning false still lets the view handle
     * the event itself.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (mVideoView.isPlaying()) {
            pausePlaying();
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.playButton) {

            // A tap on play during playback does nothing.
            if (!mVideoView.isPlaying()) {
                doPlayPitch();
            }

        } else if (id == R.id.bad) {

            ((SearchWatchPitchActivity) mActivity).rate(0);

        } else if (id == R.id.good) {

            ((SearchWatchPitchActivity) mActivity).rate(1);

        } else if (id == R.id.startOverButton) {

            ApplicationController controller = ApplicationController.getInstance();
            // The activity indicator is shown before this screen is left.
            controller.activateActivityIndicator(getActivity());

            // When the activity shows the tease toolbar, a fresh recording screen is opened first.
            // In every case this activity then finishes with a slide back to the left.
            if (((SearchWatchPitchActivity) mActivity).showTeaseToolbar) {
                Intent intent = new Intent(mActivity, SearchPitchNewActivity.class);
                this.startActivity(intent);
            }

            mActivity.finish();
            mActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        } else if (id == R.id.useRecordingButton) {

            ApplicationController controller = ApplicationController.getInstance();
            controller.activateActivityIndicator(getActivity());

            Tease tease = controller.getTease();

            // The id given to setNewPitchToolBar wins; otherwise the controller's current pitch id
            // is used.
            int pitchId = mPitchId == -1 ? controller.getPitchId() : mPitchId;

            String imageFile = controller.getPitchImagePath(pitchId);

            // The thumbnail must be saved to the pitch image path before moving on. If saving
            // fails, only the indicator is removed and a toast is shown, and the tease is not
            // changed.
            if (FileUtil.saveFile(mVideoBitmap, imageFile)) {

                // The pitch URL is set on the tease only after its image has been saved.
                tease.setPitchUrl(mFileRes);

                Intent intent = new Intent(getActivity(), SearchTeaseActivity.class);
                // These extras tell SearchTeaseActivity which pitch and tease to show and mark
                // this as the last check.
                intent.putExtra("hasPitch", true);
                intent.putExtra("pitchId", pitchId);
                intent.putExtra("isLastCheck", true);
                intent.putExtra("teaseId", tease.getTeaseId());
                this.startActivity(intent);

                mActivity.finish();
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            } else {
                controller.removeActivityIndicator();
                Toast.makeText(getActivity(), "Er ging iets fout probeer het opnieuw", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sorts the source string into a case and updates the UI to match. "downloading" changes
     * nothing on screen. An error string or "No pitch" shows either a status text or the no-video
     * view. A resource URI, or an existing path containing "pitch" or "tip", is loaded for
     * playback. Any other string is shown as status text. Before onCreateView, mActivity is null,
     * so only the field is stored.
     */
    public void setFileRes(String fileRes) {
        mFileRes = fileRes;

        if (mActivity != null) {

            FontTextView textView = (FontTextView) mActivity.findViewById(R.id.downloading);

            // While downloading, the status text stays as it is; doPlayPitch shows a wait toast if
            // play is pressed.
            if (!mFileRes.equals("downloading")) {

                // Only the error marker, resource URIs and strings containing "pitch" or "tip" are
                // examined further; any other string goes to the status text.
                if (mFileRes.equals("Error downloading video") || mFileRes.contains("android.resource://") || mFileRes.contains("pitch") || mFileRes.contains("tip")) {
                    // Outside feedback mode a download error just replaces the status text; in
                    // feedback mode it falls through to the no-video view.
                    if (!isFeedback && mFileRes.equals("Error downloading video")) {
                        textView.setText(mFileRes);//ERROR, there is no video

                    } else if (mFileRes.equals("Error downloading video") || mFileRes.equals("No pitch") || !(mFileRes.contains("android.resource://") || new File(fileRes).exists())) {
                        //ERROR, there is no video
                        textView.setVisibility(View.GONE);

                        // No-video case, reached by an error in feedback mode, by "No pitch", or
                        // by a plain path that is missing on disk. It hides the status text,
                        // switches the rating question to its "no" wording and shows the feedback
                        // view.
                        FontTextView rateQuestion = (FontTextView)mActivity.findViewById(R.id.rateQuestion);
                        rateQuestion.setText(R.string.s07_rate_question_no);

                        FontTextView rateQuestionSub = (FontTextView)mActivity.findViewById(R.id.rateQuestionSub);
                        rateQuestionSub.setText(R.string.s07_rate_question_no_sub);

                        View feedbackView = mActivity.findViewById(R.id.feedbackView);
                        feedbackView.setVisibility(View.VISIBLE);

                    } else {

                        textView.setVisibility(View.GONE);

                        // mVideoView is null after onPause, and then the source is not loaded.
                        if (mVideoView != null) {

                            // Resource URIs must go through setVideoURI; plain file paths use
                            // setVideoPath.
                            if (mFileRes.contains("android.resource://")) {
                                mVideoView.setVideoURI(Uri.parse(mFileRes));
                            } else {
                                mVideoView.setVideoPath(mFileRes);
                            }
                        }
                    }

                } else {
                    textView.setText(mFileRes);
                }
            }
        }
    }

    /**
     * Needs the views bound by onCreateView and the activity cached. Only the offer red colour
     * also swaps the progress bar drawable; any other colour keeps the existing one.
     */
    public void setColor(int color) {

        FontTextView textView = (FontTextView) mActivity.findViewById(R.id.downloading);
        textView.setTextColor(color);

        mPlayButton.setColor(color);

        if (color == getResources().getColor(R.color.offer_red)) {
            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
        }
    }

    /**
     * Shows the activity's done toolbar and routes its start-over and use-recording clicks to
     * onClick. The id stored here overrides the controller's pitch id there.
     */
    public void setNewPitchToolBar(int pitchId) {
        mPitchId = pitchId;

         LinearLayout doneToolBar = (LinearLayout)mActivity.findViewById(R.id.doneToolBar);
         doneToolBar.setVisibility(View.VISIBLE);

        FontTextView button = (FontTextView)mActivity.findViewById(R.id.startOverButton);
        button.setOnClickListener(this);

        button = (FontTextView)mActivity.findViewById(R.id.useRecordingButton);
        button.setOnClickListener(this);
    }

    /**
     * Routes the bad and good frames to onClick, which rates 0 and 1. It also switches
     * onCompletion to feedback mode.
     */
    public void setFeedbackToolBar() {

        FrameLayout frameLayout = (FrameLayout)mActivity.findViewById(R.id.bad);
        frameLayout.setOnClickListener(this);

        frameLayout = (FrameLayout)mActivity.findViewById(R.id.good);
        frameLayout.setOnClickListener(this);

        isFeedback = true;
    }

    public void setIsOfferLocked(int vacancyId) {
        mVacancyId = vacancyId;
        isOfferLocked = true;
    }

    /**
     * While still "downloading" or after a download error, only a toast is shown. Otherwise the
     * thumbnail is hidden, a new progress task starts on the thread pool and playback begins.
     */
    private void doPlayPitch() {

        // Calling this during playback does nothing.
        if (mFileRes.equals("downloading") || mFileRes.startsWith("Error") || mVideoView.isPlaying()) {

            if (mFileRes.equals("downloading")) {
                waitASecond();
            } else if (mFileRes.startsWith("Error")) {
                Toast.makeText(getActivity(), mFileRes, Toast.LENGTH_LONG).show();
            }


        } else {
            mImageView.setVisibility(View.GONE);

            // A new task is made on each start because an AsyncTask runs only once.
            // THREAD_POOL_EXECUTOR keeps it from queuing behind other tasks on the default serial
            // executor.
            mMonitorProgressTask = new MonitorProgressTask(mVideoView, mProgressBar, this);
            mMonitorProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mVideoView.start();

            // Passes false while playing; pause, reset and feedback completion pass true.
            mListener.onFragmentInteraction(false);
        }
    }

    private void waitASecond() {

        Toast.makeText(getActivity(), "De video is nog niet beschikbaar. Probeer het over 10 seconden nog eens.", Toast.LENGTH_LONG).show();
    }

    /**
     * Called only from onTouch while playing, so doPlayPitch has already created the task.
     */
    private void pausePlaying() {
        mVideoView.pause();
        mMonitorProgressTask.cancel(true);
        mListener.onFragmentInteraction(true);
    }

    /**
     * Runs after onPrepared and after a non-feedback completion, so the next press of play starts
     * from the beginning.
     */
    private void resetVideo() {

        if (mImageView.getDrawable() != null) {
            mImageView.setVisibility(View.VISIBLE);
        }

        mVideoView.seekTo(0);

        // Integer division truncates the duration to whole seconds. For example, 95,400 ms gives
        // 95 s and min 1, so the bar max is 95,000 and msLeft reads "-1.35".
        mSecondsDuration = (int) Math.round(Math.floor(mVideoView.getDuration() / 1000));
        int min = (int) Math.round(Math.floor(mSecondsDuration / 60));

        mProgressBar.setMax(mSecondsDuration * 1000);

        mListener.onFragmentInteraction(true);
        msPassed.setText("0.00");
        msLeft.setText("-" + String.format("%d.%02d", min, (mSecondsDuration - TimeUnit.MINUTES.toSeconds(min))));
        mProgressBar.setProgress(0);
    }

    /**
     * progress is in milliseconds. With a 95 s video, 61,500 gives sPassed 61 and sLeft 34, so the
     * labels read "1.01" and "-0.34".
     */
    public void onProgressUpdate(Integer progress) {

        // The views are null after onDetach, and late callbacks are then ignored.
        if (msPassed != null) {

            int milliseconds = progress;
            int sPassed = Math.round(milliseconds / 1000);
            int sLeft = mSecondsDuration - sPassed;

            long minPassed = TimeUnit.SECONDS.toMinutes(sPassed);
            long minLeft = TimeUnit.SECONDS.toMinutes(sLeft);

            msPassed.setText(String.format("%d.%02d",
                    minPassed,
                    (sPassed - TimeUnit.MINUTES.toSeconds(minPassed))));

            msLeft.setText("-" + String.format("%d.%02d",
                    minLeft,
                    (sLeft - TimeUnit.MINUTES.toSeconds(minLeft))));

            // Once progress reaches the max (the duration cut to whole seconds), the monitor is
            // cancelled and the bar drops back to zero.
            if (progress >= mProgressBar.getMax()) {

                if (mMonitorProgressTask != null) {
                    mMonitorProgressTask.cancel(true);
                }
                mProgressBar.setProgress(0);
            } else {
                mProgressBar.setProgress(progress);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // In feedback mode the play button is hidden, and the thumbnail, feedback view and rating
        // toolbar are shown so the viewer can rate. Otherwise the video resets for replay.
        if (isFeedback) {

            CustomPlayButton button = (CustomPlayButton)mActivity.findViewById(R.id.playButton);
            button.setVisibility(View.GONE);

            mListener.onFragmentInteraction(true);

            LinearLayout feedbackView = (LinearLayout)mActivity.findViewById(R.id.feedbackView);
            LinearLayout feedbackToolBar = (LinearLayout)mActivity.findViewById(R.id.feedbackToolBar);

            if (mImageView.getDrawable() != null) {
                mImageView.setVisibility(View.VISIBLE);
            }

            feedbackView.setVisibility(View.VISIBLE);
            feedbackToolBar.setVisibility(View.VISIBLE);

        } else {
            resetVideo();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        try {
             // The thumbnail is built from mFileRes as a file path and kept for the use-recording
             // action. After an OutOfMemoryError it is tried once more; if both attempts fail,
             // mVideoBitmap keeps its previous value.
             mVideoBitmap = ThumbnailUtils.createVideoThumbnail(mFileRes, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        } catch (OutOfMemoryError e) {
            // retry once after running out of memory
            try {
                mVideoBitmap = ThumbnailUtils.createVideoThumbnail(mFileRes, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            } catch (OutOfMemoryError ex) {
            }
        }

        if (mVideoBitmap != null) {
        }

        // Without looping, reaching the end fires onCompletion.
        mediaPlayer.setLooping(false);
        resetVideo();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = getActivity();
        if (activity != null) {
            try {
                // A host that lacks the interface fails at attach time with a clear message.
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {

        // Drops the activity and every view reference and cancels the monitor, so the detached
        // fragment holds none of them.
        mListener = null;
        mActivity = null;

        if (mMonitorProgressTask != null) {
            mMonitorProgressTask.cancel(true);
            mMonitorProgressTask = null;
        }

        mVideoView = null;
        mImageView = null;
        mVideoBitmap = null;
        mFileRes = null;
        msPassed = null;
        msLeft = null;
        mProgressBar = null;
        mPlayButton = null;

        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();
        //if pause -> on resume
        //we have to reset the fragment AGAIN, except on pause the first time on start stuff!

        if (resetInOnResume) {
            // After a pause the views are bound again, because onPause nulled mVideoView; the
            // video source is not set again here.
            setVariables(this.getView());
        }

        // The thumbnail comes back only if one was ever set on the image view.
        if (mImageView.getDrawable() != null) {
            mImageView.setVisibility(View.VISIBLE);
        }

        mProgressBar.setProgress(0); // should be already set by resetVideo
    }

    @Override
    public void onPause() {

        // Tells the next onResume that the views must be bound again.
        resetInOnResume = true;

        if (mMonitorProgressTask != null) {
            mMonitorProgressTask.cancel(true);
        }

       if (mVideoView != null) {
            // Stops and suspends playback, then drops the view, so setFileRes skips loading until
            // onResume binds the views again.
            mVideoView.stopPlayback();
            mVideoView.suspend();
            mVideoView = null;            
        }

        super.onPause();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * enable is false when playback starts and true on pause, reset and feedback completion.
         */
        public void onFragmentInteraction(boolean enable);
    }

}
