/*
 * Opens the user's own pitches from the recorder and checks that the one listed pitch shows its
 * downloaded thumbnail, both at first and after a rotation recreates the screen. It then taps that
 * pitch and checks that the review screen gets pitch id 1, the tease toolbar and the pitch's video
 * path.
 */
package nl.norrotor.jobtease.pitch;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchPitchesActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EarlierPitchesTest extends PitchTestBase {

    @Test
    public void myPitchesShowTheirThumbnailAndOpenForReview() throws Exception {
        SearchPitchNewActivity recorder = recorder();
        // recorder() starts the activity with showPopup, so its popup is answered before the
        // recorder's own buttons are used.
        click(recorder.findViewById(R.id.popup), "OK");
        click(recorder, "Mijn pitches");
        SearchPitchesActivity shown = next(recorder, SearchPitchesActivity.class);
        waitFor(() -> listed(shown));
        // the user turns the device: the pitch is listed again
        SearchPitchesActivity pitches = rotate(shown);
        ListView list = pitches.findViewById(android.R.id.list);
        waitFor(() -> listed(pitches));
        assertEquals("Pitch 1", ((TextView) list.getChildAt(0).findViewById(R.id.labelTipNr)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // opened() runs the main looper one task at a time until a start shows up, so the review
        // starts as soon as it is asked for.
        SearchWatchPitchActivity review = opened(pitches, SearchWatchPitchActivity.class);
        assertEquals(1, review.getIntent().getIntExtra("pitchId", -1));
        assertTrue(review.showTeaseToolbar);
        VideoView video = review.findViewById(R.id.videoView);
        waitFor(() -> app.getPitchVideoPath(1).equals(shadowOf(video).getVideoPath()));
    }

    /** The one pitch is listed with its downloaded thumbnail. */
    private boolean listed(SearchPitchesActivity pitches) {
        ListView list = pitches.findViewById(android.R.id.list);
        // shows() is false while the image file cannot be decoded or the view holds another
        // bitmap, so waitFor keeps polling until the thumbnail is in place.
        return list.getChildCount() == 1
                && shows((ImageView) list.getChildAt(0).findViewById(R.id.labelTipImg), app.getPitchImagePath(1));
    }
}
