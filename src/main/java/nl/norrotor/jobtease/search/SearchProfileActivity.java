/*
 * Shows the active user's profile as read-only text and photo. Each time the screen comes to the
 * front, it reads the user JSON from the shared ApplicationController and fills the name, email,
 * phone and birthdate fields. If the photo is not yet available, the activity registers itself as
 * the controller's download listener and draws the photo in onDownloadFinish. onPause clears that
 * listener and the controller reference. The back image and the back key both close the screen
 * with a slide. Two button handlers open the edit-profile and skills screens.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.view.CustomImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchProfileActivity extends FragmentActivity
        implements MyPreviousNextOnTouchListener.MyPreviousNextListener,
        ApplicationController.DownloadEventListener {

    /**
     * Assigned in onResume and set to null in onPause, so it is non-null only while the screen is
     * resumed; showProfileImage depends on it.
     */
    private ApplicationController mController;
    /**
     * Path read from the controller in onResume; showProfileImage hands it back to the controller
     * to load the bitmap.
     */
    private String mProfileImagePath;

    /**
     * The view that contains the profile
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_profile);

        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);

        // Passes this activity as the MyPreviousNextListener together with Action.PREVIOUS and the
        // white back drawable.
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_white,
                MyPreviousNextOnTouchListener.Action.PREVIOUS));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ((ImageView) findViewById(R.id.backButton)).setOnTouchListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView firstname = (TextView) findViewById(R.id.firstname);
        TextView lastname = (TextView) findViewById(R.id.lastname);
        TextView email = (TextView) findViewById(R.id.email);
        TextView phone = (TextView) findViewById(R.id.phone);
        TextView birthdate = (TextView) findViewById(R.id.birthdate);

        try {
            // Reading the data here rather than in onCreate refills the fields every time the
            // screen returns, for example after SearchProfileChangeActivity finishes.
            mController = ApplicationController.getInstance();
            final JSONObject user = mController.getActiveUser();
            mProfileImagePath = mController.getProfileImagePath();

            // Show profile photo
            if (user.has("image") && !mProfileImagePath.contains("--1")) {
                // Wait for the download if the image is not available yet
                if (!mController.isProfileImageAvailable()) {
                    // With this listener set, onDownloadFinish shows the photo once the controller
                    // reports the download done.
                    mController.setDownloadListener(this);
                } else {
                    showProfileImage();
                }
            }

            // getString throws JSONException for a missing key, which skips every field after it;
            // fields already set keep their new text.
            firstname.setText(user.getString("firstname"));
            lastname.setText(user.getString("lastname"));
            email.setText(user.getString("email"));
            // Both fields show "-" unless a usable value replaces them below.
            phone.setText("-");
            birthdate.setText("-");
            // Show the phone if so
            String phoneString = user.getString("phone").trim();
            // org.json's getString turns a JSON null into the text "null", so that text and an
            // empty string both count as no phone.
            if (!phoneString.equals("null") && !phoneString.isEmpty()) {
                phone.setText(phoneString);
            }
            // Show the birthdate if so
            String birthdateString = user.getString("birthdate").trim();
            if (!birthdateString.equals("null") && !birthdateString.isEmpty()) {
                // For example, "1990-04-23" is shown as "23-04-1990".
                birthdateString = formatStringToDutchDate(birthdateString);
                birthdate.setText(birthdateString);
            }

        } catch (JSONException e) {
            // Only logged; the screen stays up with whatever was filled in before the failing key.
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        mProfileImagePath = null;
        // Stops download callbacks from reaching this screen while it is paused; onResume
        // registers again if still needed.
        mController.setDownloadListener(null);
        mController = null;

    }

    /**
     * Turns an ISO "yyyy-MM-dd" date into "dd-MM-yyyy", for example "1990-04-23" becomes
     * "23-04-1990". A date in another form is returned as it is.
     */
    private String formatStringToDutchDate(String birthdateString) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = format.parse(birthdateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return birthdateString;
        }

        SimpleDateFormat formatDutch = new SimpleDateFormat("dd-MM-yyyy");
        return formatDutch.format(date);

    }

    public void showChangeProfile(View view) {
        Intent intent = new Intent(this, SearchProfileChangeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showEditSkills(View view) {
        Intent intent = new Intent(this, SearchSkillsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showProfileImage() {
        // Show photo
        CustomImageView photo = (CustomImageView) findViewById(R.id.photo);
        // Wraps the bitmap the controller returns for mProfileImagePath in a drawable for the
        // custom view.
        photo.resetImageDrawable(
                new BitmapDrawable(getResources(), mController.getUserProfileImage(mProfileImagePath)));
    }

    @Override
    public void onDownloadFinish(Boolean value, int taskId) {
        // Task 1 is the profile image download
        if (taskId == 1 && value) {
            showProfileImage();
        }
    }

    @Override
    public void onProgressUpdate(Integer value) {
    }

    @Override
    public void onBackPressed() {
        // Makes the hardware back key act like the back image.
        showPrevious();
    }

    @Override
    public void showPrevious() {
        finish();
        // The slide animation is applied to the transition that finish starts.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void showNext() {
    }
}
