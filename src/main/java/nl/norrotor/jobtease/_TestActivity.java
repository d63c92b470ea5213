/*
 * Test screen that implements both JobteaseAPI listener interfaces and shows toasts from their
 * callbacks. upload takes a View, which is the signature of a layout click handler.
 */
package nl.norrotor.jobtease;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import nl.norrotor.jobtease.util.JobteaseAPI;

public class _TestActivity extends ActionBarActivity implements JobteaseAPI.JobteaseAPIEventListener, JobteaseAPI.JobteaseUploadEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity___test);
    }

    public void upload(View view) {

        JobteaseAPI api = new JobteaseAPI(this.getApplicationContext(), this, null, this);

        String endpoint = ((EditText)findViewById(R.id.endpoint)).getText().toString();
        String bucket = ((EditText)findViewById(R.id.bucket)).getText().toString();

    }

    /**
     * Shows the same toast whatever isSuccess is.
     */
    public void onFinish(Boolean isSuccess) {
        Toast.makeText(this, "Uploading movie", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFinishWithToast(Boolean isSuccess, String toastString) {

    }

    @Override
    public void onProgressUpdate(Integer value) {
    }

    public void onUploadFinish(Boolean isSuccess, int teaseId) {
        // The toast shows whether the upload succeeded.
        Toast.makeText(this, "Movie uploaded: " + (isSuccess ? "true" : "false"), Toast.LENGTH_SHORT).show();
    }

}
