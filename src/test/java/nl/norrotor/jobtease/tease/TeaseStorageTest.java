package nl.norrotor.jobtease.tease;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchTeaseNewActivity;
import nl.norrotor.jobtease.util.JobteaseAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Robolectric.buildActivity;

/** What is kept of the teases the server sends, saving one again, and the user's availability. */
public class TeaseStorageTest extends TeaseTestCase {

    @Test
    public void serverTeaseIsStoredAndSavedAgainWithItsPitch() throws Exception {
        logOn(EMAIL, PASSWORD);
        String row = "_id=1 contracttype_id=3 published=1 sector_id=1 function_ids=[2] skill_ids=[1,2]"
                + " pitch_id=1 pitch_url=null tease_type=standard company_email=null fullyshared=1"
                + " availables=[[1,1,0],[0,0,1],[1,1,0],[0,0,0],[0,1,1],[1,1,1],[0,0,0]]"
                + " available_note=Liever niet op zondag company=null code=null";
        assertEquals(Arrays.asList(row), rows(JobteaseContentProvider.TEASES_URI));
        assertEquals(Arrays.asList("_id=1 latitude=52.3752 longitude=4.896 locality=Damrak, Amsterdam radius=10"),
                rows(JobteaseContentProvider.REGIONS_URI));

        // saved again as the last check does after the wizard (whose availability page hands the
        // tease's grid to the controller), without a new pitch
        app.setTeaseAndEducation(app.getTease(1));
        app.setAvailables(app.getTease().getAvailables());
        app.setAvailableNote(app.getTease().getAvailableNote());
        Integer[] saved = new Integer[1];
        new JobteaseAPI(app, null, id -> saved[0] = id).newTease(1, EMAIL, "0612345678", false);
        waitFor(() -> saved[0] != null);
        assertEquals(1, (int) saved[0]);
        JSONObject tease = serverTeases().getJSONObject(0);
        assertEquals(1, tease.getInt("pitch_id"));
        assertEquals(1, tease.getInt("published"));
        assertEquals(Arrays.asList(row), rows(JobteaseContentProvider.TEASES_URI));
    }

    @Test
    public void closingTheWizardRestoresTheUsersAvailability() {
        logOn(EMAIL, PASSWORD);
        app.startNewTease(null, "default");
        ActivityController<SearchTeaseNewActivity> controller = buildActivity(SearchTeaseNewActivity.class).setup();
        SearchTeaseNewActivity wizard = controller.get();
        pick(wizard, "Stage");
        next(wizard);
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);
        tapDayPart(page(wizard), "Maandag", 1);
        type(wizard, R.id.note, "Alleen in de vakantie");
        next(wizard);
        click(wizard, R.string.cancel);
        controller.pause().stop().destroy();
        assertEquals("[[1,1,0],[0,0,1],[1,1,0],[0,0,0],[0,1,1],[1,1,1],[0,0,0]]", app.getAvailables().toString());
        assertEquals("Liever niet op zondag", app.getAvailableNote());
    }
}
