/*
 * Lists either vacancies (fragmentId 0) or job skills (fragmentId 3) from the content provider,
 * with a text filter that reloads the list as the user types. A loader whose id is fragmentId
 * builds its query in onCreateLoader from cursorFilter, and onLoadFinished puts the resulting
 * cursor into a MySearchCursorAdapter. The fragmentId must be read from the arguments before
 * fillData runs, because the choice mode, layout and query all depend on it. Clicked row ids go to
 * the hosting activity, which must implement OnItemInteractionListener.
 */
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
import nl.norrotor.jobtease.util.MySearchCursorAdapter;

/**
* Used for vacancies and jobskills to select the correct vacancy/skill
*/
public class SearchTeaseNewCodeListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onAttach and cleared in onDetach. Clicks are ignored while it is null.
     */
    private OnItemInteractionListener mItemListener;
    private List<Model> list;
    private MySearchCursorAdapter cursorAdapter;
    private Cursor mCursor;
    /**
     * The trimmed, lower-cased filter text read by onCreateLoader. It stays null until the first
     * keystroke, which means the full list is shown.
     */
    private String cursorFilter;
    private int fragmentId;
    /**
     * Must be settled before the adapter is built, because the adapter receives it in
     * setCursorAdapter.
     */
    private int choiceMode = ListView.CHOICE_MODE_SINGLE;
    private static final String FRAGMENTID = "FRAGMENTID";
    private static final String HEADER = "HEADER";

    public interface OnItemInteractionListener {
        void onItemInteraction(int id);
    }

    /**
     * The id and header travel in the arguments bundle and are read back in onCreateView.
     */
    public static SearchTeaseNewCodeListFragment newInstance(int fragmentId, String header) {
        SearchTeaseNewCodeListFragment fragment = new SearchTeaseNewCodeListFragment();
        Bundle args = new Bundle();
        args.putInt(FRAGMENTID, fragmentId);
        args.putString(HEADER, header);
        fragment.setArguments(args);

        return fragment;
    }

    public void fillData() {
        // Only skills allow several choices. Once set to multiple, the mode stays multiple for
        // later calls.
        if(fragmentId==3) {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE;
        }
        setCursorAdapter(fragmentId, "");
        setListAdapter(cursorAdapter);
    }

    // Called in fillData()
    private void setCursorAdapter(final int id, String filterString) {
        String[] from = {"description"};
        int[] to = {R.id.label};

        // The loader id equals the fragmentId. The adapter below starts with no cursor and gets
        // one from onLoadFinished.
        getLoaderManager().initLoader(id, null, this);
        // Vacancies use their own row layout, and everything else uses the generic one. In both
        // cases the description column goes into R.id.label.
        if (id == 0)
            cursorAdapter = new MySearchCursorAdapter(
                    getActivity(), null, 0, R.layout.fragment_search_vacancy_listitem, from, to, id, choiceMode);
        else
            cursorAdapter = new MySearchCursorAdapter(
                    getActivity(), null, 0, R.layout.fragment_search_listitem, from, to, id, choiceMode);
    }

    public SearchTeaseNewCodeListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_tease_new_code_list, container, false);

        // Custom view with a filter and a header
        if (getArguments() != null) {
            // Must be read before fillData on the next lines, which depends on it.
            fragmentId = getArguments().getInt(FRAGMENTID);
            String header = getArguments().getString(HEADER);
            LinearLayout filter = (LinearLayout)v.findViewById(R.id.filterRow);

            //Get filter
            EditText filterTF = (EditText)v.findViewById(R.id.filterEditText);
            fillData();

            list = new ArrayList<Model>();
            // Set the hint of the filter
            if (fragmentId == 0){
                filterTF.setHint(R.string.input_placeholder_vacancies);
            } else if (fragmentId == 3){
                filterTF.setHint(R.string.input_placeholder_skills);
            }

            // Filter
            if (filter.getVisibility() != View.GONE){
                filterTF.addTextChangedListener(getTextWatcher(filterTF, fragmentId));
            }

            // Set header
            TextView headerTextView = (TextView) v.findViewById(R.id.headerText);
            headerTextView.setText(header);
        }
        return v;
    }


    private TextWatcher getTextWatcher(EditText filterTF, final int soort) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "  Java " stores "java".
                String strFilter=s.toString().trim();
                cursorFilter = strFilter.toLowerCase();
                // For fragmentId 4 the text is stored but the list isn't reloaded.
                if(fragmentId == 4) {
                    return;
                } else {
                    LoaderManager loaderManager = getLoaderManager();
                    // restartLoader drops the old loader and calls onCreateLoader again, so the
                    // query picks up the new cursorFilter.
                    loaderManager.restartLoader(fragmentId,  null, SearchTeaseNewCodeListFragment.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Single or multiple choice
        getListView().setChoiceMode(choiceMode);

        if (list != null && !list.isEmpty()){
            Context context = getActivity();
            // Add an empty headerView and footerView to add a small space around the listitems.
            getListView().addHeaderView(new View(context), null, true);
            getListView().addFooterView(new View(context), null, true);

            // Add a listItemView with completed white background
            View footerView = new View(context, null, R.style.LineWhite);
            footerView.setMinimumHeight(114);
            getListView().addFooterView(footerView, null, false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // If required, pass a variable containing the id.
        if (null != mItemListener) {
            // The cursor row id is narrowed to int before it reaches the host.
            mItemListener.onItemInteraction((int) id);
            // The rows are redrawn after the host has updated its selection.
            cursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // To implement OnItemInteractionListener
        try {
            // A host that doesn't implement the interface fails here with a descriptive
            // ClassCastException.
            mItemListener = (OnItemInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemInteractionListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mItemListener = null;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The adapter is detached before the cursor is closed, so the list no longer reads from
        // it.
        setListAdapter(null);
        if (mCursor != null)  { mCursor.close(); }
        mCursor = null;
        list = null;
    }

    // #################
    // Loader callbacks
    // #################
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any fragmentId other than 0 or 3, and then no loader is created.
        Uri CONTENT_URI = null;

        if (fragmentId == 0) {
            if (cursorFilter == null || cursorFilter.isEmpty()) {
                CONTENT_URI = JobteaseContentProvider.VACANCIES_URI; // All vacancies
            } else {
                Uri uri = JobteaseContentProvider.VACANCIES_FILTER_URI; // Some vacancies
                // The filter is URI-encoded as one path segment, so "c++" is appended as
                // "c%2B%2B".
                CONTENT_URI = Uri.withAppendedPath(uri, Uri.encode(cursorFilter));
            }
        } else if (fragmentId == 3) {
            if (cursorFilter == null || cursorFilter.isEmpty()) {
                CONTENT_URI = JobteaseContentProvider.JOBSKILLS_URI; // All jobskills
            } else {
                Uri uritemp = JobteaseContentProvider.JOBSKILLS_FILTER_URI; // Some jobskills
                CONTENT_URI = Uri.withAppendedPath(uritemp, Uri.encode(cursorFilter));
            }
        }

        if(CONTENT_URI!=null) {
            // Vacancies load _id and function_ids, newest id first. Skills load _id and
            // description in provider order.
            if (fragmentId == 0)
                return new CursorLoader(getActivity(), CONTENT_URI,
                        new String[]{"_id", "function_ids"}, null, null, "_id DESC");
            else
                return new CursorLoader(getActivity(), CONTENT_URI,
                        new String[]{"_id", "description"}, null, null, null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands the loader's cursor to the adapter without closing the old one, because
        // the loader owns its cursors.
        cursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // On reset the adapter is closed and dropped, so fillData must run again to rebuild it.
        cursorAdapter.closeCursor();
        cursorAdapter.swapCursor(null);
        cursorAdapter = null;
    }


}
