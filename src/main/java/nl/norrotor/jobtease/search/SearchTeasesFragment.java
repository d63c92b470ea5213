package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MySearchCursorAdapter;
import nl.norrotor.jobtease.view.CustomImageView;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * The teases list fragment class
 */
public class SearchTeasesFragment extends Fragment implements  LoaderManager.LoaderCallbacks<Cursor>, MySearchCursorAdapter.MySearchCursorAdapterCallback, JobteaseAPI.JobteaseAPIEventListener, ApplicationController.DownloadEventListener{
    // This is the Adapter being used to display the list's data
    private MySearchCursorAdapter cursorAdapter;
    private ApplicationController mController;
    private Cursor mCursor;
    /**
     * Counts finished downloads with task id 2. When it reaches the cursor's row count, the list
     * is rebuilt once.
     */
    private int mCounter = 0;
    private JobteaseAPI mApi;

    /**
     * Set all of the data which needs to be filled in
     */
    private void fillData() {
        // These are the tease columns that we will retrieve.
        String[] fromColumns = new String[] {
                "description"
        };

        // Fields on the UI to which we map
        int[] toViews = new int[] {
                R.id.label
        };

        // Start the loader for the teases
        getLoaderManager().initLoader(0, null, this);

        //Create custom MySearchCursorAdapter
        cursorAdapter = new MySearchCursorAdapter(getActivity(), null, 0, R.layout.fragment_search_tease_item, fromColumns, toViews, 0, ListView.CHOICE_MODE_SINGLE);
        // The adapter starts without a cursor. onFinishWithToast swaps the loaded cursor in only
        // after the feedback sync succeeds.
        cursorAdapter.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_teases, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mController = ApplicationController.getInstance();
        // Runs on every resume. initLoader reuses loader 0 if it exists, while the adapter is
        // created anew each time.
        fillData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached so a late response or download does not reach a paused fragment; onResume
        // registers the download listener again through onLoadFinished.
        if(mApi != null){
            mApi.nullListener();
        }
        mApi = null;
        mController.setDownloadListener(null);
        mController = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        //The Uri of the teases
        Uri baseUri = JobteaseContentProvider.TEASES_URI;

        //return the new CursorLoader
        return new CursorLoader(this.getActivity(), baseUri, null, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        //Keep the new cursor
        mCursor = cursor;
        // The cursor is kept either way, but the feedback sync starts only while resumed.
        if(mController != null){
            // Registered so onDownloadFinish can count finished downloads.
            mController.setDownloadListener(this);
            //Sync feedback pitches
            mApi = new JobteaseAPI(getActivity(), this);
            // The list itself is drawn in onFinishWithToast once this call reports back.
            mApi.feedbackCountPitches();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        //Release the adapter and the cursor
        cursorAdapter.swapCursor(null);
        // The adapter and cursor are cleared so nothing keeps using the old cursor.
        cursorAdapter = null;
        if(mCursor != null){
            mCursor.close();
        }
        mCursor = null;
    }
    @Override
    public void selectItem(int itemId) {
        //Start next intent
        Intent intent = new Intent(getActivity(), SearchTeaseActivity.class);
        intent.putExtra("teaseId",itemId);
        intent.putExtra("isLastCheck", false);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onFinish(Boolean value) {
        // Forwards with empty text. onFinishWithToast never shows a toast.
        onFinishWithToast(value, "");
    }

    @Override
    public void onFinishWithToast(Boolean value, String toastString) {
        Activity activity = getActivity();

        // The list is rebuilt only on success with a cursor. The add-tease button below is updated
        // in every case.
        if(value && mCursor != null){
            //Set new available data
            cursorAdapter.swapCursor(mCursor);
            //Get container
            LinearLayout container = (LinearLayout) activity.findViewById(R.id.fragmentContainer);
            //Remove all views
            container.removeAllViews();
            //Load new teases
            loadTeases(container);
        }

        //Show or hide the correct button with Add tease
        LinearLayout addTeaseLayout = (LinearLayout) activity.findViewById(R.id.addTease);
        // The add-tease button is shown only on SearchProfileActivity and hidden elsewhere.
        if(activity.getClass().equals(SearchProfileActivity.class)){
            //Event to the add new tease tab
            if(mCursor == null || mCursor.getCount() == 0 || mCursor.getPosition() % 2 == 0){
                addTeaseLayout.setGravity(Gravity.LEFT);
            }else{
                addTeaseLayout.setGravity(Gravity.RIGHT);
            }
            addTeaseLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SearchTeaseStartActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }else{
            addTeaseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The displaying of the teases and action which neeeds to be done in one method
     * @param container the layout the tease views are added to
     */
    private void loadTeases(LinearLayout container){
        // A fresh cursor starts before the first row, so moveToNext alone visits every row. If an
        // earlier pass left it after the last row, it restarts at row 0 and the loop continues
        // from row 1.
        if(mCursor.getCount() > 0 && mCursor.isAfterLast()){
            mCursor.moveToFirst();
            addViewToContainer(container);
        }
        while(mCursor.moveToNext()) {
            addViewToContainer(container);
        }
    }

    /**
     * Reloads the photo of every tease in the cursor
     * @param container the layout of the tease views
     */
    private void loadImages(LinearLayout container){
        // Same repositioning as in loadTeases, so a second pass over the cursor still visits every
        // row.
        if(mCursor.getCount() > 0 && mCursor.isAfterLast()){
            mCursor.moveToFirst();
            reloadImage(container);
        }
        while(mCursor.moveToNext()) {
            reloadImage(container);
        }
    }

    private void addViewToContainer(LinearLayout container){
        // A new view is built for every row and added directly to the layout, without recycling.
        View teaseView = cursorAdapter.getView(mCursor.getPosition(), null, container);
        container.addView(teaseView);
        //Display feedback
        int count = mController.getFeedbackPitches(mCursor.getInt(0));
        FontTextView feedbackPitchesText = (FontTextView) teaseView.findViewById(R.id.labelFeedback);
        feedbackPitchesText.setText("feedback " + count);
        if(count == 0){
            feedbackPitchesText.setTextColor(getResources().getColor(R.color.offer_red));
        }else{
            feedbackPitchesText.setTextColor(getResources().getColor(R.color.search_green));
        }
    }

    /**
     * Method to reload the photo's
     */
    private void reloadImage(LinearLayout container){
        View teaseView = cursorAdapter.getView(mCursor.getPosition(), null, container);
        //Check if the image must be the published or not published photo
        if(mCursor.getInt(2) == 1){
            setImageDrawable((CustomImageView) teaseView.findViewById(R.id.photoPublished), mCursor.getInt(6));
        }else {
            setImageDrawable((CustomImageView) teaseView.findViewById(R.id.photoNotPublished), mCursor.getInt(6));
        }
    }

    private void setImageDrawable(CustomImageView imageView, int pitchId){
        //Check if the photo are downloaded
        if(mController.isPitchImageAvailable(pitchId, true)){
            //Get the photo and fit it in the container
            Bitmap bitmap = FileUtil.loadImageFromPath(mController.getPitchImagePath(pitchId), 100, 115);

            if (bitmap != null) {
                //Set the image into the holder
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                imageView.resetImageDrawable(drawable);
            }
        }
    }

    @Override
    public void onDownloadFinish(Boolean value, int taskId) {
        // Only task id 2 counts toward rebuilding the list.
        if(taskId == 2){
            mCounter++;
            Activity activity = getActivity();
            LinearLayout container = (LinearLayout) activity.findViewById(R.id.fragmentContainer);
            // Only when every row's download has finished is the counter reset and the list
            // redrawn. Without the container the counter keeps growing.
            if(container != null && mCursor.getCount() == mCounter){
                mCounter = 0;
                onFinishWithToast(true, "");
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer value) {
        //Not needed, so empty
    }
}
