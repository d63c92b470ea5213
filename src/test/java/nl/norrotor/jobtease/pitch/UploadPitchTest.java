/*
 * Checks that uploading a saved draft's pitch puts the recorded clip in the store under the pitch
 * id, empties the pending-upload table, publishes the tease and points the pitch row's video URL
 * at the stored object.
 */
package nl.norrotor.jobtease.pitch;

import org.junit.Test;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;

import static org.junit.Assert.assertArrayEquals;

public class UploadPitchTest extends PitchTestBase {

    @Test
    public void theSavedTeasesPitchIsUploadedAndTheTeasePublished() throws Exception {
        int teaseId = save(draft(), "part3.mp4");
        int pitchId = app.getPitchId();
        app.uploadPitchFile(teaseId, pitchId);
        // The upload ends asynchronously, so all four results must hold at once before the bytes
        // are compared; for pitch 5 the object is jobtease-watch/pitch-5.mp4.
        waitFor(() -> stored("jobtease-watch/pitch-" + pitchId + ".mp4") != null
                && rowCount(JobteaseContentProvider.PITCHUPLOADS_URI, null) == 0
                && rowCount(JobteaseContentProvider.TEASES_URI, "_id=" + teaseId + " and published=1") == 1
                && rowCount(JobteaseContentProvider.PITCHES_URI, "_id=" + pitchId + " and url_video like '%pitch-" + pitchId + ".mp4'") == 1);
        assertArrayEquals(clip("part3.mp4"), stored("jobtease-watch/pitch-" + pitchId + ".mp4"));
    }
}
