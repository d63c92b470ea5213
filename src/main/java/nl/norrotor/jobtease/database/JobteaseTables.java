/*
 * Holds the SQL schema for the app's local SQLite database and the table and column names used to
 * query it. onCreate builds every table on a fresh database and seeds dbinfo with fixed-id rows.
 * onUpgrade drops the same tables by name and then calls onCreate, so any version change discards
 * all stored rows. Both methods get their database from JobteaseDatabaseHelper. The create
 * statements and the drop list must name the same tables for the rebuild to succeed.
 */
package nl.norrotor.jobtease.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobteaseTables {

    /**
     * Only this statement uses if not exists; the others are plain create table and throw if their
     * table is already present.
     */
    private static final String CREATE_DBINFO =
        "create table if not exists dbinfo(_id integer primary key, description text not null);";

    /**
     * Every table names its key column _id, the column name Android's CursorAdapter expects.
     */
    public static final String COLUMN_ID = "_id";

    public static final String TABLE_DBINFO = "dbinfo";

    /**
     * Where _id is declared integer primary key, as here, SQLite treats it as the rowid, so each
     * _id in such a table is unique.
     */
    private static final String CREATE_JOBTYPE =
        "create table job_type(_id integer primary key, description text not null, message text not null, title text not null);";
    private static final String CREATE_JOBSECTOR = "create table job_sector(_id integer primary key, description text not null);";
    private static final String CREATE_JOBFUNCTION = "create table job_function(_id integer primary key, description text not null, sector_id integer not null);";
    private static final String CREATE_JOBSKILLS = "create table job_skills(_id integer primary key, description text not null);";
    private static final String CREATE_USERSKILLS = "create table user_skills(_id integer primary key, description text not null);";
    private static final String CREATE_JOBEDUCATION =
        "create table job_education(_id integer primary key, description text not null);";
    /**
     * function_ids and skill_ids each hold several ids in a single text value, and published and
     * fullyshared are integers because SQLite has no boolean type.
     */
    private static final String CREATE_TEASES = "create table teases(_id integer primary key," +
            "     contracttype_id integer not null," +
            "     published integer not null," +
            "     sector_id integer not null," +
            "     function_ids text not null," +
            "     skill_ids text not null," +
            "     pitch_id integer," +
            "     pitch_url text," +
            "     tease_type text," +
            "     company_email text," +
            "     fullyshared integer not null," +
            "     availables text not null," +
            "    available_note text,"+
            "    company text,"+
            "    code text)";
    private static final String CREATE_VACANCIES = "create table vacancies(_id integer primary key," +
            "     contracttype_id integer not null," +
            "     published integer not null," +
            "     sector_id integer not null," +
            "     function_ids text not null," +
            "     skill_ids text not null," +
            "     minimum_age integer not null," +
            "     highesteducation_id integer not null," +
            "     currenteducation_id integer not null);";
    private static final String CREATE_PITCHES = "create table pitches(_id integer primary key, message TEXT not null, url_video TEXT, url_img TEXT);";
    /**
     * Unlike the other tables, regions and addresses declare _id only as not null rather than as a
     * key, so several rows may share one _id.
     */
    private static final String CREATE_REGIONS = "create table regions(_id INTEGER not null," +
            "     latitude REAL not null," +
            "     longitude REAL not null," +
            "     locality TEXT not null," +
            "     radius INTEGER not null);";

    /**
     * Here latitude and longitude may be null, while regions requires both.
     */
    private static final String CREATE_ADDRESSES = "create table addresses(_id INTEGER not null," +
            "     street TEXT not null," +
            "     house_number TEXT not null," +
            "     zip_code TEXT not null," +
            "     city TEXT not null," +
            "     latitude REAL," +
            "     longitude REAL" +
            ");";


    /**
     * These names must match the literals inside the create statements, because onUpgrade drops
     * tables by these constants while onCreate creates them from the literals; a mismatch leaves a
     * table behind and the next create table on it fails.
     */
    public static final String TABLE_JOBTYPE = "job_type";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_TITLE = "title";
    public static final String TABLE_JOBSECTOR = "job_sector";
    public static final String TABLE_JOBFUNCTION = "job_function";
    public static final String TABLE_JOBSKILLS = "job_skills";
    public static final String TABLE_USERSKILLS = "user_skills";
    public static final String TABLE_JOBEDUCATION = "job_education";
    public static final String TABLE_TEASES = "teases";
    public static final String TABLE_VACANCIES = "vacancies";
    public static final String TABLE_PITCHES = "pitches";
    public static final String COLUMN_URL_VIDEO = "url_video";
    public static final String COLUMN_URL_IMG = "url_img";
    public static final String TABLE_REGIONS = "regions";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String TABLE_ADDRESSES = "addresses";


    /**
     * Unlike pitches, tips requires both url_video and url_img to be non-null.
     */
    private static final String CREATE_TIPS =
            "create table tips(_id integer primary key, message TEXT not null, url_video TEXT not null, url_img TEXT not null);";


    public static final String TABLE_TIPS = "tips";
    private static final String CREATE_NEWPITCH =
            "create table pitch_new(_id integer primary key, url_video text not null);";
    public static final String TABLE_NEWPITCH = "pitch_new";
    private static final String CREATE_PITCHUPLOADS =
            "create table pitch_uploads(_id integer primary key, url_video text not null);";
    public static final String TABLE_PITCHUPLOADS = "pitch_uploads";
    
    /**
     * Runs on a fresh database and again at the end of onUpgrade. SQLiteOpenHelper runs it inside
     * its own transaction, so a failing statement leaves no partial schema. The order of the
     * create statements carries no dependency, since no table declares a foreign key.
     */
    public static void onCreate(SQLiteDatabase database) {

        database.execSQL(CREATE_DBINFO);

        // Seeds fourteen dbinfo rows with ids 0 to 9, 100, 101, 998 and 999, each with an empty
        // description to satisfy not null. Because _id is the primary key, running these inserts a
        // second time against the same table would fail on the first one.
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (0, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (1, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (2, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (3, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (4, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (5, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (6, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (7, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (8, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (9, '')");

        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (100, '')");
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (101, '')");

        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (998, '')");
        //last of all values
        database.execSQL("INSERT INTO dbinfo (_id, description) VALUES (999, '')");

        database.execSQL(CREATE_JOBTYPE);
        database.execSQL(CREATE_JOBSECTOR);
        database.execSQL(CREATE_JOBFUNCTION);
        database.execSQL(CREATE_JOBSKILLS);
        database.execSQL(CREATE_USERSKILLS);
        database.execSQL(CREATE_JOBEDUCATION);

        database.execSQL(CREATE_TEASES);
        database.execSQL(CREATE_VACANCIES);

        database.execSQL(CREATE_PITCHES);
        database.execSQL(CREATE_REGIONS);
        database.execSQL(CREATE_ADDRESSES);

        database.execSQL(CREATE_TIPS);


        database.execSQL(CREATE_NEWPITCH);
        database.execSQL(CREATE_PITCHUPLOADS);

    }

    /**
     * Uses both version numbers only in the log message. Whatever the step, each of the fifteen
     * tables is dropped, so all teases, vacancies, pitches and other rows are lost.
     */
    public static void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.w(JobteaseTables.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // IF EXISTS keeps each drop from failing when that table is absent from the old database.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DBINFO);

        database.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBTYPE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBSECTOR);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBFUNCTION);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBSKILLS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USERSKILLS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBEDUCATION);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TEASES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_VACANCIES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PITCHES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REGIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESSES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TIPS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWPITCH);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PITCHUPLOADS);

        // Rebuilding works only because every table onCreate makes was dropped above, so a table
        // added to onCreate must also be added to this drop list.
        onCreate(database);

    }

}
