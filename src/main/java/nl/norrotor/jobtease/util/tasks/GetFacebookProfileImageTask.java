/*
 * Fetches a user's large profile picture on a background thread, using a picture URL built from
 * the id in params[0], and decodes it into a Bitmap that onPostExecute hands to the listener on
 * the main thread. Any failure, including running out of memory while decoding, gives the listener
 * null instead of an exception.
 */
package nl.norrotor.jobtease.util.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Gets the facebook profile image as a bitmap.<br>
 */
public class GetFacebookProfileImageTask extends AsyncTask<String, Integer, Bitmap> {

    GetFacebookProfileImageTaskEventListener mListener;
    
    public interface GetFacebookProfileImageTaskEventListener {
        public abstract void onFinish(Bitmap bitmap);
    }
    
    public GetFacebookProfileImageTask(GetFacebookProfileImageTaskEventListener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bmp = null;
        
        try {
            // Create url
            URL imgUrl = new URL("https://graph.facebook.com/"+params[0]+"/picture?type=large");
            
            // Decode stream to bitmap
            try (InputStream in = imgUrl.openConnection().getInputStream()) {
                // decodeStream returns null when the bytes are not a decodable image, so that case
                // also reaches the listener as null.
                bmp = BitmapFactory.decodeStream(in);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            
        } catch (OutOfMemoryError e) {
            
        }
        
        return bmp;
    }
    
    @Override
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);
        // With no listener, the bitmap is dropped.
        if (mListener != null) {
            mListener.onFinish(bmp);
        }
    }

    
}
