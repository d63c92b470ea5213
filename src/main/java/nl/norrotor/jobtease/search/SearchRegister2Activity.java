/*
 * Second registration step: collects and validates a password, then sends it to
 * JobteaseAPI.register together with the email, first name and last name that arrive as intent
 * extras from SearchRegisterActivity. The activity receives the back and search button touches
 * through MyPreviousNextListener and also receives the API result. Control therefore runs from
 * showNext to the register call and then back into onFinish or onFinishWithToast. While a request
 * is running, the search button has no touch listener and the shared ApplicationController shows
 * an activity indicator; on failure both are undone.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.JobteaseAPI.JobteaseAPIEventListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.Action;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.MyPreviousNextListener;
import nl.norrotor.jobtease.util.Validator;
import nl.norrotor.jobtease.util.Validator.Rule;
import nl.norrotor.jobtease.util.Validator.ValidatorRule;

public class SearchRegister2Activity extends Activity implements MyPreviousNextListener, JobteaseAPIEventListener
{
    /**
     * Created only after validation passes in showNext, so it stays null if the user never
     * submits.
     */
    private JobteaseAPI mApi;
    private ApplicationController mController;
    private ProgressBar mActivityIndicator;
    private ImageView mNextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_register2);

        mController = ApplicationController.getInstance();

        ImageView prevView=(ImageView)this.findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_white, Action.PREVIOUS));

        mNextView=(ImageView)this.findViewById(R.id.next_button_bottom);
        mNextView.setDrawingCacheEnabled(true);
        mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, Action.NEXT));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mApi is non-null only if a registration was started, hence the check before detaching
        // this activity from it.
        if (mApi!=null)
        {
            mApi.nullListener();
        }
        mApi=null;
        mNextView.setOnTouchListener(null);
        mNextView=null;
        mActivityIndicator=null;
        mController=null;
    }

    @Override
    public void onFinish(Boolean value)
    {
        // Routes the plain callback through onFinishWithToast with the generic registration
        // failure text, which is shown only when value is false.
        onFinishWithToast(value, getResources().getString(R.string.failure_register));
    }

    @Override
    public void onFinishWithToast(Boolean value, String toastString)
    {
        // The indicator is removed in both outcomes because showNext activated it before starting
        // the request.
        mController.removeActivityIndicator();

        // On success the user moves on to SearchHomeActivity; on failure the search button becomes
        // tappable again and toastString is shown.
        if (value)
        {
            Intent intent = new Intent(this, SearchHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clear previous activities
            startActivity(intent);
            // overridePendingTransition must follow startActivity or finish directly to affect
            // that transition; forward moves slide in from the right.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else
        {
            //Reconnect the searchbutton
            mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, Action.NEXT));

            Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onBackPressed()
    {
        // Hardware back takes the same path as the on-screen back button, so both get the
        // slide-back animation.
        showPrevious();
    }

    @Override
    public void showPrevious()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void showNext()
    {
        EditText passwordField = (EditText) findViewById(R.id.passwordField);
        // Both values are trimmed before validation, so surrounding spaces don't count: "1234567 "
        // becomes 7 characters and fails the 8-character minimum.
        String password = passwordField.getText().toString().trim();

        EditText password2Field = (EditText) findViewById(R.id.passwordConfirmField);
        String passwordConfirm = password2Field.getText().toString().trim();

        // The EQUAL rule compares the confirmation with the first password and uses both label
        // strings to name the fields in its message.
        ValidatorRule[] rules =
        {
            new ValidatorRule(passwordField, getResources().getString(R.string.passwordField), password, Rule.REQUIRED),
            new ValidatorRule(passwordField, getResources().getString(R.string.passwordField), password, 8, Rule.MINLENGTH),
            new ValidatorRule(password2Field, getResources().getString(R.string.password2Field), passwordConfirm, Rule.REQUIRED),
            new ValidatorRule(password2Field, getResources().getString(R.string.password2Field), passwordConfirm, getResources().getString(R.string.passwordField), password, Rule.EQUAL),
        };

        Validator validator = new Validator(rules, this);

        if (validator.validate())
        {
            // unlink to prevent double click
            mNextView.setOnTouchListener(null);

            // The indicator is removed again in onFinishWithToast once the API reports back.
            mController.activateActivityIndicator(this);

            // These extras are put by SearchRegisterActivity.showNext after its own validation of
            // the same fields.
            String email = getIntent().getStringExtra("email");
            String firstname = getIntent().getStringExtra("firstname");
            String lastname = getIntent().getStringExtra("lastname");

            // This activity serves as both context and result listener, so the outcome arrives in
            // onFinish or onFinishWithToast.
            mApi = new JobteaseAPI(this, this);
            mApi.register(email, firstname, lastname, "", password, passwordConfirm);
        }
        else
        {
            validator.showErrorMessages();
        }
    }
}
