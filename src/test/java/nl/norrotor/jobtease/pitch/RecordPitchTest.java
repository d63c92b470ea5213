/*
 * Records parts and checks how they add up to a pitch. "Opnieuw" resets the time to 0.00, and a
 * pitch of 7 s is refused as shorter than 10 s. A third part makes it long enough, and the review
 * opens on the joined file in the private dir. A second test gives the front camera only a QVGA
 * profile and checks that a part is still kept.
 */
package nl.norrotor.jobtease.pitch;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.io.File;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordPitchTest extends PitchTestBase {

    @Test
    public void partsHeldForTenSecondsAfterAStartOverMakeThePitch() throws Exception {
        SearchPitchNewActivity recorder = recorder();
        click(recorder.findViewById(R.id.popup), "OK");
        TextView time = recorder.findViewById(R.id.msPassed);
        hold(recorder, "earlier.mp4", 2800);
        // 2800 ms reads "0.02": whole seconds after the dot, the fraction cut off.
        assertEquals("0.02", time.getText().toString());
        click(recorder, "Opnieuw");
        assertEquals("0.00", time.getText().toString());
        hold(recorder, "part1.mp4", 3000);
        assertEquals(app.getString(R.string.recording_continue), toast());
        hold(recorder, "part2.mp4", 4000);
        click(recorder, "Klaar");
        // The kept parts add up to 3000 + 4000 = 7000 ms, below the 10 s minimum in the toast, so
        // "Klaar" is refused.
        assertEquals("Je pitch moet minimaal 10 seconden duren", toast());
        hold(recorder, "part3.mp4", 4000);
        // 7000 + 4000 = 11000 ms, now enough to finish.
        click(recorder, "Klaar");

        SearchWatchPitchActivity review = next(recorder, SearchWatchPitchActivity.class);
        // The expected path is built by hand as pitch-<id>.mp4 in the private dir.
        File pitch = new File(app.getPrivateDir(), "pitch-" + app.getPitchId() + ".mp4");
        assertEquals(pitch.getPath(), review.getIntent().getStringExtra("fileRes"));
        assertTrue(review.showTeaseToolbar);
    }

    @Test
    public void aFrontCameraWithout480pRecordsInItsOwnQuality() {
        // reset() drops the profiles device() added for both cameras, so camera 0 gets its 480p
        // profile back below.
        ShadowCamcorderProfile.reset();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(0,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Camera 1, set up as front-facing in device(), gets only a 320×240 profile at 500000
        // bit/s.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(0,
                CamcorderProfile.QUALITY_QVGA, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                500000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        SearchPitchNewActivity recorder = recorder();
        click(recorder.findViewById(R.id.popup), "OK");
        hold(recorder, "part1.mp4", 3000);
        // The continue toast shows the part was kept, as with the 480p camera in the first test.
        assertEquals(app.getString(R.string.recording_continue), toast());
    }
}
