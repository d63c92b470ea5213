/*
 * Runs a four-step wizard (vacancy, personal details, availability, skills) in a ViewPager with
 * swiping turned off, so steps change only through showNext and showPrevious. The back and next
 * touch listeners and the back key call those two methods. currentFragment holds the step index
 * and must stay in line with the pager page, the row of progress circles and the bottom button
 * label. Each step's input is checked in showNext against state in the shared
 * ApplicationController and in mTease. After the last step the pitch URL is checked and may be
 * fetched through JobteaseAPI; that callback, like the direct path, ends in next(), which starts
 * either the watch-pitch or the pitch-selection activity.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPageAdapter;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyViewPager;
import nl.norrotor.jobtease.util.UiUtils;
import nl.norrotor.jobtease.util.Validator;

/**
 * This class takes care of the different fragments in the
 * code > vacancy flow
 */
public class SearchTeaseCodeActivity extends FragmentActivity
        implements SearchTeaseNewCodeListFragment.OnItemInteractionListener,
        SearchTeaseNewPersonalFragment.OnFragmentInteractionListener,
        SearchAvailabilityFragment.OnFragmentInteractionListener,
        SearchTeaseNewLocationFragment.OnFragmentInteractionListener,
        JobteaseAPI.JobteaseAPIEventListener,
        MyPreviousNextOnTouchListener.MyPreviousNextListener {

    // Global Variables
    private List<Fragment> fragments;
    /**
     * Index of the step now shown, 0 to 3. It follows the order built in getFragments and the case
     * labels in showNext, showPrevious and onItemInteraction.
     */
    private int currentFragment = 0;

    private MyViewPager myViewPager;
    private ApplicationController mController;
    /**
     * Working copy of the controller's tease. Skill toggles are written back with setTease, and
     * showNext re-reads it from the controller after step 1 saves the user data.
     */
    private Tease mTease;
    /**
     * Created only when the pitch URL has to be fetched, and null otherwise; onDestroy checks for
     * that.
     */
    private JobteaseAPI mApi;

    private LinearLayout funContainer;
    private LinearLayout companyContainer;

    /**
     * Seconds the fun overlay stays up when the pitch is not yet available locally; it is
     * multiplied by 1000 for postDelayed.
     */
    private static final int AUTO_HIDE_DELAY_SECONDS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tease_code);

        // Cache images
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        // Both buttons report to this activity through MyPreviousNextListener and reach
        // showPrevious or showNext according to the Action passed.
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

        ImageView nextView = (ImageView) findViewById(R.id.next_button_bottom);
        nextView.setDrawingCacheEnabled(true);
        nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, MyPreviousNextOnTouchListener.Action.NEXT));

        mController = ApplicationController.getInstance();
        mTease = mController.getTease();

        fragments = getFragments();

        MyPageAdapter pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);

        myViewPager = (MyViewPager) findViewById(R.id.myviewpager);
        // With swiping off, the user can't skip a step's checks; pages change only by
        // setCurrentItem in showNext and showPrevious.
        myViewPager.setPagingEnabled(false);
        myViewPager.setAdapter(pageAdapter);

        // Add progressbar circles
        LinearLayout progressBar = (LinearLayout) findViewById(R.id.customProgressBar);
        funContainer = (LinearLayout)findViewById(R.id.fun_fragment_container);
        // Tapping an overlay hides it with GONE. While the pitch URL is fetched,
        // showPitchFunFragment removes this listener so that overlay can't be dismissed.
        funContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });

        companyContainer = (LinearLayout)findViewById(R.id.company_fragment_container);
        companyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });

        // The company overlay starts hidden. showCompanyFragment fills it, makes it visible and
        // schedules its own hide.
        companyContainer.setVisibility(View.INVISIBLE);
        showCompanyFragment(true);

        // One green circle at index 0 is followed by one gray circle per fragment, so four
        // fragments give five circles. setProgressBar later swaps the circle at a given index.
        progressBar.addView(getProgressCircle(R.drawable.circle_green));
        for(int i = 0; i < fragments.size(); i++) {
            progressBar.addView(getProgressCircle(R.drawable.circle_gray));
        }
    }

    /**
     * Remove the listeners upon destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The touch listeners were built with this activity, so they are removed from the buttons
        // here.
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setOnTouchListener(null);

        ImageView nextView = (ImageView) findViewById(R.id.next_button_bottom);
        nextView.setOnTouchListener(null);

        // mApi was created with this activity as its listener; it is stopped and detached before
        // the reference is dropped.
        if(mApi != null) {
            mApi.stopTasks();
            mApi.nullListener();
        }
        mApi = null;

        // The containers are nulled because the delayed runnables from showCompanyFragment and
        // showPitchFunFragment check them for null; a hide that fires after destroy then does
        // nothing.
        myViewPager = null;
        fragments = null;
        funContainer.setOnClickListener(null);
        funContainer = null;
        companyContainer.setOnClickListener(null);
        companyContainer = null;
        mTease = null;
        mController.setMapFragment(true);
        mController = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, with no action taken.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fun overlay is hidden on each resume, so it isn't still showing when the user
        // returns from the activity started by next().
        funContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Create a small progress circle
     */
    private ImageView getProgressCircle(int drawable) {
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(getResources().getDrawable(drawable));
        // Fixed 25×25 size in raw pixels, not dp, with 2 px padding on each side.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(25, 25));
        imageView.setPadding(2, 2, 2, 2);
        return imageView;
    }

    /**
     * Set a progress circle to a given color
     */
    private void setProgressBar(int index, int drawable) {
        LinearLayout progressBar = (LinearLayout) findViewById(R.id.customProgressBar);
        // The circle is replaced rather than recolored, so index must already exist: 0 up to
        // fragments.size().
        progressBar.removeViewAt(index);
        progressBar.addView(getProgressCircle(drawable), index);
        TextView textView = (TextView) findViewById(R.id.ButtonBottomRight);

        // Going forward, the index passed is the new step; going back, it is the step being left,
        // so one is subtracted. Example: leaving step 2 backwards calls setProgressBar(2, gray),
        // which grays circle 2 and sets btn_availability for step 1. Leaving step 0 forwards calls
        // setProgressBar(1, green) and gives the same label.
        if (drawable == R.drawable.circle_gray) {
            index--;
        }
        switch (index)
        {
            case 0 : textView.setText(getResources().getString(R.string.btn_gegevens)); break;
            case 1 : textView.setText(getResources().getString(R.string.btn_availability)); break;
            case 2 : textView.setText(getResources().getString(R.string.btn_skills)); break;
            case 3 : textView.setText(getResources().getString(R.string.btn_pitch)); break;
        }
    }

    /**
     * Set the company fragment with the required values
     */
    private void showCompanyFragment(boolean retry) {
        // Expects a SearchTeaseCodeCompanyFragment under R.id.company_fragment in this layout; the
        // company name is set on every call.
        SearchTeaseCodeCompanyFragment companyFragment = ((SearchTeaseCodeCompanyFragment) getSupportFragmentManager().findFragmentById(R.id.company_fragment));
        companyFragment.updateCompanyName(mController.getCompanyName());

        // The logo is replaced only when the controller returns a file, the path is not empty and
        // the file exists on disk. Otherwise the fragment keeps the logo it had.
        File file = mController.isCompanyImageAvailable(retry);
        String path = mController.getCompanyImagePath();
        companyContainer.setVisibility(View.VISIBLE);

        if(file != null && !path.isEmpty()) {
            if(file.exists())
                companyFragment.updateLogo(mController.getCompanyImage((path)));
        }

        // Hide the company container after 5 seconds
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if(companyContainer != null)
                    companyContainer.setVisibility(View.INVISIBLE);
            }
        };

        // The hide runs 5000 ms after the overlay is made visible. The Handler is created here on
        // the UI thread, so it posts to the main looper.
        handler.postDelayed(r, 5000);
    }

    /**
     * Shows / fills the fun fragment
     */
    private void showPitchFunFragment() {
        SearchTeaseNewFunFragment funFagment = ((SearchTeaseNewFunFragment) getSupportFragmentManager().findFragmentById(R.id.fun_fragment));
        funFagment.updateMessage(getString(R.string.fun_header_pitch), getString(R.string.fun_msg_pitch));

        int pitchId = mTease.getPitchId();
        // Availability is read before the branch; next() repeats the same check to pick the target
        // activity.
        boolean toCache = isPitchAvailable(pitchId);
        String url = mController.getPitchVideoUrl();

        // Check if the video url isn't empty and if the video url isn't a mock url while being mock
        if(url.isEmpty() || url.contains("-999") && mController.getActiveUser() != null) {
            funContainer.setVisibility(View.VISIBLE);
            funContainer.setOnClickListener(null);
            mApi = new JobteaseAPI(this, this);
            mApi.retrievePitchFileName();
        }

        else {

            // When the pitch is not yet available locally, the overlay shows and hides itself after
            // 2000 ms.
            if (!toCache) {
                funContainer.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        if (funContainer != null)
                            funContainer.setVisibility(View.INVISIBLE);
                    }
                };

                handler.postDelayed(r, AUTO_HIDE_DELAY_SECONDS * 1000);
            }

            // In this branch next() runs at once, so the overlay timer and the activity switch run
            // side by side; onResume hides the overlay again on return.
            next();
        }

    }

    /**
     * Get the fragments required for the ViewPager
     */
    private List<Fragment> getFragments() {

        // The order fixes the step numbers: 0 vacancies, 1 personal, 2 availability, 3 skills.
        // Both list steps are SearchTeaseNewCodeListFragment and report through onItemInteraction,
        // told apart only by currentFragment.
        List<Fragment> fList = new ArrayList<Fragment>();

        fList.add(SearchTeaseNewCodeListFragment.newInstance(0, getString(R.string.s06_tease_vacancies)));

        // Only the personal step's title depends on whether a user is logged in.
        if(mController.getActiveUser() != null)
            fList.add(SearchTeaseNewPersonalFragment.newInstance(1, getString(R.string.s06_tease_personal)));
        else
            fList.add(SearchTeaseNewPersonalFragment.newInstance(1, getString(R.string.s06_tease_personalcv)));

        fList.add(SearchAvailabilityFragment.newInstance(2, getString(R.string.s06_availability)));
        fList.add(SearchTeaseNewCodeListFragment.newInstance(3, getString(R.string.s06_tease_skills)));
        return fList;
    }

    /**
     * Call when the cancel button is clicked
     */
    public void cancelAll(View v) {
        // Takes a View so it can serve as a click handler; it leaves the flow by finishing this
        // activity.
        finish();
    }

    /**
     * Min skills / vacancies not matched
     */
    private void showMessage() {
        Toast.makeText(getApplicationContext(), R.string.failure_next, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemInteraction(int position) {
        // position is used directly as the vacancy or skill id. Step 0 toggles a single choice:
        // clicking the chosen vacancy again resets it to -1, which showNext treats as nothing
        // chosen. Step 3 toggles membership in the skill list, capped at five, so a sixth add is
        // refused with a toast while removals still work. Other steps ignore the call.
        switch (currentFragment) {
            case 0: {
                if(mController.getVacancyId() == position) {
                    mController.setVacancyId(-1);
                }
                else {
                    mController.setVacancyId(position);
                }
            }
            break;

            case 3: {
                // Update the tease with the skill id
                if(mTease.getJobSkills().contains(position)) {
                    mTease.removeJobSkill(position);
                }
                else if(mTease.getJobSkills().size() < 5) {
                    mTease.addJobSkill(position);
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.failure_skills_max, Toast.LENGTH_LONG).show();
                }
                // Written back after every click at step 3, including a refused add.
                mController.setTease(mTease);
            }
            break;
        }
    }

    @Override
    public void onFragmentInteraction(int checkedId) {
    }

    @Override
    public void onFinish(Boolean isSuccess) {
        onFinishWithToast(isSuccess, "");
    }

    @Override
    public void onFinishWithToast(Boolean isSuccess, String message) {
        // On a successful fetch the pitch URL is stored. next() runs either way, and message is
        // not shown.
        if(isSuccess) {
            mController.setPitchVideoUrl();
        }

        next();
    }

    /**
     * Go to the next activity, this can either be the pitch selection or the watch pitch activity
     */
    private void next() {
        // The default target is pitch selection with showPopup set. When the selected pitch is
        // available locally, the watch activity gets the pitch id and its local path instead.
        // updateJobLocationAddresses is called before either start.
        Intent i = new Intent(this, SearchPitchNewActivity.class);
        int pitchId = mTease.getPitchId();
        if(isPitchAvailable(pitchId)) {
            i = new Intent(this, SearchWatchPitchActivity.class);
            i.putExtra("showTeaseToolbar", true);
            i.putExtra("pitchId", pitchId);
            i.putExtra("fileRes", mController.getPitchVideoPath(pitchId));
        }
        else {
            i.putExtra("showPopup", true);
        }
        mController.updateJobLocationAddresses();
        startActivity(i);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // The back key steps back through the wizard and finishes the activity only from step 0.
        showPrevious();
    }

    @Override
    public void showPrevious() {

        if(currentFragment == 0) {
            finish();
        }
        else {
            myViewPager.setCurrentItem(currentFragment - 1);
            // setProgressBar needs the step being left, so it runs before the decrement; for
            // example, leaving step 2 grays circle 2.
            setProgressBar(currentFragment, R.drawable.circle_gray);
            currentFragment--;
        }
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public void showNext() {

        // currentFragment never goes past 3, because step 3 opens the pitch instead of paging.
        if(currentFragment >= fragments.size()) {
            return;
        }

        switch (currentFragment) {

            case 0:
                // -1 is the unselected value that onItemInteraction sets.
                if(mController.getVacancyId() == -1) {
                    showMessage();
                    return;
                }
                break;

            case 1: {

                // Check if there are values to fill
                LinearLayout fillLayout = (LinearLayout) findViewById(R.id.birthdateLayout);

                // This placeholder never passes. If any of the three fields is empty it stays
                // "gone", whose length of 4 fails the length-10 check below, and it becomes empty.
                String birthdate = "gone";

                HashMap<String,Object> values = new HashMap<String,Object>();
                // When the birthdate block is hidden, the else branch passes the stored user
                // values to updateCodeUser without validation.
                if(fillLayout.isShown()) {

                    LinearLayout codeLayout = (LinearLayout) findViewById(R.id.codeLayout);

                    // Retrieve all values and trim the whitespaces
                    String birthdateDay = ((EditText) findViewById(R.id.day)).getText().toString().trim();
                    // Single digits are zero-padded, so day "5", month "3" and year "1990" give
                    // "1990-03-05", ten characters. A two-digit year such as "90" gives
                    // "90-03-05", eight characters, which is blanked.
                    if(birthdateDay.length() == 1) {
                        birthdateDay = "0" + birthdateDay;
                    }

                    String birthdateMonth = ((EditText) findViewById(R.id.month)).getText().toString().trim();
                    if(birthdateMonth.length() == 1) {
                        birthdateMonth = "0" + birthdateMonth;
                    }

                    EditText birthdateYearEditText = (EditText) findViewById(R.id.year);
                    String birthdateYear = birthdateYearEditText.getText().toString().trim();

                    // Check if all values are filled
                    if(!birthdateDay.isEmpty() && !birthdateMonth.isEmpty() && !birthdateYear.isEmpty()) {
                        birthdate = birthdateYear + "-" + birthdateMonth + "-" + birthdateDay;
                    }

                    // Validate the date
                    if(birthdate.length() != 10) {
                        birthdate = "";
                    }

                    // Check whether or not the profile fields are shown at all
                    String email;
                    String firstname;
                    String lastname;
                    Validator validator;

                    // Visible profile fields mean name and email come from the form and are
                    // validated with the birthdate. Otherwise they come from the logged-in user in
                    // the controller, and only the birthdate is validated.
                    if(codeLayout.isShown()) {
                        EditText emailEditText = (EditText) findViewById(R.id.email);
                        EditText firstnameEditText = (EditText) findViewById(R.id.firstname);
                        EditText lastnameEditText = (EditText) findViewById(R.id.lastname);

                        email = emailEditText.getText().toString().trim();
                        firstname = firstnameEditText.getText().toString().trim();
                        lastname = lastnameEditText.getText().toString().trim();

                        Validator.ValidatorRule[] rules = new Validator.ValidatorRule[]{
                                new Validator.ValidatorRule(firstnameEditText, getResources().getString(R.string.firstNameField), firstname, Validator.Rule.REQUIRED),
                                new Validator.ValidatorRule(lastnameEditText, getResources().getString(R.string.lastNameField), lastname, Validator.Rule.REQUIRED),
                                new Validator.ValidatorRule(emailEditText, getResources().getString(R.string.emailField), email, Validator.Rule.REQUIRED),
                                new Validator.ValidatorRule(birthdateYearEditText, getResources().getString(R.string.birthdateField), birthdate, Validator.Rule.REQUIRED),
                                new Validator.ValidatorRule(emailEditText, getResources().getString(R.string.emailField), email, Validator.Rule.EMAIL),
                                new Validator.ValidatorRule(birthdateYearEditText, getResources().getString(R.string.birthdateField), birthdate, Validator.Rule.MINAGE),
                        };
                        validator = new Validator(rules, this);
                    }

                    // Existing user
                    else {

                        email = mController.getUserEmail();
                        firstname = mController.getUserFirstName();
                        lastname = mController.getUserLastName();

                        Validator.ValidatorRule[] rules = new Validator.ValidatorRule[]{
                                new Validator.ValidatorRule(birthdateYearEditText, getResources().getString(R.string.birthdateField), birthdate, Validator.Rule.REQUIRED),
                                new Validator.ValidatorRule(birthdateYearEditText, getResources().getString(R.string.birthdateField), birthdate, Validator.Rule.MINAGE),
                        };
                        validator = new Validator(rules, this);
                    }

                    // Return if the fields are not filled correctly
                    if(!validator.validate()) {
                        validator.showErrorMessages();
                        return;
                    }

                    if(birthdate.equals("")) {
                        Toast.makeText(getApplicationContext(), "Voer geboortedatum correct in", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A logged-in user is updated with the birthdate alone. The same map then
                    // gains name, phone and email and goes to updateCodeUser.
                    values.put("birthdate", birthdate);
                    if(mController.getActiveUser() != null) {
                        mController.updateActiveUser(values);
                    }

                    // Phone is read from the form but has no validation rule.
                    String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();

                    values.put("firstname", firstname);
                    values.put("lastname", lastname);
                    values.put("phone", phone);
                    values.put("email", email);
                    mController.updateCodeUser(values);
                }

                else {
                    values.put("firstname", mController.getUserFirstName());
                    values.put("lastname", mController.getUserLastName());
                    values.put("phone", mController.getUserPhone());
                    values.put("email", mController.getUserEmail());
                    values.put("birthdate", mController.getUserBirthdate());
                    mController.updateCodeUser(values);
                }

                // Re-read after the user data is saved. Both education ids must differ from -1
                // before step 1 can be left, and this activity never sets them.
                mTease = mController.getTease();

                if(mTease.getHighestEducationId() == -1 || mTease.getCurrentEducationId() == -1) {
                    showMessage();
                    return;
                }

            }
            break;

            case 2: {

                // The controller decides whether at least one part of the day is chosen; the note
                // is stored only once that check passes.
                if(!mController.isAvailablesSet(mController.getAvailables())) {
                    UiUtils.alert("Selecteer minimaal 1 dagdeel", this);
                    return;
                }

                EditText editTextNote = (EditText) findViewById(R.id.note);
                mController.setAvailableNote(editTextNote.getText().toString().trim());
            }
            break;

            case 3: {
                // At least one skill is needed here; the limit of five is kept in
                // onItemInteraction.
                if (mTease.getJobSkills().isEmpty()) {
                    showMessage();
                    return;
                }
            }
            break;
        }

        // After the last step continue with the pitch
        if(currentFragment == 3) {
            showPitchFunFragment();
        }
        else {
            myViewPager.setCurrentItem(currentFragment + 1);
            // Circle currentFragment+1 turns green before the increment; for example, leaving step
            // 0 colors circle 1 and sets the btn_availability label.
            setProgressBar(currentFragment + 1, R.drawable.circle_green);
            currentFragment++;

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Check if the selected pitch is available
     */
    private boolean isPitchAvailable(int id) {
        return mController.isPitchVideoAvailable(id, true);
    }

}
