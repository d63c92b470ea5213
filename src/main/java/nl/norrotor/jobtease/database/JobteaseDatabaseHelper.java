/*
 * Opens the jobtease.db SQLite file through SQLiteOpenHelper and hands table creation and version
 * upgrades to JobteaseTables, which holds every schema statement.
 */
package nl.norrotor.jobtease.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JobteaseDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jobtease.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * wipes and rebuilds every table.
     */
    private static final int DATABASE_VERSION = 63;

    public JobteaseDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        JobteaseTables.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        JobteaseTables.onUpgrade(db, oldVersion, newVersion);
    }

}
