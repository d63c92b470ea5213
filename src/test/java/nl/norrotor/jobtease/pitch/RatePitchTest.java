/*
 * Rates other users' pitches one after another and checks what the rater and the pitch owner see.
 * From home the user watches pitch 2 and rates it good. Moving on without picking an answer is
 * refused; after an answer, pitch 3 follows and is rated bad. With none left, the watch screen
 * says there is no pitch. A second account then reads pitch 2's feedback count and answer back
 * from the server.
 */
package nl.norrotor.jobtease.pitch;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchRateActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatePitchTest extends PitchTestBase {

    @Test
    public void othersPitchesAreRatedAndAnsweredUntilNoneIsLeft() throws Exception {
        logOn(EMAIL, PASSWORD);
        SearchHomeActivity home = start(SearchHomeActivity.class);
        tapScreen(home.findViewById(R.id.search_home_button_bottom));
        SearchWatchPitchActivity watch = opened(home, SearchWatchPitchActivity.class);
        // Pitch 2 is the pitch whose feedback is read back at the end.
        assertEquals(2, watch.getIntent().getIntExtra("pitchId", -1));
        SearchRateActivity rate = rate(watch, R.id.good);
        assertTrue(visibleTexts(screen(rate)).contains("Wat vond je het sterkst aan deze pitch?"));
        // No answer is picked yet, so the screen refuses with the failure_next toast.
        touch(rate, R.id.next_button_bottom);
        assertEquals(app.getString(R.string.failure_next), toast());
        answer(rate, "Een duidelijk verhaal");
        // Polled, because the success toast shows only after the feedback has been sent.
        waitFor(() -> app.getString(R.string.succes_feedback).equals(toast()));

        watch = opened(rate, SearchWatchPitchActivity.class);
        assertEquals(3, watch.getIntent().getIntExtra("pitchId", -1));
        rate = rate(watch, R.id.bad);
        answer(rate, "Meer oogcontact");
        watch = opened(rate, SearchWatchPitchActivity.class);
        // With no pitch left, fileRes is "No pitch" and the screen shows the no-pitch text instead
        // of a video.
        assertEquals("No pitch", watch.getIntent().getStringExtra("fileRes"));
        assertTrue(visibleTexts(screen(watch)).contains(app.getString(R.string.s07_rate_question_no)));

        // The feedback is read back under a second account.
        logOn("daan@example.nl", PASSWORD);
        assertTrue(call(api -> api.feedbackCountPitches()));
        // One rating for pitch 2: the good one given above; pitch 3's bad rating is not counted
        // here.
        assertEquals(1, app.getFeedbackPitches(2));
        assertTrue(call(api -> api.getTeaseFeedback(2)));
        try (Cursor feedback = app.getTeaseFeedbackCursor()) {
            assertTrue(feedback.moveToFirst());
            // Column 1 of the feedback row holds the answer text picked on the rate screen.
            assertEquals("Een duidelijk verhaal", feedback.getString(1));
        }
    }

    /** Plays the downloaded pitch to its end and rates it. */
    private SearchRateActivity rate(SearchWatchPitchActivity watch, int goodOrBad) throws Exception {
        VideoView video = watch.findViewById(R.id.videoView);
        // The path is polled until the download has set it on the video view.
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        prepared(video, 1000);
        touch(watch, R.id.playButton);
        played(video);
        // The feedback toolbar must be up once played() has paused the video and fired its
        // completion listener.
        assertEquals(View.VISIBLE, watch.findViewById(R.id.feedbackToolBar).getVisibility());
        touch(watch, goodOrBad);
        return next(watch, SearchRateActivity.class);
    }

    private void answer(SearchRateActivity rate, String answer) {
        ListView list = rate.findViewById(android.R.id.list);
        // Only the rows on screen are ListView children, so the answer must be among them to be
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (answer.equals(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Pressed even when no row matched, which is how the refusal above is reached without an
        // answer.
        touch(rate, R.id.next_button_bottom);
    }
}
