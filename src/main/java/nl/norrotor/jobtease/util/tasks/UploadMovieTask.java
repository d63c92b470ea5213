package nl.norrotor.jobtease.util.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;

/*
 * Uploads the given file to S3.
 * Initialises an AWS-TransferManager with the given credentials and endpoint,
 * uploads the file to the given bucket and key
 * and reports the upload progress to the listener.
 */

public class UploadMovieTask extends AsyncTask<Object, Integer, Boolean> {
	private static final String TAG = UploadMovieTask.class.getSimpleName();

	public interface UploadMovieTaskEventListener {
		void onProgressUpdate(Integer progress);
		void onUploadFinish(boolean successIndicator, int teaseId);
	}

	UploadMovieTaskEventListener mListener;

    int progress;
    int mTeaseId;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = 0;
    }

    public UploadMovieTask(UploadMovieTaskEventListener listener){

        mListener = listener;
    }

    /**
     * params: [0] bucket, [1] access key, [2] secret key, [3] object key, [4] File, [5] endpoint,
     * [6] tease id.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
    	if (Log.isLoggable(TAG, Log.ERROR))
    		Log.e(TAG, "doInBackground");

		File file = (File)params[4]; //mRecFile
		AWSCredentials myCredentials = new BasicAWSCredentials(params[1].toString(), params[2].toString());
		TransferManager manager = new TransferManager(myCredentials);
		manager.getAmazonS3Client().setEndpoint(params[5].toString());
		PutObjectRequest por = new PutObjectRequest(params[0].toString() , params[3].toString(), file );


		Upload myUpload = manager.upload(por);
		// A non-numeric tease id throws NumberFormatException after the upload has already
		// started.
		mTeaseId = Integer.valueOf(params[6].toString());

		// & waits for it to finish.
		while (myUpload.isDone() == false)
		{
		  // Multiplying before dividing avoids integer truncation: 512 of 2048 bytes gives 51200 /
		  // 2048 = 25. A zero-length file is divided by 1 and gives 0.
		  progress = (int) ((myUpload.getProgress().getBytesTransferred() * 100) / Math.max(file.length(), 1));
		  publishProgress(progress);
		}
		try {
			myUpload.waitForCompletion();

		} catch (InterruptedException | AmazonClientException e) {
			e.printStackTrace();
			manager.shutdownNow();
			return false;
		}

		// After the upload is complete, call shutdownNow to release the resources.
		manager.shutdownNow();
		return true;
    }

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(mListener != null) {
			mListener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "onPostExecute");

		// The pending-upload row is removed only on success, so a failed upload stays recorded
		// under its id.
		if(result == true){
			ApplicationController.getInstance().getContentResolver().delete(JobteaseContentProvider.PITCHUPLOADS_URI, "_id=" + mTeaseId, null);
		}
		//Remove the filepath entry in the DB for this mTeaseId

		if(mListener != null) {
			mListener.onUploadFinish(result, mTeaseId);
		}
	}

} //UploadMovieTask
