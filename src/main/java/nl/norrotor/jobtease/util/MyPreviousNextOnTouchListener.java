/*
 * Handles touches on image buttons for previous/next navigation. Touches on transparent pixels are
 * ignored, so they reach the views underneath. A press swaps in a pressed image and schedules the
 * action one second later. Releasing restores the image and runs the action only if the timer has
 * not already done so, using a per-direction flag. The listener interface receives the resulting
 * showPrevious/showNext calls.
 */
package nl.norrotor.jobtease.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;

public class MyPreviousNextOnTouchListener implements View.OnTouchListener {
    /**
     * This is how long a press must be held before the action fires on its own; it is converted to
     * milliseconds when posted.
     */
    private static final int AUTO_ACTION_DELAY_SECONDS = 1;

    private MyPreviousNextListener mListener;
    private Action mAction;
    private int mDrawableRes;

    /**
     * True means the action has not fired for the current press. ACTION_DOWN sets it, and
     * showPrevious/showNext clear it, so each press fires at most once.
     */
    private boolean prevNotYetExecuted = true;
    private boolean nextNotYetExecuted = true;

    public enum Action {
        PREVIOUS,
        NEXT
    }

    public interface MyPreviousNextListener {
        public void showPrevious();
        public void showNext();
    }

    /**
     * drawableRes only selects the pressed and normal images. An unlisted id leaves the image
     * unchanged, but the action still runs.
     */
    public MyPreviousNextOnTouchListener(MyPreviousNextListener listener, int drawableRes, Action action) {
        mListener = listener;
        mDrawableRes = drawableRes;
        mAction = action;
    }

    /**
     * The flag is cleared only when a listener exists, so with a null listener nothing ever fires.
     */
    private void showPrevious() {
        if (mListener != null) {
            prevNotYetExecuted = false;
            mListener.showPrevious();
        }
    }

    private void showNext() {
        if (mListener != null) {
            nextNotYetExecuted = false;
            mListener.showNext();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Get the color of touched pixel.
        int pixel = 0;
        try {
            // If the drawing cache is null, or the touch point is outside the bitmap (for example,
            // when the finger has moved off the view), an exception is thrown. It is caught below
            // and treated as transparent.
            Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
            pixel = bmp.getPixel((int) event.getX(), (int) event.getY());
        } catch (Exception | OutOfMemoryError e) {
            pixel = 0;
        }


        // Transparent pixel: don't consume the touch, so it reaches the views behind this one.
        if (pixel == 0) {
            return false;
        }
        // Otherwise consume the touch and handle it here.
        else {
            // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP to
            // this listener. A press that starts on a transparent pixel never reaches the release
            // logic.
            if (mAction.equals(Action.NEXT)) {
                switchNextEvent(v, event);
            } else if (mAction.equals(Action.PREVIOUS)) {
                switchPreviousEvent(v, event);
            }
            return true;
        }
    }

    private void switchNextEvent(View v, MotionEvent event) {
        // Only DOWN and UP are handled. MOVE and CANCEL have no effect, and the posted runnable is
        // not removed.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // v must be an ImageView, because it is cast before the pressed image is set.
                if (mDrawableRes == R.drawable.search_button_bottom_green) {
                    ((ImageView) v).setImageResource(R.drawable.search_button_bottom_green_pressed);
                } else if (mDrawableRes == R.drawable.offer_button_bottom_red) {
                    ((ImageView) v).setImageResource(R.drawable.offer_button_bottom_red_pressed);
                } else if (mDrawableRes == R.drawable.search_button_bottom_white) {
                    ((ImageView) v).setImageResource(R.drawable.search_button_bottom_white_pressed);
                } else if (mDrawableRes == R.drawable.offer_button_bottom_white) {
                    ((ImageView) v).setImageResource(R.drawable.offer_button_bottom_white_pressed);
                } else if (mDrawableRes == R.drawable.offer_button_bottom_lock) {
                    ((ImageView) v).setImageResource(R.drawable.offer_button_bottom_lock_pressed);
                }

                // Example: a press at t=0 held past 1s makes the runnable call showNext and clear
                // the flag, so the later UP skips it. An UP at 0.3s calls showNext itself, and the
                // runnable at 1s finds the flag false and does nothing.
                nextNotYetExecuted = true;
                // new Handler() binds to the current thread's looper, so the delayed action runs
                // on the same thread as the touch event.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (nextNotYetExecuted) {
                            showNext();
                        }
                    }
                }, AUTO_ACTION_DELAY_SECONDS * 1000);
                break;

            case MotionEvent.ACTION_UP:
                if (mDrawableRes == R.drawable.search_button_bottom_green) {
                    ((ImageView) v).setImageResource(R.drawable.search_button_bottom_green);
                } else if (mDrawableRes == R.drawable.offer_button_bottom_red) {
                    ((ImageView) v).setImageResource(R.drawable.offer_button_bottom_red);
                } else if (mDrawableRes == R.drawable.search_button_bottom_white) {
                    ((ImageView) v).setImageResource(R.drawable.search_button_bottom_white);
                } else if (mDrawableRes == R.drawable.offer_button_bottom_white) {
                    ((ImageView) v).setImageResource(R.drawable.offer_button_bottom_white);
                } else if (mDrawableRes == R.drawable.offer_button_bottom_lock) {
                    ((ImageView) v).setImageResource(R.drawable.offer_button_bottom_lock);
                }

                if (nextNotYetExecuted) {
                    showNext();
                }
                break;
        }
    }

    /**
     * This mirrors switchNextEvent for the back-button images, using prevNotYetExecuted and
     * showPrevious.
     */
    private void switchPreviousEvent(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mDrawableRes == R.drawable.back_button_white) {
                    ((ImageView) v).setImageResource(R.drawable.back_button_white_pressed);
                } else if (mDrawableRes == R.drawable.back_button_gray) {
                    ((ImageView) v).setImageResource(R.drawable.back_button_gray_pressed);
                }

                // The flag is reset on each press, so the one-second timer and the release share
                // one chance to fire.
                prevNotYetExecuted = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (prevNotYetExecuted) {
                            showPrevious();
                        }
                    }
                }, AUTO_ACTION_DELAY_SECONDS * 1000);
                break;

            case MotionEvent.ACTION_UP:
                if (mDrawableRes == R.drawable.back_button_white) {
                    ((ImageView) v).setImageResource(R.drawable.back_button_white);
                } else if (mDrawableRes == R.drawable.back_button_gray) {
                    ((ImageView) v).setImageResource(R.drawable.back_button_gray);
                }

                if (prevNotYetExecuted) {
                    showPrevious();
                }
                break;
        }
    }
}
