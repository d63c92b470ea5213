/*
 * Skill picker: a SearchTeaseNewListFragment shows the list, and each tap arrives in
 * onItemInteraction. That method toggles the skill in the selection held by the shared
 * ApplicationController, capped at five. The search button's showNext requires at least one
 * selected skill, then activates the controller's indicator and asks JobteaseAPI to update the
 * user's skills, with this activity receiving the result. On success the screen finishes; on
 * failure the indicator is removed and a toast is shown. Going back calls
 * mController.setUserSkills before finishing.
 */
package nl.norrotor.jobtease.search;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchTeaseNewListFragment.OnItemInteractionListener;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.JobteaseAPI.JobteaseAPIEventListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.Action;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.MyPreviousNextListener;

public class SearchSkillsActivity extends FragmentActivity implements JobteaseAPIEventListener, OnItemInteractionListener, MyPreviousNextListener
{
    private ApplicationController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_skills);

        ImageView prevView=(ImageView)this.findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, Action.PREVIOUS));

        ImageView nextView=(ImageView)this.findViewById(R.id.next_button_bottom);
        nextView.setDrawingCacheEnabled(true);
        nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, Action.NEXT));

        mController = ApplicationController.getInstance();

        // On recreation the fragment manager restores the earlier fragment itself, so adding it
        // only on a fresh start avoids a second list in the container.
        if (savedInstanceState == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SearchTeaseNewListFragment fragment = SearchTeaseNewListFragment.newInstance(50, getString(R.string.s05_skills_your));
            fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mController=null;
    }

    @Override
    public void onItemInteraction(int id)
    {
        // A non-null lookup for id means the skill is already selected, so this tap toggles it
        // off.
        if (mController.getUserSkills().get(id, null)!=null)
        {
            // skill is already selected; therefore deselect
            mController.removeUserSkill(id);
        }
        else
        {
            // skill is not selected yet. Check if we not exceed the maximum
            if (mController.getUserSkills().size() < 5)
            {
                // Example: with 4 skills selected, a new tap adds a fifth; with 5 selected, the
                // next new skill is refused with a toast, while tapping a selected one still
                // removes it.
                mController.addUserSkill(id);
            }
            else
            {
                //Selected too much skills, needs a Toast;
                Toast.makeText(getApplicationContext(), R.string.failure_skills_max, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onFinish(Boolean value)
    {
            // Only picks the toast text; the actual handling is in onFinishWithToast.
            if(value)
            {
                onFinishWithToast(value, getResources().getString(R.string.succes_skills));
            }
            else
            {
                onFinishWithToast(value, getResources().getString(R.string.failure_skills));
            }
    }

    @Override
    public void onFinishWithToast(Boolean value, String toastString)
    {
        // The toast is shown in both cases; success closes this screen with the forward animation,
        // and failure keeps it open so the user can try again.
        Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
        if (value)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else
        {
            mController.removeActivityIndicator();
        }
    }

    @Override
    public void onBackPressed()
    {
        showPrevious();
    }

    @Override
    public void showPrevious()
    {
        // setUserSkills runs before finish while mController is still set, since onDestroy clears
        // it.
        mController.setUserSkills();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void showNext()
    {
        // With zero selected skills the request is blocked and only a toast is shown.
        if (mController.getUserSkills().size() < 1)
        {
            Toast.makeText(getApplicationContext(), R.string.failure_skills_min, Toast.LENGTH_LONG).show();
        }
        else
        {
            mController.activateActivityIndicator(this);
            // The result arrives in onFinish or onFinishWithToast on this activity.
            new JobteaseAPI(this, this).updateUserSkills(null);
        }
    }
}
