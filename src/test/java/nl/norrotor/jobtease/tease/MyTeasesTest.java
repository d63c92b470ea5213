/*
 * Checks the profile's tease list for a logged-on user. It waits for the pitch thumbnail file
 * before opening the profile, then expects one row with sector, function, feedback count and a
 * loaded bitmap. Tapping the add button opens the tease start, and tapping the row's photo opens
 * that tease as a viewed screen rather than a last check.
 */
package nl.norrotor.jobtease.tease;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;

import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchProfileActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;
import nl.norrotor.jobtease.search.SearchTeaseStartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 7: the profile lists the user's teases with thumbnail, sector, function and feedback count. */
public class MyTeasesTest extends TeaseTestCase {

    @Test
    public void profileListsTheTeasesAndOpensOneOrTheStart() {
        logOn(EMAIL, PASSWORD);
        // the thumbnail is on the device before the list shows, so the list is not built anew under the finger
        app.isPitchImageAvailable(1, true);
        waitFor(() -> new File(app.getPitchImagePath(1)).length() > 0);
        SearchProfileActivity profile = start(SearchProfileActivity.class);
        ViewGroup rows = profile.findViewById(R.id.fragmentContainer);
        // The rows fill in asynchronously, so the test waits for the single row before reading its
        // texts.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(Arrays.asList("Horeca", "Bediening", "feedback 2"), texts(rows));
        ImageView photo = rows.findViewById(R.id.photoPublished);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        touch(((ViewGroup) profile.findViewById(R.id.addTease)).getChildAt(0));
        next(profile, SearchTeaseStartActivity.class);

        touch((View) rows.findViewById(R.id.photoPublished).getParent());
        SearchTeaseActivity tease = next(profile, SearchTeaseActivity.class);
        assertEquals(1, tease.getIntent().getIntExtra("teaseId", 0));
        // The default of true means that a missing isLastCheck extra would also fail this
        // assertion.
        assertFalse(tease.getIntent().getBooleanExtra("isLastCheck", true));
    }
}
