/*
 * Loads a JSON array of list entries into the content-provider table named by the Uri passed to
 * execute. Each entry has an id and a name, plus extra fields for job types and job functions. For
 * a new user or the job-skills table, the task replaces the table: rows are gathered in chunks of
 * 250, the table is emptied just before the first bulkInsert, and each chunk is inserted in turn.
 * Otherwise each entry is updated by its _id and inserted when no row matched. On success
 * setUpdated stamps the current time on this list's info row and in ApplicationController, and
 * onPostExecute reports the outcome with the list id.
 */
package nl.norrotor.jobtease.util.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDBListTableTask extends AsyncTask<Uri, Void, Boolean> {
    private static final String TAG = UpdateDBListTableTask.class.getSimpleName();
    private Context mContext;
    private boolean mNewUser;
    /**
     * Identifies the list both in the info table row touched by setUpdated and in the listener
     * callback.
     */
    private int mId;
    /**
     * Must be non-null; each element must hold an integer id and a string name, or the task stops
     * with false.
     */
    private JSONArray mResponse;
    UpdateDBListTableTaskEventListener mListener;

    public interface UpdateDBListTableTaskEventListener {
        void onUpdateDBListTableTaskFinish(Boolean ok, int table);
    }

    public UpdateDBListTableTask(Context context, boolean newUser, int id, JSONArray response, UpdateDBListTableTaskEventListener listener) {
        this.mContext = context;
        this.mNewUser = newUser;
        this.mId = id;
        this.mResponse = response;
        this.mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        // The Uri cases below are compared with ==, so only the exact constant instances from
        // JobteaseContentProvider select the job type, job function and skills handling.
        Uri contentUri = params[0];
        String table = contentUri.getLastPathSegment();
        ContentValues[] bulkContentValues;
        JobteaseUtil.log(TAG, "doInBackground", table);

        int CHUNK_SIZE = 250;

        // The first buffer is sized min(length, 250); a response of 40 entries fills one 40-slot
        // array that the final bulkInsert writes.
        if (mResponse.length() > CHUNK_SIZE) {
            bulkContentValues = new ContentValues[CHUNK_SIZE];
        } else {
            bulkContentValues = new ContentValues[mResponse.length()];
        }

        int chunkCounter = 0;
        boolean deleted = false;
        for (int i = 0; i < mResponse.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) mResponse.get(i);
                ContentValues newValues = new ContentValues();
                newValues.put("description", jsonObject.getString("name"));
                if (contentUri == JobteaseContentProvider.JOBTYPE_URI) {
                    newValues.put("message", jsonObject.getString("message"));
                    newValues.put("title", jsonObject.getString("title"));
                } else if (contentUri == JobteaseContentProvider.JOBFUNCTION_URI) {
                    newValues.put("sector_id", jsonObject.getInt("sector_id"));
                }
                int id = jsonObject.getInt("id");

                if (mNewUser || contentUri == JobteaseContentProvider.JOBSKILLS_URI) {
                    // Prepare for bulk insert
                    newValues.put("_id", id);
                    bulkContentValues[chunkCounter] = newValues;
                    chunkCounter++;
                    if (chunkCounter == CHUNK_SIZE) {
                        chunkCounter = 0;
                        // The delete waits until a full chunk is ready, so a JSON error in the
                        // first 250 entries leaves the old rows in place, while a later error
                        // leaves only the chunks already written.
                        if (!deleted) {
                            // Empty table before the first bulkinsert
                            mContext.getContentResolver().delete(contentUri, null, null);
                            deleted = true;
                        }
                        int iBulkResult = mContext.getContentResolver().bulkInsert(contentUri, bulkContentValues);
                        if (iBulkResult < 0) {
                            JobteaseUtil.log(TAG, "table", table + " no rows inserted");
                            return false;
                        }
                        JobteaseUtil.log(TAG, "table", table + " " + String.valueOf(iBulkResult) + " rows inserted");
                        // The next buffer holds exactly the remaining entries: for 600 entries the
                        // flushes at i=249 and i=499 allocate 250 and then 600-1-499=100 slots.
                        // When the length is a multiple of 250, the last allocation has zero slots
                        // and the final bulkInsert gets an empty array.
                        if (mResponse.length() > (i + CHUNK_SIZE)) {
                            bulkContentValues = new ContentValues[CHUNK_SIZE];
                        } else {
                            bulkContentValues = new ContentValues[mResponse.length() - 1 - i];
                        }
                    }
                } else {
                    // Update normal if no bulk insert
                    int update = mContext.getContentResolver().update(contentUri, newValues, "_id=" + id, null);
                    if (update < 1) {
                        newValues.put("_id", id);
                        mContext.getContentResolver().insert(contentUri, newValues);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                JobteaseUtil.log(TAG, "table", table + " error reading json");
                return false;
            }
        }
        // After the loop the buffer holds the partial last chunk, or every row when there were 250
        // or fewer.
        if (mNewUser || contentUri == JobteaseContentProvider.JOBSKILLS_URI) {
            // An empty response skips both the delete and the insert, so existing rows stay, yet
            // the update time is still stamped.
            if (mResponse.length() > 0) {
                if (!deleted) {
                    // Empty table before the first bulkinsert
                    mContext.getContentResolver().delete(contentUri, null, null);
                }
                int iBulkResult = mContext.getContentResolver().bulkInsert(contentUri, bulkContentValues);
                if (iBulkResult < 0) {
                    JobteaseUtil.log(TAG, "table", table + " no rows inserted");
                    return false;
                }
                JobteaseUtil.log(TAG, "table", table + " " + String.valueOf(iBulkResult) + " rows inserted");
            } else {
                JobteaseUtil.log(TAG, "table", table + " no update required");
            }
        } else {
            // In update mode the logged count is the number of entries processed, not the number
            // of rows changed.
            JobteaseUtil.log(TAG, "table", table + " " + mResponse.length() + " rows updated");
        }
        setUpdated();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        JobteaseUtil.log(TAG, "onPostExecute", mId + "_" + ok.toString());

        if (mListener != null) {
            mListener.onUpdateDBListTableTaskFinish(ok, mId);
        }
        // References are dropped after reporting, so the finished task keeps no context, data or
        // listener alive.
        mContext = null;
        mResponse = null;
        mListener = null;
        cancel(true);
    }

    private void setUpdated() {
        // Uses the device's default locale and time zone; the same string goes to the provider and
        // to the controller.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastUpdate = df.format(new Date());
        JobteaseUtil.log(TAG, "setUpdated", mId + "_" + lastUpdate);
        ContentValues newValues = new ContentValues();
        newValues.put("description", lastUpdate);
        int update = mContext.getContentResolver().update(JobteaseContentProvider.DBINFO_URI,
                newValues,
                BaseColumns._ID + " = " + mId,
                null);
        // The controller copy changes only when exactly one info row matched mId, which keeps the
        // two in step.
        if (update == 1) {
            ApplicationController controller = ApplicationController.getInstance();
            controller.setLastUpdate(mId, lastUpdate);
        }
    }
}
