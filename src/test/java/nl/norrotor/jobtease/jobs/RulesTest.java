/*
 * Checks the rules the account screens rest on, below the screen flow: Validator's messages and
 * field marks, the content provider's URI routing and its refusals, the dbinfo rows that log-on
 * and log-off leave, and CustomImageView drawing. Validator is built by hand from ValidatorRule
 * arrays on a real register screen, so its fields can be marked and its alert read. date builds
 * birth dates relative to today for the age boundary. ReflectionHelpers reads the private mark
 * colour and stroke width of CustomEditText.
 */
package nl.norrotor.jobtease.jobs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View.MeasureSpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchRegister2Activity;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.Validator;
import nl.norrotor.jobtease.util.Validator.Rule;
import nl.norrotor.jobtease.util.Validator.ValidatorRule;
import nl.norrotor.jobtease.view.CustomEditText;
import nl.norrotor.jobtease.view.CustomImageView;

import static nl.norrotor.jobtease.contentprovider.JobteaseContentProvider.DBINFO_URI;
import static nl.norrotor.jobtease.contentprovider.JobteaseContentProvider.JOBSKILLS_FILTER_URI;
import static nl.norrotor.jobtease.contentprovider.JobteaseContentProvider.JOBSKILLS_URI;
import static nl.norrotor.jobtease.contentprovider.JobteaseContentProvider.JOBTYPE_URI;
import static nl.norrotor.jobtease.contentprovider.JobteaseContentProvider.PITCHUPLOADS_URI;
import static nl.norrotor.jobtease.contentprovider.JobteaseContentProvider.USERSKILLS_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: Validator, the content provider's URIs, the dbinfo rows, the
 * photo view.
 */
public class RulesTest extends JobTestCase {

    /** yyyy-MM-dd of today, shifted by the given years and days. */
    private static String date(int years, int days) {
        // Years are added before days, so date(-12, 1) is one day short of twelve years back, the
        // birth date of someone who is 11; the default time zone and locale apply.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, years);
        cal.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    private static int color(CustomEditText field) {
        // mColor is the colour the field is marked with, and it is read by reflection.
        return ReflectionHelpers.getField(field, "mColor");
    }

    @Test
    public void validatorReportsEveryBrokenRuleAndMarksItsFields() {
        SearchRegister2Activity screen = start(SearchRegister2Activity.class);
        CustomEditText a = screen.findViewById(R.id.passwordField), b = screen.findViewById(R.id.passwordConfirmField);
        // Each rule carries its field, the label used in its message, the value to check and any
        // rule arguments: the minimum 8 for MINLENGTH, or the other label and value for EQUAL.
        // Each of the five values here breaks its rule.
        Validator validator = new Validator(new ValidatorRule[]{
                new ValidatorRule(a, "A", "   ", Rule.REQUIRED),
                new ValidatorRule(b, "B", "b.example.nl", Rule.EMAIL),
                new ValidatorRule(b, "B", "1234567", 8, Rule.MINLENGTH),
                new ValidatorRule(b, "B", "x", "A", "y", Rule.EQUAL),
                new ValidatorRule(a, "A", date(-12, 1), Rule.MINAGE)}, screen);
        assertFalse(validator.validate());
        validator.showErrorMessages();
        // Messages come in rule order, one per broken rule, each starting with "- " and followed
        // by a blank line.
        assertEquals("- A is verplicht\n\n- B is geen geldig e-mailadres\n\n"
                + "- B moet minimaal 8 tekens lang zijn\n\n- B is niet gelijk aan A\n\n"
                + "- Je moet minimaal 12 jaar oud zijn\n\n", alert());
        // Every field behind a broken rule is marked red with stroke width 2.
        int red = screen.getResources().getColor(R.color.red);
        assertEquals(red, color(a));
        assertEquals(red, color(b));
        assertEquals(2f, (float) ReflectionHelpers.getField(a, "mStrokeWidth"), 0);

        // A Validator can be run again: after the public sFieldValue is corrected, validate
        // returns true, so messages from the failed run do not carry over.
        ValidatorRule required = new ValidatorRule(a, "A", "", Rule.REQUIRED);
        Validator again = new Validator(new ValidatorRule[]{required}, screen);
        assertFalse(again.validate());
        required.sFieldValue = "corrected";
        assertTrue("earlier messages are dropped", again.validate());
    }

    @Test
    public void validatorPassesTheBoundariesAndClearsTheMarks() {
        SearchRegister2Activity screen = start(SearchRegister2Activity.class);
        CustomEditText a = screen.findViewById(R.id.passwordField), b = screen.findViewById(R.id.passwordConfirmField);
        // a is marked red first, so the test can see a passing run reset it to dark gray with
        // stroke width 1.
        a.setColor(screen.getResources().getColor(R.color.red), 2);
        // Each value sits on a boundary. Spaces around x still count as filled, and an address
        // with no dot after @ passes EMAIL. Exactly 8 characters passes MINLENGTH 8, and equal
        // values pass EQUAL. Exactly twelve years today passes MINAGE, and MINAGE does not reject
        // an empty date.
        Validator validator = new Validator(new ValidatorRule[]{
                new ValidatorRule(a, "A", " x ", Rule.REQUIRED),
                new ValidatorRule(b, "B", "b@example", Rule.EMAIL),
                new ValidatorRule(b, "B", "12345678", 8, Rule.MINLENGTH),
                new ValidatorRule(b, "B", "same", "A", "same", Rule.EQUAL),
                new ValidatorRule(a, "A", date(-12, 0), Rule.MINAGE),
                new ValidatorRule(b, "B", "", Rule.MINAGE)}, screen);
        assertTrue(validator.validate());
        validator.showErrorMessages();
        // With nothing broken, showErrorMessages shows no alert at all.
        assertNull(alert());
        assertEquals(screen.getResources().getColor(android.R.color.darker_gray), color(a));
        assertEquals(1f, (float) ReflectionHelpers.getField(a, "mStrokeWidth"), 0);
    }

    /**
     * Each description is followed by a semicolon, so a row with an empty description still shows
     * as ";", and a cursor with no rows gives "".
     */
    private static String descriptions(Cursor cursor) {
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            text.append(cursor.getString(cursor.getColumnIndex("description"))).append(';');
        }
        cursor.close();
        return text.toString();
    }

    private static ContentValues row(int id, String description) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("description", description);
        return values;
    }

    @Test
    public void contentProviderRoutesCollectionsRowsAndFilters() {
        ContentResolver resolver = app.getContentResolver();
        // dbinfo starts with 14 rows; row 998 exists but is empty before log-on, so its row URI
        // reads as ";".
        assertEquals(14, rowCount(DBINFO_URI, null));
        assertEquals(";", descriptions(resolver.query(Uri.withAppendedPath(DBINFO_URI, "998"), null, null, null, null)));
        ContentValues update = new ContentValues();
        update.put("description", "x");
        // Update on the collection URI applies the given selection and returns the count of
        // changed rows.
        assertEquals(1, resolver.update(DBINFO_URI, update, "_id = 5", null));
        assertEquals("x", dbinfo(5));

        // Insert returns the collection URI with the new _id appended.
        assertEquals(JOBSKILLS_URI + "/2", resolver.insert(JOBSKILLS_URI, row(2, "Klantgericht")).toString());
        resolver.insert(JOBSKILLS_URI, row(1, "Klantvriendelijk"));
        resolver.insert(JOBSKILLS_URI, row(3, "Teamspeler"));
        assertEquals("Klantgericht;", descriptions(resolver.query(Uri.withAppendedPath(JOBSKILLS_URI, "2"), null, null, null, null)));
        // The filter URI matches text inside the description: lowercase "klant" finds both
        // descriptions that start with "Klant", sorted by _id, and leaves out the third.
        assertEquals("Klantvriendelijk;Klantgericht;", descriptions(resolver.query(
                Uri.withAppendedPath(JOBSKILLS_FILTER_URI, "klant"), null, null, null, "_id")));
        // A quote in the filter text gives an empty result, not an error.
        assertEquals("", descriptions(resolver.query(Uri.withAppendedPath(JOBSKILLS_FILTER_URI, "o'"), null, null, null, null)));

        resolver.insert(USERSKILLS_URI, row(5, "Creatief"));
        resolver.insert(USERSKILLS_URI, row(6, "Nauwkeurig"));
        // Delete on a row URI removes only that _id, leaving the other user skill.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(USERSKILLS_URI, "5"), null, null));
        assertEquals("Nauwkeurig;", descriptions(resolver.query(USERSKILLS_URI, null, null, null, null)));
        for (ContentValues type : new ContentValues[] {row(1, "Vast"), row(2, "Tijdelijk")}) {
            type.put("message", "");
            type.put("title", "");
            resolver.insert(JOBTYPE_URI, type);
        }
        // On a row URI the selection is narrowed to that _id: although it names rows 1 and 2, only
        // row 2 changes, as the next line shows with "Vast;x;".
        assertEquals(1, resolver.update(Uri.withAppendedPath(JOBTYPE_URI, "2"), update, "_id = 1 or _id = 2", null));
        assertEquals("Vast;x;", descriptions(resolver.query(JOBTYPE_URI, null, null, null, "_id")));
        ContentValues queued = new ContentValues();
        queued.put("url_video", "pitch-1.mp4");
        // The provider assigns the upload's _id, and the returned row URI deletes exactly that
        // row.
        Uri upload = resolver.insert(PITCHUPLOADS_URI, queued);
        assertEquals(1, resolver.delete(upload, null, null));

        Uri unknown = Uri.parse("content://nl.norrotor.jobtease.contentprovider/nothing");
        // An unknown path throws, and dbinfo refuses insert and delete while accepting query and
        // update.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DBINFO_URI, row(7, "")));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(Uri.withAppendedPath(DBINFO_URI, "998"), null, null));
    }

    @Test
    public void logOnAndLogOffLeaveTheirDbinfoRows() throws Exception {
        waitFor(() -> !dbinfo(101).isEmpty());
        String deviceToken = dbinfo(100), arn = dbinfo(101);
        logOn(EMAIL, PASSWORD);
        // Row 998 holds the log-on reply with the user id and token; row 999 holds the user
        // without the token.
        JSONObject login = new JSONObject(dbinfo(998)), user = new JSONObject(dbinfo(999));
        assertEquals(1, login.getInt("id"));
        assertFalse(login.getString("token").isEmpty());
        assertEquals("Sanne", user.getString("firstname"));
        assertFalse(user.has("token"));
        // After log-on, row 0 gets a timestamp in the form yyyy-MM-dd HH:mm:ss and row 4 gets a
        // value, while the device token in row 100 is unchanged.
        waitFor(() -> dbinfo(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && !dbinfo(4).isEmpty());
        assertEquals(deviceToken, dbinfo(100));
        // A restarted app has the same user id, token and candidate role, so they come from
        // storage on the shared base context.
        ApplicationController again = restartApp();
        assertEquals(1, again.getLoginUserId());
        assertEquals(login.getString("token"), again.getUserToken());
        assertTrue(again.isCandidate());

        // logoff empties rows 998 and 999 but keeps rows 100, 101 and 4; a restart then has no
        // active user, id -1 and still the stored arn.
        again.logoff();
        assertEquals("", dbinfo(998));
        assertEquals("", dbinfo(999));
        assertEquals(deviceToken, dbinfo(100));
        assertEquals(arn, dbinfo(101));
        assertFalse(dbinfo(4).isEmpty());
        ApplicationController afterLogoff = restartApp();
        assertNull(afterLogoff.getActiveUser());
        assertEquals(-1, afterLogoff.getLoginUserId());
        assertEquals(arn, afterLogoff.arn);
    }

    @Test
    public void photoViewDrawsAnImageWithoutItsOwnSize() {
        CustomImageView photo = new CustomImageView(start(SearchRegister2Activity.class));
        // A ColorDrawable has no size of its own; after measuring and laying out at 100x100, the
        // centre pixel must still be red, so the view draws it across its area.
        photo.resetImageDrawable(new ColorDrawable(Color.RED));
        photo.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        photo.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(50, 50));
    }
}
