/*
 * Binds database cursor rows to list rows for several search screens, with the layout id given at
 * construction choosing which views newView looks up and which branch bindView runs. Every row
 * takes its id from column 0 and its label from column 1; the other columns it reads depend on the
 * layout. Selectable rows ask getSelectedIds, which reads the Tease or controller state picked by
 * fragmentId, and formatViewHolder then colours the row and sets its icon. Images come from files
 * the controller has downloaded. When a pitch or tip image is missing, the adapter registers
 * itself as the download listener so that onDownloadFinish can redraw the list.
 */
package nl.norrotor.jobtease.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Address;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.view.CustomImageView;
import nl.norrotor.jobtease.view.FontTextView;

public class MySearchCursorAdapter extends CursorAdapter implements
		ApplicationController.DownloadEventListener, View.OnClickListener {

	/**
	 * Cached child views of one row. newView stores it as the row's tag and bindView reads it
	 * back. Which views text and image point to depends on the layout, and for tease items
	 * bindView reassigns image to whichever photo it shows.
	 */
	static class ViewHolder {
		public boolean selected;
		public int itemId;
		public View view;
		public FontTextView text;
		public ImageView image;
	}

	/**
	 * Set only when newView inflates the video layout. The video branch of bindView needs it for
	 * the height maths, and onDownloadFinish needs it to redraw.
	 */
	private ListView mListView;
	private LayoutInflater mInflater;
	private final int layoutId;
	/**
	 * Scratch holder shared by newView and bindView and overwritten on every call, so it holds
	 * only the most recently touched row.
	 */
	private ViewHolder viewHolder;
	/**
	 * True only for CHOICE_MODE_SINGLE. It decides whether an unselected row hides its icon
	 * container or shows a plus icon.
	 */
	private boolean choiceSingleMode;
	private ApplicationController controller;
	/**
	 * Fetched once in the constructor, so getSelectedIds keeps reading this object even if the
	 * controller later hands out another Tease.
	 */
	private Tease tease;
	private final Context myContext;
	/**
	 * Selects the branch in getSelectedIds that decides which ids count as selected.
	 */
	private final int fragmentId;
	/**
	 * Only tease-item rows call it. While it is null, their clicks are ignored.
	 */
	private MySearchCursorAdapterCallback callback;
	private LinearLayout mLinearView;

	public void setCallback(MySearchCursorAdapterCallback callback) {
		this.callback = callback;
	}

	public interface MySearchCursorAdapterCallback {
		void selectItem(int id);
	}

	public MySearchCursorAdapter(Context context, Cursor c, int flags,
			int layoutId, String[] from, int[] to, int fragmentId, int choiceMode) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myContext = context;
		this.fragmentId = fragmentId;
		this.layoutId = layoutId;
		choiceSingleMode = (choiceMode == ListView.CHOICE_MODE_SINGLE);
		controller = ApplicationController.getInstance();
		tease = controller.getTease();
	}

	@Override
	public void onDownloadFinish(Boolean downloadOk, int taskId) {
		// Tip images (task 4) and pitch thumbnails (task 2) trigger a redraw, only after a
		// successful download. mListView is set only for the video layout, so other layouts never
		// redraw here.
		if (taskId == 4 || taskId == 2) {
			if (downloadOk && mListView != null) {
				mListView.invalidateViews();
			}
		}
	}

	@Override
	public void onProgressUpdate(Integer progress) {}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false so the parent's layout params apply while the AdapterView itself
		// adds the row.
		View rowView = mInflater.inflate(layoutId, parent, false);

		viewHolder = new ViewHolder();
		viewHolder.view = rowView.findViewById(R.id.rowItem);
		viewHolder.text = (FontTextView) rowView.findViewById(R.id.label);

		if (layoutId == R.layout.fragment_search_listitem) {
			viewHolder.image = (ImageView) rowView.findViewById(R.id.selectIcon);
		} else if (layoutId == R.layout.fragment_search_vacancy_listitem) {
			viewHolder.image = (ImageView) rowView.findViewById(R.id.selectIcon);
			viewHolder.text = (FontTextView) rowView.findViewById(R.id.labelFunction);
		} else if (layoutId == R.layout.fragment_cross_listitem) {
			viewHolder.image = (ImageView) rowView.findViewById(R.id.deleteIcon);			
			viewHolder.image.setOnClickListener(this);
		} else if (layoutId == R.layout.fragment_search_tease_item) {
			// This layout requires the parent to be a LinearLayout, or the cast throws.
			mLinearView = (LinearLayout)parent;
			viewHolder.text = (FontTextView) rowView.findViewById(R.id.labelSector);
		} else if (layoutId == R.layout.fragment_video_listitem) {
			// This layout requires the parent to be a ListView, or the cast throws.
			mListView = (ListView) parent;
			viewHolder.text = (FontTextView) rowView.findViewById(R.id.labelTip);
		}
		
		rowView.setTag(viewHolder);

		return rowView;
	}
	
	/**
	 * Loads the pitch image at 100x115 when it is available and otherwise shows the person
	 * placeholder. Unlike setPitchImageDrawable, it does not register for download events, so a
	 * later download does not redraw these rows.
	 */
	private void setImageDrawable(CustomImageView imageView, int pitchId) {
		if (controller.isPitchImageAvailable(pitchId, true)) {
			setImageDrawable(imageView, FileUtil.loadImageFromPath(controller.getPitchImagePath(pitchId), 100, 115));
		} else {
			imageView.resetImageDrawable(myContext.getResources().getDrawable(R.drawable.person));
 		}
	}

	/**
	 * When the image is missing, it registers this adapter so that a finished download redraws the
	 * list and the next bind loads the real image at 100x100.
	 */
	private void setPitchImageDrawable(CustomImageView imageView, int pitchId) {
		if (controller.isPitchImageAvailable(pitchId, true)) {
			setImageDrawable(imageView, FileUtil.loadImageFromPath(controller.getPitchImagePath(pitchId), 100, 100));
		} else {
			controller.setDownloadListener(this);
			imageView.resetImageDrawable(myContext.getResources().getDrawable(R.drawable.person));
 		}
	}

	private void setTipsImageDrawable(CustomImageView imageView, int id, String url) {
		// Tip availability is checked against both the id and the source url from the cursor.
		if (controller.isPitchTipImageAvailable(id, url)) {
			setImageDrawable(imageView, FileUtil.loadImageFromPath(controller.getPitchTipImagePath(id), 100, 100));
		} else {
			controller.setDownloadListener(this);
			imageView.resetImageDrawable(myContext.getResources().getDrawable(R.drawable.person));
 		}
	}

	/**
	 * A null bitmap, for example from a failed file load, leaves the view's current drawable in
	 * place, so a recycled row can keep the previous row's image.
	 */
	private void setImageDrawable(CustomImageView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			Drawable drawable = new BitmapDrawable(myContext.getResources(),	bitmap);
			imageView.resetImageDrawable(drawable);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Label and id are set for every layout first, and the branches below may overwrite the
		// text.
		viewHolder = (ViewHolder) view.getTag();
		viewHolder.text.setText(cursor.getString(1));
		viewHolder.itemId = cursor.getInt(0);

		// Tease items read column 2 (1 means published), 3 (sector id), 4 (function id list), 6
		// (pitch id) and 8 (a type string).
		if (layoutId == R.layout.fragment_search_tease_item) {
			CustomImageView publishedImage = (CustomImageView) view.findViewById(R.id.photoPublished);
			CustomImageView notPublishedImage = (CustomImageView) view.findViewById(R.id.photoNotPublished);
			int pitchId = cursor.getInt(6);
			if (cursor.getInt(2) == 1) {
				setImageDrawable(publishedImage, pitchId);
				notPublishedImage.setVisibility(View.GONE);
				publishedImage.setVisibility(View.VISIBLE);
				viewHolder.image = publishedImage;
			} else {
				setImageDrawable(notPublishedImage, pitchId);
				publishedImage.setVisibility(View.GONE);
				notPublishedImage.setVisibility(View.VISIBLE);
				viewHolder.image = notPublishedImage;
			}
			// Copies the id into a final local so that each listener keeps its own row's id, even
			// after the shared holder is reused for another row.
			final int teaseId = viewHolder.itemId;
			((LinearLayout) viewHolder.image.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) callback.selectItem(teaseId);
				}
			});
			if (cursor.isLast()) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.view.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				viewHolder.view.setLayoutParams(params);
			} 
			viewHolder.text.setText(controller.getSector(cursor.getInt(3)));
			FontTextView labelFunction = (FontTextView) viewHolder.view.findViewById(R.id.labelFunction);
			String functionsString = cursor.getString(4);
			// Drops the first and last characters and splits on commas, so "[12,7]" gives "12" and
			// "7". The first entry that parses sets the label, and if none parse the label keeps
			// its previous text.
			String[] items = functionsString.substring(1, functionsString.length()-1).split(",");
			for (int i=0; i < items.length; i++) {
				try {
					labelFunction.setText(controller.getFunction(Integer.parseInt(items[i])));
					break;
				} catch(NumberFormatException nfe) {}
			}
			FontTextView labelFeedback = (FontTextView) viewHolder.view.findViewById(R.id.labelFeedback);
			if (cursor.getString(8).equals("standard")) {
				labelFeedback.setText("feedback 0");
				labelFeedback.setTextAppearance(context, R.style.TextNormalRed);
			} else {
				labelFeedback.setVisibility(View.INVISIBLE);
			}
			// Even positions align left and odd positions align right, giving a zigzag. This
			// requires rowItem to be a FrameLayout whose first child is a LinearLayout.
			if ((cursor.getPosition()%2) == 0) {
				((LinearLayout)((FrameLayout)viewHolder.view).getChildAt(0)).setGravity(Gravity.LEFT);
			} else {
				((LinearLayout)((FrameLayout)viewHolder.view).getChildAt(0)).setGravity(Gravity.RIGHT);
			}
		} else if (layoutId == R.layout.fragment_cross_listitem) {
			viewHolder.image.setImageResource(R.drawable.cross_white);
		} else if (layoutId == R.layout.fragment_search_skill_item) {
			// Labels longer than 20 characters are cut to 18 characters plus "..". A 25-character
			// skill therefore shows as 20 characters.
			if (viewHolder.text.getText().length() > 20) {
				viewHolder.text.setText(cursor.getString(1).substring(0, 18) + "..");
			}
		} else if (layoutId == R.layout.fragment_search_listitem) {
			ArrayList<Integer> selIds = getSelectedIds();
			if (selIds.isEmpty()) {
				formatViewHolder(viewHolder, false);
			} else {
				formatViewHolder(viewHolder, selIds.contains(viewHolder.itemId));
			}
		} else if (layoutId == R.layout.fragment_search_vacancy_listitem) {
			String functionsString = cursor.getString(1);
			// Names longer than 35 characters are cut to 34 characters plus "..". A 40-character
			// name therefore becomes 36 characters.
			if (functionsString.length() > 35) {
				viewHolder.text.setText(functionsString.substring(0, 34) + "..");
			} else {
				viewHolder.text.setText(functionsString);
			}
			FontTextView labelSub = (FontTextView) viewHolder.view.findViewById(R.id.labelLocation);
			// Uses the second address of the item, so the controller's list must hold at least two
			// entries.
			labelSub.setText(((Address) controller.getAddresses(viewHolder.itemId).get(1)).city);
			ArrayList<Integer> selIds = getSelectedIds();
			if (selIds.isEmpty()) {
				formatViewHolder(viewHolder, false);
			} else {
				// The location colour is updated only when some id is selected. With an empty
				// selection it keeps whatever colour it had before.
				if (selIds.contains(viewHolder.itemId)) {
					labelSub.setTextColor(Color.WHITE);
				} else {
					labelSub.setTextColor(Color.GRAY);
				}
				formatViewHolder(viewHolder, selIds.contains(viewHolder.itemId));
			}
		} else if (layoutId == R.layout.fragment_video_listitem) {
			// Spreads five rows over the list height minus the four gaps between them. For
			// example, with a list of 1000, a divider of 10 and rows of 150: the target is 960,
			// and 750 < 960, so each row's minimum height becomes 192.
			int listViewHeight = mListView.getMeasuredHeight();
			int itemHeight = view.getMeasuredHeight();
			int dividerHeight = mListView.getDividerHeight();
			int totalDividerHeight = dividerHeight * 4; 
			int targetTotalItemHeight = listViewHeight - totalDividerHeight;
			int totalItemHeight = itemHeight * 5;

			/* Calculate how to fill the listView */
			if (totalItemHeight < targetTotalItemHeight) {
				final int targetItemHeight = targetTotalItemHeight / 5;
				view.setMinimumHeight(targetItemHeight);
			}
			
			// mContext is CursorAdapter's context and must be a FragmentActivity. The activity's
			// class name picks the pitch branch or the tip branch.
			String classname = ((FragmentActivity) mContext).getLocalClassName();
			CustomImageView videoImage = (CustomImageView) view.findViewById(R.id.labelTipImg);
			if (classname.contains("SearchPitches")) {
				setPitchImageDrawable(videoImage, cursor.getInt(0));
				FontTextView labelSub = (FontTextView) viewHolder.view.findViewById(R.id.labelTipNr);
				// Numbering starts at 1 for the first cursor position.
				labelSub.setText("Pitch " + (cursor.getPosition() + 1));
				viewHolder.text.setText("");
			}
			if (classname.contains("SearchPitchTips")) {
				// Column 3 holds the tip image url used for the availability check.
				setTipsImageDrawable(videoImage, cursor.getInt(0), cursor.getString(3));
				FontTextView labelSub = (FontTextView) viewHolder.view.findViewById(R.id.labelTipNr);
				labelSub.setText("Tip " + (cursor.getPosition() + 1));
			}
			viewHolder.image = videoImage;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns the ids that count as selected for the current fragment. For 0 and 3 the result
	 * depends on whether the tease type is "code". Case 50 collects the keys of the user's skill
	 * map, giving an empty list when the map is null, and unknown ids get an empty list. The int
	 * itemId is boxed when checked with contains, so values are compared by equality.
	 */
	private ArrayList<Integer> getSelectedIds() {
		ArrayList<Integer> selectIds = new ArrayList<Integer>();
		switch(fragmentId) {
			case 0:
			if (tease.getTeaseType().equals("code")) {
				selectIds.add(controller.getVacancyId());
				return selectIds;
			} else {
				selectIds.add(tease.getJobTypeId());
				return selectIds;
			}
			case 4:
				return tease.getJobFunctions();
			case 3:
				if (tease.getTeaseType().equals("code")) {
					return tease.getJobSkills();
				} else {
					selectIds.add(tease.getJobSectorId());
					return selectIds;
				}
			case 6:
				return tease.getJobSkills();
			case 50:
				SparseArray userSkills = controller.getUserSkills();
				ArrayList<Integer> tempSkills = new ArrayList<Integer>();
				if (userSkills != null) {
					for (int i = 0; i < userSkills.size(); i++) {
						tempSkills.add(userSkills.keyAt(i));
					}
				}
				return tempSkills;
			default:
				return selectIds;
		}
	}

	/**
	 * Applies the selected look (check icon, green background, white text) or the unselected look.
	 * In single-choice mode the icon's container is shown or hidden, and INVISIBLE keeps its
	 * space. This needs viewHolder.image to be non-null, which only the list and vacancy layouts
	 * set in newView.
	 */
	private void formatViewHolder(ViewHolder viewHolder, boolean selected) {
		viewHolder.selected = selected;
		if (selected) {
			if (choiceSingleMode) {
				((View) viewHolder.image.getParent()).setVisibility(View.VISIBLE);
			}
			viewHolder.image.setImageResource(R.drawable.check_white);
			viewHolder.view.setBackgroundColor(myContext.getResources().getColor(R.color.search_green));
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
	 * Closes the adapter's current cursor if it has one. The adapter still holds the reference
	 * afterwards.
	 */
	public void closeCursor() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			cursor.close();
		}
	}
}
