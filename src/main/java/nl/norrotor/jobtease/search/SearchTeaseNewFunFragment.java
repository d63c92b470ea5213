package nl.norrotor.jobtease.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * The header and message of the fun overlay (fun_fragment). The hosts show and hide its
 * container.
 */
public class SearchTeaseNewFunFragment extends Fragment {
    private String mHeader = "";
    private String mMessage = "";
    private FontTextView mHeaderText;
    private FontTextView mMessageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_tease_new_fun, container, false);
        mHeaderText = (FontTextView) v.findViewById(R.id.headerText);
        mMessageText = (FontTextView) v.findViewById(R.id.message);
        showMessage();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHeaderText = null;
        mMessageText = null;
    }

    /**
     * The texts are kept, so a call before the view exists shows them once it does.
     */
    public void updateMessage(String header, String message) {
        mHeader = header;
        mMessage = message;
        showMessage();
    }

    private void showMessage() {
        if (mHeaderText != null) {
            mHeaderText.setText(mHeader);
            mMessageText.setText(mMessage);
        }
    }
}
