package nl.norrotor.jobtease;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app as Robolectric starts it, the replacement servers on the
 * addresses of the app's settings, and helpers that act as a user (typing, real touches, clicks
 * on shown texts, alerts) or read what the app keeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
    public static final String S3_URL = "http://127.0.0.1:8181";
    /** A user of the replacement server's seed data. */
    public static final String EMAIL = "sanne@example.nl";
    public static final String PASSWORD = "welkom123";
    protected ApplicationController app;

    @Before
    public void startServers() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        startServers(app);
    }

    static void startServers(ApplicationController app) {
        StubServers.start(app.getString(R.string.releaseJobteaseApiUrl), S3_URL,
                app.getString(R.string.pstcdUrl), app.getString(R.string.geocodeUrl),
                app.getString(R.string.snsEndpoint));
        StubServers.reset();
    }

    /** Started activities, paused after the test as leaving them would (which stops their tasks). */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    @After
    public void leaveStartedActivities() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                STARTED.get(i).pause();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        STARTED.clear();
    }

    /** Runs an API call of the app with a listener and waits for its result. */
    protected boolean call(Consumer<JobteaseAPI> request) {
        Boolean[] result = new Boolean[1];
        request.accept(new JobteaseAPI(app, listener(result)));
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** A listener of an API call that keeps its result in result[0]. */
    protected static JobteaseAPI.JobteaseAPIEventListener listener(Boolean[] result) {
        return new JobteaseAPI.JobteaseAPIEventListener() {
            @Override
            public void onFinish(Boolean value) {
                result[0] = value;
            }

            @Override
            public void onFinishWithToast(Boolean value, String message) {
                result[0] = value;
            }
        };
    }

    /** Logs on through the app's own API call, as the log-on screen does, and waits for success. */
    protected void logOn(String email, String password) {
        assertTrue("log-on failed", call(api -> api.login(email, password, "Candidate")));
    }

    /** Runs the main looper and waits (up to 20 s) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity, keeping it to leave it after the test. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The activity as Android rebuilds it when the device turns: its state saved, then restored in a new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotate(T activity) {
        for (ActivityController<?> controller : STARTED) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not started here");
    }

    /** Waits for the activity that the given one starts next, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, final Class<T> cls) {
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), found[0].getComponent().getClassName());
        return start(cls, found[0]);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A real touch (down, then up) in the middle of the view, as a finger gives it, dispatched
     * straight to the view (so it also reaches a view that is scrolled off or covered). The up
     * comes even when the view did not take the down; where that matters, use tapScreen.
     */
    protected static void touch(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        touch(view);
    }

    /**
     * A finger on the middle of the view, dispatched from the window's root as Android does: a
     * view that does not take the down gets no more of that gesture. The view must be on the
     * visible screen and not covered.
     */
    protected static void tapScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The whole screen of the activity (its window's root). */
    protected static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The visible view under view showing exactly this text, or null. */
    protected static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the first shown view with this text, or the clickable view that holds it (buttons
     * wired by android:onClick), as a user taps what the screen shows.
     */
    protected static void click(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, String text) {
        click(screen(activity), text);
    }

    /** Clicks the view that shows the text of the resource. */
    protected static void click(Activity activity, int textRes) {
        click(activity, activity.getString(textRes));
    }

    /** The message of the alert on screen, which is then closed with its button; null if none. */
    protected static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    protected static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** How many rows of a table of the app's database match the selection (null: all). */
    protected int rowCount(Uri table, String where) {
        try (Cursor cursor = app.getContentResolver().query(table, null, where, null, null)) {
            return cursor.getCount();
        }
    }

    /** The texts a user sees on the screen of the activity. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
