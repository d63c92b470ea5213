/*
 * Tests the tease start screen. On a fresh install without list updates, the standard-tease button
 * shows a wait toast and starts nothing. After logon the screen opens from home, plays the bundled
 * intro video, opens the application-code screen and starts a standard tease. The share step then
 * marks the draft fully shared before the new-tease wizard opens.
 */
package nl.norrotor.jobtease.tease;

import android.content.Intent;

import org.junit.Test;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchHomeActivity;
import nl.norrotor.jobtease.search.SearchTeaseNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseOpenActivity;
import nl.norrotor.jobtease.search.SearchTeaseShareActivity;
import nl.norrotor.jobtease.search.SearchTeaseStartActivity;
import nl.norrotor.jobtease.search.SearchWatchPitchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the tease start offers the intro video, a standard tease and an application. */
public class TeaseStartTest extends TeaseTestCase {

    @Test
    public void startWaitsForTheListsThenOffersVideoTeaseAndApplication() {
        // before any list update (a new install) the start asks to wait
        SearchTeaseStartActivity early = start(SearchTeaseStartActivity.class);
        click(early, "Maak een tease voor werkgevers");
        assertEquals("Waiting for update please try again in 5 seconds", toast());
        // No screen was started by the refused click, so the user stays on the start.
        assertNull(shadowOf(early).getNextStartedActivity());

        logOn(EMAIL, PASSWORD);
        SearchHomeActivity home = start(SearchHomeActivity.class);
        touch(home, R.id.search_home_button_top);
        SearchTeaseStartActivity start = next(home, SearchTeaseStartActivity.class);

        click(start, "Bekijk de uitleg");
        SearchWatchPitchActivity video = next(start, SearchWatchPitchActivity.class);
        // The intro plays from the app's raw resource, addressed by package name and resource id.
        assertEquals("android.resource://nl.norrotor.jobtease/" + R.raw.jobtease1200,
                video.getIntent().getStringExtra("fileRes"));

        click(start, "Solliciteer bij een bedrijf");
        next(start, SearchTeaseOpenActivity.class);

        click(start, "Maak een tease voor werkgevers");
        SearchTeaseShareActivity share = next(start, SearchTeaseShareActivity.class);
        // Starting a standard tease creates a draft of type standard, which is not fully shared
        // until the user agrees on the share screen.
        assertEquals("standard", app.getTease().getTeaseType());
        assertFalse(app.getTease().isFullyShared());
        click(share, "Ja, volledig delen");
        next(share);
        next(share, SearchTeaseNewActivity.class);
        assertTrue(app.getTease().isFullyShared());
    }
}
