/*
 * Shows a list of Address items as rows with a label and a cross icon, and removes an item when
 * its cross is tapped. getView fills each row and tags the icon with that row's Address. onClick
 * reads the tag back, removes that Address from the list the ArrayAdapter was built on, and
 * refreshes the list.
 */
package nl.norrotor.jobtease.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Address;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * MyArrayAdapter is a custom adapter with a multi item layout and images.
 * Used for drawing the location cross items.
 */

public class MyArrayAdapter extends ArrayAdapter<Address> implements View.OnClickListener {
    private final Context context;
    private List<Address> list;
    /**
     * Holds only the holder of the row last passed through getView; each call overwrites it.
     */
    private ViewHolder viewHolder;

    static class ViewHolder {
        public FontTextView text;
        public ImageView image;
        public View view;
    }

    public MyArrayAdapter(Context context, List<Address> list) {
        super(context, R.layout.fragment_cross_listitem, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating without a parent means the layout parameters on the row's root in the XML
            // are not applied.
            rowView = inflater.inflate(R.layout.fragment_cross_listitem, null);
            viewHolder = new ViewHolder();
            viewHolder.view = rowView.findViewById(R.id.rowItem);
            viewHolder.text = (FontTextView) rowView.findViewById(R.id.label);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.deleteIcon);
            viewHolder.image.setOnClickListener(this);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // fill data
        Address model = list.get(position);
        // Tagging on every bind, not only on inflate, keeps a recycled row's icon pointing at its
        // current Address.
        viewHolder.image.setTag(model);
        viewHolder.text.setText(model.getAddress());
        viewHolder.image.setImageResource(R.drawable.cross_white);
        viewHolder.view.setBackgroundColor(Color.WHITE);
        viewHolder.text.setTextColor(Color.BLACK);
        return rowView;
    }

    @Override
    public void onClick(View view) {
        Address model = (Address) view.getTag();
        // remove uses equals, so the first matching Address is removed; the ArrayAdapter shares
        // this list, so its count drops too.
        list.remove(model);
        this.notifyDataSetChanged();
    }
}
