/*
 * Checks the refusals of each wizard page, for the standard wizard and for the code wizard, and
 * the long-press behaviour of the next and back buttons. The account is a freshly registered user,
 * so every page starts empty and must refuse to move on first. Each step follows the same order:
 * press next while the page is empty, assert the toast or alert, fill the page, then press next
 * again. checkSkillsPage ends both wizards, and it expects to be called while the pager is one
 * step before the skills page.
 */
package nl.norrotor.jobtease.tease;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchCodeActivity;
import nl.norrotor.jobtease.search.SearchTeaseCodeActivity;
import nl.norrotor.jobtease.search.SearchTeaseNewActivity;
import nl.norrotor.jobtease.util.JobteaseAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks each wizard page makes before the next one, and the limit of five functions and skills. */
public class WizardChecksTest extends TeaseTestCase {

    /** A new user: no birthdate, no education, no availability, no skills yet. */
    private void registerNewUser() {
        // A one-element array lets the lambda see the result. It stays null until the listener
        // fires.
        Boolean[] done = new Boolean[1];
        new JobteaseAPI(app, listener(done)).register("noor@example.nl", "Noor", "Visser", "", "geheim123", "geheim123");
        // The last-update values 3 and 4 start with 1970 until those data sets have been fetched
        // at least once.
        waitFor(() -> done[0] != null && !app.getLastUpdate(3).startsWith("1970") && !app.getLastUpdate(4).startsWith("1970"));
    }

    @Test
    public void standardWizardChecksEachPage() {
        registerNewUser();
        app.startNewTease(null, "default");
        SearchTeaseNewActivity wizard = start(SearchTeaseNewActivity.class);
        String chooseFirst = str(R.string.failure_next);

        next(wizard);
        assertEquals(chooseFirst, toast());
        pick(wizard, "Stage");
        next(wizard);

        next(wizard);
        // A new user has no birthdate, so the date is checked before the education spinners.
        assertEquals("Voer geboortedatum correct in", toast());
        type(wizard, R.id.day, "15");
        type(wizard, R.id.month, "3");
        type(wizard, R.id.year, "2001");
        next(wizard);
        assertEquals(chooseFirst, toast());
        education(wizard, R.id.spinner1, "HAVO");
        education(wizard, R.id.spinner2, "Geen opleiding");
        next(wizard);
        // Day 15, month 3 and year 2001 are stored as 2001-03-15.
        assertEquals("2001-03-15", app.getUserBirthdate());

        next(wizard);
        assertEquals("Selecteer minimaal 1 dagdeel", alert());
        tapDayPart(page(wizard), "Zaterdag", 2);
        next(wizard);

        next(wizard);
        assertEquals(chooseFirst, toast());
        pick(wizard, "Zorg");
        next(wizard);
        pick(wizard, "Verzorgende");
        // another sector drops the functions chosen in the one before
        touch(wizard, R.id.backButton);
        pick(wizard, "ICT");
        assertTrue(app.getTease().getJobFunctions().isEmpty());
        next(wizard);

        next(wizard);
        assertEquals(chooseFirst, toast());
        // Five picks fill the limit. filter then brings Databasebeheerder into view, and picking
        // it as a sixth is refused and leaves ids 5, 6, 9, 10 and 11.
        pick(wizard, "Programmeur", "Helpdeskmedewerker", "Webdesigner", "Systeembeheerder", "Tester");
        filter(wizard, "data");
        pick(wizard, "Databasebeheerder");
        assertEquals(str(R.string.failure_functions_max), toast());
        assertEquals(Arrays.asList(5, 6, 9, 10, 11), app.getTease().getJobFunctions());
        next(wizard);

        View add = wizard.findViewById(R.id.addLocationButton);
        // The page starts with one place, so four adds make five, and the button then hides.
        for (int i = 0; i < 4; i++) {
            touch(add);
        }
        assertEquals("at most five places", View.INVISIBLE, add.getVisibility());
        next(wizard);
        assertEquals(5, app.getTease().getJobLocations().size());

        checkSkillsPage(wizard);
    }

    @Test
    public void codeWizardChecksEachPage() {
        SearchCodeActivity code = start(SearchCodeActivity.class);
        type(code, R.id.codeField, "ZORG2016");
        click(code, R.string.code_go);
        SearchTeaseCodeActivity wizard = next(code, SearchTeaseCodeActivity.class);
        String chooseFirst = str(R.string.failure_next);

        next(wizard);
        assertEquals(chooseFirst, toast());
        pick(wizard, "Verpleegkundige");
        next(wizard);

        next(wizard);
        // Every empty field is listed, and the empty e-mail address also fails the validity check.
        assertEquals("- Voornaam is verplicht\n\n- Achternaam is verplicht\n\n- E-mailadres is verplicht\n\n"
                + "- Geboortedatum is verplicht\n\n- E-mailadres is geen geldig e-mailadres\n\n", alert());
        type(wizard, R.id.firstname, "Joris");
        type(wizard, R.id.lastname, "Smit");
        type(wizard, R.id.email, "joris.example.nl");
        type(wizard, R.id.day, "1");
        type(wizard, R.id.month, "1");
        // Born on 1 January eleven years before the current year, so the user is at most 11, below
        // the minimum of 12.
        type(wizard, R.id.year, String.valueOf(java.time.Year.now().getValue() - 11));
        next(wizard);
        assertEquals("- E-mailadres is geen geldig e-mailadres\n\n- Je moet minimaal 12 jaar oud zijn\n\n", alert());
        type(wizard, R.id.email, "joris@example.nl");
        type(wizard, R.id.year, "2000");
        next(wizard);
        assertEquals(chooseFirst, toast());
        education(wizard, R.id.spinner1, "MBO");
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);

        next(wizard);
        assertEquals("Selecteer minimaal 1 dagdeel", alert());
        tapDayPart(page(wizard), "Dinsdag", 3);
        next(wizard);

        checkSkillsPage(wizard);
    }

    @Test
    public void holdingNextOrBackMovesOnePage() {
        logOn(EMAIL, PASSWORD);
        app.startNewTease(null, "default");
        SearchTeaseNewActivity wizard = start(SearchTeaseNewActivity.class);
        ViewPager pager = wizard.findViewById(R.id.myviewpager);
        pick(wizard, "Bijbaan");
        next(wizard);
        education(wizard, R.id.spinner2, "HBO");
        // A long press must still move exactly one page, from 1 to 2.
        hold(wizard.findViewById(R.id.next_button_bottom));
        assertEquals(2, pager.getCurrentItem());
        hold(wizard.findViewById(R.id.backButton));
        assertEquals(1, pager.getCurrentItem());
    }

    /** A finger held on the button for a second and a half, then lifted. */
    private static void hold(View button) {
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs the main looper for 1.5 s while the finger is down, so delayed long-press callbacks
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Uses the same down time as the first event, so the release belongs to the same gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the release queued, such as the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The skills page (the last): nothing chosen is refused, and at most five skills are kept. */
    private void checkSkillsPage(Activity wizard) {
        next(wizard);
        assertEquals(str(R.string.failure_next), toast());
        // Five skills fill the limit. The sixth is refused, and the chosen ids stay 1 to 5.
        pick(wizard, "Klantvriendelijk", "Teamspeler", "Zelfstandig", "Stressbestendig", "Creatief");
        filter(wizard, "nauw");
        pick(wizard, "Nauwkeurig");
        assertEquals(str(R.string.failure_skills_max), toast());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), app.getTease().getJobSkills());
    }
}
