/*
 * Runs the code path for a user without an account, end to end. Entering a company code opens the
 * code wizard, which collects the vacancy, personal data, availability and skills, and the last
 * check then registers the user and saves the tease. Along the way it checks that a pitch recorded
 * before the save is named with id -999 and that an address already in use is refused with a
 * toast. After the save, the pitch upload publishes the tease and the local pitch files are found
 * under the server-given pitch id.
 */
package nl.norrotor.jobtease.tease;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchCodeActivity;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchTeaseCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 5 and 6 without an account: a code on the way in, the code wizard, then the last check registers and saves. */
public class CodeTeaseTest extends TeaseTestCase {

    @Test
    public void codeTeaseRegistersTheNewUserAndSaves() throws Exception {
        ActivityController<SearchCodeActivity> shown = Robolectric.buildActivity(SearchCodeActivity.class).setup();
        SearchCodeActivity code = shown.get();
        type(code, R.id.codeField, "BAKKER2016");
        click(code, R.string.code_go);
        shown.pause(); // the user switches away while the code is checked
        // The wizard must still open after the pause, so the result of the code check is not
        // dropped while the screen is paused.
        SearchTeaseCodeActivity wizard = next(code, SearchTeaseCodeActivity.class);
        touch(wizard, R.id.company_fragment_container);

        pick(wizard, "Verkoper");
        next(wizard);
        assertEquals(str(R.string.s06_tease_personalcv), texts(page(wizard)).get(0));
        type(wizard, R.id.firstname, "Joris");
        type(wizard, R.id.lastname, "Smit");
        type(wizard, R.id.email, "joris@example.nl");
        type(wizard, R.id.phone, "0611111111");
        type(wizard, R.id.day, "5");
        type(wizard, R.id.month, "3");
        type(wizard, R.id.year, "2000");
        education(wizard, R.id.spinner1, "HAVO");
        education(wizard, R.id.spinner2, "MBO");
        next(wizard);
        // Column 1 is the morning, so this sets Monday morning, which appears as [1,0,0] in the
        // first day row of the saved availables.
        tapDayPart(page(wizard), "Maandag", 1);
        next(wizard);
        pick(wizard, "Creatief");
        next(wizard);
        // Before the save, the draft's pitch URL carries the id -999, hence the double hyphen in
        // the file name.
        next(wizard, SearchPitchNewActivity.class);
        assertEquals("jobtease-watch/pitch--999.mp4", app.getPitchVideoUrl());

        SearchTeaseActivity check = lastCheckWithPitch(-999);
        // subList(1, 21) skips the first text and keeps the 20 label and value lines from Bedrijf
        // through the phone number.
        assertEquals(Arrays.asList("Bedrijf", "Bakkerij De Korenschoof", "Type", "Bijbaan", "Geboortedatum", "05-03-2000",
                "Opleiding", "MBO", "Sector", "Detailhandel", "Functies", "Verkoper", "Locaties", "Damrak, Amsterdam",
                "Kalverstraat, Amsterdam", "Vaardigheden", "Creatief", str(R.string.s06_finished), "joris@example.nl",
                "0611111111"), texts(screen(check)).subList(1, 21));
        assertTrue(((ImageView) check.findViewById(R.id.imageViewPitch)).getDrawable() instanceof BitmapDrawable);
        // an address that already has an account is refused; the user corrects it and saves again
        type(check, R.id.emailField, EMAIL);
        next(check);
        // The refusal comes as this toast while the check screen stays open, so the address can be
        // corrected and saved again.
        waitFor(() -> "Dit e-mailadres is al in gebruik".equals(toast()));
        type(check, R.id.emailField, "joris@example.nl");
        next(check);
        next(check, SearchHomeActivity.class);

        assertEquals("joris@example.nl", app.getUserEmail());
        // the pitch upload that the save starts publishes the tease when it is done
        waitFor(() -> rows(JobteaseContentProvider.TEASES_URI).get(0).contains(" published=1 "));
        JSONObject saved = serverTeases().getJSONObject(0);
        int pitchId = saved.getInt("pitch_id");
        assertEquals("BAKKER2016", saved.getString("code"));
        assertEquals(1, saved.getInt("vacancy_id"));
        // The local row holds the server's tease id and pitch id, the code and company name, and
        // Monday morning as the only 1 across the seven day rows.
        assertEquals("_id=" + saved.getInt("id") + " contracttype_id=3 published=1 sector_id=2 function_ids=[3,4]"
                + " skill_ids=[5] pitch_id=" + pitchId + " pitch_url=jobtease-watch/pitch-" + pitchId + ".mp4"
                + " tease_type=code company_email=null fullyshared=0 availables=[[1,0,0],[0,0,0],[0,0,0],[0,0,0],"
                + "[0,0,0],[0,0,0],[0,0,0]] available_note= company=Bakkerij De Korenschoof code=BAKKER2016",
                rows(JobteaseContentProvider.TEASES_URI).get(0));
        // the placeholder pitch files now carry the pitch id the server gave
        assertTrue(new File(app.getPitchVideoPath(pitchId)).exists());
        assertTrue(new File(app.getPitchImagePath(pitchId)).exists());
    }
}
