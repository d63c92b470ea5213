/*
 * Shows a list of feedback answers drawn from the shared ApplicationController and passes taps on
 * to the hosting activity. newInstance packs an id and a header into the arguments, and
 * onCreateView reads them back. onCreateView also colours the header and feedback texts and builds
 * a MyCursorAdapter over the controller's feedback cursor. onAttach requires the activity to
 * implement OnItemInteractionListener. onListItemClick hands it the row id and redraws the list,
 * and onDestroyView closes the cursor so the next onCreateView starts from a fresh adapter.
 */
package nl.norrotor.jobtease;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.norrotor.jobtease.model.Model;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MyCursorAdapter;

public class FeedbackListFragment extends ListFragment {

    /**
     * Bundle keys under which newInstance stores the arguments that onCreateView reads back.
     */
    private static final String FRAGMENTID = "FRAGMENTID";
    private static final String HEADER = "HEADER";

    private List<Model> list;
    private MyCursorAdapter cursorAdapter;
    private OnItemInteractionListener mItemListener;
    /**
     * Handed to the adapter on each fillData, so changing it only takes effect the next time the
     * view is built.
     */
    private int choiceMode = ListView.CHOICE_MODE_SINGLE;
    private int fragmentId;
    private ApplicationController controller;

    public FeedbackListFragment() {
        // Required empty public constructor
    }

    /**
     * Passing values through setArguments keeps them when the framework re-creates the fragment
     * with the empty constructor.
     */
    public static FeedbackListFragment newInstance(int id, String header) {
        FeedbackListFragment fragment = new FeedbackListFragment();
        Bundle args = new Bundle();
        args.putInt(FRAGMENTID, id);
        args.putString(HEADER, header);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the cursor's "answer" column to R.id.label in each row inflated from the given layout.
     * It needs controller to be set first, which onCreateView does just before calling it.
     */
    private void fillData(int layout) {

        String[] from = new String[] { "answer"};
        int[] to = new int[] { R.id.label};

        MatrixCursor mc = controller.getFeedbackCursor();
        cursorAdapter = new MyCursorAdapter(getActivity(), mc, 0, layout, from, to, 99, choiceMode);
        setListAdapter(cursorAdapter);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback_list, container, false);
        // Without arguments nothing is set up: controller stays null, no adapter is attached and
        // the list stays empty.
        if (getArguments() != null) {
            fragmentId = getArguments().getInt(FRAGMENTID);
            String header = getArguments().getString(HEADER);

            controller = ApplicationController.getInstance();
            list = new ArrayList<Model>();

            TextView feedbackTextView = (TextView) v.findViewById(R.id.feedbackText);
            TextView headerTextView = (TextView) v.findViewById(R.id.headerText);

            headerTextView.setText(header);

            feedbackTextView.setTextColor(getResources().getColor(R.color.search_green));
            headerTextView.setTextColor(getResources().getColor(R.color.search_green));

            fillData(R.layout.fragment_search_listitem);
        }
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The listener is null before onAttach and after onDetach; a click then gets only the
        // default ListFragment behaviour.
        if (null != mItemListener) {
            // Sends the row id the adapter reports for the clicked row, narrowed to int, not the
            // list position.
            mItemListener.onItemInteraction((int) id);
            // Redraws the visible rows after the listener has run.
            cursorAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks the interface fail as soon as it attaches, not
            // at the first click.
            mItemListener = (OnItemInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemInteractionListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment no longer holds it.
        mItemListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter together with the view and closes its cursor; onCreateView builds a
        // new one.
        if (cursorAdapter != null) {
            cursorAdapter.changeCursor(null);
        }
        setListAdapter(null);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnItemInteractionListener {
        /**
         * itemId is the adapter's row id for the clicked item, as sent by onListItemClick.
         */
        public void onItemInteraction(int itemId);
    }



}
