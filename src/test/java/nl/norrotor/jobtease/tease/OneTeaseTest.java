package nl.norrotor.jobtease.tease;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.search.SearchFeedbackActivity;
import nl.norrotor.jobtease.search.SearchProfileActivity;
import nl.norrotor.jobtease.search.SearchTeaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: one tease with its details and feedback; pause, publish and archive it. */
public class OneTeaseTest extends TeaseTestCase {

    /** The tease as the user opens it: its photo in the list on the profile (which also counts its feedback). */
    private SearchTeaseActivity openTease() {
        SearchProfileActivity profile = start(SearchProfileActivity.class);
        ViewGroup rows = profile.findViewById(R.id.fragmentContainer);
        waitFor(() -> rows.getChildCount() == 1);
        touch((View) rows.findViewById(R.id.photoPublished).getParent());
        return next(profile, SearchTeaseActivity.class);
    }

    @Test
    public void teaseShowsItsFeedbackAndIsPausedPublishedAndArchived() throws Exception {
        logOn(EMAIL, PASSWORD);
        SearchTeaseActivity tease = openTease();
        View feedbackCount = tease.findViewById(R.id.labelFeedbackCount);
        waitFor(() -> texts(feedbackCount).equals(Arrays.asList("2")));
        assertEquals(Arrays.asList("Type", "Bijbaan", "Geboortedatum", "1998-04-23", "Opleiding", "MBO", "Sector", "Horeca",
                "Functies", "Bediening", "Locaties", "Damrak, Amsterdam", "Vaardigheden", "Klantvriendelijk", "Teamspeler",
                "Je gegevens", "Sanne de Vries", "sanne@example.nl", "0612345678", "Pauzeren", "Wijzigen", "Archiveren"),
                texts(screen(tease)).subList(3, 25));
        touch((View) feedbackCount.getParent().getParent());
        tapRow(screen(tease), "Korter en krachtiger");
        SearchFeedbackActivity feedback = next(tease, SearchFeedbackActivity.class);
        assertEquals(Arrays.asList("Feedback", "Korter en krachtiger", "Tip",
                "Kies de twee sterkste punten en laat de rest weg."), texts(screen(feedback)));

        click(tease, "Pauzeren");
        waitFor(() -> str(R.string.succes_pause).equals(toast()));
        assertEquals(0, serverTeases().getJSONObject(0).getInt("published"));
        click(tease, "Publiceren");
        waitFor(() -> str(R.string.succes_publish).equals(toast()));
        assertEquals(1, serverTeases().getJSONObject(0).getInt("published"));

        click(tease, "Archiveren");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.dialog_message_archive), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.succes_archive).equals(toast()));
        assertTrue(tease.isFinishing());
        assertEquals(0, serverTeases().length());
        assertEquals(0, rows(JobteaseContentProvider.TEASES_URI).size());
    }
}
