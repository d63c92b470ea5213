/*
 * Reviews a recorded pitch. While it plays, the toolbar is hidden, and the done toolbar appears
 * once it has played to the end. Using the recording opens the last check with the pitch thumbnail
 * and keeps the video path on the tease. Going back from there reopens the review, whose
 * start-over button returns to the recorder.
 */
package nl.norrotor.jobtease.pitch;

import android.view.View;
import android.widget.VideoView;

import org.junit.Test;

import java.io.File;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewPitchTest extends PitchTestBase {

    @Test
    public void theRecordingPlaysAndGoesToTheLastCheckOrIsRecordedAnew() {
        Tease tease = draft();
        int id = app.getPitchId();
        String path = app.getPitchVideoPath(id);
        // The clip is written to the pitch's own video path, which the video view must then play.
        SearchWatchPitchActivity review = review(tease, "part2.mp4");
        VideoView video = review.findViewById(R.id.videoView);
        assertEquals(path, shadowOf(video).getVideoPath());
        // prepared(video, 4000) registers a red frame at 2000000 µs, half the length.
        prepared(video, 4000);
        touch(review, R.id.playButton);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, review.findViewById(R.id.toolBar).getVisibility());
        played(video);
        assertEquals(View.VISIBLE, review.findViewById(R.id.doneToolBar).getVisibility());
        touch(review, R.id.useRecordingButton);

        SearchTeaseActivity check = next(review, SearchTeaseActivity.class);
        assertTrue(check.getIntent().getBooleanExtra("isLastCheck", false));
        assertFalse(check.isFinishing());
        // Compares the view with the decoded pitch-<id>.jpeg in the private dir, next to the
        // video.
        assertTrue(shows(check.findViewById(R.id.imageViewPitch), new File(app.getPrivateDir(), "pitch-" + id + ".jpeg").getPath()));
        assertEquals(path, tease.getPitchUrl());

        // Back from the last check leads to the review again, not to the recorder.
        check.onBackPressed();
        review = next(check, SearchWatchPitchActivity.class);
        touch(review, R.id.startOverButton);
        next(review, SearchPitchNewActivity.class);
    }
}
