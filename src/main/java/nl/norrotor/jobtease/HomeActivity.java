package nl.norrotor.jobtease;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;

import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchStartActivity;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.JobteaseUtil;

/**
 * Launcher and root of the task. With a network and a logged-on user it refreshes the lists and
 * opens SearchHomeActivity; otherwise it offers the way into the search flow. Logoff returns here
 * with CLEAR_TOP.
 */
public class HomeActivity extends Activity implements JobteaseAPI.JobteaseAPIEventListener {
    private static final int REQUEST_HOME = 1;

    // Whether the next onResume checks for a user; not after returning from SearchHomeActivity
    private boolean mCheckUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mCheckUser = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCheckUser) {
            mCheckUser = false;
            new JobteaseAPI(getApplicationContext(), this).update();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HOME) {
            // Back from the home screen: stay here instead of opening it again
            mCheckUser = false;
        }
    }

    /**
     * Opens the search flow (layout onClick)
     */
    public void start(View view) {
        Intent intent = new Intent(this, SearchStartActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onFinish(Boolean value) {
        if (!value) {
            return;
        }
        // The same refresh as after logging on (lists and tips), so they do not stay more than a day old
        ApplicationController controller = ApplicationController.getInstance();
        String id = String.valueOf(controller.getLoginUserId());
        String token = controller.getUserToken();
        // The refresh reports through this api; nothing of it must reach this activity
        JobteaseAPI api = new JobteaseAPI(getApplicationContext(), null);
        JobteaseUtil.updateListTable(Arrays.asList(1, 4), getApplicationContext(), 1, "", "",
                controller.getLastUpdate(4), true, false, api);
        JobteaseUtil.updateListTable(Arrays.asList(0, 2, 3), getApplicationContext(), 0, id, token,
                controller.getLastUpdate(0), true, true, api);
        api.retrieveOpenListSets(false);

        Intent intent = new Intent(this, SearchHomeActivity.class);
        startActivityForResult(intent, REQUEST_HOME);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onFinishWithToast(Boolean value, String message) {
        onFinish(value);
    }
}
