package nl.norrotor.jobtease.tease;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.norrotor.jobtease.AppTestCase;
import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.search.SearchTeaseActivity;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the tease job tests: the wizard's pages and lists as a user uses them, stored rows, the server's data. */
public abstract class TeaseTestCase extends AppTestCase {

    /**
     * The user has allowed what the screens ask for (location on the map page, camera and sound).
     * The host has no platform geocoder (under Robolectric it waits 15 s for a backend that never
     * answers), so a city search goes straight to the app's web geocoder, the replacement server.
     */
    @Before
    public void setUpDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowGeocoder.setIsPresent(false);
    }

    /** The texts the screen shows, multi-line texts split into lines. */
    protected static List<String> texts(View view) {
        List<String> lines = new ArrayList<>();
        for (String text : visibleTexts(view)) {
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    protected static void next(Activity activity) {
        touch(activity, R.id.next_button_bottom);
    }

    /** The page a wizard's pager shows now. */
    protected static View page(Activity wizard) {
        ViewPager pager = wizard.findViewById(R.id.myviewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** A finger tap on the row of a list that shows this text. */
    protected static void tapRow(View root, String text) {
        waitFor(() -> withText(root, text) != null);
        View row = withText(root, text);
        View list = row;
        while (!(list instanceof ListView)) {
            list = (View) list.getParent();
        }
        int[] at = new int[2], listAt = new int[2];
        row.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        float x = at[0] - listAt[0] + row.getWidth() / 2f, y = at[1] - listAt[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the list performs the click once it has shown the pressed state
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps rows of the wizard's current page. */
    protected static void pick(Activity wizard, String... texts) {
        for (String text : texts) {
            tapRow(page(wizard), text);
        }
    }

    /** Types into the filter field of the wizard's current list page. */
    protected static void filter(Activity wizard, String text) {
        ((EditText) page(wizard).findViewById(R.id.filterEditText)).setText(text);
        waitFor(() -> true);
    }

    /** Whether the list row showing this text is drawn as chosen (white on green). */
    protected static boolean chosen(View page, String text) {
        waitFor(() -> withText(page, text) != null);
        return ((TextView) withText(page, text)).getCurrentTextColor() == Color.WHITE;
    }

    /** Opens an education choice (spinner1 or spinner2) of the personal page and taps a row. */
    protected static void education(Activity wizard, int spinner, String text) {
        touch(page(wizard).findViewById(spinner));
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), text);
    }

    /** Taps the availability button of that day (column 1 morning, 2 afternoon, 3 evening). */
    protected static void tapDayPart(View page, String day, int column) {
        ViewGroup row = (ViewGroup) withText(page, day).getParent();
        touch(((ViewGroup) row.getChildAt(column)).getChildAt(0));
    }

    /** Types a city on the map page and presses the keyboard's Done, as the user searches it. */
    protected static void searchCity(Activity wizard, String city) {
        EditText field = page(wizard).findViewById(R.id.CityEditText);
        field.setText(city);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    protected String str(int id) {
        return app.getString(id);
    }

    /** Rows of a table of the app's database, each as "column=value" pairs. */
    protected List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** What the replacement server answers the logged-on user on a GET of this API path. */
    protected String server(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.releaseJobteaseApiUrl) + path).openConnection();
        c.setRequestProperty("pnct-id", String.valueOf(app.getLoginUserId()));
        c.setRequestProperty("pnct-token", app.getUserToken());
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected JSONArray serverTeases() throws Exception {
        return new JSONArray(server("candidate/teases"));
    }

    /**
     * Where the pitch step (issue 6) hands over when the user has recorded a pitch and taps "use":
     * the video and its thumbnail under the pitch id, the draft's pitch id and URL, and the last
     * check opened with the extras of VideoViewFragment's use button.
     */
    protected SearchTeaseActivity lastCheckWithPitch(int pitchId) throws IOException {
        String video = app.getPitchVideoPath(pitchId), thumbnail = app.getPitchImagePath(pitchId);
        if (!new File(video).exists()) {
            try (InputStream in = getClass().getResourceAsStream("/stubserver/video.mp4");
                 FileOutputStream out = new FileOutputStream(video)) {
                out.write(in.readAllBytes());
            }
        }
        if (!new File(thumbnail).exists()) {
            try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                Bitmap.createBitmap(40, 46, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        app.getTease().setPitchId(pitchId);
        app.getTease().setPitchUrl(video);
        Intent intent = new Intent(app, SearchTeaseActivity.class).putExtra("hasPitch", true)
                .putExtra("pitchId", pitchId).putExtra("isLastCheck", true)
                .putExtra("teaseId", app.getTease().getTeaseId());
        return start(SearchTeaseActivity.class, intent);
    }
}
