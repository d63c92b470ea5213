package nl.norrotor.jobtease.util.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.model.GetObjectRequest;

import java.io.File;

/**
 * Downloads a file from S3 storage.
 * Params: bucket, access key, secret key, object key, target File, endpoint, task id.<br>
 */
public class DownloadFileTask extends AsyncTask<Object, Integer, Boolean> {
	private static final String TAG = DownloadFileTask.class.getSimpleName();
    DownloadFileTaskEventListener mListener;
    /**
     * Set in doInBackground and read in onPostExecute. AsyncTask makes writes from the background
     * thread visible there, so the id reaches the listener as parsed.
     */
    int mTaskId;
    int progress;

    public interface DownloadFileTaskEventListener {
        public abstract void onDownloadFinish(boolean result, int taskId);
        public abstract void onProgressUpdate(Integer progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = 0;
    }

    public DownloadFileTask(DownloadFileTaskEventListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Create S3 credential object for credentials provider
        AWSCredentials myCredentials = new BasicAWSCredentials(params[1].toString(), params[2].toString());

        // Initialize TransferManager object
        TransferManager manager = new TransferManager(myCredentials);

        // Set the endpoint
        manager.getAmazonS3Client().setEndpoint(params[5].toString());

        // set aws details
        GetObjectRequest gor = new GetObjectRequest(params[0].toString(), params[3].toString());
        File file = (File) params[4];
        // params[6] may be any object whose toString is a decimal int. A non-numeric value throws
        // NumberFormatException before the download starts.
        mTaskId = Integer.valueOf(params[6].toString());
        
        try {
            Download myDownload = manager.download(gor, file);
            
            // loop while downloading
            while (!myDownload.isDone()) {
                // Multiplying by 100 before dividing keeps integer precision: 2500 of 10000 bytes
                // gives 250000 / 10000 = 25, while dividing first would give 0. The total is read
                // each time, as it is not yet known (0 or less) right after the start.
                progress = (int) (( myDownload.getProgress().getBytesTransferred() * 100 )
                        / Math.max(myDownload.getProgress().getTotalBytesToTransfer(), 1));
                publishProgress(progress);          
            }
            
            // blocking call
            try {
                // Any transfer failure is rethrown here as an AmazonClientException or
                // AmazonServiceException, which the catches below map to false.
                myDownload.waitForCompletion();

            } catch (InterruptedException e) {
                return false;
            }
            
        } catch (AmazonServiceException e) {
            return false;
        } catch (AmazonClientException e) {
            return false;
        } finally {
            manager.shutdownNow();
        }
        
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) {
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "onPostExecute");
        if (mListener != null) {
            mListener.onDownloadFinish(result, mTaskId);
        }
        // Cleared so the listener is notified only once and is not held after the task ends.
        mListener = null;
        cancel(true);
    }
}
