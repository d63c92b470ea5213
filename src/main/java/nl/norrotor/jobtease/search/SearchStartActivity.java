/*
 * Entry screen of the search flow. Its back button and the hardware back key both finish it with
 * the slide-back animation. showOnboarding opens SearchOnboardingActivity with the forward
 * animation, and its View parameter matches the signature of a click handler set from a layout.
 */
package nl.norrotor.jobtease.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.Action;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.MyPreviousNextListener;

public class SearchStartActivity extends FragmentActivity implements MyPreviousNextListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_start);

        ImageView prevView=(ImageView)this.findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, Action.PREVIOUS));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The back button is looked up again because no field keeps it; clearing its listener
        // releases the one built with this activity in onCreate.
        ImageView prevView=(ImageView)this.findViewById(R.id.backButton);
        prevView.setOnTouchListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showOnboarding(View view)
    {
        Intent intent = new Intent(this, SearchOnboardingActivity.class);
        startActivity(intent);
        // Forward navigation slides in from the right, and showPrevious uses the mirrored pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed()
    {
        // Routes hardware back through showPrevious so it matches the on-screen button.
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

    }
}
