package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

/**
 * Activity to start a new tease  from the application
 */
public class SearchTeaseStartActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener {
    //Instance variables
    private ApplicationController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Sets the layout
        setContentView(R.layout.activity_search_tease_start);

        //Set the previous listener
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setController();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause. setController fetches it again on demand, so each click handler calls
        // it before use.
        mController = null;
    }

    /**
     * setController sets mController if it has not been set yet
     *
     */
    private void setController(){
        if(mController == null){
            mController = ApplicationController.getInstance();
        }
    }

    /**
     * startTease starts the SearchTeaseShareActivty
     * @param view Current view from the widget is included.
     */
    public void startTease(View view){
        // The controller may have been cleared by onPause, so it is fetched again before starting
        // the tease.
        setController();
        //Set new tease instance in the controller
        mController.startNewTease(null, "default");
        //Goto next activity
        next(SearchTeaseShareActivity.class);
    }

    /**
     * playVideo starts the SearchWatchPitchActivity including the default intro video
     * @param view Current view from the widget is included.
     */
    public void playVideo(View view){
        Intent intent = new Intent(this, SearchWatchPitchActivity.class);
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video plays straight from the app package.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.jobtease1200;
        // Only fileRes is passed, so SearchWatchPitchActivity shows neither the tease toolbar nor
        // the feedback toolbar.
        intent.putExtra("fileRes", path);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * startApplication starts the SearchTeaseOpenActivity
     * @param view Current view from the widget is included.
     */
    public void startApplication(View view){
        // Goes through next, so the up-to-date check applies here too.
        next(SearchTeaseOpenActivity.class);
    }

    /**
     * notYetUpToDate control if the data is Up to date
     * @return true if the data is older than a day or the update dates can't be read
     */
    private boolean notYetUpToDate(){
        boolean result = false;
        // A day ago
        Calendar cal = Calendar.getInstance();
        // The cutoff is exactly one calendar day before now. A stamp 23 hours old passes and one
        // 25 hours old is stale.
        cal.add(Calendar.DATE, -1);
        Date aDayAgo = cal.getTime();
        //The actual date formatter
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //Get the latest update
        String lastUpdateJobTypes = mController.getLastUpdate(0);
        // Index 0 is read as the job types stamp and index 1 as the educations stamp.
        String lastUpdateEducations = mController.getLastUpdate(1);

        try {
            //Get the dates
            Date lastUpdateJT = df.parse(lastUpdateJobTypes);
            // Stamps must match yyyy-MM-dd HH:mm:ss and are read in the device's default time
            // zone.
            Date lastUpdateEd = df.parse(lastUpdateEducations);
            //Compare the dates
            if (!(lastUpdateJT.after(aDayAgo) && lastUpdateEd.after(aDayAgo))) {
                result = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unreadable stamp counts as stale, so the user is asked to wait rather than
            // continue.
            result = true;
        }
        return result;
    }

    /**
     * waitASecond is called if the data is to early not available
     * and displays a toast to warn the user
     */
    private void waitASecond() {
        // Only shows a message. Nothing retries automatically, so the user has to tap again.
        Toast.makeText(getApplicationContext(), "Waiting for update please try again in 5 seconds", Toast.LENGTH_LONG).show();
    }

    /**
     * next check if data is correct available, if true show the activity
     * else show a message for waiting.
     * @param activityClass Start the new activity if the next data is up to date
     */
    private void next(Class activityClass) {
        setController();
        //Activate the indicator
        mController.activateActivityIndicator(this);
        // Stale data blocks navigation to the next screen.
        if(notYetUpToDate()){
            waitASecond();
        }else{
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // The check runs synchronously, so the indicator is removed in both branches.
        mController.removeActivityIndicator();
    }

    /**
     * If pressed on back button go a view back
     */
    @Override
    public void onBackPressed() {
        showPrevious();
    }

    @Override
    public void showPrevious() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void showNext() {
        //Not needed, so left empty
    }
}
