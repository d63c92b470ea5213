package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.view.CustomEditText;
import nl.norrotor.jobtease.view.FontTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the finished screen for the current tease. The header, the company email row and the
 * contact fields are refilled from ApplicationController state on every resume.
 */
public class SearchTeaseNewFragment extends Fragment {

    private OnInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     */
    public static SearchTeaseNewFragment newInstance(String param1, String param2) {
        SearchTeaseNewFragment fragment = new SearchTeaseNewFragment();
        return fragment;
    }

    /** Constructor*/
    public SearchTeaseNewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_tease_new, container, false);
        return view;
    }


    @Override
    public void onResume() {
        // These views are looked up in the activity's hierarchy, not in this fragment's view. The
        // fragment's layout must already be attached there, with these ids, when onResume runs.
        FontTextView headerText = (FontTextView) getActivity().findViewById(R.id.headerText);
        LinearLayout compEmailLayout = (LinearLayout) getActivity().findViewById(R.id.compEmailLayout);
        CustomEditText compMailEditText = (CustomEditText) getActivity().findViewById(R.id.emailCompanyField);
        CustomEditText emailEditText = (CustomEditText) getActivity().findViewById(R.id.emailField);
        CustomEditText phoneEditText = (CustomEditText) getActivity().findViewById(R.id.phoneField);

        ApplicationController application = ApplicationController.getInstance();
        Tease tease = application.getTease();


        /**Implement header display and company email field visibility*/

        if(tease.getTeaseType().equals("open")){
            // Open teases get their own header and show the company email row. Every other type
            // hides that row with GONE, so it takes no space.
            headerText.setText(R.string.s06_finished_open);
            compEmailLayout.setVisibility(View.VISIBLE);
        }
        else {
            headerText.setText(R.string.s06_finished);
            compEmailLayout.setVisibility(View.GONE);
        }

        compMailEditText.setText(tease.getCompValue());

        /**Implement email and phone fields*/

        if("code".equals(tease.getTeaseType())){

            try {
                // For code teases the contact details come from the code user's company object. If
                // "company" is missing, neither field is set. If only "phone" is missing, the
                // email is already set and the phone keeps its previous text.
                JSONObject userCompany = application.getCodeUser().getJSONObject("company");
                emailEditText.setText(userCompany.getString("email"));
                phoneEditText.setText(userCompany.getString("phone"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }else{
            emailEditText.setText(application.getUserEmail());
            phoneEditText.setText(application.getUserPhone());
        }

        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnInteractionListener. Otherwise attaching fails
            // with a ClassCastException that names the activity.
            mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement InteractionListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not held through this field.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnInteractionListener {
        void onInteraction(int sendButton);
    }

}
