/*
 * Checks the pitch tips reached from the recorder. The log-on fills the tips table with three
 * rows, and the list shows all three, with the last row's downloaded image, before and after a
 * rotation. Tapping the second tip opens the watch screen before its video is ready, then plays
 * the tip's video once the device reports it prepared.
 */
package nl.norrotor.jobtease.pitch;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchPitchTipsActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PitchTipsTest extends PitchTestBase {

    @Test
    public void tipsShowTheirImageAndATapPlaysTheTipVideo() throws Exception {
        // the log-on fetches the tips too
        logOn(EMAIL, PASSWORD);
        // Polled until the content provider holds all three tips, since the list below is built
        // from them.
        waitFor(() -> rowCount(JobteaseContentProvider.TIPS_URI, null) == 3);
        app.startNewTease(null, "default");
        // Unlike recorder(), this sets no draft fields and fetches no pitch file name; only a new
        // tease is started.
        SearchPitchNewActivity recorder = start(SearchPitchNewActivity.class,
                new Intent(app, SearchPitchNewActivity.class).putExtra("showPopup", true));
        click(recorder.findViewById(R.id.popup), "OK");
        click(recorder, "Tips");
        SearchPitchTipsActivity shown = next(recorder, SearchPitchTipsActivity.class);
        waitFor(() -> listed(shown));
        // the user turns the device: the tips are listed again
        SearchPitchTipsActivity tips = rotate(shown);
        ListView list = tips.findViewById(android.R.id.list);
        waitFor(() -> listed(tips));
        // Position 1 is the second tip, so its label reads "Tip 2".
        assertEquals("Tip 2", ((TextView) list.getChildAt(1).findViewById(R.id.labelTipNr)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        SearchWatchPitchActivity watch = opened(tips, SearchWatchPitchActivity.class);
        // The screen starts with "downloading" as fileRes instead of a file path.
        assertEquals("downloading", watch.getIntent().getStringExtra("fileRes"));
        VideoView video = watch.findViewById(R.id.videoView);
        // The path is polled until set; it must then be tip 2's video, matching the tapped row.
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        assertEquals(app.getPitchTipVideoPath(2), shadowOf(video).getVideoPath());
        // prepared() registers metadata and a red frame at 500000 µs, half of 1000 ms, then fires
        // the prepared listener.
        prepared(video, 1000);
        touch(watch, R.id.playButton);
        assertTrue(video.isPlaying());
    }

    /** The three tips are listed, the last with its downloaded image. */
    private boolean listed(SearchPitchTipsActivity tips) {
        ListView list = tips.findViewById(android.R.id.list);
        // Only the third row's image is compared, with tip 3's image file.
        return list.getChildCount() == 3
                && shows((ImageView) list.getChildAt(2).findViewById(R.id.labelTipImg), app.getPitchTipImagePath(3));
    }
}
