package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Model;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MySearchCursorAdapter;

/**
 * Selection list whose content depends on fragmentId: 0 jobtype, 3 jobsector, 4 function, 6 and 50
 * tags. Typing in the filter row narrows the list.
 */
public class SearchTeaseNewListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    // the fragment initialization parameters
    private static final String HEADER = "HEADER";
    private static final String FRAGMENTID = "FRAGMENTID";

    // class level variables
    private OnItemInteractionListener mItemListener;
    private MySearchCursorAdapter cursorAdapter;
    private Cursor mCursor;
    private List<Model> list;
    private String cursorFilter;
    private int fragmentId;
    private int choiceMode = ListView.CHOICE_MODE_SINGLE;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param intSoort functionality that this instance is created for
     * @param header header label
     *
     */
    public static SearchTeaseNewListFragment newInstance(int intSoort, String header) {
        SearchTeaseNewListFragment fragment = new SearchTeaseNewListFragment();

        Bundle args = new Bundle();
        args.putInt(FRAGMENTID, intSoort);
        args.putString(HEADER, header);
        fragment.setArguments(args);
        return fragment;
    }

    public void fillData() {

        // Functions and tags allow several picks, and all other ids stay single choice. This must
        // run before setCursorAdapter, because the adapter receives choiceMode.
        if((fragmentId == 4) || (fragmentId == 6) || (fragmentId == 50)) {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE;
        }
        // Set the query text to empty when new list is started
        setCursorAdapter(fragmentId, "");
        setListAdapter(cursorAdapter);
    }

    private void setCursorAdapter(int soort, String strFilter) {
        // field gets filled by corresponding description value from query
        String[] from = { "description" };
        int[] to = { R.id.label };

        // cursor needs to be pre claculated here, as filter according to filter input
        // needs to be applied. This is not directly possible with Loader / ContentProvider
        if(soort == 4) {
            // Functions are queried directly with the current tease's job sector and the filter
            // text. Each filter change therefore builds a new cursor and adapter, and closes the
            // one it replaces. mCursor is kept so onDestroyView can close it.
            ApplicationController application = ApplicationController.getInstance();
            Tease currentTease = application.getTease();
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = application.getFunctionsCursor(currentTease.getJobSectorId(), strFilter);

            cursorAdapter = new MySearchCursorAdapter(getActivity(),
                    mCursor, 0,
                    R.layout.fragment_search_listitem, from, to, soort, ListView.CHOICE_MODE_MULTIPLE);

        }else {
            // Other ids load through the LoaderManager, with the id as loader id, and initLoader
            // reuses an existing loader with that id. The adapter starts without a cursor and
            // receives one in onLoadFinished.
            getLoaderManager().initLoader(soort, null, this);
            cursorAdapter = new MySearchCursorAdapter(getActivity(),
                    null, 0,
                    R.layout.fragment_search_listitem, from, to, soort, choiceMode);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_search_tease_new_list, container, false);

        TextView headerTextView;
        LinearLayout filter;
        EditText filterTextField;
        String header;

        // Without arguments nothing is set up: fragmentId stays 0, no list adapter is set and the
        // header keeps its layout text.
        if (getArguments() != null) {

            // Initialize with arguments that are passed
            fragmentId = getArguments().getInt(FRAGMENTID);
            header = getArguments().getString(HEADER);

            // See if reference to relevant views can be created
            filter = (LinearLayout) v.findViewById(R.id.filterRow);
            filterTextField = (EditText) v.findViewById(R.id.filterEditText);


            // initialize list with data, based on request type
            fillData();


            list = new ArrayList<>();

            // Prepare filter row
            if( fragmentId == 0) {
                // intSoort of jobtype doesnt have a filter
                filter.setVisibility(View.GONE);
            } else if (fragmentId == 3) {
                // intSoort of jobsector
                filterTextField.setHint(R.string.input_placeholder_sector);
            } else if (fragmentId == 4) {
                // intSoort of function
                filterTextField.setHint(R.string.input_placeholder_functie);
            } else if ((fragmentId == 6) || (fragmentId == 50)) {
                // intSoort of tags
                filterTextField.setHint(R.string.input_placeholder_skills);
                // hide container view of Cancel button on caller intSoort 50
                if(fragmentId == 50) {
                    v.findViewById(R.id.cancelButton).setVisibility(View.INVISIBLE);
                }
            }

            // Add listener to filter text fields
            if(filter.getVisibility() != View.GONE) {
                // Only a visible filter row gets a watcher, so the jobtype list (0) is never
                // refiltered.
                filterTextField.addTextChangedListener(getTextWatcher(filterTextField, fragmentId));
            }

            // Create Header
            headerTextView = (TextView) v.findViewById(R.id.headerText);
            headerTextView.setText(header);

        }

        return v;
    }

    /**
     * Create and return generic TextWatcher interface to be able to attach it to the filter
     * fields.
     */
    private TextWatcher getTextWatcher (EditText filterTextField, final int soort) {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input is trimmed and lowercased, so "  Java " becomes "java".
                String strFilter = s.toString().trim();

                cursorFilter = strFilter.toLowerCase();

                // Loader lists restart so that onCreateLoader reads the new cursorFilter.
                // Functions rebuild their cursor and adapter instead.
                if (fragmentId != 4) {
                    LoaderManager lm = getLoaderManager();
                    lm.restartLoader(fragmentId, null, SearchTeaseNewListFragment.this);
                } else {
                    setCursorAdapter(fragmentId, cursorFilter);
                    setListAdapter(cursorAdapter);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }

        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // choiceMode was settled by fillData in onCreateView, which runs before this.
        getListView().setChoiceMode(choiceMode);
        // create header and footer for first and last item
        if (list != null && !list.isEmpty()) {

            Context context = getActivity();

            // add header
            getListView().addHeaderView(new View(context), null, true);
            // add footer
            getListView().addFooterView(new View(context), null, true);
            // add another footer but no not returning onItemSelection
            View footerView = new View(context, null, R.style.LineWhite);
            footerView.setMinimumHeight(114);
            getListView().addFooterView(footerView, null, false);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mItemListener) {
             // The row id is narrowed to int for the listener, and the list is redrawn afterwards.
             // Nothing is reported while no listener is attached.
             mItemListener.onItemInteraction((int) id);
             cursorAdapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mItemListener = (OnItemInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ItemInteractionListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mItemListener = null;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // The adapter is detached first so the list stops reading mCursor before it is closed.
        // Cursors delivered by loaders are not closed here.
        setListAdapter(null);
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        list = null;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Stays null for ids without a URI mapping, including 4, which never uses a loader.
        CursorLoader cl = null;
        Uri uri = null;
        // formulate uri to case type uri, depending on soort uri

        if(fragmentId == 0)
        {
            // jobtype
            if (cursorFilter != null && !cursorFilter.isEmpty()) {

                // Filters results by search cursorFilter
                uri = Uri.withAppendedPath(JobteaseContentProvider.JOBTYPE_FILTER_URI, Uri.encode(cursorFilter));
            } else {
                // Shows all names
                uri = JobteaseContentProvider.JOBTYPE_URI;
            }
        } else if (fragmentId == 3) {
            // jobsector
            if (cursorFilter != null && !cursorFilter.isEmpty()) {

                // Filters results by search cursorFilter
                uri = Uri.withAppendedPath(JobteaseContentProvider.JOBSECTOR_FILTER_URI, Uri.encode(cursorFilter));
            } else {
                // Shows all names
                uri = JobteaseContentProvider.JOBSECTOR_URI;
            }
        } else if ((fragmentId == 6) || (fragmentId == 50)){
            // tags
            if (cursorFilter != null && !cursorFilter.isEmpty()) {

                // Filters results by search cursorFilter
                uri = Uri.withAppendedPath(JobteaseContentProvider.JOBSKILLS_FILTER_URI, Uri.encode(cursorFilter));
            } else {
                // Shows all names
                uri = JobteaseContentProvider.JOBSKILLS_URI;
            }
        }

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        if(uri != null) {
            // CursorAdapter needs the "_id" column. "description" feeds R.id.label through the
            // from/to mapping.
            String[] projection = { "_id", "description" };
            cl = new CursorLoader(getActivity(), uri, projection, null, null, null);
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            cursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // data is not available anymore, delete reference
        cursorAdapter.closeCursor();
        cursorAdapter.swapCursor(null);
        // After the reset the adapter is dropped. A later load result needs a new adapter from
        // setCursorAdapter first.
        cursorAdapter = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnItemInteractionListener {

        void onItemInteraction(int id);
    }
}
