/*
 * Covers playback of the user's own pitch from the tease screen. The first open passes the
 * "downloading" marker, waits for the file to appear at the local pitch path, checks it matches
 * the stored object and plays it. A second open passes that local path directly. It also checks
 * that a saved pitch counts as available while its file exists and not after deletion, and that a
 * watch screen closed mid-download is no longer held as the app's download listener.
 */
package nl.norrotor.jobtease.pitch;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WatchOwnPitchTest extends PitchTestBase {

    @Test
    public void theOwnPitchIsFetchedFromTheStoreThenPlaysAtOnce() throws Exception {
        logOn(EMAIL, PASSWORD);
        SearchTeaseActivity tease = start(SearchTeaseActivity.class,
                new Intent(app, SearchTeaseActivity.class).putExtra("teaseId", 1).putExtra("isLastCheck", false));
        View pitchTile = (View) tease.findViewById(R.id.imageViewPitch).getParent();
        pitchTile.performClick();
        SearchWatchPitchActivity watch = opened(tease, SearchWatchPitchActivity.class);
        // No local file yet, so the screen gets the "downloading" marker instead of a path, and
        // the test waits until the video path is set.
        assertEquals("downloading", watch.getIntent().getStringExtra("fileRes"));
        VideoView video = watch.findViewById(R.id.videoView);
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        String path = app.getPitchVideoPath(1);
        assertEquals(path, shadowOf(video).getVideoPath());
        assertArrayEquals(stored("jobtease-watch/pitch-1.mp4"), Files.readAllBytes(Paths.get(path)));
        prepared(video, 1000);
        touch(watch, R.id.playButton);
        assertTrue(video.isPlaying());

        // Second visit: the file is on the device now, so the extra carries its path and the video
        // path is set without any wait.
        watch.onBackPressed();
        pitchTile.performClick();
        SearchWatchPitchActivity again = opened(tease, SearchWatchPitchActivity.class);
        assertEquals(path, again.getIntent().getStringExtra("fileRes"));
        VideoView onDevice = again.findViewById(R.id.videoView);
        assertEquals(path, shadowOf(onDevice).getVideoPath());
        prepared(onDevice, 1000);
        touch(again, R.id.playButton);
        assertTrue(onDevice.isPlaying());
    }

    @Test
    public void aSavedPitchWithoutItsFileOrAUrlIsNotAvailable() {
        save(draft(), "part1.mp4");
        int pitchId = app.getPitchId();
        app.setPitches(); // as a refresh of the pitches table does; the saved pitch has no URL yet
        assertTrue(app.isPitchVideoAvailable(pitchId, true));
        app.deletePitchVideo(pitchId);
        assertFalse(app.isPitchVideoAvailable(pitchId, true));
    }

    @Test
    public void aScreenClosedDuringTheDownloadIsNoLongerKeptForIt() {
        logOn(EMAIL, PASSWORD);
        // Starts the download of pitch 1 so the screen below is built and closed while it is still
        // running.
        app.isPitchVideoAvailable(1, true);
        ActivityController<SearchWatchPitchActivity> shown = Robolectric.buildActivity(SearchWatchPitchActivity.class,
                new Intent(app, SearchWatchPitchActivity.class).putExtra("pitchId", 1).putExtra("fileRes", "downloading")).setup();
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        // ReflectionHelpers reads the app's private downloadListener field; after destroy it must
        // not be the closed activity, so the app does not hold on to a destroyed screen.
        assertNotSame(shown.get(), ReflectionHelpers.getField(app, "downloadListener"));
    }
}
