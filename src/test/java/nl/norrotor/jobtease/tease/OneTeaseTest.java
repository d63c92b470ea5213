/*
 * Drives one existing tease through its own screen. Opened from the profile list, it shows its
 * details and feedback count, opens a feedback item, and is paused, published again and archived,
 * with each change checked on the server and in the local table. Another test leaves the screen
 * before the thumbnail download ends and expects the image on return. The last test edits the
 * tease in the wizard and saves it, keeping pitch 1. openTease is shared by the first and last
 * tests and waits for the thumbnail first.
 */
package nl.norrotor.jobtease.tease;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchFeedbackActivity;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchProfileActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchTeaseNewActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: one tease with its details and feedback; pause, publish and archive it. */
public class OneTeaseTest extends TeaseTestCase {

    /** The tease as the user opens it: its photo in the list on the profile (which also counts its feedback). */
    private SearchTeaseActivity openTease() {
        // the thumbnail is on the device before the list shows, so the list is not built anew under the finger
        app.isPitchImageAvailable(1, true);
        waitFor(() -> new File(app.getPitchImagePath(1)).length() > 0);
        SearchProfileActivity profile = start(SearchProfileActivity.class);
        ViewGroup rows = profile.findViewById(R.id.fragmentContainer);
        // The logged-on user has one tease, so the test waits for exactly one row before touching
        // the parent of its photo.
        waitFor(() -> rows.getChildCount() == 1);
        touch((View) rows.findViewById(R.id.photoPublished).getParent());
        return next(profile, SearchTeaseActivity.class);
    }

    @Test
    public void teaseShowsItsFeedbackAndIsPausedPublishedAndArchived() throws Exception {
        logOn(EMAIL, PASSWORD);
        SearchTeaseActivity tease = openTease();
        View feedbackCount = tease.findViewById(R.id.labelFeedbackCount);
        // The count loads after the screen opens, so the test waits until it reads 2 before
        // comparing the rest.
        waitFor(() -> texts(feedbackCount).equals(Arrays.asList("2")));
        // subList(3, 25) skips the first three texts and takes the 22 from Type through the
        // Archiveren button.
        assertEquals(Arrays.asList("Type", "Bijbaan", "Geboortedatum", "1998-04-23", "Opleiding", "MBO", "Sector", "Horeca",
                "Functies", "Bediening", "Locaties", "Damrak, Amsterdam", "Vaardigheden", "Klantvriendelijk", "Teamspeler",
                "Je gegevens", "Sanne de Vries", "sanne@example.nl", "0612345678", "Pauzeren", "Wijzigen", "Archiveren"),
                texts(screen(tease)).subList(3, 25));
        // Touching the count's grandparent view brings up the feedback rows that tapRow then
        // searches for the item text.
        touch((View) feedbackCount.getParent().getParent());
        tapRow(screen(tease), "Korter en krachtiger");
        SearchFeedbackActivity feedback = next(tease, SearchFeedbackActivity.class);
        assertEquals(Arrays.asList("Feedback", "Korter en krachtiger", "Tip",
                "Kies de twee sterkste punten en laat de rest weg."), texts(screen(feedback)));

        // After pausing, the screen offers Publiceren; each step waits for its success toast
        // before the server's published flag is read, 0 and then 1.
        click(tease, "Pauzeren");
        waitFor(() -> str(R.string.succes_pause).equals(toast()));
        assertEquals(0, serverTeases().getJSONObject(0).getInt("published"));
        click(tease, "Publiceren");
        waitFor(() -> str(R.string.succes_publish).equals(toast()));
        assertEquals(1, serverTeases().getJSONObject(0).getInt("published"));

        // Archiving asks for confirmation first. Once the positive button is pressed, the screen
        // finishes and the tease is gone from both the server and the local table.
        click(tease, "Archiveren");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.dialog_message_archive), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.succes_archive).equals(toast()));
        assertTrue(tease.isFinishing());
        assertEquals(0, serverTeases().length());
        assertEquals(0, rows(JobteaseContentProvider.TEASES_URI).size());
    }

    @Test
    public void aThumbnailThatComesWhileTheTeaseIsLeftShowsOnReturn() {
        logOn(EMAIL, PASSWORD);
        ActivityController<SearchTeaseActivity> shown = Robolectric.buildActivity(SearchTeaseActivity.class,
                new Intent(app, SearchTeaseActivity.class).putExtra("teaseId", 1)).create().start().resume();
        shown.pause(); // the user leaves before the thumbnail is in
        File thumbnail = new File(app.getPitchImagePath(1));
        waitFor(() -> thumbnail.length() > 0);
        // A complete file is not enough: a fixed 500 ms wait lets the completion arrive while the
        // screen is paused, which is the case under test.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end); // the download's report comes in
        // On resume the screen must show, as a BitmapDrawable, the thumbnail that arrived while it
        // was paused.
        shown.resume();
        assertTrue(((ImageView) shown.get().findViewById(R.id.imageViewPitch)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void editedTeaseIsSavedWithItsPitch() throws Exception {
        logOn(EMAIL, PASSWORD);
        SearchTeaseActivity tease = openTease();
        // the user watched the pitch before, so it is on the device
        click(tease, "Bekijk je pitch");
        // Waiting for the file makes the pitch video local before the edit starts.
        next(tease, SearchWatchPitchActivity.class);
        waitFor(() -> new File(app.getPitchVideoPath(1)).exists());

        click(tease, "Wijzigen");
        SearchTeaseNewActivity wizard = next(tease, SearchTeaseNewActivity.class);
        // Each chosen check confirms the wizard reopened with the saved answer selected: Bijbaan,
        // Horeca, Bediening and Klantvriendelijk.
        assertTrue(chosen(page(wizard), "Bijbaan"));
        next(wizard);
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);
        next(wizard);
        assertTrue(chosen(page(wizard), "Horeca"));
        next(wizard);
        assertTrue(chosen(page(wizard), "Bediening"));
        // Kok is added next to the existing Bediening, so the tease ends up with two functions.
        pick(wizard, "Kok");
        next(wizard);
        next(wizard);
        assertTrue(chosen(page(wizard), "Klantvriendelijk"));
        next(wizard);
        // The pitch step opens the watch screen with pitchId 1, the tease's existing pitch.
        SearchWatchPitchActivity pitch = next(wizard, SearchWatchPitchActivity.class);
        assertEquals(1, pitch.getIntent().getIntExtra("pitchId", 0));

        SearchTeaseActivity check = lastCheckWithPitch(1);
        // subList(9, 14): the Functies block now lists Bediening and then Kok, followed by the
        // first location.
        assertEquals(Arrays.asList("Functies", "Bediening", "Kok", "Locaties", "Damrak, Amsterdam"),
                texts(screen(check)).subList(9, 14));
        next(check);
        next(check, SearchHomeActivity.class);
        JSONObject saved = serverTeases().getJSONObject(0);
        assertEquals(1, saved.getInt("pitch_id"));
        assertEquals(1, saved.getJSONArray("functions").getJSONObject(1).getInt("id"));
        // function_ids=[2,1] keeps Bediening (2) before the added Kok (1), matching id 1 at
        // functions[1] on the server.
        assertTrue(rows(JobteaseContentProvider.TEASES_URI).get(0).startsWith("_id=1 contracttype_id=3 published=1"
                + " sector_id=1 function_ids=[2,1] skill_ids=[1,2] pitch_id=1 pitch_url=jobtease-watch/pitch-1.mp4"));
    }
}
