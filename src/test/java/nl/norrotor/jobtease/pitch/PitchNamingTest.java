package nl.norrotor.jobtease.pitch;

import android.content.Intent;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

public class PitchNamingTest extends PitchTestBase {

    @Test
    public void aCodeVisitorsPitchIsKeptAsMinus999UntilSavedUnderTheNewPitchId() throws Exception {
        // a company code's visitor through the code wizard (SearchCodeActivity, SearchTeaseCodeActivity)
        call(api -> api.loginCode("BAKKER2016", true));
        waitFor(() -> rowCount(JobteaseContentProvider.VACANCIES_URI, null) == 1);
        app.startNewTease("BAKKER2016", "code");
        app.setVacancyId(1);
        Tease tease = app.getTease();
        tease.setHighestEducationId(1);
        tease.setCurrentEducationId(1);
        tease.setJobSkills(new java.util.ArrayList<>(Arrays.asList(1, 2)));
        app.setAvailables(new JSONArray("[[1,1,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]]"));
        Map<String, String> visitor = new HashMap<>();
        visitor.put("firstname", "Noa");
        visitor.put("lastname", "Visser");
        visitor.put("email", "noa@example.nl");
        visitor.put("phone", "0611111111");
        visitor.put("birthdate", "2001-02-03");
        app.updateCodeUser(visitor);

        SearchPitchNewActivity recorder = start(SearchPitchNewActivity.class,
                new Intent(app, SearchPitchNewActivity.class).putExtra("showPopup", true));
        click(recorder.findViewById(R.id.popup), "OK");
        press(recorder, "part1.mp4");
        recorder.onProgressUpdate(59000);
        release(recorder);
        click(recorder.findViewById(R.id.finishedView), "Bekijk je pitch");
        SearchWatchPitchActivity review = next(recorder, SearchWatchPitchActivity.class);
        File recorded = new File(app.getPrivateDir(), "pitch--999.mp4");
        assertEquals(recorded.getPath(), review.getIntent().getStringExtra("fileRes"));
        prepared((VideoView) review.findViewById(R.id.videoView), 3000);
        touch(review, R.id.useRecordingButton);
        assertEquals(true, new File(app.getPrivateDir(), "pitch--999.jpeg").isFile());

        SearchTeaseActivity check = next(review, SearchTeaseActivity.class);
        type(check, R.id.emailField, "noa@example.nl");
        type(check, R.id.phoneField, "0611111111");
        touch(check, R.id.next_button_bottom);
        next(check, SearchHomeActivity.class);
        int pitchId = app.getPitchId();
        assertNotEquals(-999, pitchId);
        waitFor(() -> stored("jobtease-watch/pitch-" + pitchId + ".mp4") != null);
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), stored("jobtease-watch/pitch-" + pitchId + ".mp4"));
        assertArrayEquals(Files.readAllBytes(new File(app.getPrivateDir(), "pitch-" + pitchId + ".jpeg").toPath()),
                stored("jobtease-watch/pitch-" + pitchId + ".jpeg"));
        assertNotNull(app.getActiveUser());
    }
}
