/*
 * Checks how the logged-on user's server tease is kept locally, as one tease row with its
 * availability and note plus one region row. It also checks that cancelling the new-tease wizard
 * after changing availability and note leaves the user's saved values in place.
 */
package nl.norrotor.jobtease.tease;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchTeaseNewActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Robolectric.buildActivity;

/** What is kept of the teases the server sends, and the user's availability. */
public class TeaseStorageTest extends TeaseTestCase {

    @Test
    public void serverTeaseIsStoredWithItsRegions() throws Exception {
        logOn(EMAIL, PASSWORD);
        // availables has seven day rows of three day parts, morning, afternoon and evening in that
        // order, with 1 where a part is set.
        String row = "_id=1 contracttype_id=3 published=1 sector_id=1 function_ids=[2] skill_ids=[1,2]"
                + " pitch_id=1 pitch_url=null tease_type=standard company_email=null fullyshared=1"
                + " availables=[[1,1,0],[0,0,1],[1,1,0],[0,0,0],[0,1,1],[1,1,1],[0,0,0]]"
                + " available_note=Liever niet op zondag company=null code=null";
        assertEquals(Arrays.asList(row), rows(JobteaseContentProvider.TEASES_URI));
        assertEquals(Arrays.asList("_id=1 latitude=52.3752 longitude=4.896 locality=Damrak, Amsterdam radius=10"),
                rows(JobteaseContentProvider.REGIONS_URI));
    }

    @Test
    public void closingTheWizardRestoresTheUsersAvailability() {
        logOn(EMAIL, PASSWORD);
        // The wizard is opened on a newly started draft, not on the stored tease.
        app.startNewTease(null, "default");
        ActivityController<SearchTeaseNewActivity> controller = buildActivity(SearchTeaseNewActivity.class).setup();
        SearchTeaseNewActivity wizard = controller.get();
        pick(wizard, "Stage");
        next(wizard);
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);
        // Tapping Monday morning and typing a note are the two changes that the cancel must undo.
        tapDayPart(page(wizard), "Maandag", 1);
        type(wizard, R.id.note, "Alleen in de vakantie");
        next(wizard);
        click(wizard, R.string.cancel);
        // The full teardown runs before the check, so the saved values are expected back once the
        // activity is destroyed.
        controller.pause().stop().destroy();
        assertEquals("[[1,1,0],[0,0,1],[1,1,0],[0,0,0],[0,1,1],[1,1,1],[0,0,0]]", app.getAvailables().toString());
        assertEquals("Liever niet op zondag", app.getAvailableNote());
    }
}
