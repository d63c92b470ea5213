package nl.norrotor.jobtease.jobs;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.robolectric.util.ReflectionHelpers;

import nl.norrotor.jobtease.AppTestCase;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;

/** Helpers of the account and home job tests: shown bitmaps, dbinfo rows, a new start of the app. */
public abstract class JobTestCase extends AppTestCase {

    /** True when the image view shows a decoded bitmap. */
    protected static boolean showsBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** The text the app keeps in the dbinfo row with this id. */
    protected String dbinfo(int id) {
        try (Cursor cursor = app.getContentResolver().query(JobteaseContentProvider.DBINFO_URI,
                new String[]{"description"}, "_id=" + id, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * A new start of the app's process: a new ApplicationController on the same base context (so
     * the same database and files), created as Android creates it.
     */
    protected ApplicationController restartApp() {
        ApplicationController fresh = new ApplicationController();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        fresh.onCreate();
        return fresh;
    }
}
