/*
 * Serves the app's SQLite tables through content URIs under one authority. A static UriMatcher
 * turns each URI into an id, and each method's switch maps that id to a table name. Row and
 * prefix-filter URIs also get an extra WHERE clause, built inline or by idQuery and filterQuery.
 * query reads from the helper's readable database, while insert, bulkInsert, update and delete
 * write through its writable one. The data methods all use the JobteaseDatabaseHelper created in
 * onCreate, so onCreate must run before any request. query registers the request URI on its
 * cursor, and completed writes call notifyChange on the URI they received, so observing cursors
 * can reload.
 */
package nl.norrotor.jobtease.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

import nl.norrotor.jobtease.database.JobteaseDatabaseHelper;

public class JobteaseContentProvider extends ContentProvider
{

	// /////////////////////////////
	// Inits
	// ==============================
	private JobteaseDatabaseHelper database;
	/**
	 * The public URIs, the matcher routes and the URIs that insert returns are all built from this
	 * one constant, which keeps them consistent with each other.
	 */
	private static final String AUTHORITY = "nl.norrotor.jobtease.contentprovider";

	// Paths
	private static final String DBINFO_PATH		= "dbinfo";
	private static final String JOBTYPES_PATH	= "jobtypes";
	private static final String JOBSECTORS_PATH	= "jobsectors";
	private static final String JOBFUNCTIONS_PATH	= "jobfunctions";
	private static final String JOBSKILLS_PATH	= "jobskills";
	private static final String JOBEDUCATIONS_PATH	= "jobeducations";
	private static final String USERSKILLS_PATH	= "userskills";
	private static final String TEASES_PATH			= "teases";
	private static final String REGIONS_PATH			= "regions";
	private static final String TIPS_PATH			= "tips";
	private static final String VACANCIES_PATH	= "vacancies";
	private static final String PITCHES_PATH	= "pitches";
	private static final String NEWPITCH_PATH	= "pitchnew";
	private static final String ADDRESSES_PATH	= "addresses";
	private static final String PITCHUPLOADS_PATH = "pitchuploads";

	// Matcher ids
	private static final int DBINFO				= 1;
	/**
	 * Most resources use a multiple of ten as the collection id, that value plus one for a single
	 * row and plus two for a prefix filter; DBINFO uses 1 and 2 instead.
	 */
	private static final int DBINFO_ID			= 2;
	private static final int JOBTYPES			= 10;
	private static final int JOBTYPE_ID			= 11;
	private static final int JOBTYPE_FILTER = 12;
	private static final int JOBSECTORS			= 20;
	private static final int JOBSECTOR_ID		= 21;
	private static final int JOBSECTOR_FILTER = 22;
	private static final int JOBFUNCTIONS		= 30;
	private static final int JOBFUNCTION_ID		= 31;
	private static final int JOBFUNCTION_FILTER = 32;
	private static final int JOBSKILLS			= 40;
	private static final int JOBSKILL_ID		= 41;
	private static final int JOBSKILLS_FILTER = 42;
	private static final int JOBEDUCATIONS		= 50;
	private static final int JOBEDUCATION_ID		= 51;
	private static final int USERSKILLS			= 60;
	private static final int USERSKILL_ID		= 61;
	private static final int TEASES			= 70;
	private static final int TEASE_ID		= 71;
	private static final int TEASES_FILTER = 72;
	private static final int REGIONS	= 80;
	private static final int REGION_ID		= 81;
	private static final int TIPS		= 90;
	private static final int TIP_ID		= 91;
	private static final int VACANCIES	= 120;
	private static final int VACANCY_ID	= 121;
	private static final int VACANCIES_FILTER = 122;
	private static final int PITCHES	= 110;
	private static final int PITCH_ID	= 111;
	private static final int NEWPITCH	= 100;
	private static final int PITCHUPLOADS	= 140;
	private static final int PITCHUPLOAD_ID	= 141;
	private static final int ADDRESSES	= 130;
	private static final int ADDRESS_ID	= 131;

	// Uris
	public static final Uri DBINFO_URI			= Uri.parse("content://" + AUTHORITY + "/" + DBINFO_PATH);
	public static final Uri JOBTYPE_URI			= Uri.parse("content://" + AUTHORITY + "/" + JOBTYPES_PATH);
	public static final Uri JOBTYPE_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + JOBTYPES_PATH + "/filter");
	public static final Uri JOBSECTOR_URI		= Uri.parse("content://" + AUTHORITY + "/" + JOBSECTORS_PATH);
	public static final Uri JOBSECTOR_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + JOBSECTORS_PATH + "/filter");
	public static final Uri JOBFUNCTION_URI		= Uri.parse("content://" + AUTHORITY + "/" + JOBFUNCTIONS_PATH);
	public static final Uri JOBFUNCTION_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + JOBFUNCTIONS_PATH + "/filter");
	public static final Uri JOBSKILLS_URI		= Uri.parse("content://" + AUTHORITY + "/" + JOBSKILLS_PATH);
	public static final Uri JOBSKILLS_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + JOBSKILLS_PATH + "/filter");
	public static final Uri USERSKILLS_URI		= Uri.parse("content://" + AUTHORITY + "/" + USERSKILLS_PATH);
	public static final Uri JOBEDUCATION_URI	= Uri.parse("content://" + AUTHORITY + "/" + JOBEDUCATIONS_PATH);
	public static final Uri TEASES_URI			= Uri.parse("content://" + AUTHORITY + "/" + TEASES_PATH);
	public static final Uri TEASES_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + TEASES_PATH + "/filter");
	public static final Uri VACANCIES_URI		= Uri.parse("content://" + AUTHORITY + "/" + VACANCIES_PATH);
	public static final Uri VACANCIES_FILTER_URI= Uri.parse("content://" + AUTHORITY + "/" + VACANCIES_PATH + "/filter");
	public static final Uri PITCHES_URI			= Uri.parse("content://" + AUTHORITY + "/" + PITCHES_PATH);
	public static final Uri REGIONS_URI		= Uri.parse("content://" + AUTHORITY + "/" + REGIONS_PATH);
	public static final Uri ADDRESSES_URI		= Uri.parse("content://" + AUTHORITY + "/" + ADDRESSES_PATH);
	public static final Uri TIPS_URI		= Uri.parse("content://" + AUTHORITY + "/" + TIPS_PATH);
	public static final Uri NEWPITCH_URI			= Uri.parse("content://" + AUTHORITY + "/" + NEWPITCH_PATH);
	public static final Uri PITCHUPLOADS_URI			= Uri.parse("content://" + AUTHORITY + "/" + PITCHUPLOADS_PATH);

	// uri matchers
	public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// '#' matches only a numeric segment and '*' matches any one segment. So 'jobtypes/abc'
		// matches no route, and 'jobtypes/filter' with nothing after it matches no route either,
		// since 'filter' is not numeric.
		sURIMatcher.addURI(AUTHORITY, DBINFO_PATH,				DBINFO);
		sURIMatcher.addURI(AUTHORITY, DBINFO_PATH + "/#",		DBINFO_ID);
		sURIMatcher.addURI(AUTHORITY, JOBTYPES_PATH,			JOBTYPES);
		sURIMatcher.addURI(AUTHORITY, JOBTYPES_PATH + "/filter/*",	JOBTYPE_FILTER);
		sURIMatcher.addURI(AUTHORITY, JOBTYPES_PATH + "/#",		JOBTYPE_ID);
		sURIMatcher.addURI(AUTHORITY, JOBSECTORS_PATH,			JOBSECTORS);
		sURIMatcher.addURI(AUTHORITY, JOBSECTORS_PATH + "/filter/*",	JOBSECTOR_FILTER);
		sURIMatcher.addURI(AUTHORITY, JOBSECTORS_PATH + "/#",	JOBSECTOR_ID);
		sURIMatcher.addURI(AUTHORITY, JOBFUNCTIONS_PATH,		JOBFUNCTIONS);
		sURIMatcher.addURI(AUTHORITY, JOBFUNCTIONS_PATH + "/filter/*",	JOBFUNCTION_FILTER);
		sURIMatcher.addURI(AUTHORITY, JOBFUNCTIONS_PATH + "/#",	JOBFUNCTION_ID);
		sURIMatcher.addURI(AUTHORITY, JOBSKILLS_PATH,			JOBSKILLS);
		sURIMatcher.addURI(AUTHORITY, JOBSKILLS_PATH + "/filter/*",	JOBSKILLS_FILTER);
		sURIMatcher.addURI(AUTHORITY, JOBSKILLS_PATH + "/#",	JOBSKILL_ID);
		sURIMatcher.addURI(AUTHORITY, USERSKILLS_PATH,			USERSKILLS);
		sURIMatcher.addURI(AUTHORITY, USERSKILLS_PATH + "/#",	USERSKILL_ID);
		sURIMatcher.addURI(AUTHORITY, JOBEDUCATIONS_PATH,		JOBEDUCATIONS);
		sURIMatcher.addURI(AUTHORITY, JOBEDUCATIONS_PATH + "/#",	JOBEDUCATION_ID);
		sURIMatcher.addURI(AUTHORITY, TEASES_PATH,		TEASES);
		sURIMatcher.addURI(AUTHORITY, TEASES_PATH + "/filter/*",		TEASES_FILTER);
		sURIMatcher.addURI(AUTHORITY, TEASES_PATH + "/#",			TEASE_ID);
		sURIMatcher.addURI(AUTHORITY, VACANCIES_PATH,	VACANCIES);
		sURIMatcher.addURI(AUTHORITY, VACANCIES_PATH + "/filter/*",	VACANCIES_FILTER);
		sURIMatcher.addURI(AUTHORITY, VACANCIES_PATH + "/#",	VACANCY_ID);
		sURIMatcher.addURI(AUTHORITY, PITCHES_PATH,		PITCHES);
		sURIMatcher.addURI(AUTHORITY, PITCHES_PATH + "/#",		PITCH_ID);
		sURIMatcher.addURI(AUTHORITY, REGIONS_PATH,			REGIONS);
		sURIMatcher.addURI(AUTHORITY, REGIONS_PATH + "/#",		REGION_ID);

		sURIMatcher.addURI(AUTHORITY, ADDRESSES_PATH,			ADDRESSES);
		sURIMatcher.addURI(AUTHORITY, ADDRESSES_PATH + "/#",	ADDRESS_ID);
		sURIMatcher.addURI(AUTHORITY, TIPS_PATH,		TIPS);
		sURIMatcher.addURI(AUTHORITY, TIPS_PATH + "/#",			TIP_ID);
		// Registered without an id route, so only the whole pitch_new table can be addressed
		// through it.
		sURIMatcher.addURI(AUTHORITY, NEWPITCH_PATH,		NEWPITCH);
		sURIMatcher.addURI(AUTHORITY, PITCHUPLOADS_PATH,		PITCHUPLOADS);
		sURIMatcher.addURI(AUTHORITY, PITCHUPLOADS_PATH + "/#",	PITCHUPLOAD_ID);
	}


	@Override
	public boolean onCreate() {
		// Only the helper is built here; each request asks it for a readable or writable database
		// at the time it runs.
		database = new JobteaseDatabaseHelper(getContext()); //Open new database
		return false;
	}

	// Query with id
	private SQLiteQueryBuilder idQuery(String table, Uri uri){
		// Restricts a fresh builder to one row of the given table. The id is the URI's last
		// segment, which the '/#' routes guarantee to be digits, so '.../regions/12' gives WHERE
		// _id=12.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);	//Set table
		queryBuilder.appendWhere("_id=" + uri.getLastPathSegment()); //Select one ID
		return queryBuilder;
	}
	// Query with filter
	private SQLiteQueryBuilder filterQuery(String table, Uri uri){
		// Builds a prefix search on a fresh builder. The last path segment plus '%' becomes the
		// LIKE pattern, so '.../jobskills/filter/Java' on job_skills gives description LIKE
		// 'Java%'.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);	//Set table
		if (table == "vacancies") //Vacancies must filter with function_ids
			queryBuilder.appendWhere("function_ids LIKE "); //Starts with filtertext
		else if (table == "teases") //Teases must filter with tease_type
			queryBuilder.appendWhere("tease_type LIKE "); //Starts with filtertext
		else
			queryBuilder.appendWhere("description LIKE "); //Starts with filtertext
		// appendWhereEscapeString puts the pattern in single quotes and doubles any quote inside
		// it, so the search text stays one string literal after the LIKE.
		queryBuilder.appendWhereEscapeString(uri.getLastPathSegment() + "%");
		return queryBuilder;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		// A URI outside the matcher yields NO_MATCH, which no case handles, so it reaches the
		// default branch and throws.
		int uriType = sURIMatcher.match(uri);
		// Only the plain table cases configure this builder; the id and filter cases replace it
		// with the one returned by idQuery or filterQuery.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table; //Table name

		switch(uriType)
		{
			// Basic selects: Select table
			case DBINFO:
				table = "dbinfo";
				queryBuilder.setTables(table);
			break;
			case JOBTYPES:
				table = "job_type";
				queryBuilder.setTables(table);
			break;
			case JOBSECTORS:
				table = "job_sector";
				queryBuilder.setTables(table);
			break;
			case JOBFUNCTIONS:
				table = "job_function";
				queryBuilder.setTables(table);
			break;
			case JOBSKILLS:
				table = "job_skills";
				queryBuilder.setTables(table);
			break;
			case JOBEDUCATIONS:
				table = "job_education";
				queryBuilder.setTables(table);
			break;
			case USERSKILLS:
				table = "user_skills";
				queryBuilder.setTables(table);
			break;
			case TEASES:
				table = "teases";
				queryBuilder.setTables(table);
			break;
			case REGIONS:
				table = "regions";
				queryBuilder.setTables(table);
			break;
			case TIPS:
				table = "tips";
				queryBuilder.setTables(table);
			break;
			case VACANCIES:
				table = "vacancies";
				queryBuilder.setTables(table);
			break;
			case PITCHES:
				table = "pitches";
				queryBuilder.setTables(table);
			break;
			case NEWPITCH:
				table = "pitch_new";
				queryBuilder.setTables(table);
			break;
			case PITCHUPLOADS:
				table = "pitch_uploads";
				queryBuilder.setTables(table);
			break;
			case ADDRESSES:
				table = "addresses";
				queryBuilder.setTables(table);
			break;
			/////////
			//Query functions
			case DBINFO_ID:
				table = "dbinfo";
				queryBuilder = idQuery(table, uri);
			break;
			case JOBTYPE_ID:
				table = "job_type";
				queryBuilder = idQuery(table, uri);
			break;
			case JOBSECTOR_ID:
				table = "job_sector";
				queryBuilder = idQuery(table, uri);
			break;
			case JOBFUNCTION_ID:
				table = "job_function";
				queryBuilder = idQuery(table, uri);
			break;
			case JOBSKILL_ID:
				table = "job_skills";
				queryBuilder = idQuery(table, uri);
			break;
			case JOBEDUCATION_ID:
				table = "job_education";
				queryBuilder = idQuery(table, uri);
			break;
			case TEASE_ID:
				table = "teases";
				queryBuilder = idQuery(table, uri);
			break;
			case REGION_ID:
				table = "regions";
				queryBuilder = idQuery(table, uri);
			break;
			case TIP_ID:
				table = "tips";
				queryBuilder = idQuery(table, uri);
			break;
			case VACANCY_ID:
				table = "vacancies";
				queryBuilder = idQuery(table, uri);
			break;
			case PITCH_ID:
				table = "pitches";
				queryBuilder = idQuery(table, uri);
			break;
			case ADDRESS_ID:
				table = "addresses";
				queryBuilder = idQuery(table, uri);
			break;

			//Filter functions
			case JOBTYPE_FILTER:
				table = "job_type";
				queryBuilder = filterQuery(table, uri);
			break;
			case JOBSECTOR_FILTER:
				table = "job_sector";
				queryBuilder = filterQuery(table, uri);
			break;
			case JOBFUNCTION_FILTER:
				table = "job_function";
				queryBuilder = filterQuery(table, uri);
			break;
			case JOBSKILLS_FILTER:
				table = "job_skills";
				queryBuilder = filterQuery(table, uri);
			break;
			case TEASES_FILTER:
				table = "teases";
				queryBuilder = filterQuery(table, uri);
			break;
			case VACANCIES_FILTER:
				table = "vacancies";
				queryBuilder = filterQuery(table, uri);
			break;

			// Also reached for routes the matcher knows but this switch lists no case for, such as
			// USERSKILL_ID and PITCHUPLOAD_ID.
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Projection, selection, selectionArgs and sortOrder pass straight through, with no GROUP
		// BY or HAVING. For id and filter URIs, SQLiteQueryBuilder joins the caller's selection to
		// the appended clause with AND.
		SQLiteDatabase db = database.getReadableDatabase(); //Use readable database
		//Execute query
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) { return null; }



	// /////////////////////////////
	// Bulk Insert
	// ==============================
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values){
		// Only the five lookup tables accept bulk data. Any other URI, including their row and
		// filter URIs, returns -1 without opening the database.
		int uriType = sURIMatcher.match(uri);
		switch(uriType) {
			case JOBTYPES:
				return bulkInsertToTable(uri, "job_type", values);
			case JOBSECTORS:
				return bulkInsertToTable(uri, "job_sector", values);
			case JOBFUNCTIONS:
				return bulkInsertToTable(uri, "job_function", values);
			case JOBSKILLS:
				return bulkInsertToTable(uri, "job_skills", values);
			case JOBEDUCATIONS:
				return bulkInsertToTable(uri, "job_education", values);
		}
		return -1;
	}


	//Inserts bulk data
	private int bulkInsertToTable(Uri uri, String table, ContentValues[] values)
	{
		//Open database
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// All rows go in one transaction. If insertOrThrow throws, setTransactionSuccessful is
		// skipped, and endTransaction in the finally block rolls back every row inserted so far,
		// so the table gets all rows or none.
		sqlDB.beginTransaction();

		try {
			for (ContentValues cv : values) {
				long newID = sqlDB.insertOrThrow(table, null, cv);
				// insertOrThrow returns the new rowid. A value of zero or less is treated as a
				// failure too and rolls the whole batch back in the same way.
				if (newID <= 0) {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			sqlDB.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			// With an empty array the loop does nothing; the empty transaction still commits,
			// listeners are still notified and 0 is returned.
			return values.length;
		} finally {
			sqlDB.endTransaction();
		}
	}


	// /////////////////////////////
	// Insert
	// ==============================
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Every case here is a whole-table route; a row or filter URI falls to the default branch
		// and throws.
		int uriType = sURIMatcher.match(uri);
		long id = 0;
		String path;
		SQLiteDatabase sqlDB = database.getWritableDatabase();

		//Insert query depending on table
		switch(uriType) {
			case JOBTYPES:
				// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that -1
				// ends up in the returned URI.
				id = sqlDB.insert("job_type", null, values);
				path = JOBTYPES_PATH;
			break;
			case JOBSECTORS:
				id = sqlDB.insert("job_sector", null, values);
				path = JOBSECTORS_PATH;
			break;
			case JOBFUNCTIONS:
				id = sqlDB.insert("job_function", null, values);
				path = JOBFUNCTIONS_PATH;
			break;
			case JOBSKILLS:
				id = sqlDB.insert("job_skills", null, values);
				path = JOBSKILLS_PATH;
			break;
			case USERSKILLS:
				id = sqlDB.insert("user_skills", null, values);
				path = USERSKILLS_PATH;
			break;
			case JOBEDUCATIONS:
				id = sqlDB.insert("job_education", null, values);
				path = JOBEDUCATIONS_PATH;
			break;
			case TEASES:
				id = sqlDB.insert("teases", null, values);
				path = TEASES_PATH;
			break;
			case REGIONS:
				id = sqlDB.insert("regions", null, values);
				path = REGIONS_PATH;
			break;
			case TIPS:
				id = sqlDB.insert("tips", null, values);
				path = TIPS_PATH;
			break;
			case VACANCIES:
				id = sqlDB.insert("vacancies", null, values);
				path = VACANCIES_PATH;
			break;
			case NEWPITCH:
				id = sqlDB.insert("pitch_new", null, values);
				path = NEWPITCH_PATH;
			break;
			case PITCHES:
				id = sqlDB.insert("pitches", null, values);
				path = PITCHES_PATH;
			break;
			case PITCHUPLOADS:
				id = sqlDB.insert("pitch_uploads", null, values);
				path = PITCHUPLOADS_PATH;
			break;
			case ADDRESSES:
				id = sqlDB.insert("addresses", null, values);
				path = ADDRESSES_PATH;
			break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The notification uses the collection URI the caller passed, not the URI of the new row
		// built below.
		getContext().getContentResolver().notifyChange(uri, null); //Notify receiver that data changed
		return Uri.parse("content://" + AUTHORITY + "/" + path + "/" + id);
	}


	// /////////////////////////////
	// Delete
	// ==============================
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		// Read for every URI but used only by the single-row cases, where the '/#' route
		// guarantees it is numeric.
		String id = uri.getLastPathSegment(); //ID of record
		int rowsDeleted = 0;
		SQLiteDatabase sqlDB = database.getWritableDatabase();

		switch(uriType)
		{	//Query based on uri type
			// The collection cases pass the caller's selection and arguments straight to
			// SQLiteDatabase.delete, where a null selection removes every row of the table.
			case JOBTYPES:
				rowsDeleted = sqlDB.delete("job_type", selection, selectionArgs);
			break;
			case JOBSECTORS: //All sectors
				rowsDeleted = sqlDB.delete("job_sector", selection, selectionArgs);
			break;
			case JOBFUNCTIONS:
				rowsDeleted = sqlDB.delete("job_function", selection, selectionArgs);
			break;
			case JOBSKILLS:
				rowsDeleted = sqlDB.delete("job_skills", selection, selectionArgs);
			break;
			case USERSKILLS:
				rowsDeleted = sqlDB.delete("user_skills", selection, selectionArgs);
			break;
			case JOBEDUCATIONS:
				rowsDeleted = sqlDB.delete("job_education", selection, selectionArgs);
			break;
			case TEASES:
				rowsDeleted = sqlDB.delete("teases", selection, selectionArgs);
			break;
			case REGIONS:
				rowsDeleted = sqlDB.delete("regions", selection, selectionArgs);
			break;
			case ADDRESSES:
				rowsDeleted = sqlDB.delete("addresses", selection, selectionArgs);
			break;
			case TIPS:
				rowsDeleted = sqlDB.delete("tips", selection, selectionArgs);
			break;
			case VACANCIES:
				rowsDeleted = sqlDB.delete("vacancies", selection, selectionArgs);
			break;
			case NEWPITCH:
				rowsDeleted = sqlDB.delete("pitch_new", selection, selectionArgs);
			break;
			case PITCHES:
				rowsDeleted = sqlDB.delete("pitches", selection, selectionArgs);
			break;
			case PITCHUPLOADS:
				rowsDeleted = sqlDB.delete("pitch_uploads", selection, selectionArgs);
			break;
			//One item should be deleted
			case JOBTYPE_ID:
				// The single-row cases ignore the caller's selection and arguments.
				// '.../vacancies/4' deletes WHERE _id=4, and returns 0 when no such row exists.
				rowsDeleted = sqlDB.delete("job_type", "_id=" + id, null);
			break;
			case USERSKILL_ID:
				rowsDeleted = sqlDB.delete("user_skills", "_id=" + id, null);
			break;
			case TEASE_ID:
				rowsDeleted = sqlDB.delete("teases", "_id=" + id, null);
			break;
			case REGION_ID:
				rowsDeleted = sqlDB.delete("regions", "_id=" + id, null);
			break;
			case ADDRESS_ID:
				rowsDeleted = sqlDB.delete("addresses", "_id=" + id, null);
			break;
			case TIP_ID:
				rowsDeleted = sqlDB.delete("tips", "_id=" + id, null);
			break;
			case VACANCY_ID:
				rowsDeleted = sqlDB.delete("vacancies", "_id=" + id, null);
			break;
			case PITCH_ID:
				rowsDeleted = sqlDB.delete("pitches", "_id=" + id, null);
			break;
			case PITCHUPLOAD_ID:
				rowsDeleted = sqlDB.delete("pitch_uploads", "_id=" + id, null);
			break;

			// Besides unknown URIs, this branch also gets dbinfo, the filter routes and the row
			// routes this switch does not list, such as sector, function, skill and education ids.
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri); //When unknown
		}
		//Notify receiver that data changed
		getContext().getContentResolver().notifyChange(uri, null);
		// Listeners are notified even when nothing was deleted; the count comes straight from
		// SQLiteDatabase.delete.
		return rowsDeleted;
	}


	// /////////////////////////////
	// Update
	// ==============================
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// JOBTYPE_ID is the only single-row route this method handles; other row routes and all
		// filter routes throw in the default branch.
		int uriType = sURIMatcher.match(uri);
		int rowsUpdated = 0;
		SQLiteDatabase sqlDB = database.getWritableDatabase();

		// The collection cases pass the caller's selection and arguments through unchanged, so a
		// null selection updates every row in the table.
		switch (uriType) {
			case DBINFO: //Dbinfo
				rowsUpdated = sqlDB.update("dbinfo", values, selection, selectionArgs);
			break;
			case JOBTYPES: //All types
				rowsUpdated = sqlDB.update("job_type", values, selection, selectionArgs);
			break;
			case JOBTYPE_ID: //One type
				// The id comes from the '/#' route, so it is numeric. TextUtils.isEmpty treats
				// both null and an empty string as no extra selection.
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("job_type", values, "_id=" + id, null);
				} else {
					// The caller's selection is appended after the id, e.g. ".../jobtypes/3" with
					// "active=?" gives "_id=3 and (active=?)".
					rowsUpdated = sqlDB.update("job_type", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
				}
			break;
			case JOBSECTORS: //All sectors
				rowsUpdated = sqlDB.update("job_sector", values, selection, selectionArgs);
			break;
			case JOBFUNCTIONS:
				rowsUpdated = sqlDB.update("job_function", values, selection, selectionArgs);
			break;
			case JOBSKILLS:
				rowsUpdated = sqlDB.update("job_skills", values, selection, selectionArgs);
			break;
			case USERSKILLS:
				rowsUpdated = sqlDB.update("user_skills", values, selection, selectionArgs);
			break;
			case JOBEDUCATIONS:
				rowsUpdated = sqlDB.update("job_education", values, selection, selectionArgs);
			break;
			case TEASES:
				rowsUpdated = sqlDB.update("teases", values, selection, selectionArgs);
			break;
			case REGIONS:
				rowsUpdated = sqlDB.update("regions", values, selection, selectionArgs);
			break;
			case PITCHES:
				rowsUpdated = sqlDB.update("pitches", values, selection, selectionArgs);
			break;
			case ADDRESSES:
				rowsUpdated = sqlDB.update("addresses", values, selection, selectionArgs);
			break;
			case VACANCIES: //All vacancies
				rowsUpdated = sqlDB.update("vacancies", values, selection, selectionArgs);
			break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Listeners are notified with the URI the caller passed, including when zero rows matched.
		getContext().getContentResolver().notifyChange(uri, null); //Notify receiver that data changes
		return rowsUpdated; //Return number of updated rows
	}

	/**
	 * Accepts only projections built from 'description' and '_id'. A null projection passes, and
	 * duplicates collapse in the sets, so {'_id', '_id'} passes while {'_id', 'name'} throws
	 * IllegalArgumentException.
	 */
	private void checkColumns(String[] projection, String tablename) {
		String[] available = {
				"description",
				"_id"
		};
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
			// Check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
