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
 * {@link nl.norrotor.jobtease.search.SearchPitchTipsFragment.OnItemInteractionListener} interface
 * to handle interaction events.
 *
 */
public class SearchPitchTipsFragment extends ListFragment  implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onAttach and cleared in onDetach; the hosting activity must implement
     * OnItemInteractionListener.
     */
    private OnItemInteractionListener mItemListener;
	private MySearchCursorAdapter cursorAdapter;

    /**
     * Both parameters are ignored; this returns a plain new fragment.
     */
    public static SearchPitchTipsFragment newInstance(String param1, String param2) {
        SearchPitchTipsFragment fragment = new SearchPitchTipsFragment();

        return fragment;
    }
    
    private void fillData() {
        // Fields from the database
        String[] from = new String[] { "description" };
        // Fields on the UI to which we map
        int[] to = new int[] { R.id.label };

		// Loader id 0 is this fragment's only loader, and this fragment receives its callbacks.
		getLoaderManager().initLoader(0, null, this);
		// The adapter starts with no cursor; onLoadFinished swaps the loaded one in.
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
    	// needs its own adapter and reconnects to the kept loader.
    	fillData();
    	
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_pitch_tips, container, false);
    }

    // The onCreateLoader call is used to create a CursorLoader object
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The provider URI is turned into a string and parsed back into a Uri.
        String URL = JobteaseContentProvider.TIPS_URI.toString();
        Uri tipsUri = Uri.parse(URL);

        // Create new cursor loader
        CursorLoader cursorLoader = new CursorLoader(
        		getActivity(), 
        		tipsUri, 
        		new String[] {"_id", "message", "url_video", "url_img"},
        		null,
        		null, 
        		null);

        // Loads every tip row: no selection, no arguments and no sort order.
        return cursorLoader;
    }

    // Refresh the UI after new data is loaded
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it; the loader owns and closes its
        // cursors.
        cursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Releases the cursor before the loader closes it.
        cursorAdapter.swapCursor(null);
        cursorAdapter = null;
    }
        
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // After onDetach the listener is null, so clicks then are dropped.
        if (null != mItemListener) {
        	// The long row id from _id is narrowed to int; 2147483648 would become -2147483648.
        	mItemListener.onItemInteraction((int) id);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mItemListener = (OnItemInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so a host without the interface fails at attach
            // time.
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
