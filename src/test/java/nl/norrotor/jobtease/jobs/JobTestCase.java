package nl.norrotor.jobtease.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import nl.norrotor.jobtease.AppTestCase;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the account and home job tests: taps as a user gives them, alerts, stored rows. */
public abstract class JobTestCase extends AppTestCase {

    /** Taps the view (a layout onClick button or text) that shows the text of the resource. */
    protected static void click(Activity activity, int textRes) {
        click(activity, activity.getString(textRes));
    }

    protected static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        waitFor(() -> true);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger on the middle of the view, dispatched from the window's root as Android does: a
     * view that does not take the down gets no more of that gesture.
     */
    protected static void tapScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    /** The message of the alert on screen, which is then closed with its button; null if none. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        return message;
    }

    /** True when the image view shows a decoded bitmap. */
    protected static boolean showsBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** The text the app keeps in the dbinfo row with this id. */
    protected String dbinfo(int id) {
        try (Cursor cursor = app.getContentResolver().query(JobteaseContentProvider.DBINFO_URI,
                new String[]{"description"}, "_id=" + id, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    protected int rows(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Logs on through JobteaseAPI.login, as the log-on screen does; the listener's result. */
    protected static Boolean signIn(String email, String password) {
        final Boolean[] result = new Boolean[1];
        new JobteaseAPI(ApplicationController.getInstance(), new JobteaseAPI.JobteaseAPIEventListener() {
            @Override
            public void onFinish(Boolean value) {
                result[0] = value;
            }

            @Override
            public void onFinishWithToast(Boolean value, String message) {
                result[0] = value;
            }
        }).login(email, password, "Candidate");
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * A new start of the app's process: a new ApplicationController on the same base context (so
     * the same database and files), created as Android creates it.
     */
    protected ApplicationController restartApp() {
        ApplicationController fresh = new ApplicationController();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        fresh.onCreate();
        return fresh;
    }
}
