/*
 * Inflates the fun overlay layout and keeps its header and message views, so the host can set both
 * texts through updateMessage while it shows or hides the container.
 */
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
    private FontTextView mHeaderText;
    private FontTextView mMessageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_search_tease_new_fun, container, false);
        mHeaderText = (FontTextView) v.findViewById(R.id.headerText);
        mMessageText = (FontTextView) v.findViewById(R.id.message);
        return v;
    }

    /**
     * Call only after onCreateView has run: until then both fields are null.
     */
    public void updateMessage(String header, String message) {
        mHeaderText.setText(header);
        mMessageText.setText(message);
    }
}
