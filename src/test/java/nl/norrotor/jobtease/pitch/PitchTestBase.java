package nl.norrotor.jobtease.pitch;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import nl.norrotor.jobtease.AppTestCase;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.JobLocation;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.JobteaseAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pitch jobs' device and callers: a back and a front camera with a camcorder profile, a
 * recorder that writes real MP4 parts (src/test/resources/clips), and the draft tease the wizard
 * leaves before its pitch step.
 */
public abstract class PitchTestBase extends AppTestCase {

    @Before
    public void device() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                    0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    /** Started activities, paused after the test as leaving them would (which stops their tasks). */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    @After
    public void leave() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                STARTED.get(i).pause();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        STARTED.clear();
    }

    /** As AppTestCase.start, keeping the activity to leave it after the test. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** As AppTestCase.next, with the start above. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), found[0].getComponent().getClassName());
        return start(cls, found[0]);
    }

    /** Runs an API call of the app with a listener and waits for its result. */
    protected boolean call(Consumer<JobteaseAPI> request) {
        Boolean[] result = new Boolean[1];
        request.accept(new JobteaseAPI(app, listener(result)));
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static JobteaseAPI.JobteaseAPIEventListener listener(Boolean[] result) {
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

    /** Logged on, with the draft tease as the wizard leaves it at its pitch step (pitch/new fetched). */
    protected Tease draft() {
        logOn(EMAIL, PASSWORD);
        return newDraft();
    }

    protected Tease newDraft() {
        app.startNewTease(null, "default");
        Tease tease = app.getTease();
        tease.setJobTypeId(3);
        tease.setJobSectorId(1);
        tease.setJobFunctions(new ArrayList<>(Arrays.asList(2)));
        tease.addJobLocation(new JobLocation(52.3752, 4.896, "Damrak, Amsterdam", 10));
        app.mUpdatedLocations = 1;
        assertTrue(call(JobteaseAPI::retrievePitchFileName));
        return tease;
    }

    /**
     * Saves the draft with a recorded pitch (the clip as the joined file, and its thumbnail) as the
     * last check does (JobteaseAPI.newTease); returns the new tease's id.
     */
    protected int save(Tease tease, String clip) {
        int pitchId = app.getPitchId();
        String path = app.getPitchVideoPath(pitchId);
        write(new File(path), clip(clip));
        FileUtil.saveFile(Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888), app.getPitchImagePath(pitchId));
        tease.setPitchId(pitchId);
        tease.setPitchUrl(path);
        int[] teaseId = {0};
        Boolean[] saved = new Boolean[1];
        new JobteaseAPI(app, listener(saved), id -> teaseId[0] = id).newTease(-1, EMAIL, "0612345678", false);
        waitFor(() -> saved[0] != null);
        assertTrue(saved[0] && teaseId[0] > 0);
        return teaseId[0];
    }

    /** The recorder as the wizard's pitch step opens it. */
    protected SearchPitchNewActivity recorder() {
        draft();
        return start(SearchPitchNewActivity.class,
                new Intent(app, SearchPitchNewActivity.class).putExtra("showPopup", true));
    }

    /**
     * Waits for the activity that the given one starts and starts it right after the task that
     * asked for it: on a device it is up long before a download started with it has come in.
     */
    protected static <T extends Activity> T opened(Activity from, Class<T> cls) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) == null) {
            assertTrue("nothing started", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Holds the record button for the given time; the device's recorder writes the clip as the part. */
    protected static void hold(SearchPitchNewActivity recorder, String clip, long millis) {
        press(recorder, clip);
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
        release(recorder);
    }

    protected static void press(SearchPitchNewActivity recorder, String clip) {
        record(recorder, MotionEvent.ACTION_DOWN);
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mMediaRecorder");
        assertNotNull("not recording", mediaRecorder);
        write(new File(shadowOf(mediaRecorder).getOutputPath()), clip(clip));
    }

    protected static void release(SearchPitchNewActivity recorder) {
        record(recorder, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void record(SearchPitchNewActivity recorder, int action) {
        View button = recorder.findViewById(R.id.redRecordButton);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    /** The device has the video ready: a frame for the thumbnail, its length, then "prepared". */
    protected static void prepared(VideoView video, int millis) {
        String path = shadowOf(video).getVideoPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        Bitmap frame = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(path, millis * 500L, frame);
        shadowOf(video).setDuration(millis);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device has played the video to its end. */
    protected static void played(VideoView video) {
        video.pause();
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the middle of the view, given to the window as the screen gives it. */
    protected static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown view with this text (buttons wired by android:onClick). */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True when the image view shows the picture of that file. */
    protected static boolean shows(ImageView view, String path) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        return picture != null && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(picture);
    }

    protected int rows(Uri table, String where) {
        try (Cursor c = app.getContentResolver().query(table, null, where, null, null)) {
            return c.getCount();
        }
    }

    protected static byte[] clip(String name) {
        try (InputStream in = PitchTestBase.class.getResourceAsStream("/clips/" + name)) {
            return read(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The object's bytes in the replacement object store, or null. */
    protected static byte[] stored(String bucketAndKey) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(S3_URL + "/" + bucketAndKey).openConnection();
        try {
            return c.getResponseCode() == 200 ? read(c.getInputStream()) : null;
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
