/*
 * Shows a tease's feedback count and, once JobteaseAPI has loaded the feedback, a list of feedback
 * titles sized to its full height that opens and closes from the header row. setFeedback must be
 * called after the views exist: it sets the count and starts the request with this fragment as
 * listener. A successful callback fills the list from the controller's cursor and wires the header
 * toggle. Row clicks pass the row id to the host activity, which must implement
 * OnItemInteractionListener.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.MyCursorAdapter;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * This class takes care of representing the
 * feedback on the user's tease
 */
public class SearchTeaseFeedbackFragment extends ListFragment implements JobteaseAPI.JobteaseAPIEventListener {

    /**
     * Set by setFeedback; it stays null if that is never called, which onDestroyView checks.
     */
    private JobteaseAPI mApi;
    /**
     * The host activity, cast in onAttach and cleared in onDetach, so clicks after detach are not
     * forwarded.
     */
    private OnItemInteractionListener mItemListener;

    /**
     * Factory method to create a new instance
     * of this fragment.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment
     * SearchTeaseFeedbackFragment.
     */
    public static SearchTeaseFeedbackFragment newInstance(String param1, String param2) {
        // Both parameters are ignored, and no arguments bundle is set.
        SearchTeaseFeedbackFragment fragment = new SearchTeaseFeedbackFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_tease_feedback, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets the feedback count and loads the feedback of the given tease
     */
    public void setFeedback(int feedbackCount, int activeJobteaseId) {
        // The label is looked up through the activity, so the fragment must be attached with its
        // layout in place. Each call creates a new JobteaseAPI.
        FontTextView feedbackText = (FontTextView) getActivity().findViewById(R.id.labelFeedbackCount);
        feedbackText.setText(String.valueOf(feedbackCount));

        mApi = new JobteaseAPI(getActivity(), this);
        mApi.getTeaseFeedback(activeJobteaseId);
    }

    /**
     * Sets and populates the listview adapter
     */
    private void fillData() {
        String[] from = {"title"};
        int[] to = {R.id.label};

        // The cursor is read from the shared controller after getTeaseFeedback succeeds; each
        // row's title column is bound to R.id.label.
        MatrixCursor mc = ApplicationController.getInstance().getTeaseFeedbackCursor();

        MyCursorAdapter cursorAdapter = new MyCursorAdapter(getActivity(),
                mc, 0, R.layout.fragment_search_feedback_listitem , from, to, 100, ListView.CHOICE_MODE_SINGLE);
        setListAdapter(cursorAdapter);

        ListView listView = getListView();

        // Resize the list so all items are visible
        int totalHeight = 0;
        // Each row is built and measured with unspecified specs, measure(0, 0), to get its natural
        // height, and the heights are added up.
        for (int i = 0; i < cursorAdapter.getCount(); i++) {
            View listItem = cursorAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        // The total is the row heights, plus 12 px, plus one divider per gap between rows.
        // Example: three rows of 40 px with 1 px dividers give 120 + 12 + 2 = 134.
        par.height = totalHeight + 12 + (listView.getDividerHeight() * (cursorAdapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if(mItemListener != null) {
            // Passes the adapter's row id, narrowed to int, rather than the list position.
            mItemListener.onItemInteraction((int) id);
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
        // mApi was created with this fragment as its listener, and onFinishWithToast reaches into
        // the list and the activity's views, so the listener is cleared as the view goes away.
        if(mApi != null)
            mApi.nullListener();
        // The adapter's cursor is closed together with the view.
        if (getListAdapter() != null)
            ((MyCursorAdapter) getListAdapter()).changeCursor(null);
        setListAdapter(null);
    }

    public interface OnItemInteractionListener {
        public void onItemInteraction(int returnId);
    }

    @Override
    public void onFinish(Boolean isSuccess) {
        onFinishWithToast(isSuccess, "");
    }

    @Override
    public void onFinishWithToast(Boolean isSuccess, String message) {
        // onFinish passes an empty message, so a toast appears only when the API supplies text.
        if(!message.isEmpty()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        if(isSuccess) {
            fillData();

            // The header row is the grandparent of the count label. Each tap toggles the list,
            // opening it when it is GONE.
            LinearLayout headerRow = ((LinearLayout) getActivity().findViewById(R.id.labelFeedbackCount).getParent().getParent());
            headerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFeedback(getListView().getVisibility() == View.GONE);
                }
            });
        }

    }

    /**
     * Show or hide the listview
     * @param state Set visible if true
     */
    private void showFeedback(boolean state) {

        Activity activity = getActivity();

        FontTextView labelFeedbackCount = (FontTextView) activity.findViewById(R.id.labelFeedbackCount);
        ImageView arrowUp = (ImageView) activity.findViewById(R.id.arrowUp);

        // When open, the list and the up arrow are shown and the count is hidden; when closed,
        // only the count is shown.
        if(state) {
            getListView().setVisibility(View.VISIBLE);
            arrowUp.setVisibility(View.VISIBLE);
            labelFeedbackCount.setVisibility(View.GONE);
        }
        else
        {
            getListView().setVisibility(View.GONE);
            arrowUp.setVisibility(View.GONE);
            labelFeedbackCount.setVisibility(View.VISIBLE);
        }
    }

}
