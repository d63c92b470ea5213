/*
 * Refreshes five lookup tables in the content provider, one after another, on the background
 * thread. Each table either comes from the local functions.txt file or from a Volley JSON array
 * request. The loop then spins on mTableUpdateIsFinished until the response callback, the error
 * callback or a skip path sets it, so each table finishes before the next one starts.
 * updateDatabase maps the table's array index to a content URI, writes the rows through
 * updateListSet and stamps the time through setUpdated. Any failure clears mSuccessful, which
 * doInBackground returns and onPostExecute passes to the listener.
 */
package nl.norrotor.jobtease.util.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.MyJsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTablesTask extends AsyncTask<String,Void,Boolean> {
	private static final String TAG = UpdateTablesTask.class.getSimpleName();

	private Context mContext;

	// set from the request callbacks while the background thread waits on it
	private volatile boolean mTableUpdateIsFinished;

	private final int mUpdateCount = 4;
	private boolean mNewUser = false;
	private boolean mSuccessful = true;

	private static final int SECONDS = 1;
	private static final int TIMEOUT_IN_MILLISEC = SECONDS * 10000;

	public interface UpdateTablesTaskEventListener {
		void onUpdateTablesTaskFinish(Boolean successIndicator);
	}

	private UpdateTablesTaskEventListener mListener;

	/**
	 * A true newUser makes every table be replaced wholesale and requested without the timestamp;
	 * false makes rows be merged one by one.
	 */
	public UpdateTablesTask(Context context, UpdateTablesTaskEventListener listener, boolean newUser) {
		mContext = context;
		mListener = listener;
		mNewUser = newUser;
	}

	// Download the files in background
	@Override
	protected Boolean doInBackground(String... params) {
		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "doInBackground");
		String apiUrl = mContext.getResources().getString( R.string.releaseJobteaseApiUrl );

		// params must hold at least three values: params[0] is the timestamp, params[1] the id and
		// params[2] the token passed to MyJsonArrayRequest.
		String pnct_id = params[1];
		String pnct_token = params[2];

		String timeStampStr = "";
		try {
			// URLEncoder turns spaces into '+', which is swapped for %20, so "a b" becomes
			// "a%20b". If encoding throws, timeStampStr stays empty and URLs get no query.
			timeStampStr = "?timestamp=" + URLEncoder.encode(params[0], "UTF-8").replace("+","%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Each name's index is the id handed to updateDatabase and setUpdated, so this order must
		// match the switch cases 0 to 4 there.
		String[] urls = new String[] 	{	"contract_types",
											"education",
											"sectors",
											"functions",
											"skills"
										};

		for ( int id=0; id <= urls.length-1; id++ ) {
			// Final copy of the loop index so the anonymous callbacks below can use it.
			final int recordId	= id;
			String url		= apiUrl + urls[id];
			String jsonStr	= null;
			
			// local read instead of callbacks for remote file
			if( urls[id].equals("functions")){
				jsonStr = FileUtil.readJsonFromFile(urls[id] + ".txt",mContext);
			}
			
			// Reset for each table so the wait at the end of the loop blocks until this table's
			// own path sets the flag again.
			mTableUpdateIsFinished = false;

			if( urls[id].equals("functions")){
				//skip callback and insertion because jsonString has the file

				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, "local file: " + urls[id]);
				try {
					// Only a new user gets the local functions table written. Otherwise the table
					// is left alone and marked finished at once. On a parse error the flag is
					// still set so the wait ends, but mSuccessful is left unchanged.
					if(mNewUser == true) {
						updateDatabase(id, new JSONArray(jsonStr));
					}//else nothing
					else mTableUpdateIsFinished = true;
				} catch (JSONException e) {
					mTableUpdateIsFinished = true;
					e.printStackTrace();
				}
			}else if( urls[id].equals("education") || urls[id].equals("skills") ) {
				// Existing users send the timestamp query; a new user requests the endpoint
				// without it.
				if(mNewUser != true) {
					url = url + timeStampStr;
				}
				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, "url: " + url);

				// Education and skills are fetched with a plain request that carries neither the
				// id nor the token.
				JsonArrayRequest req = new JsonArrayRequest(url,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray response) {
								updateDatabase(recordId, response);
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request leaves the table and its last-update time as they are
						// and makes the task report failure.
						mSuccessful = false;
						mTableUpdateIsFinished = true;
						VolleyLog.e("Error: ", error.getMessage());
					}
				});
				req = setTimeout(req);

				// Adding request to request queue
				ApplicationController.getInstance().addToRequestQueue(req);
			}else{

				// Contract types and sectors need a token. Without one, the table is skipped and
				// counted as finished without marking failure.
				if(pnct_token != null && !pnct_token.equals("")) {
					if(mNewUser != true) {
						url = url + timeStampStr;
					}

					if (Log.isLoggable(TAG, Log.ERROR))
						Log.e(TAG, "url: " + url);

					JsonArrayRequest req = new MyJsonArrayRequest(url, pnct_id, pnct_token,
							new Response.Listener<JSONArray>() {
								@Override
								public void onResponse(JSONArray response) {
									updateDatabase(recordId, response);
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mSuccessful = false;
							mTableUpdateIsFinished = true;
							VolleyLog.e("Error: ", error.getMessage());
						}
					});
					req = setTimeout(req);

					// Adding request to request queue
					ApplicationController.getInstance().addToRequestQueue(req);
				}else{
					mTableUpdateIsFinished = true;
				}
			}
			
			// block until finished
			while(mTableUpdateIsFinished == false){
			}

		}
		// True unless an error callback, a parse error, a bad id or a failed bulk insert cleared
		// the flag.
		return mSuccessful;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "onPostExecute");

		// Runs on the UI thread. References are dropped afterwards so the task holds neither the
		// context nor the listener once it is done.
		if(mListener != null) {
			mListener.onUpdateTablesTaskFinish(result);
		}

		mContext = null;
		mListener = null;
		// stop running in background
		cancel(true);
	}

	/**
	 * Starts each request with a 10000 ms timeout (SECONDS * 10000), with Volley's default retry
	 * count and backoff multiplier.
	 */
	private JsonArrayRequest setTimeout(JsonArrayRequest req) {
		RetryPolicy policy =
				new DefaultRetryPolicy(TIMEOUT_IN_MILLISEC,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		req.setRetryPolicy(policy);
		return req;
	}

	/**
	 * A null response is treated as an empty array. For a new user that empties the table; for an
	 * existing user it changes no rows but still stamps the update time. An id outside 0 to 4
	 * writes nothing and marks failure. The flag is always set at the end, which releases the wait
	 * loop in doInBackground.
	 */
	private void updateDatabase(int id, JSONArray responseJSONArray) {
		if( responseJSONArray == null ){
			try {
				responseJSONArray = new JSONArray("[]");
			} catch (JSONException e) {
				mSuccessful = false;
			}
		}

		switch(id){
		case 0: updateListSet(JobteaseContentProvider.JOBTYPE_URI, responseJSONArray);
		setUpdated(0);
		break;
		case 1: updateListSet(JobteaseContentProvider.JOBEDUCATION_URI, responseJSONArray);
		setUpdated(1);
		break;
		case 2: updateListSet(JobteaseContentProvider.JOBSECTOR_URI, responseJSONArray);
		setUpdated(2);
		break;
		case 3: updateListSet(JobteaseContentProvider.JOBFUNCTION_URI, responseJSONArray);
		setUpdated(3);
		break;
		case 4: updateListSet(JobteaseContentProvider.JOBSKILLS_URI, responseJSONArray);
		setUpdated(4);
		break;
		default: mSuccessful = false;
		}
		mTableUpdateIsFinished = true;
	}
	

	// update last updates
	private void setUpdated(int id) {
		// Local time, such as "yyyy-MM-dd HH:mm:ss". It is written to the DBINFO row whose _id
		// equals the table index.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastUpdate = df.format(new Date());

		ContentValues newValues = new ContentValues();	
		newValues.put("description", lastUpdate);
		// The in-memory last-update value changes only when exactly one DBINFO row was updated. If
		// no row has that _id, both are left as they were.
		if (mContext.getContentResolver().update(JobteaseContentProvider.DBINFO_URI, newValues, "_id = " + id, null) == 1){
			//update succeeded: so also update class variable
			ApplicationController.getInstance().setLastUpdate(id, lastUpdate);
		}
	}

	/**
	 * Each element needs "name" and "id". Contract types also need "message" and "title", and
	 * functions need "sector_id". Uris are compared with ==, so only the provider's own constant
	 * instances pick those extra columns.
	 */
	private void updateListSet(Uri contentUri, JSONArray responseJSONArray) {
		
		int jsonRecordId;
		ContentValues[] bulkContentValues = new ContentValues[responseJSONArray.length()];
		for (int i = 0; i < responseJSONArray.length(); i++) {
			try {
				
				JSONObject jsonObject = (JSONObject)responseJSONArray.get(i);

				ContentValues newValues = new ContentValues();
				newValues.put("description", jsonObject.getString("name"));
				if(contentUri == JobteaseContentProvider.JOBTYPE_URI) {
					newValues.put("message", jsonObject.getString("message"));
					newValues.put("title", jsonObject.getString("title"));
				}
				else if(contentUri == JobteaseContentProvider.JOBFUNCTION_URI) {
					newValues.put("sector_id", jsonObject.getInt("sector_id"));
				}

				jsonRecordId = jsonObject.getInt("id");
				// If mNewUser, bulkinsert should always work (except for empty response)
				if(mNewUser != true){
					if (mContext.getContentResolver().update(contentUri, newValues, "_id=" + jsonRecordId, null ) < 1) {//not existing...
						newValues.put("_id", jsonRecordId);
						mContext.getContentResolver().insert(contentUri, newValues);
					}
				} else{
					newValues.put("_id", jsonRecordId);
					bulkContentValues[i] = newValues;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mSuccessful = false;
			}
		}
		
		// New users: the whole table is deleted first and then refilled in one bulkInsert, so the
		// table holds only this response's rows.
		if( mNewUser == true ){
			mContext.getContentResolver().delete(contentUri, null, null);
			int insertedRows = mContext.getContentResolver().bulkInsert(contentUri, bulkContentValues);
			if(insertedRows < 0){
				mSuccessful = false;
			}
		}
	}




}
