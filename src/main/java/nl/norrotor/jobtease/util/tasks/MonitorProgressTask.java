/*
 * Polls a VideoView's playback position about every 100 ms on a background thread and forwards
 * each position to the listener on the main thread. The ProgressBar's maximum serves as the end
 * position. The loop stops when the position equals that maximum, when the bar's progress reaches
 * it, or when the task is cancelled.
 */
package nl.norrotor.jobtease.util.tasks;

import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * <b>Monitors progress (while video or audio is playing) in background.</b><br>
 * <ul>
 * <li>Executed while progressing.</li>
 * </ul><br>
 * 
 *
 */
public class MonitorProgressTask extends AsyncTask<Object, Integer, Void> {

    private static final String TAG = MonitorProgressTask.class.getSimpleName();

    VideoView mVideoView;
    ProgressBar mProgressBar;
    MonitorProgressTaskEventListener mListener;
    int mCurrent = 0;

    public interface MonitorProgressTaskEventListener {
        public abstract void onProgressUpdate(Integer progress);
    }

    public MonitorProgressTask(VideoView videoView, ProgressBar progressBar, MonitorProgressTaskEventListener listener) {
        mVideoView = videoView;
        mProgressBar = progressBar;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Read once, so changing the bar's maximum afterwards does not change when this run ends.
        int milliSecondsMax = mProgressBar.getMax();

        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                mCurrent = mVideoView.getCurrentPosition();
                publishProgress(mCurrent);

                // Only an exact match ends the task here; a position that skips past the maximum
                // leaves the end to the progress check or cancellation.
                if (mCurrent == milliSecondsMax) {
                    return null;
                }
            } catch (Exception e) {
                // An error while reading the position skips this tick; continue in a do-while
                // still evaluates the loop condition.
                continue;
            }

        } while (mProgressBar.getProgress() < milliSecondsMax && !isCancelled());

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mListener != null) {
            mListener.onProgressUpdate(values[0]);
        }
    }
}
