package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.MySearchCursorAdapter;

/**
 * A simple {@link ListFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link nl.norrotor.jobtease.search.SearchPitchesFragment.OnItemInteractionListener} interface
 * to handle interaction events.
 *
 */
public class SearchPitchesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onAttach and cleared in onDetach; the hosting activity must implement
     * OnItemInteractionListener.
     */
    private OnItemInteractionListener mItemListener;

	private MySearchCursorAdapter cursorAdapter;

    /**
     * Both parameters are ignored; the result is the same as the no-argument constructor.
     */
    public static SearchPitchesFragment newInstance(String param1, String param2) {
        SearchPitchesFragment fragment = new SearchPitchesFragment();
        return fragment;
    }
    
    private void fillData() {
        // Fields from the database
        String[] from = new String[] { "description" };
        // Fields on the UI to which we map
        int[] to = new int[] { R.id.label };

		// Registers this fragment as the callback for its single loader, id 0.
		getLoaderManager().initLoader(0, null, this);
		// The adapter starts without a cursor; rows appear only after onLoadFinished swaps one in.
		cursorAdapter = new MySearchCursorAdapter(
				getActivity(), 
				null, 
				0,
				R.layout.fragment_video_listitem, 
                from, 
                to, 
                0, 
                ListView.CHOICE_MODE_SINGLE);
        setListAdapter(cursorAdapter);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// fillData runs on every create, also when state is being restored: the new instance
    	// needs its own adapter, and initLoader reconnects it to the kept loader.
    	fillData();
    	
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_pitches, container, false);
    }

    // The onCreateLoader call is used to create a CursorLoader object
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Pitches come from PITCHES_URI, parsed back from its string form.
        String URL = JobteaseContentProvider.PITCHES_URI.toString();
        Uri pitchesUri = Uri.parse(URL);

        // Create new cursor loader
        CursorLoader cursorLoader = new CursorLoader(
        		getActivity(), 
        		pitchesUri, 
        		new String[] {"_id", "url_video", "url_img"},
        		null,
        		null, 
        		null);

        // Loads every pitch row: no selection, no arguments and no sort order.
        return cursorLoader;
    }

    // Refresh the UI after new data is loaded
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The old cursor returned by swapCursor is left for the loader, which owns and closes it.
        cursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // A ListAdapter that manages a ListView backed by 
    	// a Cursor is no longer needed
        cursorAdapter.swapCursor(null);
        cursorAdapter = null;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The listener is null once detached, so a click arriving then does nothing.
        if (null != mItemListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mItemListener.onItemInteraction((int) id);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mItemListener = (OnItemInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name, so a host without the interface fails as soon as
            // the fragment is attached.
            throw new ClassCastException(activity.toString()
                    + " must implement ItemInteractionListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mItemListener = null;
    }

    public interface OnItemInteractionListener {
        public void onItemInteraction(int id);
    }
}
