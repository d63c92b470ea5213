/*
 * Binds cursor rows to one of four row layouts picked by the layout id passed to the constructor,
 * reading the row id from column 0 and the label from column 1. Search rows are drawn as selected
 * or unselected by comparing their id with values taken, according to fragmentId, from the
 * controller's Vacancy or feedback answer. Feedback rows show a check or a cross based on column
 * 3. Match rows are stretched to fill the list and show a profile image from the controller's
 * cache; while an image is missing, the adapter registers as download listener and redraws the
 * list once download task 0 succeeds.
 */
package nl.norrotor.jobtease.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Vacancy;
import nl.norrotor.jobtease.view.CustomImageView;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * MyCursorAdapter is a custom cursor adapter with a multi item layout and images.
 */

public class MyCursorAdapter extends CursorAdapter
        implements ApplicationController.DownloadEventListener, View.OnClickListener {
    private final Context myContext;
    private final int layoutId;
    private final int fragmentId;
    /**
     * Shared by newView and bindView; it always holds the holder of the row handled last and keeps
     * no per-row state.
     */
    private ViewHolder viewHolder;
    private LayoutInflater mInflater;
    private boolean choiceSingleMode;
    private int mBackgroundColor;
    private MyCursorAdapterCallback callback;
    private ApplicationController controller;
    /**
     * Set in newView only for the match layout; bindView and onDownloadFinish rely on it for match
     * rows.
     */
    private ListView mListView;

    @Override
    public void onProgressUpdate(Integer progress) {
    }

    /**
     * Redraws the visible rows after a successful image download, so bindView runs again and
     * setImageDrawable can load the newly cached file.
     */
    @Override
    public void onDownloadFinish(Boolean downloadOk, int taskId) {
        // task 0 is the tease profile image download
        if (taskId == 0 && downloadOk && (mListView != null)) {
            mListView.invalidateViews();
        }
    }

    public interface MyCursorAdapterCallback {
        void selectItem(int itemId);
    }

    /**
     * Stored as the row view's tag; itemId and selected are refreshed on each bind.
     */
    static class ViewHolder {
        public FontTextView text;
        public ImageView image;
        public View view;
        public int itemId;
        public boolean selected;
    }

    public void setCallback(MyCursorAdapterCallback activity) {
        callback = activity;
    }

    /**
     * choiceMode is reduced to a flag: only ListView.CHOICE_MODE_SINGLE hides the icon of
     * unselected rows in formatViewHolder.
     */
    public MyCursorAdapter(Context context, Cursor c, int flags, int resource,
                           String[] from, int[] to, int fragmentId, int choiceMode) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        myContext = context;
        this.fragmentId = fragmentId;
        this.layoutId = resource;
        // The highlight color for selected rows depends on the layout; only search rows use it,
        // through formatViewHolder.
        if (layoutId == R.layout.fragment_search_listitem) {
            mBackgroundColor = myContext.getResources().getColor(R.color.search_green);
        } else {
            mBackgroundColor = myContext.getResources().getColor(R.color.offer_red);
        }
        choiceSingleMode = (choiceMode == ListView.CHOICE_MODE_SINGLE);
        controller = ApplicationController.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with the parent but without attaching keeps the row's XML layout parameters.
        View rowView = mInflater.inflate(layoutId, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.view = rowView.findViewById(R.id.rowItem);
        viewHolder.text = (FontTextView) rowView.findViewById(R.id.label);
        // Each layout has its own icon id. The feedback layout gets its icon later in bindView,
        // and the match layout reads its label from the name field instead.
        if (layoutId == R.layout.fragment_search_listitem) {
            viewHolder.image = (ImageView) rowView.findViewById(R.id.selectIcon);
        } else if (layoutId == R.layout.fragment_cross_listitem) {
            viewHolder.image = (ImageView) rowView.findViewById(R.id.deleteIcon);
            viewHolder.image.setOnClickListener(this);
        } else if (layoutId == R.layout.fragment_search_feedback_listitem) {
            viewHolder.text = (FontTextView) rowView.findViewById(R.id.labelFeedback);
        } else if (layoutId == R.layout.fragment_match_listitem) {
            // The parent of a match row is cast to ListView, so this layout must be used in a
            // ListView.
            mListView = (ListView) parent;
            viewHolder.text = (FontTextView) rowView.findViewById(R.id.labelName);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.equalIcon);
        }
        rowView.setTag(viewHolder);
        return rowView;
    }

    private void setImageDrawable(CustomImageView imageView, int teaseId) {
        // A cached image is decoded at 100 by 100; if that returns null, the placeholder is shown.
        // Without a cached image the placeholder is shown and this adapter waits for the download
        // to finish.
        if (controller.isTeaseProfileImageAvailable(teaseId)) {
            Bitmap bitmap = FileUtil
                    .loadImageFromPath(controller.getTeaseProfileImagePath(teaseId), 100, 100);
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(myContext.getResources(), bitmap);
                imageView.resetImageDrawable(drawable);
            } else {
                imageView.resetImageDrawable(myContext.getResources().getDrawable(R.drawable.person));
            }
        } else {
            controller.setDownloadListener(this);
            imageView.resetImageDrawable(myContext.getResources()
                    .getDrawable(R.drawable.person));
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        viewHolder = (ViewHolder) view.getTag();
        // Every layout needs the row id in column 0 and a text label in column 1.
        viewHolder.text.setText(cursor.getString(1));
        viewHolder.itemId = cursor.getInt(0);
        if (layoutId == R.layout.fragment_search_feedback_listitem) {
            ImageView crossImage = (ImageView) view.findViewById(R.id.crossImage);
            ImageView checkImage = (ImageView) view.findViewById(R.id.checkImage);
            // A value of 1 in column 3 shows the check and hides the cross; any other value shows
            // the cross.
            if (cursor.getInt(3) == 1) {
                crossImage.setVisibility(View.GONE);
                checkImage.setVisibility(View.VISIBLE);
                viewHolder.image = checkImage;
            } else {
                checkImage.setVisibility(View.GONE);
                crossImage.setVisibility(View.VISIBLE);
                viewHolder.image = crossImage;
            }
        } else if (layoutId == R.layout.fragment_cross_listitem) {
            viewHolder.image.setImageResource(R.drawable.cross_white);
        } else if (layoutId == R.layout.fragment_search_listitem) {
            // An empty selection marks the row unselected without searching.
            ArrayList<Integer> selectedIds = getSelectedIds();
            if (selectedIds.isEmpty()) {
                formatViewHolder(viewHolder, false);
            } else {
                formatViewHolder(viewHolder, selectedIds.contains(viewHolder.itemId));
            }
        } else if (layoutId == R.layout.fragment_match_listitem) {
            // Example: a list 1000 px high with four 2 px dividers leaves 992 px; if five rows of
            // 150 px take 750 px, each row gets a minimum height of 992 / 5 = 198 px, filling the
            // list. When the rows already take the space, no minimum is set.
            int listViewHeight = mListView.getMeasuredHeight();
            int itemHeight = view.getMeasuredHeight();
            int dividerHeight = mListView.getDividerHeight();
            int numDividers = 4;
            // mContext must be an Activity; in an activity whose local class name contains
            // "Applications", the height is split over three rows and two dividers.
            if (((Activity) mContext).getLocalClassName().contains("Applications")) {
                numDividers = 2;
            }
            int targetTotalItemHeight = listViewHeight - (numDividers * dividerHeight);
            int numVisibleItems = 5;
            if (((Activity) mContext).getLocalClassName().contains("Applications")) {
                numVisibleItems = 3;
            }
            boolean fullItems = (numVisibleItems * itemHeight) < targetTotalItemHeight;
            if (fullItems) {
                int targetItemHeight = targetTotalItemHeight / numVisibleItems;
                view.setMinimumHeight(targetItemHeight);
            }
            CustomImageView imageView = (CustomImageView) view.findViewById(R.id.profileImage);
            setImageDrawable(imageView, viewHolder.itemId);
            FrameLayout labelNew = (FrameLayout) viewHolder.view.findViewById(R.id.frameNew);
            // A non-empty column 4 shows the new badge; columns 2 and 3 fill the subtitle pattern.
            labelNew.setVisibility(cursor.getString(4).isEmpty() ? View.GONE : View.VISIBLE);
            FontTextView labelSub = (FontTextView) viewHolder.view.findViewById(R.id.labelSub);
            labelSub.setText(String.format("%s jaar, %s", cursor.getString(2), cursor.getString(3)));
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Picks the selected ids by fragmentId: 0 gives the job type, 2 the sector, 5 all job skills
     * and 99 the feedback answer. Any other id yields an empty list, so every row shows as
     * unselected.
     */
    private ArrayList<Integer> getSelectedIds() {
        Vacancy myVacancy = controller.getVacancy();
        ArrayList<Integer> selectedIds = new ArrayList<>();
        switch (fragmentId) {
            case 0:
                selectedIds.add(myVacancy.getJobTypeId());
                break;
            case 2:
                selectedIds.add(myVacancy.getJobSectorId());
                break;
            case 5:
                selectedIds = myVacancy.getJobSkills();
                break;
            case 99:
                selectedIds.add(controller.getFeedbackAnswer());
                break;
        }
        return selectedIds;
    }


    /**
     * In single-choice mode, the icon's parent is shown only for the selected row and otherwise
     * hidden while keeping its space; in multi-choice mode the icon stays visible and switches
     * between check and plus.
     */
    private void formatViewHolder(MyCursorAdapter.ViewHolder viewHolder, boolean selected) {
        viewHolder.selected = selected;
        if (selected) {
            if (choiceSingleMode) {
                ((View) viewHolder.image.getParent()).setVisibility(View.VISIBLE);
            }
            viewHolder.image.setImageResource(R.drawable.check_white);
            viewHolder.view.setBackgroundColor(mBackgroundColor);
            viewHolder.text.setTextColor(Color.WHITE);
        } else {
            if (choiceSingleMode) {
                ((View) viewHolder.image.getParent()).setVisibility(View.INVISIBLE);
            } else {
                viewHolder.image.setImageResource(R.drawable.plus_white);
            }
            viewHolder.view.setBackgroundColor(Color.WHITE);
            viewHolder.text.setTextColor(Color.BLACK);
        }

    }

    /**
     * Closes the adapter's current cursor while leaving it set on the adapter.
     */
    public void closeCursor() {
        Cursor cursor = this.getCursor();
        cursor.close();
    }
}
