/*
 * Covers what a logged-on user reaches from the search home: the profile, its edit screens for
 * details, photo, password, availability and skills, log-off, and a test screen. Most tests log on
 * first, start the screen directly, and then check what it shows, what lands in dbinfo row 999 or
 * the active user, and what the server accepts afterwards through call. Photo picking is played
 * through by hand: the chooser and cropper results are fed back to the edit screen with
 * Robolectric's receiveResult. grid and tapItem reach buttons nested in table cells and rows of a
 * list.
 */
package nl.norrotor.jobtease.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import nl.norrotor.jobtease.HomeActivity;
import nl.norrotor.jobtease._TestActivity;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchAvailablesChangeActivity;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchPasswordChangeActivity;
import nl.norrotor.jobtease.search.SearchProfileActivity;
import nl.norrotor.jobtease.search.SearchProfileChangeActivity;
import nl.norrotor.jobtease.search.SearchSkillsActivity;
import nl.norrotor.jobtease.search.SearchStartActivity;
import nl.norrotor.jobtease.search.SearchTeaseStartActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, jobs 6-12 and 15: home, profile, its edit screens, log-off and the test screen. */
public class ProfileJobsTest extends JobTestCase {

    @Test
    public void homeOpensNewTeasePitchAndProfile() {
        logOn(EMAIL, PASSWORD);
        SearchHomeActivity home = start(SearchHomeActivity.class);
        tapScreen(home.findViewById(R.id.search_home_button_top));
        // The top button opens a new tease and the bottom one a pitch to watch, whose intent must
        // carry pitchId 2 and fileRes "downloading".
        next(home, SearchTeaseStartActivity.class);
        tapScreen(home.findViewById(R.id.search_home_button_bottom));
        SearchWatchPitchActivity watch = next(home, SearchWatchPitchActivity.class);
        assertEquals(2, watch.getIntent().getIntExtra("pitchId", -1));
        assertEquals("downloading", watch.getIntent().getStringExtra("fileRes"));
        ((View) home.findViewById(R.id.photo).getParent()).performClick();
        next(home, SearchProfileActivity.class);
        home.onBackPressed();
        // Back on the search home must leave the activity running.
        assertFalse(home.isFinishing());
    }

    @Test
    public void profileShowsTheUserAndSkills() {
        logOn(EMAIL, PASSWORD);
        SearchProfileActivity profile = start(SearchProfileActivity.class);
        List<String> texts = visibleTexts(screen(profile));
        for (String text : new String[]{"Sanne", "de Vries", EMAIL, "0612345678", "23-04-1998",
                "Klantvriendelijk", "Teamspeler"}) {
            // Passing the text as the assertion message makes a failure name the missing value;
            // the birth date is shown as dd-MM-yyyy.
            assertTrue(text, texts.contains(text));
        }
        assertTrue(showsBitmap(profile.findViewById(R.id.photo)));
    }

    @Test
    public void editedProfileAndPhotoAreStoredShownAndComeBack() throws Exception {
        logOn(EMAIL, PASSWORD);
        SearchProfileActivity profile = start(SearchProfileActivity.class);
        click(profile, R.string.profile_change);
        SearchProfileChangeActivity change = next(profile, SearchProfileChangeActivity.class);
        // A single space counts as empty for the required first name, because REQUIRED ignores
        // surrounding whitespace.
        type(change, R.id.firstname, " ");
        touch(change, R.id.next_button_bottom);
        assertEquals("- Voornaam is verplicht\n\n", alert());

        type(change, R.id.firstname, "Susanne");
        type(change, R.id.lastname, "Visser");
        type(change, R.id.email, "susanne@example.nl");
        type(change, R.id.phone, "0611111111");
        // Day, month and year are typed as 5, 3 and 1999; they are stored as birthdate 1999-03-05
        // and shown zero-padded as 05-03-1999.
        type(change, R.id.day, "5");
        type(change, R.id.month, "3");
        type(change, R.id.year, "1999");
        ((CompoundButton) change.findViewById(R.id.notification)).setChecked(false);
        pickAndCropPhoto(change);
        touch(change, R.id.next_button_bottom);
        // Saving is asynchronous and the edit screen finishes when it is done; only after that are
        // row 999 and the other screens checked.
        waitFor(change::isFinishing);

        assertTrue(dbinfo(999).contains("\"birthdate\":\"1999-03-05\""));
        SearchProfileActivity shown = start(SearchProfileActivity.class);
        List<String> texts = visibleTexts(screen(shown));
        for (String text : new String[]{"Susanne", "Visser", "susanne@example.nl", "0611111111", "05-03-1999"}) {
            assertTrue(text, texts.contains(text));
        }
        SearchHomeActivity home = start(SearchHomeActivity.class);
        assertTrue(visibleTexts(screen(home)).contains("Susanne"));

        // A new log-on brings the changes back from the server, the photo from the object store
        File photo = new File(app.getProfileImagePath());
        // Deleting the local file makes the next log-on fetch the photo again. The file that comes
        // back is 300 by 345 pixels, not the 600 by 800 of the picked image.
        assertTrue(photo.delete());
        logOn("susanne@example.nl", PASSWORD);
        assertTrue(dbinfo(999).contains("\"lastname\":\"Visser\""));
        assertTrue(dbinfo(999).contains("\"notifications\":1"));
        waitFor(() -> photo.length() > 0);
        Bitmap stored = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(300, stored.getWidth());
        assertEquals(345, stored.getHeight());
    }

    /** The photo button, a picked 600x800 JPEG from the chooser, and the cropper's result. */
    private void pickAndCropPhoto(SearchProfileChangeActivity change) throws Exception {
        // The photo button must start a chooser for a result. A solid-colour 600x800 JPEG written
        // to the cache directory is returned to it as a file Uri. The edit screen then starts the
        // cropper for a result. That intent is run in a real CropImageActivity with its crop
        // button clicked by label, and the cropper's own result code and intent are delivered
        // back.
        click(change, R.string.profile_photo);
        Intent chooser = shadowOf(change).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpeg");
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(change).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(change).getNextStartedActivityForResult().intent;
        CropImageActivity crop = start(CropImageActivity.class, cropIntent);
        click(crop, "Bijsnijden");
        shadowOf(change).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void changedPasswordIsTheOnlyOneThatLogsOn() {
        logOn(EMAIL, PASSWORD);
        SearchProfileChangeActivity change = start(SearchProfileChangeActivity.class);
        click(change, R.string.password_change_title);
        SearchPasswordChangeActivity password = next(change, SearchPasswordChangeActivity.class);
        type(password, R.id.passwordField, "verkeerd1");
        type(password, R.id.newPasswordField, "nieuw12345");
        type(password, R.id.newPasswordField2, "nieuw12346");
        // A confirmation that differs only in its last digit fails validation locally, before
        // anything is sent.
        touch(password, R.id.next_button_bottom);
        assertEquals("- Herhaal nieuw wachtwoord is niet gelijk aan Nieuw wachtwoord\n\n", alert());
        type(password, R.id.newPasswordField2, "nieuw12345");
        touch(password, R.id.next_button_bottom);
        // A wrong current password passes validation, but the server refuses it and the screen
        // shows the failure toast.
        waitFor(() -> password.getString(R.string.failure_password).equals(toast()));

        type(password, R.id.passwordField, PASSWORD);
        touch(password, R.id.next_button_bottom);
        waitFor(password::isFinishing);
        assertEquals(password.getString(R.string.succes_password), toast());
        // call goes to the API directly: the old password must be refused and the new one
        // accepted.
        assertFalse(call(api -> api.login(EMAIL, PASSWORD, "Candidate")));
        assertTrue(call(api -> api.login(EMAIL, "nieuw12345", "Candidate")));

        // a change sent just before the user goes back: its reply comes to a closed screen
        ActivityController<SearchPasswordChangeActivity> left = Robolectric.buildActivity(SearchPasswordChangeActivity.class).setup();
        type(left.get(), R.id.passwordField, "nieuw12345");
        type(left.get(), R.id.newPasswordField, "nieuw67890");
        type(left.get(), R.id.newPasswordField2, "nieuw67890");
        touch(left.get(), R.id.next_button_bottom);
        left.get().onBackPressed();
        // The activity is paused, stopped and destroyed right after sending; the server still
        // applies the change, so waitFor polls until the newest password logs on.
        left.pause().stop().destroy();
        waitFor(() -> call(api -> api.login(EMAIL, "nieuw67890", "Candidate")));
    }

    @Test
    public void changedAvailabilityIsSavedOnce() throws Exception {
        // a newly registered user, who has no birthdate
        assertTrue(call(api -> api.register("lotte@example.nl", "Lotte", "Smit", "", "geheim123", "geheim123")));
        SearchProfileChangeActivity change = start(SearchProfileChangeActivity.class);
        click(change, R.string.profile_availables);
        SearchAvailablesChangeActivity availables = next(change, SearchAvailablesChangeActivity.class);
        Button[][] grid = grid(availables);
        for (Button[] day : grid) {
            for (Button part : day) {
                // Buttons tagged 1 are the chosen parts of the day; clicking each one clears it,
                // leaving an empty grid that the save refuses with the at-least-one message.
                if (part.getTag().equals(1)) {
                    part.performClick();
                }
            }
        }
        touch(availables, R.id.next_button_bottom);
        assertEquals("Selecteer minimaal 1 dagdeel", alert());

        // grid[0][0] is Monday morning and grid[6][2] Sunday evening; they become the only 1s in
        // the stored array, in its first and last rows.
        grid[0][0].performClick();
        grid[6][2].performClick();
        type(availables, R.id.note, "Maandagochtend en zondagavond");
        // The toast count is reset just before saving, so a count of one shows the success toast
        // came once; the extra waitFor gives any further queued work a turn first.
        ShadowToast.reset();
        touch(availables, R.id.next_button_bottom);
        waitFor(availables::isFinishing);
        waitFor(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(availables.getString(R.string.succes_availability), toast());
        // A new log-on reloads the user from the server: birthdate stays null rather than an empty
        // value, and availables comes back as JSON text of seven rows of three.
        logOn("lotte@example.nl", "geheim123");
        assertTrue(app.getActiveUser().isNull("birthdate"));
        assertEquals("[[1,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,1]]",
                new JSONArray(app.getActiveUser().getString("availables")).toString());
        assertEquals("Maandagochtend en zondagavond", app.getActiveUser().getString("available_note"));
    }

    /** The 7x3 buttons of the grid: rows Monday to Sunday, columns morning, afternoon, evening. */
    private static Button[][] grid(Activity activity) {
        // The first child of the table and the first child of each row are skipped (day + 1, part
        // + 1); each cell is a ViewGroup whose first child is the button.
        TableLayout table = activity.findViewById(R.id.tableForButtons);
        Button[][] grid = new Button[7][3];
        for (int day = 0; day < 7; day++) {
            TableRow row = (TableRow) table.getChildAt(day + 1);
            for (int part = 0; part < 3; part++) {
                grid[day][part] = (Button) ((ViewGroup) row.getChildAt(part + 1)).getChildAt(0);
            }
        }
        return grid;
    }

    @Test
    public void chosenSkillsAreSavedAndShown() {
        logOn(EMAIL, PASSWORD);
        SearchProfileActivity profile = start(SearchProfileActivity.class);
        click(profile, R.string.profile_skills_edit);
        SearchSkillsActivity skills = next(profile, SearchSkillsActivity.class);
        ListView list = skills.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits until the adapter holds all six skills.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        tapItem(list, 0);
        tapItem(list, 1);
        touch(skills, R.id.next_button_bottom);
        // Two chosen skills are too few to save, and the minimum toast appears.
        assertEquals(skills.getString(R.string.failure_skills_min), toast());
        for (int i = 0; i < 6; i++) {
            tapItem(list, i);
        }
        // Tapping all six goes past the maximum, and the maximum toast appears during the loop;
        // the save then goes through with what is still chosen.
        assertEquals(skills.getString(R.string.failure_skills_max), toast());
        touch(skills, R.id.next_button_bottom);
        waitFor(skills::isFinishing);
        assertEquals(skills.getString(R.string.succes_skills), toast());

        SearchProfileActivity shown = start(SearchProfileActivity.class);
        List<String> texts = visibleTexts(screen(shown));
        assertTrue(texts.contains("Creatief"));
        assertFalse(texts.contains("Nauwkeurig"));
    }

    private static void tapItem(ListView list, int position) {
        // performItemClick needs a row view, and a fresh one from the adapter serves; the click
        // listener gets the position and the adapter's id for it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        // Each tap gives queued work a turn, so a toast or list change has happened before the
        // next tap or assertion.
        waitFor(() -> true);
    }

    @Test
    public void logOffReturnsToTheWayIn() {
        logOn(EMAIL, PASSWORD);
        SearchProfileChangeActivity change = start(SearchProfileChangeActivity.class);
        click(change, R.string.profile_logoff);
        // Confirming the dialog's positive button logs off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeActivity home = next(change, HomeActivity.class);
        // HomeActivity is started with CLEAR_TOP, the active user is gone, and home forwards
        // nowhere, so the user stays on the way in.
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(app.getActiveUser());
        assertNull(shadowOf(home).getNextStartedActivity());

        // After a new start the launcher still forwards nowhere, and its first button leads to the
        // start screen.
        restartApp();
        HomeActivity launcher = start(HomeActivity.class);
        waitFor(() -> true);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        click(launcher, "Beginnen");
        next(launcher, SearchStartActivity.class);
    }

    @Test
    public void testScreenOpensAndUploadRuns() {
        _TestActivity test = start(_TestActivity.class);
        assertNotNull(test.getSupportActionBar());
        // The upload runs against the S3 endpoint from the test base and must leave the screen
        // open.
        type(test, R.id.endpoint, S3_URL);
        type(test, R.id.bucket, "jobtease-watch");
        click(test, "Upload");
        assertFalse(test.isFinishing());
    }
}
