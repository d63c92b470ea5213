/*
 * Drives the new-tease wizard through the test app. One test walks every page: it picks options,
 * finds two cities on the map, skips the pitch, then checks the summary screen, the tease stored
 * on the server, the local content-provider row and the profile data. The other test turns the
 * device while a city lookup is still running and checks that the rebuilt map page still works.
 * The private helpers find the location fragment, read its camera field by reflection and reduce
 * JSON arrays of objects to their ids.
 */
package nl.norrotor.jobtease.tease;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchTeaseNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseNewLocationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 6: a standard tease built in the wizard, checked without a pitch and saved. */
public class TeaseWizardTest extends TeaseTestCase {

    @Test
    public void standardTeaseIsBuiltCheckedAndSaved() throws Exception {
        logOn(EMAIL, PASSWORD);
        app.startNewTease(null, "default");
        SearchTeaseNewActivity wizard = start(SearchTeaseNewActivity.class);
        // The same container shows the header texts for each step, so it is fetched once and read
        // again after later steps.
        View fun = wizard.findViewById(R.id.fun_fragment_container);

        pick(wizard, "Bijbaan");
        next(wizard);
        assertEquals(View.VISIBLE, fun.getVisibility());
        assertEquals(Arrays.asList("Bijbaan", "Een paar uur per week naast school of studie."), texts(fun));
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);
        // The note was never typed, yet the saved row below has available_note=Liever niet op
        // zondag, so this page arrives filled from the account.
        assertTrue(texts(page(wizard)).contains("Liever niet op zondag"));
        next(wizard);
        pick(wizard, "Horeca");
        next(wizard);
        pick(wizard, "Kok", "Bediening");
        next(wizard);

        searchCity(wizard, "Rotterdam");
        assertEquals("Zoeken naar Rotterdam", toast());
        // The comparison is exact, so it only passes if the map centre lands on exactly these
        // coordinates.
        waitFor(() -> centre(wizard).target.latitude == 51.9225);
        assertEquals(4.4792, centre(wizard).target.longitude, 0);
        // Adding a location keeps Rotterdam as the first place, and the Groningen search then
        // moves the second one.
        touch(wizard, R.id.addLocationButton);
        searchCity(wizard, "Groningen");
        waitFor(() -> centre(wizard).target.latitude == 53.2190);
        next(wizard);
        // Waits for both entries and for the second locality to be filled in, because the locality
        // can still be empty when the page is left.
        waitFor(() -> app.getTease().getJobLocations().size() == 2 && !app.getTease().getJobLocations().get(1).locality.isEmpty());
        assertEquals("Coolsingel, Rotterdam", app.getTease().getJobLocations().get(0).locality);
        assertEquals("Grote Markt, Groningen", app.getTease().getJobLocations().get(1).locality);

        pick(wizard, "Creatief");
        next(wizard);
        assertEquals(Arrays.asList(str(R.string.fun_header_pitch), str(R.string.fun_msg_pitch)), texts(fun));
        SearchPitchNewActivity pitch = next(wizard, SearchPitchNewActivity.class);
        assertTrue(app.getPitchVideoUrl().matches("jobtease-watch/pitch-\\d+\\.mp4"));

        click(pitch, "Zonder pitch verder");
        SearchTeaseActivity check = next(pitch, SearchTeaseActivity.class);
        List<String> summary = texts(screen(check));
        // Only the first 19 texts are compared. The birthdate and the skills Klantvriendelijk and
        // Teamspeler were not entered in this test, so they come from the account.
        assertEquals(Arrays.asList(str(R.string.s06_button_nopitch), "Type", "Bijbaan", "Geboortedatum", "1998-04-23",
                "Opleiding", "HBO", "Sector", "Horeca", "Functies", "Kok", "Bediening", "Locaties", "Coolsingel, Rotterdam",
                "Grote Markt, Groningen", "Vaardigheden", "Klantvriendelijk", "Teamspeler", "Creatief"), summary.subList(0, 19));
        assertEquals("sanne@example.nl", texts(check.findViewById(R.id.emailField)).get(0));
        type(check, R.id.phoneField, "0699999999");
        next(check);
        assertEquals(str(R.string.fun_header_ready), texts(check.findViewById(R.id.fun_fragment_container)).get(0));
        next(check, SearchHomeActivity.class);

        // The new tease is expected as the second entry, both here and in the local rows below.
        JSONObject saved = serverTeases().getJSONObject(1);
        assertEquals("[1,2]", ids(saved.getJSONArray("functions")));
        assertEquals("Coolsingel, Rotterdam", saved.getJSONArray("regions").getJSONObject(0).getString("locality"));
        // availables holds seven days of three day parts each. The skill_ids [1,2,5] are the two
        // account skills plus Creatief, which has id 5 in the skill order that WizardChecksTest
        // expects.
        assertEquals("_id=" + saved.getInt("id") + " contracttype_id=3 published=0 sector_id=1 function_ids=[1,2]"
                + " skill_ids=[1,2,5] pitch_id=null pitch_url=null tease_type=standard company_email=null fullyshared=0"
                + " availables=[[1,1,0],[0,0,1],[1,1,0],[0,0,0],[0,1,1],[1,1,1],[0,0,0]]"
                + " available_note=Liever niet op zondag company=null code=null", rows(JobteaseContentProvider.TEASES_URI).get(1));
        assertEquals("[1,2,5]", ids(new JSONArray(server("candidate/skills"))));
        assertEquals("0699999999", new JSONObject(server("user/profile")).getString("phone"));

        // without a pitch the new tease can't be published yet
        SearchTeaseActivity tease = start(SearchTeaseActivity.class, new Intent(app, SearchTeaseActivity.class)
                .putExtra("teaseId", saved.getInt("id")).putExtra("isLastCheck", false));
        // The tease was saved with pitch_id=null, so publishing is refused with this toast.
        click(tease, "Publiceren");
        assertEquals(str(R.string.failure_tease_publish_nopitch), toast());
    }

    @Test
    public void mapPageWorksAfterTheDeviceTurns() {
        logOn(EMAIL, PASSWORD);
        app.startNewTease(null, "default");
        SearchTeaseNewActivity wizard = start(SearchTeaseNewActivity.class);
        pick(wizard, "Bijbaan");
        next(wizard);
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);
        next(wizard);
        pick(wizard, "Horeca");
        next(wizard);
        pick(wizard, "Kok");
        next(wizard);

        // a city is looked up, and the device turns before the answer comes in
        searchCity(wizard, "Rotterdam");
        SearchTeaseNewActivity turned = rotate(wizard);
        // Waits until no thread has a SearchForLatLonTask frame on its stack, so the lookup
        // started before the turn has finished.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().endsWith("SearchForLatLonTask")));
        // Reads the fragment from the rebuilt activity, because the old wizard's views no longer
        // belong to the screen.
        View page = mapPage(turned).getView();
        assertTrue(texts(page).contains(str(R.string.s06_tease_location)));
        touch(page.findViewById(R.id.addLocationButton));
        assertTrue(texts(page).contains("2"));
    }

    /**
     * Returns the first SearchTeaseNewLocationFragment, or null when none is attached. centre
     * would then pass null on to getField.
     */
    private static Fragment mapPage(SearchTeaseNewActivity wizard) {
        for (Fragment page : wizard.getSupportFragmentManager().getFragments()) {
            if (page instanceof SearchTeaseNewLocationFragment) {
                return page;
            }
        }
        return null;
    }

    /** The map centre that the location page keeps. */
    private static CameraPosition centre(SearchTeaseNewActivity wizard) {
        // The private field is read by its name, so renaming it in the fragment breaks this test
        // only at run time.
        return ReflectionHelpers.getField(mapPage(wizard), "mCameraPosition");
    }

    /**
     * Keeps each entry's id in order, so [{"id":1,…},{"id":2,…}] gives "[1,2]". An entry without
     * an id throws a JSONException.
     */
    private static String ids(JSONArray named) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < named.length(); i++) {
            ids.put(named.getJSONObject(i).getInt("id"));
        }
        return ids.toString();
    }
}
