/*
 * First registration step: reads and validates first name, last name and email, then passes them
 * to SearchRegister2Activity as the extras "email", "firstname" and "lastname", which that
 * activity reads back under the same keys. The search button's touch listener calls showNext. The
 * back button and the hardware back key both call showPrevious, which finishes with a slide-back
 * animation. The search button's listener is removed for the duration of showNext and put back at
 * its end, whichever way validation goes.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.Action;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.MyPreviousNextListener;
import nl.norrotor.jobtease.util.Validator;
import nl.norrotor.jobtease.util.Validator.Rule;
import nl.norrotor.jobtease.util.Validator.ValidatorRule;

public class SearchRegisterActivity extends Activity implements MyPreviousNextListener
{
    private ImageView mNextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_register);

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

        // The back button is looked up again because only the search button is kept in a field;
        // both listeners were built with this activity, so both are cleared.
        ImageView prevView=(ImageView)this.findViewById(R.id.backButton);
        prevView.setOnTouchListener(null);
        mNextView.setOnTouchListener(null);
        mNextView=null;
    }

    public void connectFacebook(View view)
    {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed()
    {
        // Hardware back takes the same path as the on-screen back button.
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
        // Unlinking first keeps a second tap from running showNext again while this one is still
        // in progress.
        mNextView.setOnTouchListener(null);

        EditText emailField = (EditText) findViewById(R.id.emailField);
        String emailAddress = emailField.getText().toString().trim();

        EditText firstnameField = (EditText) findViewById(R.id.firstnameField);
        String firstname = firstnameField.getText().toString().trim();

        EditText lastnameField = (EditText) findViewById(R.id.lastnameField);
        String lastname = lastnameField.getText().toString().trim();

        // The email field gets two rules: REQUIRED catches an empty field and EMAIL checks the
        // format. Validator checks all four rules together.
        ValidatorRule[] rules =
        {
            new ValidatorRule(firstnameField, getResources().getString(R.string.firstNameField), firstname, Rule.REQUIRED),
            new ValidatorRule(lastnameField, getResources().getString(R.string.lastNameField), lastname, Rule.REQUIRED),
            new ValidatorRule(emailField, getResources().getString(R.string.emailField), emailAddress, Rule.REQUIRED),
            new ValidatorRule(emailField, getResources().getString(R.string.emailField), emailAddress, Rule.EMAIL)
        };

        Validator validator = new Validator(rules, this);

        if (validator.validate())
        {
            // These keys must match the getStringExtra calls in SearchRegister2Activity.showNext.
            Intent intent = new Intent(this, SearchRegister2Activity.class);
            intent.putExtra("email", emailAddress);
            intent.putExtra("firstname", firstname);
            intent.putExtra("lastname", lastname);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else
        {
            validator.showErrorMessages();
        }
        //In case the activity is not finished, relink the touchobject;
        mNextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_white, Action.NEXT));
    }
}
