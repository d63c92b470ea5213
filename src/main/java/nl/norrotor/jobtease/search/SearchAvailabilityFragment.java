/*
 * Shows a header, a grid of availability buttons and a note field for the tease held by the shared
 * ApplicationController singleton. newInstance puts an id and a header into the fragment
 * arguments. onAttach reads the id and reports it to the hosting activity, which must implement
 * OnFragmentInteractionListener. onCreate reads both arguments and fetches the controller and its
 * tease. onCreateView then copies the tease's availability into the controller, which builds the
 * buttons into the table.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;

public class SearchAvailabilityFragment extends Fragment {

	private static final String FRAGMENTID = "FRAGMENTID";
	private static final String HEADER = "HEADER";

	private static final int NUM_ROWS = 7;
	private static final int NUM_COLS = 4;

	private int fragmentId;
	private String header;
	private OnFragmentInteractionListener mListener;
	private ApplicationController mController;
	/**
	 * Starts as an empty 7 by 4 array; onCreateView replaces it with whatever populateButtons
	 * returns, so its real size is set by the controller.
	 */
	Button[][] buttons = new Button[NUM_ROWS][NUM_COLS];
	private Tease mTease;

	public SearchAvailabilityFragment() {
	}

	/**
	 * Values travel in the arguments Bundle rather than through a constructor, so they are still
	 * there when the framework re-creates the fragment through the empty constructor.
	 */
	public static SearchAvailabilityFragment newInstance(int fragmentId,
			String header) {
		SearchAvailabilityFragment fragment = new SearchAvailabilityFragment();
		Bundle args = new Bundle();
		args.putInt(FRAGMENTID, fragmentId);
		args.putString(HEADER, header);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, the controller and tease are never fetched, so onCreateView depends
		// on the fragment having been built through newInstance.
		if (getArguments() != null) {
			fragmentId = getArguments().getInt(FRAGMENTID);
			header = getArguments().getString(HEADER);
			mController = ApplicationController.getInstance();
			mTease = mController.getTease();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// References are dropped here and fetched again by the next onCreate.
		mController = null;
		mTease = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_search_availability, container, false);

		TextView headerTitle = (TextView) rootView
				.findViewById(R.id.headerText);
		headerTitle.setText(header);

		// a tease that already has availability data overrides the current values
		if (mTease.getAvailables() != null) {
			mController.setAvailables(mTease.getAvailables());
		}
		// Each value is checked on its own, so a tease with availables but no note overrides only
		// the availables and keeps the controller's note.
		if (mTease.getAvailableNote() != null) {
			mController.setAvailableNote(mTease.getAvailableNote());
		}

		// widthPixels is in raw pixels of the default display, not density-independent units.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		TableLayout tl = (TableLayout) rootView
				.findViewById(R.id.tableForButtons);

		// narrow screens get a different button layout
		if (displaymetrics.widthPixels < 541) {
			// The threshold is exclusive: a width of 540 takes this branch, 541 takes the other.
			buttons = mController.populateButtons(tl, getActivity()
					.getApplicationContext(), true);
		} else {
			buttons = mController.populateButtons(tl, getActivity()
					.getApplicationContext(), false);
		}

		EditText note = (EditText) rootView.findViewById(R.id.note);
		// After the copy above, this is the tease's note if it had one, otherwise the controller's
		// earlier note.
		note.setText(mController.getAvailableNote());

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a message naming the
		// activity, rather than later at the first callback.
		try {

			// Tell the activity which fragment has been attached
			mListener = (OnFragmentInteractionListener) activity;
			// onCreate has not run yet, so the id is read from the arguments here.
			if (getArguments() != null) {
				fragmentId = getArguments().getInt(FRAGMENTID);
			}
			// Runs on every attach, including when the framework re-attaches the fragment, so the
			// activity always learns which fragment is current.
			mListener.onFragmentInteraction(this.fragmentId);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to an activity it has left.
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(int fragmentId);
	}

}
