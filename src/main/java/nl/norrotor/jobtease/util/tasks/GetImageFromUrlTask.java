/*
 * Copies the bytes at a URL into a local file on a background thread, then calls the listener on
 * the main thread with the task id it was given. The params are the URL, the task id and the
 * target path, in that order. Exceptions are printed and swallowed, so the listener is called
 * whether the copy succeeded or not.
 */
package nl.norrotor.jobtease.util.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import nl.norrotor.jobtease.util.FileUtil;

/**
 *
 * Downloads the image from url and saves it to the given local file path.<br>
 *
 */
public class GetImageFromUrlTask extends AsyncTask<Object, Integer, Bitmap> {

    /**
     * Stays -1 if the URL is malformed or the id is not a number, because the URL is parsed before
     * the id.
     */
    int mTaskId = -1;

    GetImageFromUrlTaskEventListener mListener;

    public interface GetImageFromUrlTaskEventListener {
        public abstract void onFinishDownloadImageFromUrl(Bitmap bitmap, int taskId);
    }

    public GetImageFromUrlTask(GetImageFromUrlTaskEventListener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bmp = null;
        int i = 0;
        try {

            URL url = new URL(params[0].toString());
            mTaskId = Integer.valueOf(params[1].toString());

            URLConnection ucon = url.openConnection();
            // A read that waits more than 5 seconds for data throws, while connecting may take up
            // to 60 seconds; a throw during the copy is caught below and keeps whatever was
            // already written.
            ucon.setReadTimeout(5000);
            ucon.setConnectTimeout(60000);

            // The resources open in order, so the target file is created or truncated only after
            // the connection's input stream is open, and all three are closed in reverse order
            // even when a read or write fails.
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
                 FileOutputStream outStream = new FileOutputStream(params[2].toString())) {
                byte[] buff = new byte[5 * 1024];

                int len;
                // read returns -1 at the end of the stream and may fill less than the whole
                // buffer, so only len bytes are written each time.
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }

                outStream.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (i != 0) {
                FileUtil.saveFile(bmp, params[2].toString());
            }
        }

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);
        if (mListener != null) {
            mListener.onFinishDownloadImageFromUrl(bmp, mTaskId);
        }
    }

}
