package nl.norrotor.jobtease;

import android.view.View;

import org.junit.Test;

import nl.norrotor.jobtease.search.SearchStartActivity;
import nl.norrotor.jobtease.util.ApplicationController;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsTheWayIntoTheSearchFlow() {
        assertSame(app, ApplicationController.getInstance());
        HomeActivity home = start(HomeActivity.class);
        View screen = screen(home);
        assertTrue(visibleTexts(screen).contains("Beginnen"));
        home.start(screen);
        next(home, SearchStartActivity.class);
    }
}
