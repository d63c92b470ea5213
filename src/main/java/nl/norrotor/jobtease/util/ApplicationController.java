/*
 * Holds the app-wide state for one process: the signed-in login, active and code users as JSON,
 * the tease or vacancy being edited, lookup tables cached from the content provider, match and
 * feedback data from API results, and the local file paths of images and videos. onCreate sets the
 * singleton, creates the private storage folder, reads stored users, device token, arn and
 * last-update stamps from the DBINFO table, and starts device registration when no token or arn
 * was found. API, download and upload callbacks arrive here through the listener interfaces this
 * class implements and are passed on to whichever screen listeners are registered. A successful
 * API finish reloads teases for candidates or vacancies for companies. It also builds the weekly
 * availability button grid, whose clicks write back into one shared 7x3 availables array, and owns
 * a Volley request queue created on first use.
 */
package nl.norrotor.jobtease.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Address;
import nl.norrotor.jobtease.model.JobLocation;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.model.Vacancy;
import nl.norrotor.jobtease.model.Video;
import nl.norrotor.jobtease.util.tasks.RegisterDeviceTask;
import nl.norrotor.jobtease.util.tasks.SearchForAddressTask;
import nl.norrotor.jobtease.view.FontTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as the application object; getInstance() returns it only after onCreate has run, and
 * returns null before that.
 */
public class ApplicationController extends MultiDexApplication implements
        RegisterDeviceTask.RegisterDeviceTaskEventListener, JobteaseAPI.JobteaseDownloadEventListener, JobteaseAPI.JobteaseUploadEventListener, JobteaseAPI.JobteaseAPIEventListener, SearchForAddressTask.SearchForAddressTaskEventListener {

    /**
     * Has the same callback shape as DownloadEventListener; onDownloadFinish passes every result
     * to all three registered listeners, so an implementation must check downloadTaskId to pick
     * out its own download.
     */
    public interface DownloadCompanyImageListener {
        void onDownloadFinish(Boolean value, int downloadTaskId);
    }
    /**
     * Only one listener of each kind is held: setting a new one replaces the previous one, and
     * setting null stops forwarding.
     */
    private DownloadCompanyImageListener downloadCompanyImageListener;
    public void setDownloadCompanyImageListener(DownloadCompanyImageListener listener) {
        downloadCompanyImageListener = listener;
    }

    public interface DownloadUserImageListener {
        void onDownloadFinish(Boolean value, int downloadTaskId);
    }
    private DownloadUserImageListener downloadUserImageListener;
    public void setDownloadUserImageListener(DownloadUserImageListener listener) {
        downloadUserImageListener = listener;
    }

    /**
     * Of the three download listeners, only this one also receives onProgressUpdate.
     */
    public interface DownloadEventListener {
        void onDownloadFinish(Boolean value, int downloadTaskId);
        void onProgressUpdate(Integer value);
    }
    private DownloadEventListener downloadListener;
    public void setDownloadListener(DownloadEventListener listener) {
        downloadListener = listener;
    }

    /**
     * Called from onFinish(Boolean) before teases or vacancies are reloaded, so at that moment the
     * listener still sees the old cached lists.
     */
    public interface ApiEventListener {
        void onFinish(Boolean value);
    }
    private ApiEventListener apiListener;
    public void setApiListener(ApiEventListener listener) {
        apiListener = listener;
    }

    /**
     * Default Volley request tag, used by addToRequestQueue when no tag is given; pass it to
     * cancelPendingRequests to cancel those requests.
     */
    public static final String TAG = "JobTease";
    /**
     * Set in onCreate, before stored users are loaded.
     */
    private static ApplicationController sInstance;
    private JobteaseAPI mApi;
    private RequestQueue mRequestQueue;

    private String sAvailableNote = "";
    /**
     * Lookup caches mapping row _id to description, filled by loadDataToSparseArray on first use;
     * while a cache is empty every lookup queries the provider again.
     */
    private SparseArray sJobtypes;
    private SparseArray sSectors;
    private SparseArray sFunctions;
    private SparseArray sSkills;
    private SparseArray sEducations;
    /**
     * Skill id to skill description for the current user; getTease turns its keys into the new
     * tease's skill list.
     */
    private SparseArray sUserSkills;
    /**
     * Availability grid of 7 rows, labelled Monday to Sunday by populateButtons, and 3 columns,
     * morning, afternoon and evening, each slot 0 or 1.
     */
    private JSONArray sAvailables;

    /**
     * Stamps in "yyyy-MM-dd HH:mm:ss" from the DBINFO rows other than the user, token and arn
     * rows, in _id order; they are indexed by position in that order, not by _id.
     */
    private String[] sLastUpdates;
    /**
     * getReadInfo hands this out only for one day after setReadInfo stored it; sUploadInfo below
     * follows the same rule.
     */
    private JSONObject sReadInfo = null;
    private Date sReadInfoUpdate;
    private JSONObject sUploadInfo = null;
    private Date sUploadInfoUpdate;
    private JSONObject sLoginUser;
    /**
     * Profile JSON of the active user; whether it has a "birthdate" key decides candidate versus
     * company.
     */
    private JSONObject sActiveUser;
    /**
     * Holds a "company" object that supplies the company name, logo and a fallback birthdate.
     */
    private JSONObject sCodeUser;
    /**
     * The tease being created or edited; getTease() builds one from the user profile when this is
     * null.
     */
    private Tease tease;
    private Vacancy vacancy;
    /**
     * Scratch results rebuilt for one tease or vacancy id at a time while setTeases or
     * setVacancies runs.
     */
    private SparseArray sJobLocations;
    private SparseArray sAddresses;
    /**
     * Teases from the provider keyed by tease id; sVacancies and sPitches follow the same pattern,
     * keyed by vacancy and pitch id.
     */
    private SparseArray sTeases;
    private SparseArray sVacancies;
    private SparseArray sPitches;
    /**
     * -1 means no vacancy selected; getCurrentVacancy reads whatever id is set here.
     */
    private int sVacancyId = -1;
    /**
     * Tease id to feedback count; sOpenPitchesArray below maps vacancy id to count.
     */
    private SparseArray sFeedbackPitchesArray;
    private SparseArray sOpenPitchesArray;
    /**
     * Unlocked match objects from the API; its length is what getOpenTeases reports.
     */
    private JSONArray sUnlockedMatchesArray;
    private JSONArray sTeaseFeedbackArray;
    private JSONObject sFeedbackArray;
    private JSONArray sAnswerArray;
    private int sAnswerId = -1;
    /**
     * Pitch JSON of the current match or of the first feedback pitch; both setMatch and
     * setFeedbackPitch overwrite it.
     */
    private JSONObject sPitch = null;
    private JSONObject sMatch;
    private int sMatchId = -1;
    /**
     * -1 at start, -2 after setMatch when the match carries no pitch, otherwise the id from the
     * match or from the first NEWPITCH row.
     */
    private int sPitchId = -1;
    /**
     * -1 when unset or the pitch list could not be read, -2 for an empty list, otherwise the first
     * pitch's id.
     */
    private int sFeedbackPitchId = -1;
    private JSONObject sTease;
    private SparseArray sMatchSkills;
    private JSONObject sTeaseUser;
    private String sPitchImagePath = "";
    private String sPitchVideoPath = "";
    private String sPitchVideoUrl = "";
    private String sProfileImagePath = "";
    private String sCompanyImagePath = "";
    private String sMatchImagePath = "";

    /**
     * Count of job locations that are resolved or whose lookup has reported back; when it equals
     * the number of locations, every address lookup has finished.
     */
    public int mUpdatedLocations = 0;
    /**
     * Only the overlay and indicator from the latest activation are kept, so
     * removeActivityIndicator hides just the most recent pair.
     */
    private ImageView mActivityIndicator;
    private View mActivityOverlay;
    /**
     * Set in onCreate to the app files folder plus "JobTease", or to an empty string when the
     * folder could not be made; every path builder below starts from it.
     */
    private String privateDir;
    public int openTeaseId = -1;
    /**
     * Loaded from DBINFO rows 100 and 101; if either is empty, onCreate starts device
     * registration.
     */
    public String deviceToken = "";
    public String arn = "";
    private Bitmap mCompanyProfileBitmap;
    private Bitmap mUserProfileBitmap;
    /**
     * Counts retries after failed pitch uploads; onUploadFinish resets it on success or after the
     * fifth retry.
     */
    private int mMovieUploadTries = 0;
    private SupportMapFragment mMapFragment;

    /**
     * Passing true drops the cached fragment; passing false creates one only when none is cached,
     * so repeated calls keep the same instance.
     */
    public void setMapFragment(boolean afterUnregister) {
        if (afterUnregister) {
            mMapFragment = null;
        } else if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
        }
    }

    public SupportMapFragment getMapFragment() {
        // With nothing cached, a new fragment is returned but not stored, so each such call gives
        // a different instance.
        return (mMapFragment != null) ? mMapFragment : SupportMapFragment.newInstance();
    }

    public void updateJobLocationAddresses() {
        // Restarted at zero; locations that already have a locality count at once, and each
        // started lookup adds one when onFinish(JSONObject) runs. Example: three locations with
        // one known gives 1 now and 3 after the two callbacks.
        mUpdatedLocations = 0;
        for (int i = 0; i < tease.getJobLocations().size(); i++) {
            JobLocation jl = tease.getJobLocation(i);
            // The locality "Onbekend" is treated the same as an empty one and looked up again.
            if ((!jl.locality.isEmpty()) && (!jl.locality.equals("Onbekend"))) {
                mUpdatedLocations++;
            } else {
                // The location index i is handed to the task; onFinish later finds the location by
                // the "jlId" value it receives.
                SearchForAddressTask task = new SearchForAddressTask(this, getRequestQueue(), this, i);
                // The thread-pool executor lets the lookups run side by side instead of one after
                // another on AsyncTask's default serial executor.
                task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(jl.latitude), String.valueOf(jl.longitude), "geo");
            }
        }
    }

    public void updateJobLocationAddress(int jlId) {
        // Single-location form; it leaves mUpdatedLocations alone when it starts a lookup, though
        // the callback still adds one.
        JobLocation jl = tease.getJobLocation(jlId);
        if ((jl.locality.isEmpty()) || (jl.locality.equals("")) || (jl.locality.equals("Onbekend"))) {
            SearchForAddressTask task = new SearchForAddressTask(this, getRequestQueue(), this, jlId);
            task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(jl.latitude), String.valueOf(jl.longitude), "geo");
        }
    }

    @Override
    public void onFinish(JSONObject locationData) {
        // Counted before the null check, so a lookup that returned nothing still moves the counter
        // forward.
        mUpdatedLocations++;
        if (locationData != null) {
            try {
                int id = locationData.getInt("jlId");
                String streetStr = locationData.getString("street");
                String cityStr = locationData.getString("city");
                JobLocation jl = tease.getJobLocation(id);
                // Locality becomes "street, city"; for example street "Dam 1" and city "Amsterdam"
                // give "Dam 1, Amsterdam". A missing key throws and leaves the location as it was.
                jl.locality = String.format("%s, %s", streetStr, cityStr);
                tease.updateJobLocation(id, jl);
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void onRegisterFinish(boolean result) {

    }

    public void renamePitch() {
        // Get video and image path, rename it
        Tease tease = getTease();
        int pitchId = getPitchId();
        // The new pitch's files were saved under the placeholder id -999; they are saved again
        // under the id from getPitchId(), which setPitchVideoUrl or setMatch must have set
        // beforehand.
        String newFileName = getPitchImagePath(pitchId);
        // The tease's pitch url is switched only when saveFile reports success.
        if (FileUtil.saveFile(getPitchImagePath(-999), newFileName)) {
            tease.setPitchUrl(newFileName);
        }
        String newVideoName = getPitchVideoPath(pitchId);
        if (FileUtil.saveFile(getPitchVideoPath(-999), newVideoName)) {
            // Needed because the getPitchVideoPath(-999) call just above left sPitchVideoPath
            // pointing at the placeholder name; this points it back at the real pitch id.
            setPitchVideoPath(pitchId);
        }
    }

    public String getAvailableNote() {
        // setAvailableNote accepts null, and getUserAvailableNote can return it, so null is turned
        // into an empty note here.
        if (sAvailableNote == null) {
            sAvailableNote = "";
        }
        return sAvailableNote;
    }

    public void setAvailableNote(String availableNote) {
        sAvailableNote = availableNote;
    }

    public JSONArray getAvailables() {
        // An all-zero 7x3 grid is created on first use; callers get this same array object back,
        // and gridButtonClicked changes it in place.
        if (sAvailables == null) {
            String defaultValues = "[[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]]";
            try {
                sAvailables = new JSONArray(defaultValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sAvailables;
    }

    public void setAvailables(JSONArray availables)
    {
        sAvailables = availables;
    }

    /**
     * Returns true once any slot holds 1 and false for a null grid. The inner break leaves only
     * the current day, and a malformed row stops the scan with whatever was found so far. Example:
     * [[0,0,0],[0,1,0],...] turns true at row 1, column 1.
     */
    public boolean isAvailablesSet(JSONArray availables) {
        boolean filled = false;
        for(int row = 0; row < 7; row++) {
            if (availables != null) {
                try {
                    JSONArray dayArray = availables.getJSONArray(row);
                    for(int col = 0; col < 3; col++) {
                        int state = dayArray.getInt(col);
                        if (state == 1) {
                            filled = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        return filled;
    }

    /**
     * The only tracker kind; getTrackerById creates a tracker only for this value.
     */
    public enum TrackerName {
        APP_TRACKER,
    }
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Creates the tracker for a name once and caches it, null included, so later calls skip the
     * setup. Automatic activity reports are switched on and hits are sent every 10 seconds.
     */
    synchronized Tracker getTrackerById(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = null;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);
            analytics.setLocalDispatchPeriod(10);
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            }
            if (t != null) {
                t.enableAutoActivityTracking(true);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Shows the busy overlay for 10 seconds when the stored stamp checked by notYetUpToDate is
     * older than a day.
     */
    public void waitIfNotYetUpToDate(Activity context) {

        if (notYetUpToDate()) {
            waitAFewSeconds(10, context);
        }
    }

    private boolean notYetUpToDate() {
        // Returns false only when the fourth stored stamp parses to a time within the last 24
        // hours. For example, a stamp two hours old is after aDayAgo, so the wait is skipped; a
        // stamp that cannot be parsed counts as not up to date.
        Calendar cal = Calendar.getInstance();
        // Check if date in past is compared to now to determine newest date
        cal.add(Calendar.DATE, -1);
        Date aDayAgo = cal.getTime();
        // SimpleDateFormat reads the stamp in the device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastUpdateJobFunctionsString = getLastUpdate(3);
        try {
            Date lastUpdateJobFunctionsDate = df.parse(lastUpdateJobFunctionsString);
            if (lastUpdateJobFunctionsDate.after(aDayAgo)) {
                return false;
            }
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        return true;
    }

    public void waitAFewSeconds(int pickedTime, Activity context) {
        // Shows the overlay and progress indicator, then hides them after pickedTime seconds; for
        // example, 10 gives a delay of 10000 ms.
        mActivityOverlay = UiUtils.activateOverlay(context, context);
        mActivityIndicator = UiUtils.activateProgressBar(context, context);
        // The Handler is bound to the calling thread's looper, so this must be called on a thread
        // that has one, such as the UI thread of the passed activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The runnable reads the fields when it runs, so if another indicator was started
                // in the meantime, that newer one is the one hidden.
                mActivityOverlay.setVisibility(View.GONE);
                mActivityIndicator.setVisibility(View.GONE);
            }
        }, pickedTime * 1000);
    }

    /**
     * Pair each call with removeActivityIndicator; a second call replaces the stored views without
     * hiding the first ones.
     */
    public void activateActivityIndicator(Activity context) {
        mActivityOverlay = UiUtils.activateOverlay(context, context);
        mActivityIndicator = UiUtils.activateProgressBar(context, context);
    }

    public void removeActivityIndicator() {
        // Either view may still be null if nothing was ever activated; any other exception here is
        // swallowed.
        try {
            if (mActivityOverlay != null) {
                mActivityOverlay.setVisibility(View.GONE);
            }
            if (mActivityIndicator != null) {
                mActivityIndicator.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    public void onDownloadFinish(Boolean value, int downloadTaskId) {
        if (downloadListener != null) {
            downloadListener.onDownloadFinish(value, downloadTaskId);
        }
        if (downloadUserImageListener != null) {
            downloadUserImageListener.onDownloadFinish(value, downloadTaskId);
        }
        if (downloadCompanyImageListener != null) {
            downloadCompanyImageListener.onDownloadFinish(value, downloadTaskId);
        }
    }

    @Override
    public void onProgressUpdate(Integer value) {
        if (downloadListener != null) {
            downloadListener.onProgressUpdate(value);
        }
    }

    @Override
    public void onFinish(Boolean value) {
        if (apiListener != null) {
            apiListener.onFinish(value);
        }
        if (value) {
            if (isCandidate()) {
                setTeases();
            } else if (isCompany()) {
                setVacancies();
            }
        }
    }

    @Override
    public void onFinishWithToast(Boolean value, String text) {

    }

    @Override
    public void onUploadFinish(Boolean uploadFinished, int teaseId) {
        // A failed upload is retried through uploadPitchesFromDB while fewer than five retries
        // were made, so the counter goes 0 to 5; the next failure resets it and stops retrying.
        if (!uploadFinished) {
            // When upload fails, try it again, max 5 times
            if (mMovieUploadTries < 5) {
                mMovieUploadTries++;
                uploadPitchesFromDB();
            } else {
                mMovieUploadTries = 0;
            }
        } else {
            mMovieUploadTries = 0;
            // A success with a tease id of 0 or less resets the counter but publishes nothing and
            // does not start the next pending upload.
            if (teaseId > 0) {
                // Publish the tease the uploaded pitch file belongs to
                JobteaseAPI api = new JobteaseAPI(getApplicationContext(), this);
                api.publish("tease/publish", teaseId, true);
                // See if there are other video files for upload
                uploadPitchesFromDB();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fonts are registered before any FontTextView can be built, for example in
        // populateButtons.
        TypefaceManager.initialize(this, R.xml.fonts);
        // Creates and caches the app tracker at startup.
        getTrackerById(ApplicationController.TrackerName.APP_TRACKER);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Resolves to the app files folder plus "/JobTease"; image, video and tip paths are built
        // from this.
        privateDir = String.format("%s%s%s", getApplicationContext().getFilesDir().getAbsolutePath(), File.separator, "JobTease");
        File mediaStorageDir = new File(privateDir);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(getString(R.string.app_name), "failed to create directory");
                // An empty folder makes the path builders produce paths that start at "/" followed
                // by the file name.
                privateDir = "";
            }
        }

        // initialize the singleton
        sInstance = this;

        // Stored users, device token and arn are loaded here, so the registration check below sees
        // the saved values.
        setLastUpdates();

        if (arn.isEmpty() || deviceToken.isEmpty()) {
            // register device here and get arn
            RegisterDeviceTask deviceTask = new RegisterDeviceTask(this, this);
            // The task reports back through onRegisterFinish, which takes no action here.
            deviceTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    public void logoff() {
        // Logs out of Facebook, then blanks the stored login and active user rows 998 and 999, the
        // same rows setLastUpdates reads users from at startup.
        LoginManager.getInstance().logOut();
        // set session values in DB new or overwrite
        mApi = new JobteaseAPI(this, this);
        mApi.setUpdated(998, "", false);
        mApi.setUpdated(999, "", false);

        // In-memory users, skills, the cached profile path and both bitmaps are cleared; teases,
        // vacancies and lookup caches stay.
        clearUserSkills();
        sCodeUser = null;
        sLoginUser = null;
        sActiveUser = null;
        // Emptied so the next getProfileImagePath builds the path from the next user's login id.
        sProfileImagePath = "";
        mUserProfileBitmap = null;
        mCompanyProfileBitmap = null;
    }

    public String getPrivateDir() {
        return privateDir;
    }

    public void setReadInfo(JSONObject readInfo) {
        sReadInfo = readInfo;
        // The time stored here is what getReadInfo compares against to decide whether the info is
        // still fresh.
        Calendar cal = Calendar.getInstance();
        sReadInfoUpdate = cal.getTime();
    }

    public JSONObject getReadInfo() {
        // Returns the info only when it was stored within the last 24 hours, otherwise null.
        // Example: stored yesterday at 09:00 and read today at 10:00 gives null.
        Date aDayAgo = getADayAgo();
        if (sReadInfoUpdate != null) {
            return (!sReadInfoUpdate.before(aDayAgo) ? sReadInfo : null);
        } else {
            return null;
        }
    }

    public void setUploadInfo(JSONObject jsonObject) {
        sUploadInfo = jsonObject;
        sUploadInfoUpdate = new Date();
    }

    public JSONObject getUploadInfo() {
        // Same one-day freshness rule as getReadInfo, measured from setUploadInfo.
        Date aDayAgo = getADayAgo();
        if (sUploadInfoUpdate != null) {
            return (!sUploadInfoUpdate.before(aDayAgo) ? sUploadInfo : null);
        } else {
            return null;
        }
    }

    private Date getADayAgo() {
        // One calendar day before now in the device time zone, used as the freshness cutoff.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    public void setCodeUser(JSONObject user) {
        sCodeUser = user;
    }

    /**
     * Merges string entries into the code user's "company" object, replacing keys that already
     * exist. sCodeUser must already be set; a missing "company" is logged and nothing is merged.
     */
    public void updateCodeUser(Map record) {
        try {
            JSONObject comp = sCodeUser.getJSONObject("company");
            for (Object entry : record.entrySet()) {
                // The entries are cast without a check; the map is expected to hold String keys
                // and values.
                Map.Entry<String, String> param = (Map.Entry<String, String>) entry;
                if (comp.has(param.getKey())) {
                    comp.remove(param.getKey());
                }
                comp.put(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getCodeUser() {
        return sCodeUser;
    }

    public void setLoginUser(JSONObject loginUser) {
        // The login user supplies the id and token used by getLoginUserId and getUserToken.
        sLoginUser = loginUser;
    }

    public void setActiveUser(JSONObject user) {
        sActiveUser = user;
        // A missing local profile image starts a download as soon as the active user changes.
        if (!isProfileImageAvailable()) {
            downloadProfileImage(false);
        }
    }

    /**
     * Every entry overwrites the key of the same name on the active user as a string, "image"
     * included. sActiveUser must be set first.
     */
    public void updateActiveUser(Map record) {
        try {
            for (Object entry : record.entrySet()) {
                Map.Entry<String, String> param = (Map.Entry<String, String>) entry;
                if ((param.getKey().equals("image"))) {
                   if (sActiveUser.has(param.getKey())) {
                       sActiveUser.remove(param.getKey());
                   }
                } else if (sActiveUser.has(param.getKey())) {
                    sActiveUser.remove(param.getKey());
                }
                sActiveUser.put(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getActiveUser() {
        return sActiveUser;
    }

    public int getLoginUserId() {
        // -1 when there is no login user or it has no "id".
        int userId = -1;
        try {
            if (sLoginUser != null)
                userId = sLoginUser.getInt("id");
        } catch (JSONException ignored) {
        }
        return userId;
    }

    public String getUserEmail() {
        // These getters return an empty string with no active user or a missing key; a JSON null
        // comes back as the text "null".
        String email = "";
        try {
            email = (sActiveUser != null) ? sActiveUser.getString("email") : "";
        } catch (JSONException ignored) {
        }
        return email;
    }

    public String getUserPhone() {
        String phone = "";
        try {
            phone = (sActiveUser != null) ? sActiveUser.getString("phone") : "";
        } catch (JSONException ignored) {
        }
        return phone;
    }

    public String getUserFirstName() {
        String firstName = "";
        try {
            firstName = (sActiveUser != null) ? sActiveUser.getString("firstname") : "";
        } catch (JSONException ignored) {
        }
        return firstName;
    }

    public String getUserLastName() {
        String lastName = "";
        try {
            lastName = (sActiveUser != null) ? sActiveUser.getString("lastname") : "";
        } catch (JSONException ignored) {
        }
        return lastName;
    }

    public String getUserFullName() {
        // Built as "first last"; if either key is missing, the exception leaves the result empty.
        String fullName = "";
        try {
            if (sActiveUser != null) {
                String firstName = sActiveUser.getString("firstname");
                String lastName = sActiveUser.getString("lastname");
                fullName = firstName.concat(" ").concat(lastName);
            } else {
                fullName = "";
            }
        } catch (JSONException ignored) {
        }
        return fullName;
    }

    public String getUserToken() {
        // The token comes from the login user, not the active user; it is empty when no one is
        // logged in.
        String token = "";
        try {
            token = (sLoginUser != null) ? sLoginUser.getString("token") : "";
        } catch (JSONException ignored) {
        }

        return token;
    }

    public boolean isCandidate() {
        // A user counts as a candidate when the profile has a "birthdate" key; isCompany is the
        // opposite, and both are false with no active user.
        boolean result = false;
        JSONObject activeUser = getActiveUser();
        if (activeUser != null) {
            result = activeUser.has("birthdate");
        }
        return result;
    }

    public boolean isCompany() {
        boolean result = false;
        JSONObject activeUser = getActiveUser();
        if (activeUser != null) {
            result = !activeUser.has("birthdate");
        }
        return result;
    }

    public String getUserBirthdate() {
        // Uses the active user's birthdate unless it reads as "null", then falls back to the
        // company's birthdate. If the key is missing from the active user, the exception skips the
        // fallback and returns an empty string.
        String birthdate = "";
        try {
            JSONObject user = getActiveUser();
            if ((user != null) && (!user.getString("birthdate").equals("null"))) {
                birthdate = user.getString("birthdate").trim();
            } else if (sCodeUser != null) {
                // get birthdate of user that is part of company
                JSONObject comp = sCodeUser.getJSONObject("company");
                if (comp.has("birthdate")) {
                    birthdate = comp.getString("birthdate").trim();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return birthdate;
    }

    public int getUserHighestEducation() {
        // -1 with no active user or no "highesteducation" object.
        int education = -1;
        try {
            JSONObject user = getActiveUser();
            if (user != null) {
                education = user.getJSONObject("highesteducation").getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return education;
    }

    public int getUserCurrentEducation() {
        int education = -1;
        try {
            JSONObject user = getActiveUser();
            // "currenteducation" is optional, so it is checked with has() and stays -1 when
            // absent.
            if ((user != null) && user.has("currenteducation")) {
                education = user.getJSONObject("currenteducation").getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return education;
    }

    public JSONArray getUserAvailables() {
        // Parses the user's "availables" string into a new array, separate from sAvailables. With
        // no user or unreadable data, an all-zero 7x3 grid is returned.
        JSONArray availables;
        try {
            JSONObject user = getActiveUser();
            if (user == null) {
                String defaultValues = "[[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]]";
                availables = new JSONArray(defaultValues);
            } else {
                availables = new JSONArray(user.getString("availables"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                String defaultValues = "[[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]]";
                availables = new JSONArray(defaultValues);
            } catch (JSONException e1) {
                e1.printStackTrace();
                availables = null;
            }
        }
        return availables;
    }

    public String getUserAvailableNote() {
        // Empty with no user, but null when the key is missing; getAvailableNote turns null into
        // an empty note.
        String availableNote;
        try {
            JSONObject user = getActiveUser();
            if (user == null) {
                availableNote = "";
            } else {
                availableNote = user.getString("available_note");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            availableNote = null;
        }
        return availableNote;
    }

    public void setCompanyImage(Bitmap bitmap) {
        mCompanyProfileBitmap = bitmap;
    }

    public Bitmap getCompanyImage(String companyImagePath) {
        // Reloads the image from disk at 300 by 345 on every call and keeps the result in the
        // field.
        mCompanyProfileBitmap = FileUtil.loadImageFromPath(companyImagePath, 300, 345);
        return mCompanyProfileBitmap;
    }

    public void setProfileImagePath() {
        // Example: login id 42 gives "<privateDir>/user-42.jpeg"; with no login user the id part
        // is -1.
        sProfileImagePath = String.format("%s/user-%s.jpeg", privateDir, getLoginUserId());
    }

    /**
     * The path is built once from getLoginUserId(). logoff() clears it so the next user gets their
     * own file name.
     */
    public String getProfileImagePath() {
        if (sProfileImagePath.isEmpty()) {
            setProfileImagePath();
        }
        return sProfileImagePath;
    }

    public boolean isProfileImageAvailable() {
        // True when the user has no image to fetch or the file already exists. When an image
        // exists but the file is missing, it starts a download and returns false; sActiveUser must
        // not be null.
        try {
            if (sActiveUser.has("image")) {
                JSONObject image = sActiveUser.getJSONObject("image");
                if (image != null) {
                    String newProfileImageFileName = getProfileImagePath();
                    File profileImage = new File(newProfileImageFileName);
                    boolean fileExists = profileImage.exists();
                    if (!fileExists) {
                        downloadProfileImage(false);
                    }
                    return fileExists;
                }
            }
            return true;
        } catch (JSONException ignored) {
            return true;
        }
    }

    public void setUserProfileImage(Bitmap bitmap) {
        mUserProfileBitmap = bitmap;
    }

    public Bitmap getUserProfileImage(String profileImagePath) {
        // Loaded from disk once and reused until setUserProfileImage replaces it or logoff clears
        // it.
        if (mUserProfileBitmap == null) {
            mUserProfileBitmap = FileUtil.loadImageFromPath(profileImagePath, 300, 345);
        }
        return mUserProfileBitmap;
    }

    public String getTeaseProfileImagePath(int matchId) {
        // Selecting the match also resets sPitch, sPitchId and sMatch and replaces the tease field
        // with one built from the match, so asking for this path discards any tease being edited.
        setMatch(matchId);
        String imagePath = "";
        try {
            // Uses the same "user-<id>.jpeg" naming as the own profile image, keyed by the match
            // user's id.
            imagePath = String.format("%s/user-%s.jpeg", privateDir, sTeaseUser.getInt("id"));
        } catch (JSONException ignored) {
        }
        return imagePath;
    }

    public boolean isTeaseProfileImageAvailable(int matchId) {
        // Only positive match ids are checked; a missing file starts a candidate profile download
        // and reports false for now.
        boolean available = false;
        if (matchId > 0) {
            String profileImageFileName = getTeaseProfileImagePath(matchId);
            File profileImage = new File(profileImageFileName);
            if (!profileImage.exists()) {
                try {
                    if (sTeaseUser.has("image")) {
                        JSONObject image = sTeaseUser.getJSONObject("image");
                        if (image != null) {
                            downloadProfileImage(true);
                        }
                    }
                } catch (JSONException ignored) {
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    public void setPitchImagePath(int id) {
        // Example: id 17 gives "<privateDir>/pitch-17.jpeg"; the placeholder id -999 gives
        // "pitch--999.jpeg".
        sPitchImagePath = String.format("%s/pitch-%s.jpeg", privateDir, id);
    }

    public String getPitchImagePath(int id) {
        setPitchImagePath(id);
        return sPitchImagePath;
    }

    public boolean isPitchImageAvailable(int id, boolean user) {
        boolean available = false;
        // Works for saved pitches and for the placeholder -999; an empty file is treated as
        // missing.
        if (id > 0 || id == -999) {
            String imageFileName = getPitchImagePath(id);
            File fileImage = new File(imageFileName);
            if (!fileImage.exists() || (fileImage.length() == 0)) {
                String url = "";
                if (user) {
                    // use pitch from DB
                    Video pitch = getPitch(id);
                    if (pitch != null) {
                        url = pitch.getVideoUrl();
                    }
                } else {
                    try {
                        // use pitch API result
                        JSONObject pitch = getPitch();
                        if (pitch != null) {
                            JSONObject thumb = getPitch().getJSONObject("thumbnail");
                            // Path separators are removed from each part before joining. Example:
                            // bucket "b", path "" and file "t.jpg" give "b/t.jpg"; path "p" gives
                            // "b/p/t.jpg".
                            String bucket = thumb.getString("bucket_name").replace(File.separator, "");
                            String path = thumb.getString("path").replace(File.separator, "").trim();
                            String filename = thumb.getString("file_name").replace(File.separator, "");
                            if (path.isEmpty()) {
                                url = bucket.concat(File.separator).concat(filename);
                            } else {
                                url = bucket.concat(File.separator).concat(path).concat(File.separator).concat(filename);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
                if ((url != null) && (!url.isEmpty())) {
                    // The url built above only decides whether to download; the download call
                    // receives just the id and the user flag.
                    downloadPitchThumbnail(id, user);
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    public String getPitchTipImagePath(int id) {
        return String.format("%s/tip-%s.jpeg", privateDir, id);
    }

    public boolean isPitchTipImageAvailable(int id, String imageUrl) {
        // Task id 4 marks tip image downloads and 5 marks tip video downloads, so listeners can
        // tell them apart in onDownloadFinish.
        boolean available = false;
        if (id > 0) {
            String imageFileName = getPitchTipImagePath(id);
            File fileImage = new File(imageFileName);
            if (!fileImage.exists()) {
                if ((imageUrl != null) && (!imageUrl.isEmpty())) {
                    downloadPitchTip(id, imageUrl, 4);
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    public boolean isPitchTipVideoAvailable(int id) {
        boolean available = false;
        if (id > 0) {
            String videoFileName = getPitchTipVideoPath(id);
            File fileVideo = new File(videoFileName);
            if (!fileVideo.exists()) {
                String videoUrl = getTeaseTipVideoURL(id);
                if ((videoUrl != null) && (!videoUrl.isEmpty())) {
                    downloadPitchTip(id, videoUrl, 5);
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    /**
     * Returns the url_video column of the tip row with this _id, or an empty string when there is
     * no such row.
     */
    public String getTeaseTipVideoURL(int id) {
        String[] projection = {
                "_id", "url_video",
        };
        Uri uri = JobteaseContentProvider.TIPS_URI;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, projection, "_id=?", new String[]{"" + id}, null);
        String tipVideoUrl = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                tipVideoUrl = cursor.getString(1);
            }
            cursor.close();
        }
        return tipVideoUrl;
    }

    public String getPitchTipVideoPath(int id) {
        return String.format("%s/tip-%s.mp4", privateDir, id);
    }

    public void setPitchVideoPath(int id) {
        // Example: id 17 gives "<privateDir>/pitch-17.mp4"; the placeholder -999 gives
        // "pitch--999.mp4", which getPitchVideoUrl looks for.
        sPitchVideoPath = String.format("%s/pitch-%s.mp4", privateDir, id);
    }

    public String getPitchVideoPath(int id) {
        setPitchVideoPath(id);
        return sPitchVideoPath;
    }

    public void deletePitchVideo(int id) {
        File videoFile = new File(getPitchVideoPath(id));
        if (videoFile.exists()) {
            videoFile.delete();
        }
    }

    public boolean isPitchVideoAvailable(int id, boolean user) {
        // Case by case, this returns true only when the file exists. A missing file with a
        // positive id starts a download and returns false; a missing file with id 0 or less,
        // reachable only with user true, returns false without a download.
        boolean available = false;
        if (id > 0 || user) {
            String videoFileName = getPitchVideoPath(id);
            File fileVideo = new File(videoFileName);
            if (!fileVideo.exists() && id > 0) {
                String url = "";
                if (user) {
                    // use pitch from DB
                    Video pitch = getPitch(id);
                    if (pitch != null) {
                        url = pitch.getVideoUrl();
                    } else {
                        // A user pitch that is not in the pitches table cannot be fetched, so the
                        // method stops here.
                        return available;
                    }
                } else {
                    try {
                        // use pitch from Candidate API result
                        JSONObject pitch = getPitch();
                        if (pitch != null) {
                            JSONObject video = getPitch().getJSONObject("video");
                            String bucket = video.getString("bucket_name").replace(File.separator, "");
                            String path = video.getString("path").replace(File.separator, "").trim();
                            String filename = video.getString("file_name").replace(File.separator, "");
                            if (path.isEmpty()) {
                                url = bucket.concat(File.separator).concat(filename);
                            } else {
                                url = bucket.concat(File.separator).concat(path).concat(File.separator).concat(filename);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
                if ((url != null) && (!url.isEmpty())) {
                    downloadPitchVideo(id, user);
                }
            } else if (fileVideo.exists() || id > 0) {
                available = true;
            }
        }
        return available;
    }

    public void startNewTease(@Nullable String compValue, String compType) {
        // The old tease is dropped and a fresh one is built from the user profile; the comparison
        // type and value are set only when the value is non-empty.
        tease = null;
        tease = getTease();
        if (compValue != null) {
            if (!compValue.isEmpty()) {
                tease.setTeaseType(compType);
                tease.setCompValue(compValue);
            }
        }
    }

    public Tease getTease() {
        // Built once from the active user's education ids, availability, note and skills; later
        // calls return the same object until startNewTease, setTease or setMatch replaces it.
        if (tease == null) {
            tease = new Tease();
            tease.setHighestEducationId(getUserHighestEducation());
            tease.setCurrentEducationId(getUserCurrentEducation());
            tease.setAvailables(getUserAvailables());
            tease.setAvailableNote(getUserAvailableNote());

            ArrayList<Integer> userSkillsIds = new ArrayList<>();
            SparseArray skills = getUserSkills();
            if (skills != null) {
                for (int i = 0; i < skills.size(); i++) {
                    // Only the skill ids are kept; for example, skills {12:"Java", 40:"Excel"}
                    // give [12, 40].
                    userSkillsIds.add(skills.keyAt(i));
                }
            }
            tease.setJobSkills(userSkillsIds);
        }

        return tease;
    }

    public void startNewVacancy() {
        // The next getVacancy() call creates an empty Vacancy.
        vacancy = null;
    }

    public Vacancy getVacancy() {
        if (vacancy == null) {
            vacancy = new Vacancy();
        }
        return vacancy;
    }

    private void setJobLocations(int id) {
        // Loads the region rows whose _id equals the tease id, keyed 1, 2, 3 in cursor order.
        // Columns 1 to 4 go to the JobLocation constructor in the same order as latitude,
        // longitude, locality and radius in setMatch.
        Uri uri = JobteaseContentProvider.REGIONS_URI;
        int i = 1;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, null, "_id=" + id, null, null);
        if (cursor != null) {
            sJobLocations = new SparseArray(cursor.getCount());
            while (cursor.moveToNext()) {
                JobLocation jl = new JobLocation(cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), cursor.getInt(4));
                sJobLocations.put(i, jl);
                i++;
            }
            cursor.close();
        }
    }

    private SparseArray getJobLocations(int id) {
        // Queries the provider again on every call and replaces sJobLocations each time.
        setJobLocations(id);
        return (sJobLocations != null) ? sJobLocations : null;
    }

    private void setAddresses(int id) {
        // Same pattern as setJobLocations for vacancy addresses: four string columns, then two
        // doubles.
        Uri uri = JobteaseContentProvider.ADDRESSES_URI;
        int i = 1;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, null, "_id=" + id, null, null);
        if (cursor != null) {
            sAddresses = new SparseArray(cursor.getCount());
            Address address;
            while (cursor.moveToNext()) {
                address = new Address(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getDouble(5), cursor.getDouble(6));
                sAddresses.put(i, address);
                i++;
            }
            cursor.close();
        }
    }

    public SparseArray getAddresses(int id) {
        setAddresses(id);
        return (sAddresses != null) ? sAddresses : null;
    }

    public void setTeases() {
        // Rebuilds the whole tease cache from the teases table, keyed by tease id.
        Uri uri = JobteaseContentProvider.TEASES_URI;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            sTeases = new SparseArray(cursor.getCount());
            while (cursor.moveToNext()) {
                Tease currTease = new Tease();
                int teaseId = cursor.getInt(0);
                currTease.setTeaseId(teaseId);
                // Published and fully-shared flags are stored as 1 for true.
                currTease.setPublished(cursor.getInt(2) == 1);
                currTease.setJobTypeId(cursor.getInt(1));
                currTease.setJobSectorId(cursor.getInt(3));

                String functions = cursor.getString(4);
                // Functions are stored as a bracketed list: "[3,7]" loses its first and last
                // characters and becomes [3, 7]. An empty "[]" leaves one empty piece, which fails
                // parseInt and is skipped.
                String[] splittedString = functions.substring(1, functions.length() - 1).split(",");
                ArrayList<Integer> jobTeaseFunctionIds = new ArrayList<>();
                for (String aSplittedString : splittedString) {
                    try {
                        jobTeaseFunctionIds.add(Integer.parseInt(aSplittedString));
                    } catch (NumberFormatException ignored) {
                    }
                }
                currTease.setJobFunctions(jobTeaseFunctionIds);
                try {
                    // Column 11 holds the availability grid as JSON text; when it cannot be read,
                    // the tease keeps its default grid.
                    currTease.setAvailables(new JSONArray(cursor.getString(11)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                currTease.setAvailableNote(cursor.getString(12));

                // getJobLocations queries the region rows again on every loop test and every read.
                for (int i = 0; i < getJobLocations(teaseId).size(); i++) {
                    currTease.addJobLocation((JobLocation) getJobLocations(teaseId).valueAt(i));
                }
                String skills = cursor.getString(5);
                // Skills use the same bracketed list format as functions, handled the same way.
                splittedString = skills.substring(1, skills.length() - 1).split(",");
                ArrayList<Integer> jobTeaseSkills = new ArrayList<>();
                for (String aSplittedString : splittedString) {
                    try {
                        jobTeaseSkills.add(Integer.parseInt(aSplittedString));
                    } catch (NumberFormatException ignored) {
                    }
                }
                currTease.setJobSkills(jobTeaseSkills);
                currTease.setPitchId(cursor.getInt(6));
                // Teases from the server have no pitch_url; "" means no new pitch file to send
                currTease.setPitchUrl(cursor.isNull(7) ? "" : cursor.getString(7));
                currTease.setFullyShared(cursor.getInt(10) == 1);
                currTease.setTeaseType(cursor.getString(8));
                currTease.setCompValue(cursor.getString(9));
                currTease.setCompName(cursor.getString(13));
                currTease.setCompCode(cursor.getString(14));
                sTeases.put(teaseId, currTease);
            }
            cursor.close();
        }
    }

    public Tease getTease(int id) {
        // On a cache miss, the whole table is reloaded once; null is returned when the id is still
        // missing.
        Tease tease = null;
        if (sTeases != null && sTeases.get(id, null) != null) {
            tease = (Tease) sTeases.get(id, null);
        } else {
            setTeases();
            if (sTeases != null) {
                tease = (Tease) sTeases.get(id, null);
            }
        }
        return tease;
    }

    public boolean deleteTease(Integer teaseId) {
        // Only the in-memory cache changes here; false means the id was missing even after a
        // reload.
        boolean success = true;
        if (sTeases != null && sTeases.get(teaseId, null) != null) {
            sTeases.remove(teaseId);
        } else {
            setTeases();
            if (sTeases != null && sTeases.get(teaseId, null) != null) {
                sTeases.remove(teaseId);
            } else {
                success = false;
            }
        }
        return success;
    }

    public void setVacancies() {
        // Rebuilds the vacancy cache from the vacancies table, keyed by vacancy id.
        Uri uri = JobteaseContentProvider.VACANCIES_URI;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            sVacancies = new SparseArray(cursor.getCount());
            while (cursor.moveToNext()) {
                Vacancy currVacancy = new Vacancy();
                int vacancyId = cursor.getInt(0);
                currVacancy.setVacancyId(vacancyId);
                currVacancy.setPublished(cursor.getInt(2) == 1);
                currVacancy.setJobTypeId(cursor.getInt(1));
                currVacancy.setJobSectorId(cursor.getInt(3));

                String functions = cursor.getString(4);
                // Unlike teases, the functions text is split without removing brackets, and the
                // loop breaks after its first pass, so only the first piece is passed to
                // setJobFunction.
                String[] splittedString = functions.split(",");
                ArrayList<Integer> jobTeaseFunctions = new ArrayList<>();
                for (String aSplittedString : splittedString) {
                    try {
                        currVacancy.setJobFunction(aSplittedString);
                        break;
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Addresses are queried again on every loop test and read, just like tease
                // locations.
                SparseArray addresses = getAddresses(vacancyId);
                if (addresses != null) {
                    for (int i = 0; i < getAddresses(vacancyId).size(); i++) {
                        currVacancy.addJobLocation((Address) getAddresses(vacancyId).valueAt(i));
                    }
                }
                String skills = cursor.getString(5);
                splittedString = skills.substring(1, skills.length() - 1).split(",");
                ArrayList<Integer> jobTeaseSkills = new ArrayList<>();
                for (String aSplittedString : splittedString) {
                    try {
                        jobTeaseSkills.add(Integer.parseInt(aSplittedString));
                    } catch (NumberFormatException ignored) {
                    }
                }
                currVacancy.setJobSkills(jobTeaseSkills);
                // Columns 6 to 8 hold the minimum age and the highest and current education ids.
                currVacancy.setMinAge(cursor.getInt(6));
                currVacancy.setHighestEducationId(cursor.getInt(7));
                currVacancy.setCurrentEducationId(cursor.getInt(8));
                sVacancies.put(vacancyId, currVacancy);
            }
            cursor.close();
        }
    }

    /**
     * Select a vacancy here before calling getCurrentVacancy.
     */
    public void setVacancyId(int id) {
        sVacancyId = id;
    }

    public int getVacancyId() {
        return sVacancyId;
    }

    public Vacancy getCurrentVacancy() {
        // Reloads only when the cache was never built; an id missing from a loaded cache returns
        // null without a reload, unlike getTease(int).
        Vacancy vacancy = null;
        int vacancyId = getVacancyId();
        if (sVacancies != null) {
            vacancy = (Vacancy) sVacancies.get(vacancyId, null);
        } else {
            setVacancies();
            if (sVacancies != null) {
                vacancy = (Vacancy) sVacancies.get(vacancyId, null);
            }
        }
        return vacancy;
    }

    public boolean deleteVacancy(Integer vacancyId) {
        // Same contract as deleteTease: only the cache changes, and false means the id is missing
        // even after a reload.
        boolean success = true;
        if (sVacancies != null && sVacancies.get(vacancyId, null) != null) {
            sVacancies.remove(vacancyId);
        } else {
            setVacancies();
            if (sVacancies != null && sVacancies.get(vacancyId, null) != null) {
                sVacancies.remove(vacancyId);
            } else {
                success = false;
            }
        }
        return success;
    }

    public void setPitches() {
        // Each pitch row becomes a Video with its id from column 0, video url from column 2 and
        // image url from column 3.
        Uri uri = JobteaseContentProvider.PITCHES_URI;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            sPitches = new SparseArray(cursor.getCount());
            while (cursor.moveToNext()) {
                Video currPitch = new Video();
                currPitch.setId(cursor.getInt(0));
                currPitch.setVideoUrl(cursor.getString(2));
                currPitch.setImageUrl(cursor.getString(3));
                sPitches.put(cursor.getInt(0), currPitch);
            }
            cursor.close();
        }
    }

    public Video getPitch(int id) {
        // The cache is loaded only while it is null; a missing id returns null without a reload.
        Video pitch = null;
        if (sPitches != null) {
            pitch = (Video) sPitches.get(id, null);
        } else {
            setPitches();
            if (sPitches != null) {
                pitch = (Video) sPitches.get(id, null);
            }
        }
        return pitch;
    }

    private SparseArray loadDataToSparseArray(Uri uri) {
        // Maps _id to description. With no cursor or no rows, an empty array is returned, so
        // callers that test size() query again on the next lookup.
        String[] projection = { "_id", "description" };
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, projection, null, null, null);
        SparseArray result = new SparseArray();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                result = new SparseArray(count);
                while (cursor.moveToNext()) {
                    result.put(cursor.getInt(0), cursor.getString(1));
                }
            }
            cursor.close();
        }
        return result;
    }

    private void setJobtypes() {
        sJobtypes = loadDataToSparseArray(JobteaseContentProvider.JOBTYPE_URI);
    }

    public String getJobtype(int id) {
        // Unknown ids give an empty string; the sector, function, skill and education getters
        // follow the same pattern.
        if (sJobtypes != null && sJobtypes.size() > 0) {
            return (String) sJobtypes.get(id, "");
        } else {
            setJobtypes();
            if (sJobtypes != null && sJobtypes.size() > 0) {
                return (String) sJobtypes.get(id, "");
            }
        }
        return "";
    }

    private void setSectors() {
        sSectors = loadDataToSparseArray(JobteaseContentProvider.JOBSECTOR_URI);
    }

    public String getSector(int id) {
        if (sSectors != null && sSectors.size() > 0) {
            return (String) sSectors.get(id, "");
        } else {
            setSectors();
            if (sSectors != null && sSectors.size() > 0) {
                return (String) sSectors.get(id, "");
            }
        }
        return "";
    }

    private void setFunctions() {
        sFunctions = loadDataToSparseArray(JobteaseContentProvider.JOBFUNCTION_URI);
    }

    public Cursor getFunctionsCursor(int sectorId, String filter) {
        // A sector id below 0 returns null. Otherwise, the optional text filter is URL-encoded
        // onto the filter uri, and rows are kept only when column 2, the sector id, matches; the
        // result has only _id and description columns.
        Cursor cursor = null;
        MatrixCursor matrixCursor = null;
        if (sectorId > -1) {
            Uri uri;
            String[] projection = {"_id", "description", "sector_id",};
            if (filter.isEmpty())
                uri = JobteaseContentProvider.JOBFUNCTION_URI;
            else
                uri = Uri.withAppendedPath(JobteaseContentProvider.JOBFUNCTION_FILTER_URI, Uri.encode(filter));
            cursor = ApplicationController.this.getContentResolver().query(uri, projection, null, null, null);
            //create matrixcursor
            matrixCursor = new MatrixCursor(new String[] {"_id", "description" });

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(2) == sectorId) {
                        matrixCursor.addRow(new Object[] {cursor.getInt(0), cursor.getString(1)});
                    }
                }
                cursor.close();
            }
        }
        return matrixCursor;
    }

    public String getFunction(int id) {
        if (sFunctions != null && sFunctions.size() > 0) {
            return (String) sFunctions.get(id, "");
        } else {
            setFunctions();
            if (sFunctions != null && sFunctions.size() > 0) {
                return (String) sFunctions.get(id, "");
            }
        }
        return "";
    }

    private void setSkills() {
        sSkills = loadDataToSparseArray(JobteaseContentProvider.JOBSKILLS_URI);
    }

    public String getSkill(int id) {
        if (sSkills != null && sSkills.size() > 0) {
            return (String) sSkills.get(id, "");
        } else {
            setSkills();
            if (sSkills != null && sSkills.size() > 0) {
                return (String) sSkills.get(id, "");
            }
        }
        return "";
    }

    private void setEducations() {
        sEducations = loadDataToSparseArray(JobteaseContentProvider.JOBEDUCATION_URI);
    }

    public String getEducation(int id) {
        if (sEducations != null && sEducations.size() > 0) {
            return (String) sEducations.get(id, "");
        } else {
            setEducations();
            if (sEducations != null && sEducations.size() > 0) {
                return (String) sEducations.get(id, "");
            }
        }
        return "";
    }

    public void setUserSkills() {
        // Replaces the user skills with a fresh load from the user skills table.
        sUserSkills = loadDataToSparseArray(JobteaseContentProvider.USERSKILLS_URI);
    }

    public void clearUserSkills() {
        // The array is emptied but kept, so getUserSkills does not reload it afterwards.
        if (sUserSkills != null) {
            sUserSkills.clear();
        }
    }

    public SparseArray getUserSkills() {
        if (sUserSkills == null) {
            setUserSkills();
        }
        return sUserSkills;
    }

    public SparseArray addUserSkill(int skillId) {
        // Stores the skill's description, which getSkill may first load into the skills cache.
        if (sUserSkills == null) {
            sUserSkills = new SparseArray();
        }
        sUserSkills.put(skillId, getSkill(skillId));
        return sUserSkills;
    }

    public SparseArray removeUserSkill(int skillId) {
        // sUserSkills must already exist, through getUserSkills or addUserSkill.
        sUserSkills.remove(skillId);
        return sUserSkills;
    }

    public void setTease(Tease upDatedTease) {
        tease = upDatedTease;
    }

    public void setTeaseAndEducation(Tease upDatedTease) {
        tease = upDatedTease;
        // The passed tease takes the active user's current education ids, overwriting its own.
        tease.setHighestEducationId(getUserHighestEducation());
        tease.setCurrentEducationId(getUserCurrentEducation());
    }

    public void setVacancy(Vacancy upDatedVacancy) {
        vacancy = upDatedVacancy;
    }

    /**
     * The query is sorted by _id, so the row with _id 998 (login user) is read before 999 (active
     * user). setActiveUser() can build the profile image path from getLoginUserId(), which reads
     * the login user, and that path is cached once built.
     */
    private void setLastUpdates() {
        // Rows 998 and 999 hold users and rows 100 and 101 hold the token and arn; every other row
        // fills sLastUpdates in order, so an index is a position among those rows.
        String[] projection = {"_id", "description"};
        Cursor cursor = ApplicationController.this.getContentResolver().query(JobteaseContentProvider.DBINFO_URI, projection, null, null, "_id");
        if (cursor != null) {
            int count = cursor.getCount();
            // Sized to the full row count; the special rows leave the slots at the end null.
            // Example: 8 rows with 4 special ones fill indexes 0 to 3 only.
            sLastUpdates = new String[count];
            Date theBeginning = new Date(0);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int counter = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                if (id == 999) {
                    String userStr = cursor.getString(1);
                    try {
                        if (!userStr.isEmpty()) {
                            // Setting the active user can start a profile image download right
                            // away.
                            setActiveUser(new JSONObject(userStr));
                        }
                    } catch (JSONException ignored) {
                    }
                } else if (id == 998) {
                    String userStr = cursor.getString(1);
                    try {
                        if (!userStr.isEmpty()) {
                            sLoginUser = new JSONObject(userStr);
                        }
                    } catch (JSONException ignored) {
                    }
                } else if (id == 100) {
                    deviceToken = cursor.getString(1);
                } else if (id == 101) {
                    arn = cursor.getString(1);
                } else {
                    String utcDateStr = cursor.getString(1);
                    if (!utcDateStr.isEmpty()) {
                        sLastUpdates[counter] = utcDateStr;
                    } else {
                        // A row without a stamp gets the epoch formatted in the device time zone,
                        // so notYetUpToDate treats it as more than a day old.
                        sLastUpdates[counter] = df.format(theBeginning);
                    }
                    counter++;
                }
            }
            cursor.close();
        }
    }

    public void setLastUpdate(int id, String lastUpdate) {
        // id is a position in sLastUpdates as filled by setLastUpdates, not a DBINFO _id;
        // getLastUpdate reads the same way.
        sLastUpdates[id] = lastUpdate;
    }

    public String getLastUpdate(int id) {
        return sLastUpdates[id];
    }

    public void setPitchVideoUrl() {
        String[] projection = {
                "_id", "url_video",
        };
        Uri uri = JobteaseContentProvider.NEWPITCH_URI;
        // The first new-pitch row sets both sPitchId and the url; with no rows, the url is cleared
        // and sPitchId stays as it was.
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                sPitchId = cursor.getInt(0);
                sPitchVideoUrl = cursor.getString(1);
            } else {
                sPitchVideoUrl = "";
            }
            cursor.close();
        }
    }

    public String getPitchVideoUrl() {
        // Queries again while the url is empty or still holds the placeholder "--999" that the
        // -999 id leaves in a name such as "pitch--999.mp4".
        if (sPitchVideoUrl.isEmpty() || sPitchVideoUrl.contains("--999")) {
            setPitchVideoUrl();
        }
        return sPitchVideoUrl;
    }

    public int getPitchId() {
        return sPitchId;
    }

    public int getFeedbackPitchId() {
        return sFeedbackPitchId;
    }

    public void setFeedbackPitch(JSONArray pitchesArray) {
        // The first pitch of the list becomes sPitch; an empty list gives -2, and an unreadable
        // one gives -1.
        try {
            if (pitchesArray.length() == 0) {
                sFeedbackPitchId = -2;
            } else {
                sPitch = pitchesArray.getJSONObject(0);
                sFeedbackPitchId = sPitch.getInt("id");
            }
        } catch (JSONException e) {
            sFeedbackPitchId = -1;
        }
    }

    public JSONObject getPitch() {
        return sPitch;
    }

    /**
     * Same lookup as getTeaseTipVideoURL, but on the pitches table: url_video for that _id, or an
     * empty string.
     */
    public String getPitchesVideoURL(int pitchId) {
        String[] projection = {
                "_id", "url_video",
        };
        Uri uri = JobteaseContentProvider.PITCHES_URI;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, projection, "_id=?", new String[]{"" + pitchId}, null);
        String pitchVideoUrl = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                pitchVideoUrl = cursor.getString(1);
            }
            cursor.close();
        }
        return pitchVideoUrl;
    }

    public void setFeedbackPitches(JSONArray feedbackPitchesArray) {
        // Replaces the previous map; reading stops at the first malformed element and keeps the
        // ones before it.
        sFeedbackPitchesArray = new SparseArray();
        try {
            for (int i = 0; i < feedbackPitchesArray.length(); i++) {
                JSONObject feedbackPitches = feedbackPitchesArray.getJSONObject(i);
                sFeedbackPitchesArray.put(feedbackPitches.getInt("tease_id"), feedbackPitches.getInt("count"));
            }
        } catch (JSONException ignored) {
        }
    }

    public int getFeedbackPitches(Integer teaseId) {
        // 0 for an unknown tease or when no counts are loaded; getOpenPitches does the same per
        // vacancy.
        int count = 0;
        if (sFeedbackPitchesArray != null && sFeedbackPitchesArray.size() > 0) {
            count = (Integer) sFeedbackPitchesArray.get(teaseId, 0);
        }
        return count;
    }

    public void setOpenPitches(JSONArray openPitchesArray) {
        sOpenPitchesArray = new SparseArray();
        try {
            for (int i = 0; i < openPitchesArray.length(); i++) {
                JSONObject openPitches = openPitchesArray.getJSONObject(i);
                sOpenPitchesArray.put(openPitches.getInt("vacancy_id"), openPitches.getInt("count"));
            }
        } catch (JSONException ignored) {
        }
    }

    public int getOpenPitches(Integer vacancyId) {
        int count = 0;
        if (sOpenPitchesArray != null && sOpenPitchesArray.size() > 0) {
            count = (Integer) sOpenPitchesArray.get(vacancyId, 0);
        }
        return count;
    }

    public int getOpenTeases() {
        // Every unlocked match is counted, whether or not it was marked new.
        int count = 0;
        if (sUnlockedMatchesArray != null && sUnlockedMatchesArray.length() > 0) {
            count = sUnlockedMatchesArray.length();
        }
        return count;
    }

    public void setFeedbackArray(JSONObject object) {
        sFeedbackArray = object;
    }

    public String getFeedbackQuestion() {
        // Empty when no feedback object is set or it has no question description.
        String feedbackQuestion = "";
        if (sFeedbackArray != null) {
            try {
                feedbackQuestion = sFeedbackArray.getJSONObject("question").getString("description");
            } catch (JSONException ignored) {
            }
        }
        return feedbackQuestion;
    }

    public MatrixCursor getFeedbackCursor() {
        MatrixCursor matrixCursor = null;
        if (sFeedbackArray != null) {
            //create matrixcursor
            matrixCursor = new MatrixCursor(new String[] {"_id", "answer" });
            // The answers are also kept in sAnswerArray; rows stop at the first malformed answer.
            sAnswerArray = null;
            try {
                sAnswerArray = sFeedbackArray.getJSONObject("question").getJSONArray("answers");
                for (int i = 0; i < sAnswerArray.length(); i++) {
                    JSONObject answer = sAnswerArray.getJSONObject(i);
                    matrixCursor.addRow(new Object[] {answer.getInt("id"), answer.getString("description")});
                }
            } catch (JSONException ignored) {
            }
        }
        return matrixCursor;
    }

    public void setFeedbackAnswer(int answerId) {
        sAnswerId = answerId;
    }

    public int getFeedbackAnswer() {
        return sAnswerId;
    }

    public void setMatch(JSONObject matchObject) {
            // The pitch and match fields are cleared first, so a match without a tease or pitch
            // leaves them cleared and sPitchId at -2; sMatchId keeps its old value.
            sPitch = null;
            sPitchId = -2;
            sMatch = null;
            try {
                if (matchObject.has("tease")) {
                    sTease = matchObject.getJSONObject("tease");
                    JSONObject user = sTease.getJSONObject("user");
                    // The tease user is set before the remaining fields are read, so a JSON error
                    // further down still leaves this user selected.
                    setTeaseUser(user);
                    Tease tease = new Tease();
                    tease.setTeaseId(sTease.getInt("id"));
                    tease.setHighestEducationId(user.getJSONObject("highesteducation").getInt("id"));
                    if (user.has("currenteducation"))
                        tease.setCurrentEducationId(user.getJSONObject("currenteducation").getInt("id"));
                    tease.setJobTypeId(sTease.getInt("contract_type_id"));
                    tease.setJobSectorId(sTease.getInt("sector_id"));

                    JSONArray functionsArray = (JSONArray) sTease.get("functions");
                    ArrayList<Integer> functionIds = new ArrayList<>();
                    for (int i = 0; i < functionsArray.length(); i++) {
                        JSONObject jobFunction = (JSONObject) functionsArray.get(i);
                        functionIds.add(jobFunction.getInt("id"));
                    }
                    tease.setJobFunctions(functionIds);
                    JSONArray regionsArray = sTease.getJSONArray("regions");
                    ArrayList<Integer> locationIds = new ArrayList<>();
                    for (int i = 0; i < regionsArray.length(); i++) {
                        JSONObject jobLocation = regionsArray.getJSONObject(i);
                        try {
                            // A missing region field throws JSONException, which is caught by the
                            // outer handler and skips the rest of the match, including setTease
                            // and the pitch.
                            JobLocation jl = new JobLocation(jobLocation.getDouble("latitude"), jobLocation.getDouble("longitude"), jobLocation.getString("locality"), jobLocation.getInt("radius"));
                            tease.addJobLocation(jl);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    JSONArray skillsArray = sTease.getJSONArray("skills");
                    ArrayList<Integer> skillIds = new ArrayList<>();
                    for (int i = 0; i < skillsArray.length(); i++) {
                        JSONObject jobSkill = skillsArray.getJSONObject(i);
                        try {
                            skillIds.add(jobSkill.getInt("id"));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    tease.setJobSkills(skillIds);
                    // Replaces the app's current tease with the one built from this match.
                    setTease(tease);
                    if (sTease.has("pitch")) {
                        sPitch = sTease.getJSONObject("pitch");
                        sPitchId = sPitch.getInt("id");

                        // sMatch and sMatchId are set only when the tease carries a pitch.
                        sMatch = matchObject;
                        sMatchId = matchObject.getInt("id");
                    }
                }
            } catch (JSONException ignored) {
            }
    }

    public int getMatchId() {
        return sMatchId;
    }

    public File isMatchImageAvailable() {
        // Reads sTease, which setMatch must have set. A download starts on every call when the
        // user has an image, and the returned File may not exist yet; it is null when there is no
        // image.
        try {
            JSONObject userObject = sTease.getJSONObject("user");
            if (userObject.has("image")) {
                if (userObject != null && userObject.get("image") != null) {
                    JSONObject image = userObject.getJSONObject("image");

                    // Same "user-<id>.jpeg" name that getTeaseProfileImagePath builds for the same
                    // user.
                    sMatchImagePath = String.format("%s/user-%s.jpeg", privateDir, userObject.getInt("id"));
                    File profileImage = new File(sMatchImagePath);
                    downloadMatchImage(image);

                    return profileImage;
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    public String getMatchImagePath() {
        return sMatchImagePath;
    }

    public void deleteMatchImage() {
        // Deletes the file at the path from the last isMatchImageAvailable call.
        File imageFile = new File(sMatchImagePath);
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }

    public SparseArray getMatchSkills() {
        // Rebuilt on every call as id to name from the current sTease skills.
        sMatchSkills = new SparseArray();
        try {
            if (sTease.has("skills")) {
                JSONArray skillsArray = sTease.getJSONArray("skills");
                for (int i = 0; i < skillsArray.length(); i++) {
                    JSONObject skill = skillsArray.getJSONObject(i);
                    sMatchSkills.put(skill.getInt("id"), skill.getString("name"));
                }
            }
        } catch (JSONException ignored) {
        }
        return sMatchSkills;
    }

    public void setTeaseFeedbackArray(JSONArray object) {
        sTeaseFeedbackArray = object;
    }

    public MatrixCursor getTeaseFeedbackCursor() {
        MatrixCursor matrixCursor = null;
        if (sTeaseFeedbackArray != null) {
            //create matrixcursor
            matrixCursor = new MatrixCursor(new String[] {"_id", "message", "tip", "positive" });
            try {
                for (int i = 0; i < sTeaseFeedbackArray.length(); i++) {
                    JSONObject feedback = sTeaseFeedbackArray.getJSONObject(i);
                    matrixCursor.addRow(new Object[]{feedback.getInt("id"), feedback.getString("message"), feedback.getString("tip"), feedback.getInt("positive")});
                }
            } catch (JSONException ignored) {
            }
        }
        return matrixCursor;
    }

    public String getFeedbackMessage(int feedbackId) {
        String message = "";
        try {
            // Linear search by id; an unknown id gives an empty string. getFeedbackTip searches
            // the same way.
            for (int i = 0; i < sTeaseFeedbackArray.length(); i++) {
                JSONObject feedback = sTeaseFeedbackArray.getJSONObject(i);
                if (feedback.getInt("id") == feedbackId) {
                    message = feedback.getString("message");
                    break;
                }
            }
        } catch (JSONException ignored) {
        }
        return message;
    }

    public String getFeedbackTip(int feedbackId) {
        String tip = "";
        try {
            for (int i = 0; i < sTeaseFeedbackArray.length(); i++) {
                JSONObject feedback = sTeaseFeedbackArray.getJSONObject(i);
                if (feedback.getInt("id") == feedbackId) {
                    tip = feedback.getString("tip");
                    break;
                }
            }
        } catch (JSONException ignored) {
        }
        return tip;
    }

    public void setUnlockedMatchesArray(JSONArray array) {
        sUnlockedMatchesArray = array;
    }

    public void addUnlockedMatchToArray(JSONObject unlockedMatch) {
        try {
            // The "new" flag makes getUnlockedMatchesCursor show the label; sUnlockedMatchesArray
            // must already be set.
            unlockedMatch.put("new", true);
        } catch (JSONException ignored) {
        }
        sUnlockedMatchesArray.put(unlockedMatch);
    }

    public MatrixCursor getUnlockedMatchesCursor() {
        MatrixCursor matrixCursor = null;
        if (sUnlockedMatchesArray != null) {
            //create matrixcursor
            matrixCursor = new MatrixCursor(new String[] {"_id", "fullname", "age", "education", "new" });
            try {
                for (int i = 0; i < sUnlockedMatchesArray.length(); i++) {
                    JSONObject unlockedMatch = sUnlockedMatchesArray.getJSONObject(i);
                    JSONObject user = unlockedMatch.getJSONObject("tease").getJSONObject("user");
                    String fullname = user.getString("firstname").concat(" ").concat(user.getString("lastname"));
                    String addNew = "";
                    if (unlockedMatch.has("new")) {
                        addNew = "Nieuw";
                    }
                    matrixCursor.addRow(new Object[]{unlockedMatch.getInt("id"), fullname, getAge(user.getString("birthdate")), user.getJSONObject("highesteducation").getString("name"), addNew});
                }
            } catch (JSONException ignored) {
            }
        }
        return matrixCursor;
    }

    public void setMatch(int matchId) {
        // Finds the unlocked match with this id and selects it through setMatch(JSONObject); with
        // no match, the state stays as it was.
        if (sUnlockedMatchesArray != null) {
            try {
                for (int i = 0; i < sUnlockedMatchesArray.length(); i++) {
                    JSONObject unlockedMatch = sUnlockedMatchesArray.getJSONObject(i);
                    if (unlockedMatch.getInt("id") == matchId) {
                        setMatch(unlockedMatch);
                        setTeaseUser(unlockedMatch.getJSONObject("tease").getJSONObject("user"));
                        break;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    private void setTeaseUser(JSONObject user) {
        sTeaseUser = user;
    }

    public JSONObject getTeaseUser() {
        return sTeaseUser;
    }

    public String getTeaseUserBirthdate() {
        String birthdate = "";
        try {
            JSONObject user = sTeaseUser;
            // sTeaseUser must be set through setMatch; a missing key gives an empty string.
            birthdate = user.getString("birthdate").trim();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return birthdate;
    }

    public int getTeaseUserHighestEducation() {
        int education = -1;
        try {
            education = sTeaseUser.getJSONObject("highesteducation").getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return education;
    }

    public int getAge(String strBirthDate) {
        // Years between the birth year and now, minus one if this year's day number has not
        // reached the birthday's. Example: born 2000-06-15 and today 2024-03-01 gives 24 - 1 = 23.
        // An unreadable date gives -1.
        int age = -1;
        Calendar today = Calendar.getInstance();
        Calendar birthDay = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date birthDate = df.parse(strBirthDate);
            birthDay.setTimeInMillis(birthDate.getTime());
        } catch (ParseException e) {
            return age;
        }
        age = today.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birthDay.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public File isCompanyImageAvailable(boolean logoAvailable) {
        // Builds "<privateDir>/company-<id>.jpeg" and returns it; the logo is downloaded from the
        // image "url" only when logoAvailable is false. It returns null when the company has no
        // image, and sCodeUser must be set.
        try {
            JSONObject companyObject = sCodeUser.getJSONObject("company");
            if (companyObject.has("image")) {
                if (companyObject != null && companyObject.get("image") != null) {
                    JSONObject image = companyObject.getJSONObject("image");
                    sCompanyImagePath = String.format("%s/company-%s.jpeg", privateDir, companyObject.getInt("id"));
                    File logoImage = new File(sCompanyImagePath);
                    if (!logoAvailable) {
                        downloadCompanyImage(image.getString("url"));
                    }
                    return logoImage;
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    public String getCompanyImagePath() {
        return sCompanyImagePath;
    }

    public String getCompanyName() {
        String name = "";
        try {
            JSONObject companyObject = sCodeUser.getJSONObject("company");
            // Empty when the company has no "company_name" key.
            name = (companyObject != null && companyObject.has("company_name")) ? companyObject.getString("company_name") : "";
        } catch (JSONException ignored) {
        }
        return name;
    }

    public void downloadCompanyImage(String imageUrl) {
        // Each download helper makes a new API object and stores it in mApi, passing this class as
        // the listener argument.
        mApi = new JobteaseAPI(getApplicationContext(), null, null, null, this);
        mApi.getImageFromUrl(imageUrl, getCompanyImagePath());
    }

    public void downloadProfileImage(boolean candidate) {
        mApi = new JobteaseAPI(getApplicationContext(), null, null, null, this);
        mApi.downloadProfileImage(candidate);
    }

    public void downloadMatchImage(JSONObject image) {
        mApi = new JobteaseAPI(getApplicationContext(), null, null, null, this);
        mApi.downloadMatchImage(image);
    }

    public void downloadPitchThumbnail(int pitchId, boolean user) {
        mApi = new JobteaseAPI(getApplicationContext(), null, null, null, this);
        mApi.downloadPitchThumbnail(pitchId, user);
    }

    public void downloadPitchVideo(int pitchId, boolean user) {
        mApi = new JobteaseAPI(getApplicationContext(), null, null, null, this);
        mApi.downloadPitchVideo(pitchId, user);
    }

    public void uploadPitchFile(int teaseId, int pitchId) {
        mApi = new JobteaseAPI(getApplicationContext(), null, null, this);
        // For the placeholder, "--999" in the new-pitch url becomes "-<getPitchId()>"; for
        // example, "pitch--999.mp4" with pitch id 17 becomes "pitch-17.mp4". Otherwise "-<current
        // id>" is swapped for "-<pitchId>".
        if (pitchId == -999) {
            mApi.upLoadPitch(getPitchVideoUrl().replace("--999", "-" + getPitchId()), teaseId);
        } else {
            mApi.upLoadPitch(getPitchVideoUrl().replace("-" + getPitchId(), "-" + pitchId), teaseId);
        }
    }

    public void uploadPitchesFromDB() {
        // Only the first pending upload row is sent per call, using column 1 as the file and
        // column 0 as the tease id; onUploadFinish starts the next one.
        Uri uri = JobteaseContentProvider.PITCHUPLOADS_URI;
        Cursor cursor = ApplicationController.this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            mApi = new JobteaseAPI(getApplicationContext(), null, null, this);
            if (cursor.moveToNext()) {
                mApi.upLoadPitch(cursor.getString(1), cursor.getInt(0));
            }
            cursor.close();
        }
    }

    public void downloadPitchTip(int filenameId, String fileUrl, int taskId) {
        mApi = new JobteaseAPI(getApplicationContext(), null, null, null, this);
        mApi.downloadTipFile(filenameId, fileUrl, taskId);
    }

    /**
     * Singleton instance of this class
     */
    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    /**
     * Returns the {@link RequestQueue}
     */
    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue is not tied to any one
        // activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Attach a tag (or use the TAG const) to the request and add it to the {@link RequestQueue}
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        // Volley prints this only when its debug logging is on.
        VolleyLog.d("Adding request to queue: %s", req.getUrl());

        getRequestQueue().add(req);
    }

    /**
     * Attach the default tag (TAG const) to the request and add it to the {@link RequestQueue}
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    /**
     * Cancel the pending {@link RequestQueue} object
     */
    public void cancelPendingRequests(Object tag) {
        // Nothing to cancel if the queue was never created.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public Button[][] populateButtons(TableLayout tableLayout, Context context, boolean smallWindow) {
        // Builds a header row followed by seven day rows, each with a label and three toggle
        // buttons. The returned 7x4 array keeps column 0 null because labels sit there, so
        // buttons[row][col] matches availables[row][col - 1].
        final Resources resource = ApplicationController.this.getResources();
        Button[][] buttons = new Button[7][4];
        TableRow dayRow = new TableRow(context);
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);
        dayRow.setLayoutParams(rowParams);
        tableLayout.addView(dayRow);

        // Empty first header cell, so the part-of-day titles line up above the button columns.
        dayRow.addView(new FontTextView(context));

        // A small window uses 15 instead of 18 for the text size; day labels below are 2 larger.
        float fontSize = 18;
        if (smallWindow) {
            fontSize = 15;
        }
        FontTextView text2 = new FontTextView(context);
        TableRow.LayoutParams tlp2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        text2.setLayoutParams(tlp2);
        text2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text2.setTextColor(resource.getColor(android.R.color.darker_gray));
        text2.setText(R.string.sMorning);
        text2.setTextSize(fontSize);
        if (smallWindow) {
            text2.setPadding(5, 10, 5, 10);
        } else {
            text2.setPadding(5, 15, 5, 15);
        }
        dayRow.addView(text2);

        FontTextView text3 = new FontTextView(context);
        TableRow.LayoutParams tlp3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1);
        text3.setLayoutParams(tlp3);
        text3.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text3.setTextColor(resource.getColor(android.R.color.darker_gray));
        text3.setText(R.string.sAfternoon);
        text3.setTextSize(fontSize);
        dayRow.addView(text3);

        FontTextView text4 = new FontTextView(context);
        TableRow.LayoutParams tlp4 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1);
        text4.setLayoutParams(tlp4);
        text4.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text4.setTextColor(resource.getColor(android.R.color.darker_gray));
        text4.setText(R.string.sEvening);
        text4.setTextSize(fontSize);
        dayRow.addView(text4);

        // The grid starts from the shared availables array, so buttons show and change the same
        // state that getAvailables returns.
        JSONArray availables = getAvailables();
        for (int rowCount = 0; rowCount != 7; rowCount++) {
            TableRow tableRow = new TableRow(context);
            TableLayout.LayoutParams rowParams2 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);
            tableRow.setLayoutParams(rowParams2);
            tableLayout.addView(tableRow);

            // get week day i.e. Monday
            JSONArray dayArray = null;
            if (availables != null) {
                try {
                    dayArray = availables.getJSONArray(rowCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for (int colCount = 0; colCount != 4; colCount++) {
                if (colCount == 0) {
                    FontTextView text1 = new FontTextView(context);
                    TableRow.LayoutParams tlp1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1f);
                    text1.setLayoutParams(tlp1);
                    text1.setGravity(Gravity.CENTER_VERTICAL);
                    text1.setTextColor(resource.getColor(android.R.color.black));
                    text1.setTextSize(fontSize + 2);
                    switch (rowCount) {
                        case 0:
                            text1.setText(R.string.sMonday);
                            break;
                        case 1:
                            text1.setText(R.string.sTuesday);
                            break;
                        case 2:
                            text1.setText(R.string.sWednesday);
                            break;
                        case 3:
                            text1.setText(R.string.sThursday);
                            break;
                        case 4:
                            text1.setText(R.string.sFriday);
                            break;
                        case 5:
                            text1.setText(R.string.sSaturday);
                            break;
                        case 6:
                            text1.setText(R.string.sSunday);
                            break;
                    }
                    tableRow.addView(text1);
                } else {
                    // Final copies of the loop counters for the click listener to capture.
                    final int FINAL_COL = colCount;
                    final int FINAL_ROW = rowCount;
                    FrameLayout buttonView = new FrameLayout(context);
                    buttonView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));
                    Button button = new Button(context);
                    if (smallWindow) {
                        buttonView.setPadding(8, 10, 8, 10);
                        // The sizes are raw pixels: 77x56 in a small window, 111x80 otherwise.
                        button.setLayoutParams(new FrameLayout.LayoutParams(77, 56));
                    } else {
                        buttonView.setPadding(10, 15, 10, 15);
                        button.setLayoutParams(new FrameLayout.LayoutParams(111, 80));
                    }
                    button.setGravity(Gravity.CENTER);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            gridButtonClicked(FINAL_COL, FINAL_ROW, v);
                        }
                    });
                    if (dayArray != null) {
                        int savedState = 0;
                        // Button columns 1 to 3 map to grid columns 0 to 2.
                        int i = colCount - 1;
                        try {
                            savedState = dayArray.getInt(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (savedState == 1)
                            button.setBackgroundResource(R.drawable.btn_availability_green);
                        else
                            button.setBackgroundResource(R.drawable.btn_availability_grey);
                        // The tag holds the slot's 0 or 1, which gridButtonClicked reads and
                        // flips.
                        button.setTag(savedState);
                    } else {
                        // A missing or unreadable day row shows every slot as off.
                        button.setBackgroundResource(R.drawable.btn_availability_grey);
                        button.setTag(0);
                    }
                    buttons[rowCount][colCount] = button;
                    tableRow.addView(buttonView);
                    buttonView.addView(button);
                }
            }
        }

        return buttons;
    }

    private void gridButtonClicked(int col, int row, View v) {
        Button button = (Button) v;
        // Flips the tag between 0 and 1, sets the matching background, and writes the new value
        // into the shared grid at [row][col - 1]. Example: tapping a grey Tuesday evening button,
        // row 1 and column 3, makes it green and sets availables[1][2] to 1.
        if (button.getTag().equals(0)) {
            button.setBackgroundResource(R.drawable.btn_availability_green);
            button.setTag(1);
        } else {
            button.setBackgroundResource(R.drawable.btn_availability_grey);
            button.setTag(0);
        }
        JSONArray availables = getAvailables();
        try {
            JSONArray dayArray = availables.getJSONArray(row);
            if (dayArray != null) {
                // put changes the shared array in place, and setAvailables stores that same array
                // again.
                setAvailables(availables.put(row, dayArray.put(col - 1, button.getTag())));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
