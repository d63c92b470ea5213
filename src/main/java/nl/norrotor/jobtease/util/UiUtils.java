package nl.norrotor.jobtease.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.ybq.android.spinkit.style.FoldingCube;

import nl.norrotor.jobtease.R;

public class UiUtils {
  /**
   * Puts a progressbar on top of the specified activity
   * @param  context The context of the progressbar
   * @param  activity The activity for which the progressbar should be added
   * @return the progressbar view
   */
  public static ImageView activateProgressBar(Context context, Activity activity) {
    // Uses the platform's small progress bar style as the default style attribute of a plain
    // ImageView; the animation itself comes from the drawable set below.
    ImageView activityIndicator;
    // Keep a local Progress Bar reference
    activityIndicator = new ImageView(context, null,
        android.R.attr.progressBarStyleSmall);

    FoldingCube spinner = new FoldingCube();
    spinner.setColor(context.getResources().getColor(R.color.search_green));
    // The drawable occupies a 50 by 50 box offset 50 from the origin, so its far edge reaches 100;
    // the layout below is sized 100 + 50 = 150 to leave room for it.
    spinner.setBounds(50, 50, 100, 100);
    spinner.setScale(0.5f);
    activityIndicator.setImageDrawable(spinner);



    // Set visibility to VISIBLE
    activityIndicator.setVisibility(View.VISIBLE);


    // Prepare a Layout parameters object that will let pin the progress bar
    // in the center of the parent layout.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        100 + 50, 100 + 50,
        Gravity.CENTER);


    // Add the progress bar to the view hierarchy
    activity.addContentView(activityIndicator, params);
    // The animation runs only once started; the caller must hide or remove the returned view to
    // stop showing it.
    spinner.start();

    return activityIndicator;
  }

  /**
   * Show an overlay
   * @param  context Context of the overlay
   * @param  activity Activity for which to add the overlay
   * @return the view
  * */
  public static View activateOverlay(Context context, Activity activity) {
    View overlay = new View(context, null);

    overlay.setVisibility(View.VISIBLE);

    // The overlay copies width and height from the window's own layout attributes, so it follows
    // the window's sizing.
    ViewGroup.LayoutParams activityLayoutParams = activity.getWindow().getAttributes();

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        activityLayoutParams.width, activityLayoutParams.height, Gravity.CENTER);

    overlay.setBackgroundColor(context.getResources()
        .getColor(R.color.black_overlay));

    // Swallow all touches so the views below the overlay can't be used
    overlay.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Add the overlay to the view hierarchy
    activity.addContentView(overlay, params);

    return overlay;
  }

  /**
   * Shows a Dialog which shows an error message.
   * @param activity Activity in which the Dialog should be shown
   * @param  message   Error message to show
   */
  public static void alert(String message, Activity activity) {
    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
    bld.setMessage(message);
    // A null listener means the button only dismisses the dialog.
    bld.setNeutralButton("OK", null);
    bld.create().show();
  }
}
