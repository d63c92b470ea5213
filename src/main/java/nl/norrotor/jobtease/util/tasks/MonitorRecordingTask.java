/*
 * Counts elapsed recording time on a background thread, from a start offset up to a limit, both in
 * milliseconds and passed as strings: params[0] is the limit and params[1] the start. Each pass
 * sleeps about 100 ms, adds the measured wall-clock time and publishes the running total to the
 * listener on the main thread. The task ends at the limit or when it is cancelled.
 */
package nl.norrotor.jobtease.util.tasks;

import android.os.AsyncTask;

import java.util.Date;

/**
 * <b>Monitors elapsed recording time in background.</b><br>
 * <ul>
 * <li>Executed while progressing.</li>
 * </ul><br>
 * 
 *
 */
public class MonitorRecordingTask extends AsyncTask<Object, Integer, Void> {

    private static final String TAG = MonitorRecordingTask.class.getSimpleName();

    MonitorRecordingTaskEventListener mListener;

    public interface MonitorRecordingTaskEventListener {
        public abstract void onProgressUpdate(Integer progress);
    }

    public MonitorRecordingTask(MonitorRecordingTaskEventListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Object... params) {
        int milliSecondsMax = Integer.parseInt(params[0].toString());
        int milliSecondsCurr = Integer.parseInt(params[1].toString());

        do {
            long milliSecondsStart = new Date().getTime();

            try {
                Thread.sleep(100); // sleeps at least for 100ms, so actual time could be over 100ms.
            } catch (InterruptedException e) {
                // An interrupt cuts the sleep short, but the shorter real interval is still
                // measured and added below.
                e.printStackTrace();
            }

            // Add the real elapsed time
            long milliSecondsNow = new Date().getTime(); // Get time as soon as possible
            // Adding the measured time rather than a fixed 100 keeps the total from falling
            // behind: if the sleep takes 112 ms, 1000 becomes 1112, not 1100.
            milliSecondsCurr += (int) (milliSecondsNow - milliSecondsStart);

            try {
                publishProgress(milliSecondsCurr);
                // The value is published before the check, so the last value sent can pass the
                // limit, for example 30050 for a limit of 30000.
                if (milliSecondsCurr >= milliSecondsMax) {
                    return null;
                }
            } catch (Exception e) {
                continue;
            }

        } while (milliSecondsCurr < milliSecondsMax && !isCancelled());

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
