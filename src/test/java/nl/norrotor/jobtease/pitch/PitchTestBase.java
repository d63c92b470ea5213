package nl.norrotor.jobtease.pitch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Before;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import nl.norrotor.jobtease.AppTestCase;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.JobLocation;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;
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
        recorded(tease, clip);
        FileUtil.saveFile(Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888), app.getPitchImagePath(app.getPitchId()));
        int[] teaseId = {0};
        Boolean[] saved = new Boolean[1];
        new JobteaseAPI(app, listener(saved), id -> teaseId[0] = id).newTease(-1, EMAIL, "0612345678", false);
        waitFor(() -> saved[0] != null);
        assertTrue(saved[0] && teaseId[0] > 0);
        return teaseId[0];
    }

    /** The draft's pitch recorded: the clip as the joined file under its pitch id, set on the tease; its path. */
    protected String recorded(Tease tease, String clip) {
        int pitchId = app.getPitchId();
        String path = app.getPitchVideoPath(pitchId);
        write(new File(path), clip(clip));
        tease.setPitchId(pitchId);
        tease.setPitchUrl(path);
        return path;
    }

    /** The review of the draft's pitch, recorded as the clip, as the recorder opens it. */
    protected SearchWatchPitchActivity review(Tease tease, String clip) {
        String path = recorded(tease, clip);
        return start(SearchWatchPitchActivity.class, new Intent(app, SearchWatchPitchActivity.class)
                .putExtra("showTeaseToolbar", true).putExtra("pitchId", app.getPitchId()).putExtra("fileRes", path));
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

    /** True when the image view shows the picture of that file. */
    protected static boolean shows(ImageView view, String path) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        return picture != null && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(picture);
    }

    protected static byte[] clip(String name) {
        try (InputStream in = PitchTestBase.class.getResourceAsStream("/clips/" + name)) {
            return in.readAllBytes();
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
            return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
        } finally {
            c.disconnect();
        }
    }
}
