/*
 * Drives the account screens end to end through the inherited helpers. Each test starts an
 * activity, clicks labels or touches views by id, types into fields and follows each started
 * activity with next. Validation failures are read from the alert text and server refusals from
 * the last toast. Asynchronous work (the photo download, table sync, push registration) is polled
 * with waitFor. What the app leaves behind is checked in the content provider: dbinfo rows through
 * dbinfo and table sizes through rowCount. One test restarts the app on the same base context to
 * show that a registration survives a new process.
 */
package nl.norrotor.jobtease.jobs;

import android.widget.ImageView;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import nl.norrotor.jobtease.HomeActivity;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchCodeActivity;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchLogonActivity;
import nl.norrotor.jobtease.search.SearchMessageActivity;
import nl.norrotor.jobtease.search.SearchOnboardingActivity;
import nl.norrotor.jobtease.search.SearchPasswordActivity;
import nl.norrotor.jobtease.search.SearchRegister2Activity;
import nl.norrotor.jobtease.search.SearchRegisterActivity;
import nl.norrotor.jobtease.search.SearchStartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4, jobs 1-5, 13 and 14: the way in (to the code screen), log-on, password reset, register and coming back. */
public class AccountJobsTest extends JobTestCase {

    /**
     * All three choices are tried on the same onboarding screen, and each must open its own
     * activity.
     */
    @Test
    public void wayInOffersRegisterLogOnAndCode() {
        // The first button is clicked by its visible text, while the later steps click by string
        // resource.
        HomeActivity home = start(HomeActivity.class);
        click(home, "Beginnen");
        SearchStartActivity startScreen = next(home, SearchStartActivity.class);
        click(startScreen, R.string.start_go);
        SearchOnboardingActivity onboarding = next(startScreen, SearchOnboardingActivity.class);
        click(onboarding, R.string.onboarding_register);
        next(onboarding, SearchRegisterActivity.class);
        click(onboarding, R.string.onboarding_login);
        next(onboarding, SearchLogonActivity.class);
        click(onboarding, R.string.onboarding_code);
        next(onboarding, SearchCodeActivity.class);
    }

    @Test
    public void logOnShowsHomeWithFirstNameAndPhoto() {
        SearchLogonActivity logon = start(SearchLogonActivity.class);
        // An empty form is submitted first so the required-address message appears; contains is
        // used because the alert may list further messages.
        touch(logon, R.id.next_button_bottom);
        assertTrue(alert().contains("E-mailadres is verplicht"));
        type(logon, R.id.emailField, "sanne.example.nl");
        type(logon, R.id.passwordField, PASSWORD);
        touch(logon, R.id.next_button_bottom);
        // With both fields filled, only the address format fails, so the alert holds exactly one
        // message in the form "- text" followed by a blank line.
        assertEquals("- E-mailadres is geen geldig e-mailadres\n\n", alert());
        type(logon, R.id.emailField, EMAIL);
        // A well-formed address with a wrong password passes validation; the refusal arrives
        // asynchronously, so waitFor polls until the last toast shows the log-on failure text.
        type(logon, R.id.passwordField, "welkom321");
        touch(logon, R.id.next_button_bottom);
        waitFor(() -> logon.getString(R.string.failure_logon).equals(toast()));

        type(logon, R.id.passwordField, PASSWORD);
        touch(logon, R.id.next_button_bottom);
        SearchHomeActivity home = next(logon, SearchHomeActivity.class);
        assertTrue(visibleTexts(screen(home)).contains("Sanne"));
        ImageView photo = home.findViewById(R.id.photo);
        // The photo arrives after the home screen opens, so the test waits for a decoded bitmap
        // and then requires a non-empty profile image file on disk.
        waitFor(() -> showsBitmap(photo));
        assertTrue(new File(app.getProfileImagePath()).length() > 0);
        // The user's tables are synced: two skills and one tease
        waitFor(() -> rowCount(JobteaseContentProvider.USERSKILLS_URI, null) == 2
                && rowCount(JobteaseContentProvider.TEASES_URI, null) == 1);
    }

    @Test
    public void forgottenPasswordShowsTheMessage() {
        SearchLogonActivity logon = start(SearchLogonActivity.class);
        click(logon, R.string.logon_forgot);
        SearchPasswordActivity password = next(logon, SearchPasswordActivity.class);
        // An address without @ fails the format rule; a valid one opens the message screen, and
        // the password screen must be finishing so back does not return to it.
        type(password, R.id.emailaddressField, "sanne");
        touch(password, R.id.next_button_bottom);
        assertEquals("- E-mailadres is geen geldig e-mailadres\n\n", alert());
        type(password, R.id.emailaddressField, EMAIL);
        touch(password, R.id.next_button_bottom);
        next(password, SearchMessageActivity.class);
        assertTrue(password.isFinishing());
    }

    @Test
    public void registerInTwoStepsOpensHome() {
        SearchRegisterActivity register = start(SearchRegisterActivity.class);
        type(register, R.id.firstnameField, "Lotte");
        type(register, R.id.lastnameField, "Smit");
        type(register, R.id.emailField, EMAIL);
        touch(register, R.id.next_button_bottom);
        SearchRegister2Activity taken = next(register, SearchRegister2Activity.class);
        // Step two checks the password rules one at a time: four letters break the 8-character
        // minimum, then a confirmation that differs in its last character breaks the equality
        // rule.
        type(taken, R.id.passwordField, "kort");
        type(taken, R.id.passwordConfirmField, "kort");
        touch(taken, R.id.next_button_bottom);
        assertEquals("- Wachtwoord moet minimaal 8 tekens lang zijn\n\n", alert());
        type(taken, R.id.passwordField, "geheim123");
        type(taken, R.id.passwordConfirmField, "geheim12");
        touch(taken, R.id.next_button_bottom);
        assertEquals("- Herhaal wachtwoord is niet gelijk aan Wachtwoord\n\n", alert());
        type(taken, R.id.passwordConfirmField, "geheim123");
        touch(taken, R.id.next_button_bottom);
        // All fields now pass locally, so the refusal comes from the server, because the step-one
        // address is EMAIL, the account that already exists.
        waitFor(() -> "Dit e-mailadres is al in gebruik".equals(toast()));

        // Back to step 1 with a free address
        taken.onBackPressed();
        // Back on step one, only the address is retyped; the names typed earlier stay, and the
        // home screen later shows that first name.
        type(register, R.id.emailField, "lotte@example.nl");
        touch(register, R.id.next_button_bottom);
        SearchRegister2Activity register2 = next(register, SearchRegister2Activity.class);
        type(register2, R.id.passwordField, "geheim123");
        type(register2, R.id.passwordConfirmField, "geheim123");
        touch(register2, R.id.next_button_bottom);
        SearchHomeActivity home = next(register2, SearchHomeActivity.class);
        assertTrue(visibleTexts(screen(home)).contains("Lotte"));
        // dbinfo row 998 now holds the registered address as a quoted JSON string.
        assertTrue(dbinfo(998).contains("\"lotte@example.nl\""));
        // the tips come with the registration, and a new start finds the user logged on
        waitFor(() -> rowCount(JobteaseContentProvider.TIPS_URI, null) == 3);
        // restartApp builds a new ApplicationController on the same base context, so the stored
        // log-on is read again and HomeActivity must forward straight to the search home screen.
        restartApp();
        SearchHomeActivity again = next(start(HomeActivity.class), SearchHomeActivity.class);
        assertTrue(visibleTexts(screen(again)).contains("Lotte"));
    }

    @Test
    public void firstStartRegistersForPushAndLogOnSendsIt() throws Exception {
        // Push registration runs on the app's first start without any user action, so the test
        // only waits for rows 100 and 101 to be filled; row 101 must be an SNS ARN.
        waitFor(() -> !dbinfo(100).isEmpty() && !dbinfo(101).isEmpty());
        assertTrue(dbinfo(101).startsWith("arn:aws:sns:"));
        // The one-element array lets the listener lambda store the body of the queued log-on
        // request, decoded as UTF-8 JSON; a body that does not parse fails the test through
        // AssertionError.
        final JSONObject[] sent = new JSONObject[1];
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("user/login")) {
                try {
                    sent[0] = new JSONObject(new String(request.getBody(), "UTF-8"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        logOn(EMAIL, PASSWORD);
        // The log-on body must carry both stored values unchanged: device_token from row 100 and
        // arn from row 101.
        assertEquals(dbinfo(100), sent[0].getString("device_token"));
        assertEquals(dbinfo(101), sent[0].getString("arn"));
    }
}
