package nl.norrotor.jobtease.pitch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UploadQueueTest extends PitchTestBase {

    @Test
    public void anUploadWithoutNetworkStaysQueuedAndGoesAfterTheNextUpload() throws Exception {
        int first = save(draft(), "part1.mp4");
        int firstPitch = app.getPitchId();
        network(NetworkInfo.State.DISCONNECTED);
        app.uploadPitchFile(first, firstPitch);
        assertEquals(1, rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, "_id=" + first
                + " and url_video='jobtease-watch/pitch-" + firstPitch + ".mp4'"));
        assertNull(stored("jobtease-watch/pitch-" + firstPitch + ".mp4"));

        network(NetworkInfo.State.CONNECTED);
        int second = save(newDraft(), "part2.mp4");
        int secondPitch = app.getPitchId();
        app.uploadPitchFile(second, secondPitch);
        waitFor(() -> rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, null) == 0
                && rowCount(JobteaseContentProvider.TEASES_URI, "published=1 and _id in (" + first + "," + second + ")") == 2);
        assertArrayEquals(clip("part1.mp4"), stored("jobtease-watch/pitch-" + firstPitch + ".mp4"));
        assertArrayEquals(clip("part2.mp4"), stored("jobtease-watch/pitch-" + secondPitch + ".mp4"));
    }

    private void network(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }
}
