/*
 * Records a video pitch of at most 59 seconds as a series of press-and-hold segments, then joins
 * the segments into one MP4 file. Pressing the record button starts a MediaRecorder writing to a
 * new temporary file, and releasing it stops the recorder. A kept segment is parsed into a Movie
 * and added to movieList, with its end position added to segmentEnds. mProgressBar holds the start
 * of the current or last segment, while mProgressBarNew shows the live position through
 * onProgressUpdate. deletePart drops the last segment, and doneRecording concatenates all audio
 * and video tracks, writes the result and opens the watch screen. The camera must be unlocked by
 * prepareVideoRecorder before recording and locked again by releaseMediaRecorder afterwards.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.CameraPreview;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.tasks.MonitorRecordingTask;
import nl.norrotor.jobtease.view.CustomButton;

public class SearchPitchNewActivity extends Activity implements View.OnTouchListener, MyPreviousNextOnTouchListener.MyPreviousNextListener, MonitorRecordingTask.MonitorRecordingTaskEventListener {

    /**
     * Recording limit in ms, used as the maximum of all three progress bars and as the total that
     * onProgressUpdate counts down from.
     */
    private static final int MILLISECONDS_DURATION = 59000;

    /**
     * Camera index passed to CameraPreview and CamcorderProfile; switchCamera toggles it between 1
     * and 0.
     */
    private int mCameraId = 1;
    private int mDegreesOrientationHint = 0;

    /**
     * isRecording stops a second start or stop while a segment is already in that state.
     * isDoneRecording is set once the limit is reached and blocks startRecording until a reset or
     * a delete.
     */
    private boolean isRecording = false;
    private boolean isDoneRecording = false;
    /**
     * Temporary file for the segment being recorded; getOutputMediaFile assigns it each time a new
     * recorder is configured.
     */
    private File mediaFile_tmp = null;

    private static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Minimum segment length in ms; stopRecording drops shorter segments.
     */
    private static final int MILLISECONDS_MINDURATION = 2000;

    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    private AsyncTask mMonitorRecordingTask;

    private FrameLayout previewContainer;
    private TextView msPassed;
    private TextView msLeft;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarNew;
    private ProgressBar mProgressBarDel;
    private LinearLayout mProgressEdit;
    private LinearLayout mProgressDel;
    private ImageView mPrevView;

    private LinearLayout finishedView;
    private LinearLayout pauseView;
    private LinearLayout mCameraButton;
    private ImageView colorPlayButton;
    private ImageView viewPlayButton;
    private FrameLayout toolBar;
    private LinearLayout pauseToolBar;
    private LinearLayout startToolBar;

    /**
     * Parallel lists: entry i of segmentEnds is the live-bar position in ms at which the Movie at
     * entry i ended, so both must be added to and removed from together.
     */
    private List<Movie> movieList = new LinkedList<>();
    private ArrayList<Integer> segmentEnds = new ArrayList<>();

    private File mediaStorageDir = null;
    private File myPitchFile = null;

    /**
     * False after onCreate, so the first onResume does not inflate the layout twice; onPause sets
     * it so that later resumes rebuild the views.
     */
    private boolean resetInOnResume = true;
    private boolean showPopup = false;

    private String mVideoURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is already inflated just below, so the first onResume must not rebuild it.
        resetInOnResume = false;
        setContentView(R.layout.activity_search_pitch_new);

        setVariables();
    }

    private void setVariables() {
        mPrevView = (ImageView)findViewById(R.id.backButton);
        mPrevView.setDrawingCacheEnabled(true);
        // The back image triggers showPrevious through the PREVIOUS action of this listener; the
        // hardware back key is disabled in onBackPressed.
        mPrevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

        myPitchFile = null;

        msPassed = (TextView)findViewById(R.id.msPassed);
        msLeft = (TextView)findViewById(R.id.msLeft);

        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mProgressBar.setMax(MILLISECONDS_DURATION);
        mProgressBarNew = (ProgressBar)findViewById(R.id.progressBarLastPart);
        mProgressBarNew.setMax(MILLISECONDS_DURATION);
        mProgressBarDel = (ProgressBar)findViewById(R.id.progressBarDelete);
        mProgressBarDel.setMax(MILLISECONDS_DURATION);
        mProgressEdit = (LinearLayout)findViewById(R.id.progressEdit);
        mProgressDel = (LinearLayout)findViewById(R.id.progressDel);
        mCameraButton = (LinearLayout)findViewById(R.id.switchCameraButton);

        toolBar = (FrameLayout)findViewById(R.id.toolBar);
        pauseView = (LinearLayout)findViewById(R.id.pauzeView);
        finishedView = (LinearLayout)findViewById(R.id.finishedView);
        startToolBar = (LinearLayout)findViewById(R.id.startToolBar);
        pauseToolBar = (LinearLayout)findViewById(R.id.pauseToolBar);

        colorPlayButton = (ImageView)findViewById(R.id.grayRecordButton);
        viewPlayButton = (ImageView)findViewById(R.id.redRecordButton);

        // Press-and-hold recording: ACTION_DOWN starts a segment and ACTION_UP stops it. Returning
        // true keeps the gesture with this view so the UP event arrives.
        viewPlayButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    stopRecording(false);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The activity is registered as a touch listener type but consumes nothing here, so events
        // pass on to other handlers.
        return false;

    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle extras = getIntent().getExtras();
        // The flag is only read when the launching intent carries it; otherwise the value from an
        // earlier resume is kept.
        if (extras != null && extras.containsKey("showPopup")) {
            showPopup = extras.getBoolean("showPopup");
        }

        ApplicationController controller = ApplicationController.getInstance();

        // if not logged in, don't show the my pitches button
        if (controller.getActiveUser() == null) {
            LinearLayout myPitchesButton = (LinearLayout)findViewById (R.id.myPitchesButton);
            myPitchesButton.setVisibility(View.INVISIBLE);
        }

        View popup = findViewById(R.id.popup);
        // showPopup is cleared on first display, so a later resume hides the popup instead of
        // showing it again.
        if (showPopup && popup != null) {
            showPopup = false;

            CustomButton cancelButton = (CustomButton)findViewById(R.id.cancelButton);

            String teaseType = controller.getTease().getTeaseType();
            if (teaseType.equals("open") || teaseType.equals("code")) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                // Consuming every touch on the popup keeps taps from reaching the recorder
                // controls underneath while it is open.
                popup.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        } else if (popup != null) {
            popup.setVisibility(View.GONE);
        }

        mediaStorageDir = new File(controller.getPrivateDir());
        mVideoURL = controller.getPitchVideoUrl();

        // Without a pitch URL there is no name for the output file, so the screen is closed with
        // an error message.
        if (mVideoURL.isEmpty()) {
            Toast.makeText(this, "Er ging iets fout. Probeer het opnieuw.", Toast.LENGTH_LONG).show();
            finish();
        }

        // After a pause the views are inflated again and all references are refreshed before the
        // camera preview is attached.
        if (resetInOnResume) {
            setContentView(R.layout.activity_search_pitch_new);
            setVariables();
        }

        // Every resume passes true, so segments recorded before a pause are discarded.
        presetCamera(true);
    }

    /**
     * Creates the preview for mCameraId and leaves the screen when no camera could be opened.
     * reset=true also clears the segments, the bars and the output file reference; switchCamera
     * passes false to keep them.
     */
    private void presetCamera(boolean reset) {

        mPreview = new CameraPreview(this, mCameraId);
        if (mPreview.getCamera() == null) {
            showPrevious();
        }
        else {
            previewContainer = (FrameLayout)findViewById(R.id.cameraPreview);
            previewContainer.removeAllViews();
            previewContainer.addView(mPreview);

            // Clears the segments and resets the progress bars to zero so recording starts from
            // the beginning.
            if (reset) {
                mProgressBar.setProgress(0);
                mProgressBarNew.setProgress(0);
                mProgressBarDel.setProgress(0);
                myPitchFile = null;
                movieList.clear();
                segmentEnds.clear();
                mProgressBarDel.setVisibility(View.GONE);
                mProgressDel.setVisibility(View.GONE);
                mProgressEdit.setVisibility(View.GONE);
            }

            // Allows recording again after a full 59 s run, because a new preview is started for a
            // fresh or resumed session.
            isDoneRecording = false;

            prepareVideoRecorder();
        }
    }

    public void startRecording() {

        // Ignored while a segment is running or after the limit was reached.
        if (!isRecording && !isDoneRecording) {

            isRecording = true;

            // initialize video camera
            if (prepareVideoRecorder()){
                // Starts writing to the temporary file chosen in prepareVideoRecorder and hides
                // the editing and navigation controls while recording.
                mMediaRecorder.start();

                mProgressEdit.setVisibility(View.GONE);
                mProgressDel.setVisibility(View.GONE);
                mCameraButton.setVisibility(View.GONE);
                mPrevView.setVisibility(View.GONE);

                pauseView.setVisibility(View.GONE);
                startToolBar.setVisibility(View.GONE);
                pauseToolBar.setVisibility(View.GONE);

                toolBar.setBackgroundColor(getResources().getColor(R.color.transparent_35));
                colorPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_red));

                // The new segment starts where the live bar stands. For example, after a segment
                // ending at 12000 ms, mProgressBar becomes 12000, which stopRecording and
                // deletePart later use as this segment's start.
                mProgressBar.setProgress(mProgressBarNew.getProgress());

                // attach a monitor task to monitor the progressbar
                mMonitorRecordingTask = new MonitorRecordingTask(this);
                // The task receives the bar maximum and the segment start position in ms.
                mMonitorRecordingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mProgressBar.getMax(), mProgressBar.getProgress());
            } else {
                // Configuration or prepare failed, so the camera is handed back and the state
                // stays idle, apart from isRecording, which remains true.
                releaseMediaRecorder();
            }
        }
    }

    public void returnToStoppedState(Boolean finished) {

        // Frees the recorder and locks the camera again, so the next startRecording builds a fresh
        // recorder with a new temporary file.
        releaseMediaRecorder();

        if (finished) {
            // finished=true comes from onProgressUpdate when the limit is reached; a manual
            // release shows the pause view instead.
            finishedView.setVisibility(View.VISIBLE);
        }
        else {
            pauseView.setVisibility(View.VISIBLE);
        }

        pauseToolBar.setVisibility(View.VISIBLE);
        toolBar.setBackgroundColor(getResources().getColor(android.R.color.white));
        colorPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_gradient));

        // The temporary recording is deleted once the segment has been handled, whether it was
        // kept or dropped.
        if (mediaFile_tmp != null) {
            mediaFile_tmp.delete();
        }
    }

    public void stopRecording(Boolean finished) {

        if (isRecording) {
            isRecording = false;

            // Stops further progress callbacks so the live bar stays at the position reached when
            // the button was released.
            if (mMonitorRecordingTask != null) {
                mMonitorRecordingTask.cancel(true);
            }

            // MediaRecorder.stop throws a RuntimeException when almost no data was recorded. The
            // segment is then dropped without touching the lists, the live bar rolls back to the
            // segment start, and the UI returns to the stopped state.
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch(RuntimeException stopException) {
                    onProgressUpdate(mProgressBar.getProgress());
                    returnToStoppedState(finished);
                    return;
                }
            }

            try {
               // The output name is the last path part of the pitch URL, placed in the private
               // storage directory. For example, a URL ending in a/b/clip.mp4 gives
               // mediaStorageDir/clip.mp4. It is worked out once and reused for later segments.
               if (myPitchFile == null) {
                   String[] urlParts = mVideoURL.split(File.separator);
                   myPitchFile = new File(mediaStorageDir.getPath() + File.separator + urlParts[urlParts.length-1]);
               }
               // An empty temporary file skips segment handling entirely, and the bars are left as
               // they are.
               if (mediaFile_tmp != null && mediaFile_tmp.length() > 0) {
                   // A segment shorter than MILLISECONDS_MINDURATION is dropped by rolling the
                   // live bar back to the segment start. For example, a start of 10000 and an end
                   // of 11500 is below 12000, so it is discarded. A kept segment adds one Movie
                   // and its end position in ms, so movieList and segmentEnds stay the same length.
                   if (mProgressBarNew.getProgress() < mProgressBar.getProgress()+MILLISECONDS_MINDURATION) {
                       onProgressUpdate(mProgressBar.getProgress());

                       Toast.makeText(getApplicationContext(), R.string.recording_press, Toast.LENGTH_SHORT).show();
                   } else {
                       // Moves the edit handle over the end of the kept segment before the segment
                       // is stored.
                       setProgressEditButton();
                       String segmentPath = mediaFile_tmp.getAbsolutePath();
                       if (!segmentPath.isEmpty()) {
                           // If parsing throws IOException, the segment is not added, the live bar
                           // rolls back, and the UI still returns to the stopped state below.
                           movieList.add(MovieCreator.build(segmentPath));
                           segmentEnds.add(mProgressBarNew.getProgress());
                       }

                       Toast.makeText(getApplicationContext(), R.string.recording_continue, Toast.LENGTH_SHORT).show();
                   }
               }
            } catch (IOException e) {
                onProgressUpdate(mProgressBar.getProgress());
            }

            // Reached both after a kept segment and after a dropped one.
            returnToStoppedState(finished);
        }
    }

    // this method combines the processes of saving a video tease and continuing to the next activity
    public void doneRecording(View view) {

        // require at least 10 seconds of recording
        if (Integer.parseInt(msPassed.getText().toString().replace(".", "")) > 9 ){
            // Reached only when the seconds label reads 10 or more. For example, the text 0.12
            // becomes 012 and is parsed as 12, which passes, while 0.09 becomes 9 and is rejected.
            ApplicationController controller = ApplicationController.getInstance();

            // show the activity indicator while saving
            controller.activateActivityIndicator(this);

            // combine the files
            if (combineFiles()) {
                // After a successful write, the pitch id and local file path are stored on the
                // tease and passed to the watch screen, and this screen is closed.
                Intent myIntent = new Intent(this, SearchWatchPitchActivity.class);
                myIntent.putExtra("showTeaseToolbar", true);

                int id = controller.getPitchId();
                controller.getTease().setPitchId(id);
                myIntent.putExtra("pitchId", id);

                String path = myPitchFile.getAbsolutePath();
                controller.getTease().setPitchUrl(path);
                myIntent.putExtra("fileRes", path);
                startActivity(myIntent);
                finish();
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            } else {
                // On failure the indicator is removed and the user stays here. combineFiles has
                // already cleared the segment lists by this point.
                controller.removeActivityIndicator();
                Toast.makeText(this, "Er is iets misgegaan met het opslaan van je pitch. Probeer het opnieuw of neem je pitch opnieuw op.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Je pitch moet minimaal 10 seconden duren", Toast.LENGTH_LONG).show();
        }
    }

    public void startOver(View view) {
        reset();
        // Deletes any file written by an earlier combine, so a new attempt starts without it.
        if (myPitchFile != null) {
            myPitchFile.delete();
            myPitchFile = null;
        }
    }

    public void myTeases(View v) {
        stopPreviewAndStartIntent(SearchPitchesActivity.class);
    }

    public void showTips(View v) {
        stopPreviewAndStartIntent(SearchPitchTipsActivity.class);
    }

    /**
     * Stops the camera preview before leaving for another screen and finishes this one; a failed
     * stop is ignored.
     */
    private void stopPreviewAndStartIntent(Class newClass) {
        Camera camera = mPreview.getCamera();
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        Intent myIntent = new Intent(this, newClass);
        startActivity(myIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_bottom,R.anim.slide_out_top);
    }

    public void switchCamera(View view) {

        // Toggles between camera 1 and camera 0.
        if (mCameraId == 1) {
            mCameraId = 0;
        } else {
            mCameraId = 1;
        }

        // The recorder must be released and the camera locked before the camera itself is
        // released, because the recorder holds the unlocked camera.
        releaseMediaRecorder();
        mPreview.releaseCamera();
        // false keeps the recorded segments and progress, so recording can continue with the other
        // camera.
        presetCamera(false);
    }

    private void reset() {
        // Stops progress callbacks before the bars are set back to zero.
        if (mMonitorRecordingTask != null) {
            mMonitorRecordingTask.cancel(true);
        }

        // Sets both labels and the live bar to the zero position; mProgressBar, the segment start,
        // is cleared next.
        onProgressUpdate(0);
        mProgressBar.setProgress(0);
        mProgressBarDel.setVisibility(View.GONE);
        mProgressDel.setVisibility(View.GONE);
        mProgressEdit.setVisibility(View.GONE);
        pauseView.setVisibility(View.GONE);
        finishedView.setVisibility(View.GONE);
        pauseToolBar.setVisibility(View.GONE);
        mCameraButton.setVisibility(View.VISIBLE);
        mPrevView.setVisibility(View.VISIBLE);
        startToolBar.setVisibility(View.VISIBLE);
        viewPlayButton.setVisibility(View.VISIBLE);
        isDoneRecording = false;

        // The segment lists and temporary file are cleared only when a temporary file reference
        // exists.
        if (mediaFile_tmp != null) {
            movieList.clear();
            segmentEnds.clear();
            mediaFile_tmp.delete();
            mediaFile_tmp = null;
        }
    }

    /**
     * Concatenates all segments in recording order into myPitchFile. Audio tracks of every Movie
     * are appended into one track, and the same is done for video tracks. Returns true only when
     * the file was written.
     */
    private boolean combineFiles() {
        if (mMonitorRecordingTask != null) {
            mMonitorRecordingTask.cancel(true);
        }

        boolean combined = false;
        try {
            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            for (Movie m : movieList) {
                for (Track t : m.getTracks()) {
                    // Tracks are sorted by their MP4 handler type, soun for audio and vide for
                    // video; any other handler type is left out.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            if (audioTracks.size() > 0) {
                // AppendTrack plays the given tracks back to back in list order, which is the
                // order the segments were recorded in.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            // The segment lists and temporary file are cleared before writing, so they are gone
            // even when the write fails.
            movieList.clear();
            segmentEnds.clear();

            if (mediaFile_tmp != null) {
                mediaFile_tmp.delete();
                mediaFile_tmp = null;
            }

            // The output is written only when at least one audio track exists, and combined
            // becomes true only when it was written.
            combined = audioTracks.size() > 0 && writeMovieToFile(result, myPitchFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return combined;
    }

    private boolean writeMovieToFile(Movie movie, String path) {
        // Builds the complete MP4 structure in memory for the combined movie before anything is
        // written.
        Container out = new DefaultMp4Builder().build(movie);

        // Mode rw opens an existing file without shortening it, and try-with-resources closes the
        // channel on every path.
        try (FileChannel fc = new RandomAccessFile(path, "rw").getChannel()) {
            out.writeContainer(fc);
            // Cuts off bytes left over from a longer earlier file at this path, so only the new
            // container remains.
            fc.truncate(fc.position());
            return true;
        } catch (IOException ex) { ex.printStackTrace(); }
        return false;
    }

    @Override
    public void onProgressUpdate(Integer value) {
        // Called with the live position in ms from the monitor task, and called directly to roll
        // back the live bar, for example with the segment start.
        int milliSecondsPassed = value;
        int milliSecondsLeft = MILLISECONDS_DURATION - milliSecondsPassed;

        // Shown as 0.SS, with the minutes part always 0 and SS the whole seconds. For example,
        // 12345 ms is shown as 0.12; doneRecording parses this text.
        msPassed.setText(String.format("%d.%02d",
                TimeUnit.MILLISECONDS.toMinutes(0),
                TimeUnit.MILLISECONDS.toSeconds(milliSecondsPassed)));

        // Remaining seconds are rounded up by adding 1. For example, 12345 ms passed leaves 46655
        // ms, which is 46 whole seconds, shown as -0.47.
        msLeft.setText("-" + String.format("%d.%02d",
                TimeUnit.MILLISECONDS.toMinutes(0),
                TimeUnit.MILLISECONDS.toSeconds(milliSecondsLeft)+1));

        mProgressBarNew.setProgress(value);

        // Reaching the limit ends the segment as finished and blocks further recording until a
        // reset or a delete.
        if (milliSecondsLeft <= 0) {
            stopRecording(true);
            isDoneRecording = true;
        }
    }

    private boolean prepareVideoRecorder(){
        // The preview is stopped and detached, then the camera is unlocked so MediaRecorder can
        // use it. This runs on every call, even when a recorder already exists.
        Camera camera = mPreview.getCamera();

        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        try {
            camera.setPreviewDisplay(null);
        } catch (IOException ioe) {
            Log.d(getString(R.string.app_name), "IOException nullifying preview display: " + ioe.getMessage());
        }

        camera.unlock();

        // A recorder is configured only when none exists. With an existing recorder, the method
        // returns true without creating a new temporary file.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();

            // Step 1: Set camera to MediaRecorder
            mMediaRecorder.setCamera(camera);
            // Step 2b: Set sources
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

            CamcorderProfile myCamProfile;
            // Quality is chosen in order 480p, then QVGA, then the lowest profile available for
            // this camera.
            if(CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P)){
                myCamProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P);
            } else if(CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_QVGA)){
                myCamProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_QVGA);
            }else{
                myCamProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);
            }


            Log.d(getString(R.string.app_name), "FileFormat: " + myCamProfile.fileFormat + ", AudioCodec: " + myCamProfile.audioCodec + ", VideoCode: " + myCamProfile.videoCodec + ", VideoFrameRate: " + myCamProfile.videoFrameRate + ", VideoBitRate: " + myCamProfile.videoBitRate  + "," + myCamProfile.videoFrameHeight + "," + myCamProfile.videoFrameWidth);

            // The profile's container and codecs are replaced with MPEG-4, AAC and H.264, keeping
            // only its frame size, which suits the mp4parser merging in combineFiles.
            myCamProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            myCamProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            myCamProfile.videoCodec = MediaRecorder.VideoEncoder.H264;

            // Frame rate is capped at 30, for example a profile rate of 60 becomes 30, and the
            // video bit rate is fixed at 2 Mbit/s.
            myCamProfile.videoFrameRate = myCamProfile.videoFrameRate > 30 ? 30 : myCamProfile.videoFrameRate;
            myCamProfile.videoBitRate = 2000000;

            mMediaRecorder.setProfile(myCamProfile);

            Log.d(getString(R.string.app_name), "FileFormat: " + myCamProfile.fileFormat + ", AudioCodec: " + myCamProfile.audioCodec + ", VideoCode: " + myCamProfile.videoCodec + ", VideoFrameRate: " + myCamProfile.videoFrameRate + ", VideoBitRate: " + myCamProfile.videoBitRate  + "," + myCamProfile.videoFrameHeight + "," + myCamProfile.videoFrameWidth);

            // Step 4: Set output file
            mMediaRecorder.setOutputFile(getOutputMediaFile(MEDIA_TYPE_VIDEO).toString());

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId,info);
            WindowManager wm = getWindowManager();
            int rotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;

            // Converts the display rotation constant into degrees for the orientation calculation
            // below.
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            // For a front camera with sensor orientation 270 and display rotation 0, the first
            // step gives 270 and the mirror step gives (360 - 270) % 360 = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mDegreesOrientationHint = (info.orientation + degrees) % 360;
                mDegreesOrientationHint = (360 - mDegreesOrientationHint) % 360;
            } else {  // back-facing
                // For a back camera, sensor orientation 90 and rotation 0 give 90. The value is
                // stored but only the front-camera branch below reads it.
                mDegreesOrientationHint = (info.orientation - degrees + 360) % 360;
            }

            mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

            // Front camera: the hint is 90 when the computed value is 270 and 270 otherwise, so
            // the example above with 90 gets 270. Back camera: the hint is always 90.
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if(mDegreesOrientationHint == 270) {
                    mMediaRecorder.setOrientationHint(90);
                } else {
                    mMediaRecorder.setOrientationHint(270);
                }
            } else {
                mMediaRecorder.setOrientationHint(90);
            }

            // Step 6: Prepare configured MediaRecorder
            try {
                // On a failed prepare the recorder is released and false is returned, so
                // startRecording does not call start.
                mMediaRecorder.prepare();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IllegalStateException e) {
                Log.d(getString(R.string.app_name), "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                Log.d(getString(R.string.app_name), "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            }

        }
        return true;
    }
    /**
     * Builds a timestamped .mp4 path in the private storage directory for video and records it in
     * the mediaFile_tmp field. Any other type gives null.
     */
    private File getOutputMediaFile(int type) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile_tmp = null;
        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile_tmp = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            this.mediaFile_tmp = mediaFile_tmp;
        } else {
            return null;
        }

        return mediaFile_tmp;
    }

    protected void onPause() {
        super.onPause();

        // Marks the views for rebuilding on the next resume, then frees the recorder and stops
        // progress updates while the activity is paused.
        resetInOnResume = true;

        releaseMediaRecorder();

        if (mMonitorRecordingTask != null) {
            mMonitorRecordingTask.cancel(true);
        }
    }

    /**
     * Order matters: reset and release the recorder before locking the camera again. Does nothing
     * when no recorder exists, so repeated calls are harmless.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            // Step 5.1: release the recorder
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;

            // Step 5.2: Lock camera for later use i.e taking it back from MediaRecorder
            mPreview.getCamera().lock();
        }
    }

    /**
     * Empty body: the hardware back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void showPrevious() {

        // stop previewing
        Camera camera = mPreview.getCamera();
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Required by the previous/next listener interface; there is no next action here.
     */
    public void showNext() {
    }

    public void editPart(View view) {
        // Marks the live span up to the current position on the delete bar and shows the delete
        // controls.
        mProgressBarDel.setProgress(mProgressBarNew.getProgress());
        mProgressBarDel.setVisibility(View.VISIBLE);
        mProgressDel.setVisibility(View.VISIBLE);
    }

    public void deletePart(View view) {
        // Deleting clears the finished state, so recording can resume after the limit was reached.
        isDoneRecording = false;
        finishedView.setVisibility(View.GONE);
        pauseView.setVisibility(View.VISIBLE);
        mCameraButton.setVisibility(View.GONE);

        // The camera switch returns only when at most one segment existed before this delete, that
        // is, when none remain after it.
        if (movieList.size() < 2) {
            mCameraButton.setVisibility(View.VISIBLE);
        }

        mProgressDel.setVisibility(View.GONE);
        mProgressBarDel.setVisibility(View.GONE);
        mProgressEdit.setVisibility(View.VISIBLE);

        if (movieList.size() > 0) {
            movieList.remove(movieList.size() - 1);
        }

        if (segmentEnds.size() > 0) {
            segmentEnds.remove(segmentEnds.size() - 1);
        }

        // Rolls the live bar back to the start of the deleted segment, which mProgressBar still
        // holds.
        onProgressUpdate(mProgressBar.getProgress());
        mProgressBarDel.setProgress(mProgressBarNew.getProgress());

        setProgressEditButton();

        // mProgressBar becomes the start of the segment that is now last, which is the end of the
        // one before it. For example, ends 10000, 25000 and 40000 become 10000 and 25000 after a
        // delete; the live bar rolls back to 25000 and mProgressBar becomes 10000.
        if (segmentEnds.size() > 1) {
            mProgressBar.setProgress(segmentEnds.get(segmentEnds.size()-2));
        } else {
            mProgressBar.setProgress(0);

            if (segmentEnds.size() < 1) {
                mProgressEdit.setVisibility(View.GONE);
            }
        }
    }

    private void setProgressEditButton() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        // Maps ms to screen pixels across the full width. For example, a 1080 px width and 29500
        // ms give 540 px.
        double ratio = (double) display.widthPixels / mProgressBarNew.getMax();
        int pixelProgress = (int) (mProgressBarNew.getProgress() * ratio);
        mProgressEdit.measure(0,0);
        // measure(0,0) measures the edit handle with unspecified size; two thirds of its measured
        // width is used as the offset from the progress point.
        int pixelImageHalfWidth = 2*mProgressEdit.getMeasuredWidth()/3;

        // Falls back to 52 px when the handle could not be measured, for example before layout.
        if (pixelImageHalfWidth < 1) {
            pixelImageHalfWidth = 52;
        }
        // Left offset of the handle: 540 - 52 + 2 = 490 in the example above. It is clamped at
        // both screen edges below.
        int pixelLeftBorder = pixelProgress - pixelImageHalfWidth + 2;
        int pixelRightBorder = display.widthPixels - mProgressEdit.getWidth() + 2;

        View viewEdit = findViewById(R.id.progressWidthEdit);
        View viewDel = findViewById(R.id.progressWidthDel);

        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(pixelImageHalfWidth - 8, 55);

        // Near the left edge the handle is pinned at 0 and the spacer takes the full progress
        // width, unless progress is zero.
        if (pixelLeftBorder < 1) {
            if (pixelProgress > 0) {
                spacerParams = new LinearLayout.LayoutParams(pixelProgress, 55);
            }

            pixelLeftBorder = 0;
        } else if (pixelLeftBorder > pixelRightBorder) {
            // Near the right edge the handle is pinned 8 px past the border, and the spacer is
            // shrunk by the overflow so it still points at the progress position.
            spacerParams = new LinearLayout.LayoutParams(pixelProgress - pixelRightBorder - 16, 55);

            pixelLeftBorder = pixelRightBorder + 8;
        }


        // The edit and delete handles share the same spacer width so they line up at the same
        // position.
        viewEdit.setLayoutParams(spacerParams);
        viewDel.setLayoutParams(spacerParams);

        LinearLayout.LayoutParams progressWidthParams = new LinearLayout.LayoutParams(pixelLeftBorder, 85);
        LinearLayout progressWidth = (LinearLayout) findViewById(R.id.progressWidth);
        progressWidth.setLayoutParams(progressWidthParams);

        mProgressEdit.setVisibility(View.VISIBLE);
    }

    public void skipPitch(View v) {

        ApplicationController controller = ApplicationController.getInstance();

        // An empty pitch URL on the tease marks it as having no pitch; the next screen also
        // receives hasPitch=false.
        controller.getTease().setPitchUrl("");

        // stop previewing
        Camera camera = mPreview.getCamera();
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        Intent myIntent = new Intent(this, SearchTeaseActivity.class);
        myIntent.putExtra("hasPitch", false);
        myIntent.putExtra("isLastCheck", true);
        myIntent.putExtra("teaseId", controller.getTease().getTeaseId());
        startActivity(myIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    public void closePopup(View view) {
        View popup = findViewById(R.id.popup);
        // Only hides the popup; the showPopup flag was already cleared when the popup was shown.
        popup.setVisibility(View.GONE);
    }
}
