package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * This class shows the user's details
 * (name, email and phone of the user)
 */
public class SearchTeaseEditFragment extends Fragment {

    /**
     * Set in onAttach() and cleared in onDetach().
     */
    private OnInteractionListener mListener;

    /**
     * Factory method to create a new instance
     * of this fragment.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchTeaseEditFragment.
     */
    public static SearchTeaseEditFragment newInstance(String param1, String param2) {
        SearchTeaseEditFragment fragment = new SearchTeaseEditFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_tease_edit, container, false);
    }

    @Override
    public void onResume() {

        FontTextView nameText = (FontTextView) getActivity().findViewById(R.id.labelName);
        FontTextView emailText = (FontTextView) getActivity().findViewById(R.id.labelEmail);
        FontTextView phoneText = (FontTextView) getActivity().findViewById(R.id.labelPhone);

        ApplicationController controller = ApplicationController.getInstance();

        nameText.setText(controller.getUserFullName());
        emailText.setText(controller.getUserEmail());
        phoneText.setText(controller.getUserPhone());

        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnInteractionListener, otherwise attaching throws
        // ClassCastException.
        super.onAttach(activity);
        try {
            mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement InteractionListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Set the publish button visibility
     * @param isPublished
     *  true if tease is published
     *  false if tease is hidden
     */
    public void setPublished(boolean isPublished) {

        FrameLayout pauseButton = (FrameLayout) getActivity().findViewById(R.id.pauseButton);
        FrameLayout publishButton = (FrameLayout) getActivity().findViewById(R.id.publishButton);

        if(isPublished) {
            pauseButton.setVisibility(View.VISIBLE);
            publishButton.setVisibility(View.GONE);
        }
        else {
            publishButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    public interface OnInteractionListener {
        public void onInteraction(int itemID);
    }

}
