/*
 * Lists skills as a vertical stack of row views added straight into the skillContainer layout,
 * which is found through the host activity. On each onResume, fillData chooses a data source and
 * item layout from the host activity's class name. A name containing "Offer" gets the controller's
 * match skills; any other name gets the user's skills. The chosen SparseArray is copied into a
 * MatrixCursor, and a MySearchCursorAdapter turns each row into a view that is appended to the
 * container.
 */
package nl.norrotor.jobtease;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.MySearchCursorAdapter;

public class SkillsFragment extends Fragment {

    public SkillsFragment() {
        // Required empty public constructor
    }

    public static SkillsFragment newInstance(int id, String header) {
        SkillsFragment fragment = new SkillsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void fillData() {

        String[] from = new String[] { "description"};
        int[] to = new int[] { R.id.label};

        // Each skill becomes one cursor row: its SparseArray key goes in the _ID column and its
        // value in "description".
        String[] projection = new String[]{ BaseColumns._ID, "description" };
        MatrixCursor matrixCursor = new MatrixCursor(projection);

        ApplicationController controller = ApplicationController.getInstance();
        SparseArray skillArray = null;

        Activity activity = getActivity();
        int layoutResId;
        // The host is told apart only by its local class name, so renaming an activity changes
        // which skills and layout appear.
        if (activity.getLocalClassName().contains("Offer")) {
            layoutResId = R.layout.fragment_match_skill_item;
            skillArray = controller.getMatchSkills();
        } else {
            skillArray = controller.getUserSkills();
            layoutResId = R.layout.fragment_search_skill_item;
        }

        // With a null array the cursor stays empty and the container ends up cleared with no rows.
        if (skillArray != null) {
            for (int i = 0; i < skillArray.size(); i++) {
                // For example, key 7 with value "Java" becomes the row {"7", "Java"}. A value that
                // is not a String throws ClassCastException here.
                matrixCursor.addRow(new String[]{Integer.toString(skillArray.keyAt(i)), (String) skillArray.valueAt(i)});
            }
        }

        MySearchCursorAdapter cursorAdapter = new MySearchCursorAdapter(activity, matrixCursor,
                0, layoutResId, from, to, 500, ListView.CHOICE_MODE_NONE);

        LinearLayout container = (LinearLayout)activity.findViewById(R.id.skillContainer);
        // Clearing first keeps repeated onResume calls from appending a second copy of every row.
        container.removeAllViews();

        cursorAdapter.swapCursor(matrixCursor);
        // A new cursor sits before its first row, so this loop visits each row from position 0. A
        // null convertView makes the adapter build a fresh view for every row.
        while (matrixCursor.moveToNext()) {
            container.addView(cursorAdapter.getView(matrixCursor.getPosition(), null, container));
        }

        // All row views are already bound by this point, so the cursor is no longer needed.
        matrixCursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_skills, container, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so changes to the controller's skills show when the user comes
        // back.
        fillData();
    }

}
