/*
 * Edits the active user's profile. onCreate fills the form from the user JSON held by
 * ApplicationController. The photo button runs the image cropper library's pick-then-crop flow,
 * and the cropped image is kept both as a bitmap and as a JPEG temp file. showNext builds a
 * yyyy-MM-dd birthdate from three fields, validates the form and sends it with the temp file to
 * JobteaseAPI.editProfile. The result arrives in onFinishWithToast: on success it stores the
 * bitmap at the controller's profile image path, deletes the temp file and closes the screen; on
 * failure it re-enables the next image and shows a toast.
 */
package nl.norrotor.jobtease.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import nl.norrotor.jobtease.HomeActivity;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.Validator;
import nl.norrotor.jobtease.view.CustomImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchProfileChangeActivity extends Activity
        implements MyPreviousNextOnTouchListener.MyPreviousNextListener,
        JobteaseAPI.JobteaseAPIEventListener {

    /**
     * Cropped photo scaled to 300x345. It stays null until a crop succeeds; onResume displays it
     * and a successful save writes it to the profile image path.
     */
    private Bitmap bitmap;
    private ApplicationController mController;
    private ProgressBar mActivityIndicator;
    private ImageView mNextView;
    /**
     * Picked image kept while the storage permission request is pending, so
     * onRequestPermissionsResult can start cropping it.
     */
    private Uri mCropImageUri;
    /**
     * JPEG copy of the latest crop, sent with the edit request. It is replaced on each new crop
     * and deleted after a successful save or in onDestroy.
     */
    private File tmpFile;
    private int mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_profile_change);

        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_white,
                MyPreviousNextOnTouchListener.Action.PREVIOUS));

        // Activity indicator stuff
        mNextView = (ImageView) findViewById(R.id.next_button_bottom);
        mNextView.setDrawingCacheEnabled(true);
        // The next image drives showNext; showNext removes this listener before sending, and a
        // failed save installs it again.
        mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white,
                MyPreviousNextOnTouchListener.Action.NEXT));

        // Get form views
        EditText firstname = (EditText) findViewById(R.id.firstname);
        EditText lastname = (EditText) findViewById(R.id.lastname);
        EditText email = (EditText) findViewById(R.id.email);
        EditText phone = (EditText) findViewById(R.id.phone);
        EditText birthdateDay = (EditText) findViewById(R.id.day);
        EditText birthdateMonth = (EditText) findViewById(R.id.month);
        EditText birthdateYear = (EditText) findViewById(R.id.year);
        CompoundButton notification = (CompoundButton) findViewById(R.id.notification);

        try {
            mController = ApplicationController.getInstance();
            // Get the profile image
            final JSONObject user = mController.getActiveUser();
            String profileImagePath = mController.getProfileImagePath();

            // Show profile photo
            if (user.has("image") && !profileImagePath.contains("--1")) {
                // Only show it when it is already available
                if (mController.isProfileImageAvailable()) {
                    // This local variable shadows the field, so the field stays null until the
                    // user crops a new photo and an unchanged photo is not saved again.
                    Bitmap bitmap = mController.getUserProfileImage(profileImagePath);
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    // Show photo
                    CustomImageView photo = (CustomImageView) findViewById(R.id.photo);
                    photo.resetImageDrawable(drawable);

                }
            }

            // Add the user data to the fields
            firstname.setText(user.getString("firstname"));
            lastname.setText(user.getString("lastname"));
            email.setText(user.getString("email"));
            // Show the phone if so
            String phoneString = user.getString("phone").trim();
            // A JSON null arrives as the text "null"; it and an empty value leave the phone field
            // blank.
            if (phoneString.equals("null") || phoneString.isEmpty()) {
                phoneString = "";
            }
            phone.setText(phoneString);
            // Show the birthdate if so
            String birthdateString = user.getString("birthdate").trim();
            // Assumes yyyy-MM-dd, split by position: "1990-04-23" gives year 1990 (chars 0-4),
            // month 04 (5-7) and day 23 (8-10). Any other length leaves the three fields empty.
            if (!birthdateString.equals("null") && !birthdateString.isEmpty() &&
                    birthdateString.length() == 10) {
                birthdateYear.setText(birthdateString.substring(0, 4));
                birthdateMonth.setText(birthdateString.substring(5, 7));
                birthdateDay.setText(birthdateString.substring(8, 10));
            }

            // Does the user want to be notified in the future?
            notification.setChecked((user.getString("notifications").equals("0")));

        } catch (JSONException e) {
            // Only logged; fields after the missing key keep their layout defaults.
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set the image that chosen in gallery on the layout
        if (bitmap != null) {
            CustomImageView photo = (CustomImageView) findViewById(R.id.photo);
            photo.resetImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delete the tmp file
        if (tmpFile != null) {
            if (tmpFile.exists()) {
                // Removes the temp JPEG when the screen closes without a successful save.
                tmpFile.delete();
            }
            tmpFile = null;
        }
        // Clean up image
        if (bitmap != null) {
            bitmap = null;
        }
        // Clean up the rest
        mController = null;
        mActivityIndicator = null;
        mNextView = null;
    }

    public void showChangeAvailables(View view) {
        Intent intent = new Intent(this, SearchAvailablesChangeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void showChangePassword(View view) {
        Intent intent = new Intent(this, SearchPasswordChangeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void logoff(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_logoff)
                .setTitle(R.string.dialog_title_logoff);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed
                mController.logoff();
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void getImage(View view) {
        // Opens the library's chooser; the choice returns to onActivityResult with
        // PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(this);
    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // Every size keeps the fixed 100:115 ratio. The minimum crop 1000x1150 is 10 times it, the
        // maximum 3000x3450 is 30 times it, and the requested output 300x345 is 3 times it. The
        // JPEG result comes back to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setAspectRatio(100, 115)
                .setMinCropResultSize(1000, 1150)
                .setMaxCropResultSize(3000, 3450)
                .setAutoZoomEnabled(false)
                .setRequestedSize(300, 345)
                .setFixAspectRatio(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    /**
     * Create temp file to save cropped image.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {

        // Source of the image is obtained
        if (reqCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resCode == Activity.RESULT_OK) {
            // The chooser may return a gallery item or a camera capture; the library resolves
            // which URI to use.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // Request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // Request code 0; onRequestPermissionsResult does not look at the code because
                // this is the only request made.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // No permissions are needed, we can start cropping activity
                startCropImageActivity(imageUri);
            }
        }

        // Handle the crop image activity
        if (reqCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // Returns from cropping
            if (resCode == RESULT_OK) {

                Uri resultUri = result.getUri();
                if (resultUri != null) {

                    // Save the bitmap in a bitmap variable
                    bitmap = FileUtil.loadImageFromPath(resultUri.getPath(), 300, 345);

                    // Save the thumbnail to temp file
                    if (tmpFile != null) {
                        // Deleting the previous copy first means repeated crops leave only one
                        // temp file behind.
                        tmpFile.delete();
                        tmpFile = null;
                    }

                    // New temp file in the public Pictures directory, filled with the scaled
                    // bitmap so the upload matches what is shown.
                    tmpFile = FileUtil.getPublicTempFile(Environment.DIRECTORY_PICTURES, ".jpeg");
                    FileUtil.saveFile(bitmap, tmpFile.getAbsolutePath());
                } else {
                    // A successful crop without a result URI is reported as a failure.
                    Toast.makeText(getApplicationContext(), R.string.failure_profile_edit_photo, Toast.LENGTH_LONG).show();
                }
            } else if (resCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cancelled crop falls through both branches and shows nothing.
                Toast.makeText(getApplicationContext(), R.string.failure_profile_edit_photo, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * if the permissions were denied then we are cropping is cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since just one permission was requested; an empty
        // result, a denial or no stored URI shows the cancel toast.
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else {
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFinish(Boolean value) {
        // Error message
        String text = getResources().getString(R.string.failure_profile_edit);
        // Supplies the generic profile-edit failure text for callbacks that carry no message of
        // their own.
        onFinishWithToast(value, text);
    }

    @Override
    public void onFinishWithToast(Boolean value, String toastString) {
        // Jobtease feedback, save bitmap
        final String newProfileImageFileName = mController.getProfileImagePath();
        if (value) {
            if (bitmap != null && !newProfileImageFileName.isEmpty()) {
                FileUtil.saveFile(bitmap, newProfileImageFileName);
                // Set the new profile image in the view
                mController.setUserProfileImage(bitmap);
            }
            // Delete the tmp file
            if (tmpFile != null) {
                tmpFile.delete();
                tmpFile = null;
            }

            // The screen closes only after a successful save.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        } else {
            // Show next button
            mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this,
                    R.drawable.search_button_bottom_white, MyPreviousNextOnTouchListener.Action.NEXT));
            Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();

        }

        // Remove activity indicator
        mController.removeActivityIndicator();
    }

    @Override
    public void onBackPressed() {
        // Makes the hardware back key act like the back image.
        showPrevious();
    }

    @Override
    public void showPrevious() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void showNext() {
        // Get EditTexts to store in local variables
        // Email
        final EditText emailField = (EditText) findViewById(R.id.email);
        String emailAddress = emailField.getText().toString().trim();
        // Firstname
        final EditText firstnameField = (EditText) findViewById(R.id.firstname);
        String firstname = firstnameField.getText().toString().trim();
        // Lastname
        final EditText lastnameField = (EditText) findViewById(R.id.lastname);
        String lastname = lastnameField.getText().toString().trim();
        // Birthdate
        String birthdateDay = ((EditText) findViewById(R.id.day)).getText().toString().trim();
        // Pads one-digit values, so day "3" becomes "03".
        if (birthdateDay.length() == 1) {
            birthdateDay = "0" + birthdateDay;
        }
        String birthdateMonth = ((EditText) findViewById(R.id.month)).getText().toString().trim();
        if (birthdateMonth.length() == 1) {
            birthdateMonth = "0" + birthdateMonth;
        }
        final EditText yearField = (EditText) findViewById(R.id.year);
        String birthdateYear = yearField.getText().toString().trim();
        String birthdate = "";
        if (!birthdateDay.isEmpty() && !birthdateMonth.isEmpty() && !birthdateYear.isEmpty()) {
            // For example, day "3", month "4" and year "1990" give "1990-04-03".
            birthdate = birthdateYear + "-" + birthdateMonth + "-" + birthdateDay;
        }
        // Any other length is sent as no birthdate: a two-digit year gives "90-04-03", which has 8
        // characters and is cleared to "".
        if (birthdate.length() != 10) {
            birthdate = "";
        }

        // Validate the register form
        // Create a rules array for validation
        Validator.ValidatorRule[] rules = {
                new Validator.ValidatorRule(firstnameField, getResources().getString(R.string.firstNameField), firstname, Validator.Rule.REQUIRED),
                new Validator.ValidatorRule(lastnameField, getResources().getString(R.string.lastNameField), lastname, Validator.Rule.REQUIRED),
                new Validator.ValidatorRule(emailField, getResources().getString(R.string.emailField), emailAddress, Validator.Rule.REQUIRED),
                new Validator.ValidatorRule(emailField, getResources().getString(R.string.emailField), emailAddress, Validator.Rule.EMAIL),
                new Validator.ValidatorRule(yearField, getResources().getString(R.string.birthdateField), birthdate, Validator.Rule.MINAGE),
        };

        Validator validator = new Validator(rules, this);
        boolean isValid = validator.validate();

        if (isValid) {

            // Remove actionlistener
            mNextView.setOnTouchListener(null);

            // Show activity indicator
            mController.activateActivityIndicator(this);

            String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();
            // Does the user want to be notified in the future?
            Boolean notifications = ((CompoundButton) findViewById(R.id.notification)).isChecked();

            JobteaseAPI api = new JobteaseAPI(getApplicationContext(), this);
            // Send the edit profil request to the api
            api.editProfile(firstname, lastname, emailAddress, phone, notifications, birthdate, "", tmpFile, false);

        } else {
            // Nothing is sent; the listener and form stay as they are.
            validator.showErrorMessages();
        }
    }

}
