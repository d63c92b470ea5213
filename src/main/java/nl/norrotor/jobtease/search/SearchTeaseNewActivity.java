/*
 * Runs a seven-page wizard that builds a tease: job type, personal details, availability, sector,
 * functions, location and skills. Paging by swipe is disabled, so the previous/next touch
 * listeners and the back key move the pager through showPrevious and showNext, and these keep
 * currentFragment, the pager and the progress circles in step. showNext checks each page before
 * moving on. Selections from the list pages arrive in onItemInteraction and are written back to
 * the shared tease held by the ApplicationController singleton. Leaving the last page either
 * fetches the pitch file name through JobteaseAPI, whose callback then calls next(), or calls
 * next() directly; next() starts the pitch activity.
 */
package nl.norrotor.jobtease.search;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPageAdapter;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyViewPager;
import nl.norrotor.jobtease.util.UiUtils;

import org.json.JSONArray;

public class SearchTeaseNewActivity extends FragmentActivity implements
        SearchTeaseNewListFragment.OnItemInteractionListener, SearchTeaseNewPersonalFragment.OnFragmentInteractionListener,
        SearchAvailabilityFragment.OnFragmentInteractionListener, SearchTeaseNewLocationFragment.OnFragmentInteractionListener,
        JobteaseAPI.JobteaseAPIEventListener, MyPreviousNextOnTouchListener.MyPreviousNextListener {

    /**
     * A delay in seconds, multiplied by 1000 for postDelayed, so the fun overlay hides after 2000
     * ms.
     */
    private static final int AUTO_HIDE_DELAY_SECONDS = 2;
    private List<Fragment> fragments;
    private MyViewPager myViewPager;
    /**
     * Index of the visible page, from 0 to 6, matching the order of getFragments. It only changes
     * in showNext and showPrevious, together with the pager and the progress bar.
     */
    private int currentFragment = 0;
    private Tease mTease;
    private LinearLayout funContainer;
    /**
     * The availables read from the controller in onCreate. They are handed back through
     * setAvailables in onDestroy, after page 2 may have changed them.
     */
    private JSONArray backup;
    private String backupNote;
    /**
     * Only created when the pitch file name must be requested. Its listener is detached in
     * onDestroy.
     */
    private JobteaseAPI mApi;

    private ApplicationController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tease_new);

        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        // This activity is passed as the MyPreviousNextListener, and it implements that interface
        // through showPrevious and showNext.
        prevView.setOnTouchListener(
                new MyPreviousNextOnTouchListener(
                        this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

        ImageView nextView = (ImageView) findViewById(R.id.next_button_bottom);
        nextView.setDrawingCacheEnabled(true);
        nextView.setOnTouchListener(
                new MyPreviousNextOnTouchListener(
                        this, R.drawable.search_button_bottom_green, MyPreviousNextOnTouchListener.Action.NEXT));

        // Singleton
        mController = ApplicationController.getInstance();

        // Both backups must be taken before any page can edit the availables or the note.
        backup = mController.getUserAvailables();
        backupNote = mController.getUserAvailableNote();
        // Retrieve the tease DTO
        mTease = mController.getTease();
        // The list order fixes the page indices that every switch on currentFragment relies on.
        fragments = getFragments();
        MyPageAdapter pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        myViewPager = (MyViewPager) findViewById(R.id.myviewpager);
        // With paging off, the user can't swipe the pager away from currentFragment.
        myViewPager.setPagingEnabled(false);
        myViewPager.setAdapter(pageAdapter);

        LinearLayout progressBar = (LinearLayout) findViewById(R.id.customProgressBar);
        funContainer = (LinearLayout) findViewById(R.id.fun_fragment_container);
        // A tap anywhere on the overlay dismisses it. showPitchFunFragment removes this listener
        // while the pitch file name loads.
        funContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // One green start circle plus one gray circle per page, which is 8 circles for 7 pages.
        // Circle k turns green when page k is reached.
        progressBar.addView(getProgressCircle(R.drawable.circle_green));
        for (int i = 0; i < fragments.size(); i++) {
            progressBar.addView(getProgressCircle(R.drawable.circle_gray));
        }

        // Request access to the user's location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    0);
        }

    }

    /**
     * Results are ignored, so the wizard carries on whether or not location access was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, including cancelAll and back on page 0, so the controller always
        // gets the availables and note from before this wizard.
        super.onDestroy();
        // Restore the previous backups
        mController.setAvailables(backup);
        mController.setAvailableNote(backupNote);

        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setOnTouchListener(null);
        ImageView nextView = (ImageView) findViewById(R.id.next_button_bottom);
        nextView.setOnTouchListener(null);

        // The API listener is cleared before the reference is dropped.
        if (mApi != null) { mApi.nullListener(); }
        mApi = null;
        myViewPager = null;
        fragments = null;
        funContainer.setOnClickListener(null);
        funContainer = null;
        mTease = null;
        // Resets the flag that showJobTypeFunFragment sets to false.
        mController.setMapFragment(true);
        mController = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is consumed without any action.
        return true;
    }

    @Override
    public void onResume() {
        // The overlay is hidden on each resume, so one left visible when the pitch activity was
        // started is gone on return.
        super.onResume();
        // Hide the fun fragment
        funContainer.setVisibility(View.INVISIBLE);
    }

    // A circle of the progress bar with the given drawable
    private ImageView getProgressCircle(int drawableId) {
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(this.getResources().getDrawable(drawableId));
        // Sizes are given in pixels: a 25x25 circle with 2 px padding on every side.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(25, 25));
        imageView.setPadding(2, 2, 2, 2);
        return imageView;
    }

    // Replace the circle at the index and update the label of the next button
    private void setProgressBar(int index, int drawableId) {
        LinearLayout progressBar = (LinearLayout) findViewById(R.id.customProgressBar);
        // The circle is swapped for a new view rather than changing its drawable, so the child
        // count and order stay the same.
        progressBar.removeViewAt(index);
        progressBar.addView(getProgressCircle(drawableId), index);

        TextView textView = (TextView) findViewById(R.id.ButtonBottomRight);

        // If the part before was not completed, use the correct label
        if (drawableId == R.drawable.circle_gray) { index--; }

        switch (index) {
            case 0:
                textView.setText(getResources().getString(R.string.btn_gegevens));
                break;
            case 1:
                textView.setText(getResources().getString(R.string.btn_availability));
                break;
            case 2:
                textView.setText(getResources().getString(R.string.btn_sector));
                break;
            case 3:
                textView.setText(getResources().getString(R.string.btn_functie));
                break;
            case 4:
                textView.setText(getResources().getString(R.string.btn_locatie));
                break;
            case 5:
                textView.setText(getResources().getString(R.string.btn_skills));
                break;
            case 6:
                textView.setText(getResources().getString(R.string.btn_pitch));
                break;
        }
    }

    // The message for the chosen job type
    private void showJobTypeFunFragment() {
        // Set to true again in onDestroy.
        mController.setMapFragment(false);

        // Retrieve the message based on the chosen jobtype
        SearchTeaseNewFunFragment funFagment = (SearchTeaseNewFunFragment)getSupportFragmentManager().findFragmentById(R.id.fun_fragment);
        int id = mTease.getJobTypeId();

        String[] projection = {"_id", "message", "title"};
        // The job type id is appended to the URI as a path segment. Column 1 of the projection is
        // the message and column 2 is the title.
        Cursor cursor = getContentResolver().query(Uri.parse(JobteaseContentProvider.JOBTYPE_URI + "/"+ id),
                projection, null, null, "_id");

        // Get the message and update the fun fragment
        if (cursor.moveToFirst()) {
            funFagment.updateMessage(cursor.getString(2), cursor.getString(1));
        }
        cursor.close();

        // Make the fun fragment visible and hide it after 2 sec
        showFunFragment(true);
    }

    // The message before watching the pitch
    private void showPitchFunFragment() {
        // Retrieve the message of the pitch and make it visible
        SearchTeaseNewFunFragment funFagment = (SearchTeaseNewFunFragment)getSupportFragmentManager().findFragmentById(R.id.fun_fragment);
        funFagment.updateMessage(getString(R.string.fun_header_pitch), getString(R.string.fun_msg_pitch));

        // Retrieve the pitch url when there is none, or when it is a placeholder (-999) and a user is logged in
        int pitchId = mTease.getPitchId();
        // Computed before any request and only used in the else branch below.
        boolean available = isPitchAvailable(pitchId);

        String url = mController.getPitchVideoUrl();

        // An empty URL means the file name was never loaded. When the URL contains -999, the file
        // name is fetched only if a user is logged in.
        if (url.isEmpty() || (url.contains("-999") && mController.getActiveUser() != null)) {
            // Show loading of fun-fragment to load the pitch-url from backend
            funContainer.setVisibility(View.VISIBLE);
            // Without a click listener the loading overlay can't be tapped away. It stays until
            // the next activity starts and onResume hides it.
            funContainer.setOnClickListener(null);
            mApi = new JobteaseAPI(this, this);
            // The answer comes back through onFinish or onFinishWithToast, and both end in next().
            mApi.retrievePitchFileName();
        } else {
            // When no pitch video is available, the overlay flashes for 2 s, while next() opens
            // SearchPitchNewActivity at once.
            if (!available) { showFunFragment(true); }
            next(); // no new video to request
        }
    }

    // Show the fun fragment and optionally hide it after 2 sec
    private void showFunFragment(Boolean autoHide) {
        funContainer.setVisibility(View.VISIBLE);
        if (autoHide) {
            // Delayed hide after 2 seconds using a Handler
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable can fire after onDestroy has set funContainer to null.
                    if (funContainer != null) {
                        funContainer.setVisibility(View.INVISIBLE);
                    }
                }
            }, AUTO_HIDE_DELAY_SECONDS * 1000);
        }
    }

    /**
     * The first argument of each newInstance equals the fragment's position in the list. List
     * fragments sit at 0, 3, 4 and 6, and those are the pages handled in onItemInteraction.
     */
    private List<Fragment> getFragments(){
        // All fragments representing the pages
        List<Fragment> fList = new ArrayList<Fragment>();
        fList.add(SearchTeaseNewListFragment.newInstance(0, getString(R.string.s06_tease_type)));
        fList.add(SearchTeaseNewPersonalFragment.newInstance(1, getString(R.string.s06_tease_personal)));
        fList.add(SearchAvailabilityFragment.newInstance(2, getString(R.string.s06_availability)));
        fList.add(SearchTeaseNewListFragment.newInstance(3, getString(R.string.s06_tease_sector)));
        fList.add(SearchTeaseNewListFragment.newInstance(4, getString(R.string.s06_tease_function)));
        fList.add(SearchTeaseNewLocationFragment.newInstance(5, getString(R.string.s06_tease_location)));
        fList.add(SearchTeaseNewListFragment.newInstance(6, getString(R.string.s06_tease_skills)));

        return fList;
    }

    /**
     * Takes a View as its parameter, so it can serve as a layout click handler. It just finishes,
     * and onDestroy then restores the backups.
     */
    public void cancelAll(View view){
        finish();
    }

    /**
     * The generic toast shown when a page's required choice is missing.
     */
    private void showMessage() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.failure_next, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onItemInteraction(int item) {
        // currentFragment decides which tease field the clicked id belongs to. Clicks on pages 1,
        // 2 and 5 change nothing.
        switch (currentFragment) {
            case 0:
                // Clicking the chosen id again clears it to -1, the value showNext treats as
                // "nothing chosen".
                if (mTease.getJobTypeId() == item) {
                    // Unselect
                    mTease.setJobTypeId(-1);
                } else {
                    // Select the jobtype (similar to radio options)
                    mTease.setJobTypeId(item);
                }
                mController.setTease(mTease);
                break;
            case 3:
                if (mTease.getJobSectorId() == item) {
                    // Unselect
                    mTease.setJobSectorId(-1);
                } else {
                    // Select the jobsector (similar to radio options) and remove previous
                    // selected functions
                    mTease.setJobSectorId(item);
                    // Clearing the functions is needed because the function page (4) is filled
                    // from the chosen sector.
                    mTease.removeJobFunctions();
                }
                mController.setTease(mTease);
                break;
            case 4:
                if (mTease.getJobFunctions().contains(item)) {
                    //Unselect
                    mTease.removeJobFunction(item);
                } else {
                    // Select the jobfunction (similar to checkbox options)
                    if (mTease.getJobFunctions().size() < 5) {
                        mTease.addJobFunction(item);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.failure_functions_max, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                // The tease is written back on every click, even when the addition was refused.
                mController.setTease(mTease);
                break;
            case 6:
                if (mTease.getJobSkills().contains(item)) {
                    //Unselect
                    mTease.removeJobSkill(item);
                } else {
                    // Select the jobskill (similar to checkbox options)
                    if (mTease.getJobSkills().size() < 5) {
                        mTease.addJobSkill(item);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.failure_skills_max, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                mController.setTease(mTease);
                break;
        }
    }

    /**
     * Interactions from the personal, availability and location pages are ignored here.
     */
    @Override
    public void onFragmentInteraction(int item) {

    }

    @Override
    public void onFinish(Boolean success) {
        // Delegates with an empty message, which onFinishWithToast doesn't use.
        onFinishWithToast(success, "");
    }

    @Override
    public void onFinishWithToast(Boolean success, String message) {
        // After loading the pitch-file name and before visiting the pitch
        // Save file-name in the controller
        if (success) { mController.setPitchVideoUrl(); }

        // Load the pitch and start the new tease
        next();
    }

    // Go to watching the pitch when it is available, otherwise to the new pitch page
    private void next()
    {
        // The default target is the new-pitch page. It is replaced below when a pitch video
        // exists.
        Intent intent = new Intent(this, SearchPitchNewActivity.class);
        int pitchId = mTease.getPitchId();

        if (isPitchAvailable(pitchId)) {
            intent = new Intent(this, SearchWatchPitchActivity.class);
            intent.putExtra("showTeaseToolbar", true);
            intent.putExtra("pitchId", pitchId);
            // The extras give the watch page the pitch id and the video path the controller
            // reports for it.
            intent.putExtra("fileRes", mController.getPitchVideoPath(pitchId));
        } else {
            intent.putExtra("showPopup", true);
        }

        // Open Tease
        mController.updateJobLocationAddresses();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // The back key acts like the previous button. Only on page 0 does it finish the activity.
        showPrevious();
    }

    // Back button
    @Override
    public void showPrevious() {
        if (currentFragment == 0) {
            finish();
        } else {
            // The marked location is saved when leaving page 5 in either direction.
            if (currentFragment == 5) {
                // Save the new marked location
                SearchTeaseNewLocationFragment locationFragment = (SearchTeaseNewLocationFragment) fragments.get(currentFragment);
                locationFragment.saveCurrentLocation();
            }
            int newIndex = (currentFragment - 1);
            // The pager moves first, then the circle at the old index turns gray, then the counter
            // drops. From page 3, the pager shows 2, circle 3 turns gray, the label reads
            // btn_sector and currentFragment becomes 2.
            myViewPager.setCurrentItem(newIndex);
            setProgressBar(currentFragment, R.drawable.circle_gray);
            currentFragment--;
        }
        // The slide-back transition is also applied when page 0 finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void showNext() {
        if (currentFragment < fragments.size()){
            switch (currentFragment) {
                case 0:
                    // -1 means no job type was chosen, because onItemInteraction clears it to that
                    // value.
                    if (mTease.getJobTypeId() == -1) {
                        showMessage();
                        return;
                    }
                    break;

                case 1:
                    // Check the personal information
                    String birthdate;
                    LinearLayout birthDateLayout = (LinearLayout) findViewById(R.id.birthdateLayout);

                    // The birthdate is only entered when its fields are shown
                    if (birthDateLayout.isShown()) {
                        String birthdateDay = ((EditText) findViewById(R.id.day)).getText().toString().trim();
                        // Day and month are zero-padded to two digits. Day 5, month 3 and year
                        // 1999 give "1999-03-05", which is 10 characters and passes.
                        if (birthdateDay.length() == 1) { birthdateDay = "0".concat(birthdateDay); }
                        String birthdateMonth = ((EditText) findViewById(R.id.month)).getText().toString().trim();
                        if (birthdateMonth.length() == 1) { birthdateMonth = "0".concat(birthdateMonth); }
                        String birthdateYear = ((EditText) findViewById(R.id.year)).getText().toString().trim();

                        if (birthdateDay.isEmpty() || birthdateMonth.isEmpty() ||
                                birthdateYear.isEmpty()) {
                            // "gone" is 4 characters long, so the length check below turns it into
                            // "" and an empty field shows the birthdate toast.
                            birthdate = "gone";  // error
                        } else {
                            birthdate = birthdateYear + "-" + birthdateMonth + "-" + birthdateDay;
                        }

                        // Any other length fails. Year "99" gives "99-03-05" (8 characters) and
                        // day "123" gives 11 characters, and both are rejected.
                        if (birthdate.length() != 10) { birthdate = ""; } //error
                    } else {
                        // With the fields hidden, "gone" survives and the birthdate check is
                        // skipped.
                        birthdate = "gone";
                    }

                    // The tease is re-read from the controller before the education ids are
                    // checked, since this activity never sets them itself.
                    mTease = mController.getTease();
                    if (birthdate.equals("")) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Voer geboortedatum correct in", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    } else if (mTease.getHighestEducationId() == -1 || mTease.getCurrentEducationId() == -1) {
                        showMessage();
                        return;
                    }

                    // The birthdate is only sent to the active user when its fields were shown and
                    // it passed the checks above.
                    if (birthDateLayout.isShown()) {
                        // Update the active user with the entered birthdate
                        HashMap<String, Object> userInfo = new HashMap<String, Object>();
                        userInfo.put("birthdate", birthdate);
                        mController.updateActiveUser(userInfo);
                    }
                    break;

                case 2:
                    // At least one part of a day must be chosen. The note is stored trimmed, and
                    // onDestroy later writes back the backed-up note.
                    if (!mController.isAvailablesSet(mController.getAvailables())) {
                        UiUtils.alert("Selecteer minimaal 1 dagdeel", this);
                        return;
                    } else {
                        EditText textField = (EditText) findViewById(R.id.note);
                        String availableNote = textField.getText().toString().trim();
                        mController.setAvailableNote(availableNote);
                    }
                    break;

                case 3:
                    if (mTease.getJobSectorId() == -1) {
                        showMessage();
                        return;
                    }
                    // JobFunction: fill with the selected jobSectorId
                    SearchTeaseNewListFragment listFragment = (SearchTeaseNewListFragment) fragments.get(currentFragment + 1);
                    listFragment.fillData();
                    break;
                case 4:
                    if (mTease.getJobFunctions().isEmpty()) {
                        showMessage();
                        return;
                    }
                    break;
                // The location page has no check and only saves its marker.
                case 5:
                    // Save the new marked location
                    SearchTeaseNewLocationFragment locationFragment = (SearchTeaseNewLocationFragment) fragments.get(currentFragment);
                    locationFragment.saveCurrentLocation();
                    break;
                case 6:
                    if (mTease.getJobSkills().isEmpty()) {
                        showMessage();
                        return;
                    }
                    break;
            }

            // The last page doesn't advance the pager, so currentFragment stays 6 and the user
            // comes back to the skills page.
            if (currentFragment == 6) {
                // On the last screen, show intro of pitch
                showPitchFunFragment();
            } else {
                //Go to next page
                if (currentFragment == 0) {
                    // Leaving the job type page also shows that job type's message for 2 s.
                    showJobTypeFunFragment();
                }
                int newIndex = (currentFragment + 1);
                myViewPager.setCurrentItem(newIndex);
                // The circle at the new index turns green, and the label shows the page after the
                // new one.
                setProgressBar(currentFragment + 1, R.drawable.circle_green);
                currentFragment++;
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }


    // #####################
    // Private methods
    // #####################
    private boolean isPitchAvailable(int pitchId) {
        // Used both to choose whether the overlay flashes and to choose the target activity in
        // next().
        return mController.isPitchVideoAvailable(pitchId, true);
    }

}
