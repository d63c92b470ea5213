package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;

/**
 * Form for the user's education levels. Access code and birthdate fields are shown only when those
 * values are missing.
 */
public class SearchTeaseNewPersonalFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private Tease mTease;
    private ApplicationController mController;

    //Arguments
    private static final String FRAGMENTID = "FRAGMENTID";
    private static final String HEADER = "HEADER";

    private int fragmentId;
    
//header
    private String header;
    
//Cursors
    private Cursor mCursor;
    private MatrixCursor mMatrixCursor;
    private MergeCursor mMergeCursor;
    
    /**
     * Creates a new SearchTeaseNewPersonalFragment instance.
     * 
     * @param fragmentId The id of the fragment, passed to the activity on attach.
     * @param headerText The header text to display.
     * 
     * @return SearchTeaseNewPersonalFragment
     */
    public static SearchTeaseNewPersonalFragment newInstance(int fragmentId, String headerText) {
        final SearchTeaseNewPersonalFragment fragment = new SearchTeaseNewPersonalFragment();
        Bundle args = new Bundle();
        args.putInt(FRAGMENTID, fragmentId);
        args.putString(HEADER, headerText);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SearchTeaseNewPersonalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mController stays null and onCreateView cannot run; create this
        // fragment through newInstance.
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
        mController = null;
        mTease = null;
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The cursors are queried again in every onCreateView, so they are closed together with
    	// the view.
    	if (mCursor != null) {
	    	mCursor.close();
    	}
    	mCursor = null;

    	if (mMatrixCursor != null) {
	    	mMatrixCursor.close();
    	}
    	mMatrixCursor = null;
	        
    	if (mMergeCursor != null) {
	    	mMergeCursor.close();
    	}
    	mMergeCursor = null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_search_tease_new_personal, container, false);
		
        final TextView headerTextView = (TextView) rootView.findViewById(R.id.headerText);
        headerTextView.setText(header);
        
        // if you haven't got an activeUser you're gonna have to enter your accessCode
        if (mController.getActiveUser() == null) {
        	((LinearLayout) rootView.findViewById(R.id.codeLayout)).setVisibility(View.VISIBLE);
        }
        
        // if you haven't set your birthdate we need it
        String birthdateString = mController.getUserBirthdate();
        // Both an empty value and the literal text "null" count as no birthdate; the getter must
        // not return null here.
        if (birthdateString.equals("") 
        	|| birthdateString.equals("null")
        ) {
        	((LinearLayout) rootView.findViewById(R.id.birthdateLayout)).setVisibility(View.VISIBLE);
        }

        //Prepare the cursors for the spinners.
        final String[] from = {"_id", "description"};
        // Column order matters: getInt(0) reads _id and getString(1) reads the description
        // everywhere below.
        mCursor = getActivity().getContentResolver().query(JobteaseContentProvider.JOBEDUCATION_URI, from, null, null, "_id");
        mMatrixCursor = new MatrixCursor(from);
        // Only the second list gets this extra row with _id 0 ahead of the database rows, so
        // current education can be stored as 0 while highest education cannot.
        mMatrixCursor.addRow(new Object[] {0, "Geen opleiding"});
        mMergeCursor = new MergeCursor(new Cursor[] {mMatrixCursor, mCursor});
                
        Button spinner1 = (Button) rootView.findViewById(R.id.spinner1);
        setOnClickListener(spinner1, mCursor, getResources().getString(R.string.s07_job_conditions2));
        
        Button spinner2 = (Button) rootView.findViewById(R.id.spinner2);
        setOnClickListener(spinner2, mMergeCursor, getResources().getString(R.string.s07_job_conditions3));
        
        // -1 means not chosen yet, so the button keeps its layout text.
        if (mTease.getHighestEducationId() > -1)
        	presetEducation(mCursor, spinner1, mTease.getHighestEducationId());
        if (mTease.getCurrentEducationId() > -1)
        	presetEducation(mMergeCursor, spinner2, mTease.getCurrentEducationId());

		return rootView;
	}
	
	/**
	 * Set the text of the button to educational level that was stored in the Tease.
	 * @param cursor
	 * @param spinner
	 * @param educationId
	 */
	private void presetEducation(Cursor cursor, Button spinner, int educationId) {
		// Scans every row, and if ids repeat the last match wins. The cursor is left after the
		// last row, which the dialog handler tolerates because it moves the cursor before reading.
		cursor.moveToPosition(0);
		while (cursor.isAfterLast() != true) {
			if (cursor.getInt(0) == educationId) {
				spinner.setText(cursor.getString(1));
			}
			cursor.moveToNext();	
		}
	}
	
	/**
	 * Set the Listeners for clicking on the spinners.
	 * @param spinner
	 * @param cursor
	 * @param prompt
	 */
	private void setOnClickListener(final Button spinner, final Cursor cursor, final String prompt) {
	    spinner.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(final View view) {
	            // "which" is the row position in the same cursor the dialog lists, in the same
	            // order.
	            new AlertDialog.Builder(getActivity()).setTitle(prompt)
	                    .setCursor(cursor, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            // point the cursor at the chosen row before reading it
	                            cursor.moveToPosition(which);
	                            ((Button) view).setText(cursor.getString(1));
	                            // The tease is read again from the controller before it is
	                            // changed, so edits stored there by other screens are not
	                            // overwritten with a stale copy.
	                            mTease = mController.getTease();
	                            if (spinner.getId() == R.id.spinner1)
	                                mTease.setHighestEducationId(cursor.getInt(0));
	                            if (spinner.getId() == R.id.spinner2)
									mTease.setCurrentEducationId(cursor.getInt(0));
	                            mController.setTease(mTease);
	                            dialog.dismiss();
	                        }
	                    }, "description").create().show();
	        }
	    });
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            // The activity is handed fragmentId on every attach; onCreate has not run yet, so the
            // id is read from the arguments here.
            if (getArguments() != null) {
                fragmentId = getArguments().getInt(FRAGMENTID);
            }
            mListener.onFragmentInteraction(fragmentId);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int fragmentId);
    }
}
