package nl.norrotor.jobtease;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * The start of the app on its host, Robolectric (not a test: run it with
 * `mvn -q test-compile exec:exec@start`). It starts the replacement servers, then the app as
 * Android does (ApplicationController, then the MAIN/LAUNCHER activity), prints the texts the
 * first screen shows and writes a screenshot to target/launcher.png.
 */
public class Launcher extends AppTestCase {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> true);
        View screen = screen(home);
        System.out.println("Screen: " + home.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
