package nl.norrotor.jobtease;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app as Robolectric starts it, the replacement servers on the
 * addresses of the app's settings, and helpers that act as a user (typing, real touches).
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

    /** Logs on through the app's own API call, as the log-on screen does, and waits for success. */
    protected void logOn(String email, String password) {
        final Boolean[] result = new Boolean[1];
        new JobteaseAPI(app, new JobteaseAPI.JobteaseAPIEventListener() {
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
        assertTrue("log-on failed", result[0]);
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

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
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

    /** A real touch (down, then up) in the middle of the view, as a finger gives it. */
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

    protected static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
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
