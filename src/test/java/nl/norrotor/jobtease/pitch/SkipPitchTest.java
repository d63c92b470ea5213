/*
 * Leaving the recorder's popup with "Zonder pitch verder" opens the last check, which stays open
 * with an empty pitch URL on the tease and the no-pitch text on its pitch button.
 */
package nl.norrotor.jobtease.pitch;

import android.widget.TextView;

import org.junit.Test;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchPitchNewActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SkipPitchTest extends PitchTestBase {

    @Test
    public void skippingGoesToTheLastCheckWithoutAPitch() {
        SearchPitchNewActivity recorder = recorder();
        // The popup appears because recorder() starts with showPopup; this button skips recording
        // altogether.
        click(recorder.findViewById(R.id.popup), "Zonder pitch verder");

        SearchTeaseActivity check = next(recorder, SearchTeaseActivity.class);
        assertFalse(check.isFinishing());
        assertEquals("", app.getTease().getPitchUrl());
        assertEquals(app.getString(R.string.s06_button_nopitch), ((TextView) check.findViewById(R.id.pitchButtonText)).getText().toString());
    }
}
