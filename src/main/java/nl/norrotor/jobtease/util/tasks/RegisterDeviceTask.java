/*
 * Runs device registration with the stored Context off the main thread and then reports a result
 * to the listener on the main thread.
 */
package nl.norrotor.jobtease.util.tasks;

import android.content.Context;
import android.os.AsyncTask;

import nl.norrotor.jobtease.util.RegisterDevice;

/**
 * <b>Register at SNS.  </b><br>
 * 
 * 
 *
 */
public class RegisterDeviceTask extends AsyncTask<Object, Integer, Boolean> {

    Context mContext;
    RegisterDeviceTaskEventListener mListener;
    
    public interface RegisterDeviceTaskEventListener {
        public abstract void onRegisterFinish(boolean result);
    }
    
    public RegisterDeviceTask(Context context, RegisterDeviceTaskEventListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
    	
    	RegisterDevice rd = new RegisterDevice();
    	rd.registerWithSNS(mContext);
    	
    	// Always true once registerWithSNS returns, because its outcome is not checked here.
    	return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // With no listener, the result is discarded.
        if (mListener != null) {
            mListener.onRegisterFinish(result);
        }      
    }
}
