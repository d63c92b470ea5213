/*
 * Enters company codes as a logged-on user on the open screen. An unknown code gives a failure
 * toast and starts no screen. A known code stores the vacancy and its two addresses, stamps the
 * vacancy update, sets the tease type to code, saves the company logo and opens the code wizard
 * with the company shown. On the wizard's personal page the code and birthdate fields are hidden,
 * and the code user's company object receives the logged-on user's details.
 */
package nl.norrotor.jobtease.tease;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchTeaseCodeActivity;
import nl.norrotor.jobtease.search.SearchTeaseOpenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a company code fetches the company's vacancies and logo and opens the code wizard. */
public class TeaseCodeTest extends TeaseTestCase {

    @Test
    public void companyCodeStoresTheVacanciesAndShowsTheCompany() throws Exception {
        logOn(EMAIL, PASSWORD);
        ActivityController<SearchTeaseOpenActivity> shown = Robolectric.buildActivity(SearchTeaseOpenActivity.class).setup();
        SearchTeaseOpenActivity open = shown.get();
        type(open, R.id.codeField, "ONBEKEND");
        next(open);
        waitFor(() -> str(R.string.failure_code).equals(toast()));
        // getNextStartedActivity returning null shows that the unknown code started no screen.
        assertNull(shadowOf(open).getNextStartedActivity());

        type(open, R.id.codeField, "BAKKER2016");
        next(open);
        shown.pause(); // the user switches away while the code is checked
        SearchTeaseCodeActivity wizard = next(open, SearchTeaseCodeActivity.class);
        // saveVacancy keeps the vacancy with the name of its first function, and its addresses
        assertEquals(Arrays.asList("_id=1 contracttype_id=3 published=1 sector_id=2 function_ids=Verkoper"
                + " skill_ids=[1,2] minimum_age=16 highesteducation_id=1 currenteducation_id=1"),
                rows(JobteaseContentProvider.VACANCIES_URI));
        assertEquals(Arrays.asList(
                "_id=1 street=Damrak house_number=1 zip_code=1012LG city=Amsterdam latitude=52.3752 longitude=4.896",
                "_id=1 street=Kalverstraat house_number=92 zip_code=1012PH city=Amsterdam latitude=52.37 longitude=4.8913"),
                rows(JobteaseContentProvider.ADDRESSES_URI));
        // The stamp is compared as text, so a value beginning "2016-" or a later year sorts after
        // "2016", while an empty or older stamp does not.
        assertTrue("vacancies stamped", app.getLastUpdate(7).compareTo("2016") > 0);
        assertEquals("code", app.getTease().getTeaseType());
        assertTrue(new File(app.getCompanyImagePath()).length() > 0);
        assertTrue(texts(screen(wizard)).contains("Bakkerij De Korenschoof"));
        ImageView logo = wizard.findViewById(R.id.company_fragment_container).findViewById(R.id.imageView);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        // The first wizard page lists the vacancy by its function and city, with a cancel action
        // below.
        assertEquals(Arrays.asList("Op welke vacature reageer je?", "Verkoper", "Amsterdam", "Annuleren"),
                texts(page(wizard)));

        // a logged-on user only picks the educations; the code user gets the stored user's data
        pick(wizard, "Verkoper");
        next(wizard);
        // Both layouts must be GONE, not just invisible, so they also take no space on the page.
        assertEquals(View.GONE, wizard.findViewById(R.id.codeLayout).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.birthdateLayout).getVisibility());
        education(wizard, R.id.spinner2, "HBO");
        next(wizard);
        // After the personal page, the code user's company block holds the logged-on user's name,
        // email, phone and birthdate, joined with spaces for one comparison.
        JSONObject company = app.getCodeUser().getJSONObject("company");
        assertEquals("Sanne de Vries sanne@example.nl 0612345678 1998-04-23", company.getString("firstname") + " "
                + company.getString("lastname") + " " + company.getString("email") + " " + company.getString("phone")
                + " " + company.getString("birthdate"));
    }
}
