/*
 * Exercises the pending-upload table. An upload started offline is recorded there and nothing is
 * stored. A later upload made while online drains that table, so both teases get published. A
 * failed upload reports false to its listener and keeps its row, and a zero-byte recording is
 * still uploaded. The network helper sets the state of every network the connectivity shadow
 * lists, so a test calls it before the upload it wants affected.
 */
package nl.norrotor.jobtease.pitch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.JobteaseAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UploadQueueTest extends PitchTestBase {

    @Test
    public void anUploadWithoutNetworkStaysQueuedAndGoesAfterTheNextUpload() throws Exception {
        int first = save(draft(), "part1.mp4");
        int firstPitch = app.getPitchId();
        // Going offline before uploadPitchFile is what leaves the upload queued; the row is keyed
        // by the tease id and carries the store path of the pitch.
        network(NetworkInfo.State.DISCONNECTED);
        app.uploadPitchFile(first, firstPitch);
        assertEquals(1, rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, "_id=" + first
                + " and url_video='jobtease-watch/pitch-" + firstPitch + ".mp4'"));
        assertNull(stored("jobtease-watch/pitch-" + firstPitch + ".mp4"));

        // The test expects the queued first clip to have been stored by the time the second
        // upload, started online, has emptied the table and both teases are published.
        network(NetworkInfo.State.CONNECTED);
        int second = save(newDraft(), "part2.mp4");
        int secondPitch = app.getPitchId();
        app.uploadPitchFile(second, secondPitch);
        waitFor(() -> rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, null) == 0
                && rowCount(JobteaseContentProvider.TEASES_URI, "published=1 and _id in (" + first + "," + second + ")") == 2);
        assertArrayEquals(clip("part1.mp4"), stored("jobtease-watch/pitch-" + firstPitch + ".mp4"));
        assertArrayEquals(clip("part2.mp4"), stored("jobtease-watch/pitch-" + secondPitch + ".mp4"));
    }

    @Test
    public void aFailedUploadIsReportedAndStaysQueued() throws Exception {
        int teaseId = save(draft(), "part1.mp4");
        // The store endpoint is port 1 on the loopback address, where the upload cannot succeed,
        // so the failure path runs and must report false.
        app.setUploadInfo(new JSONObject().put("s3_access_key_id", "STUBACCESSKEY").put("s3_secret_access_key", "stub-secret-key")
                .put("s3_endpoint", "http://127.0.0.1:1").put("s3_bucket", "jobtease-watch"));
        // A one-element array lets the anonymous listener, called later, hand its result back to
        // the test; null means no report has come yet.
        Boolean[] uploaded = new Boolean[1];
        new JobteaseAPI(app, null, null, new JobteaseAPI.JobteaseUploadEventListener() {
            @Override
            public void onUploadFinish(Boolean result, int id) {
                uploaded[0] = result;
            }

            @Override
            public void onProgressUpdate(Integer value) {
            }
        }).upLoadPitch(app.getPitchVideoUrl(), teaseId);
        waitFor(() -> uploaded[0] != null);
        assertFalse(uploaded[0]);
        assertEquals(1, rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, "_id=" + teaseId));
    }

    @Test
    public void anEmptyRecordingIsStillUploaded() throws Exception {
        int teaseId = save(draft(), "part1.mp4");
        int pitchId = app.getPitchId();
        // The recorded file is overwritten with zero bytes after the save, so the empty recording
        // is what gets uploaded and must be stored as an empty object.
        write(new File(app.getPitchVideoPath(pitchId)), new byte[0]);
        app.uploadPitchFile(teaseId, pitchId);
        waitFor(() -> rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, null) == 0);
        assertArrayEquals(new byte[0], stored("jobtease-watch/pitch-" + pitchId + ".mp4"));
    }

    /**
     * Every NetworkInfo the shadowed ConnectivityManager lists gets the same status, so the app
     * sees that state whichever network it checks.
     */
    private void network(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }
}
