/*
 * Checks both ends of a recorded part's limits. A part held for 1.5 s is dropped: the press-hint
 * toast appears, the time stays at 0.00 and the edit bar stays hidden. A progress report of 59 s
 * ends recording, shows the finished view and leads to the review of a pitch holding only the kept
 * part.
 */
package nl.norrotor.jobtease.pitch;

import android.view.View;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;

public class PartLimitsTest extends PitchTestBase {

    @Test
    public void aPartUnderTwoSecondsIsDroppedAndRecordingStopsAtFiftyNineSeconds() throws Exception {
        SearchPitchNewActivity recorder = recorder();
        click(recorder.findViewById(R.id.popup), "OK");
        TextView time = recorder.findViewById(R.id.msPassed);
        // 1.5 s is below the two-second minimum the test name gives.
        hold(recorder, "part1.mp4", 1500);
        assertEquals(app.getString(R.string.recording_press), toast());
        assertEquals("0.00", time.getText().toString());
        assertEquals(View.GONE, recorder.findViewById(R.id.progressEdit).getVisibility());

        // Only pressed: the part stays open while the limit is reported to it.
        press(recorder, "part2.mp4");
        // the app's recording monitor counts wall-clock time; this is its report at the limit
        recorder.onProgressUpdate(59000);
        assertEquals(app.getString(R.string.recording_continue), toast());
        // 59000 ms reads "0.59": the digits after the dot are whole seconds.
        assertEquals("0.59", time.getText().toString());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.finishedView).getVisibility());
        release(recorder);
        // After the limit, touching the record button brings up the pause toolbar.
        touch(recorder, R.id.redRecordButton);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.pauseToolBar).getVisibility());
        click(recorder.findViewById(R.id.finishedView), "Bekijk je pitch");

        SearchWatchPitchActivity review = next(recorder, SearchWatchPitchActivity.class);
        for (Track track : MovieCreator.build(review.getIntent().getStringExtra("fileRes")).getTracks()) {
            // Duration in timescale units divided by the timescale gives seconds; about 4 s,
            // within 0.5 s, shows that the dropped 1.5 s part was not joined.
            assertEquals(4.0, track.getDuration() / (double) track.getTrackMetaData().getTimescale(), 0.5);
        }
    }
}
