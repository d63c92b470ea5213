package nl.norrotor.jobtease.pitch;

import android.database.Cursor;
import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.JobteaseAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class UploadPitchTest extends PitchTestBase {

    @Test
    public void theSavedTeasesPitchIsUploadedAndTheTeasePublished() throws Exception {
        Tease tease = draft();
        int pitchId = app.getPitchId();
        String path = app.getPitchVideoPath(pitchId);
        write(new File(path), clip("part3.mp4"));
        FileUtil.saveFile(Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888), app.getPitchImagePath(pitchId));
        tease.setPitchId(pitchId);
        tease.setPitchUrl(path);
        final int[] teaseId = {0};
        final Boolean[] saved = {null};
        new JobteaseAPI(app, new JobteaseAPI.JobteaseAPIEventListener() {
            public void onFinish(Boolean value) {
                saved[0] = value;
            }

            public void onFinishWithToast(Boolean value, String message) {
            }
        }, id -> teaseId[0] = id).newTease(-1, EMAIL, "0612345678", false);
        waitFor(() -> saved[0] != null);
        assertTrue(saved[0] && teaseId[0] > 0);

        app.uploadPitchFile(teaseId[0], pitchId);
        waitFor(() -> stored("jobtease-watch/pitch-" + pitchId + ".mp4") != null
                && rows(JobteaseContentProvider.PITCHUPLOADS_URI, null) == 0
                && rows(JobteaseContentProvider.TEASES_URI, "_id=" + teaseId[0] + " and published=1") == 1
                && rows(JobteaseContentProvider.PITCHES_URI, "_id=" + pitchId + " and url_video like '%pitch-" + pitchId + ".mp4'") == 1);
        assertArrayEquals(clip("part3.mp4"), stored("jobtease-watch/pitch-" + pitchId + ".mp4"));
    }

    private int rows(android.net.Uri uri, String where) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }
}
