package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioButton;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;

/**
 * First step of a standard tease: asks whether the tease is shared fully, then opens
 * SearchTeaseNewActivity.
 */
public class SearchTeaseShareActivity extends Activity implements MyPreviousNextOnTouchListener.MyPreviousNextListener {
    private RadioButton mFullyShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tease_share);

        //Set the previous and next listener
        ImageView prevView = (ImageView) findViewById(R.id.backButton);
        prevView.setDrawingCacheEnabled(true);
        prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, MyPreviousNextOnTouchListener.Action.PREVIOUS));

        ImageView nextView = (ImageView) findViewById(R.id.next_button_bottom);
        nextView.setDrawingCacheEnabled(true);
        nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, MyPreviousNextOnTouchListener.Action.NEXT));

        // Shows the draft's current choice; a new draft is not fully shared
        mFullyShared = (RadioButton) findViewById(R.id.fullyShared);
        mFullyShared.setChecked(ApplicationController.getInstance().getTease().isFullyShared());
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

    /**
     * Stores the choice in the draft tease and goes on to the tease details
     */
    @Override
    public void showNext() {
        ApplicationController controller = ApplicationController.getInstance();
        Tease tease = controller.getTease();
        tease.setFullyShared(mFullyShared.isChecked());
        controller.setTease(tease);

        Intent intent = new Intent(this, SearchTeaseNewActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
