/*
 * Shows a List<Filter> as rows holding the filter text in its own colors, an enabled switch and a
 * delete button. getCount and getView read the held list rather than ArrayAdapter's own storage,
 * which stays empty; setData swaps the list and refreshes. Switch toggles and delete clicks only
 * report the row position through FilterInterface, so changing the list is left to the callback.
 */
package com.dorlezo.utils.logmaster.filters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.R;

import java.util.List;

public class FiltersAdapter extends ArrayAdapter<String>
{
    private final Context context;
    /**
     * Held by reference and read on every getCount and getView, so changes to it show once the
     * adapter is refreshed.
     */
    private List<Filter> data;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int mSelectedId = 0;
    private FilterInterface mCallback;

    public interface FilterInterface
    {
        void onFilterChecked(int position, boolean enabled);
        void onFilterRemoved(int position);
    }

    public FiltersAdapter(Context context, List<Filter> data)
    {
        // No item layout is given to ArrayAdapter because getView inflates filter_row itself.
        super(context, -1);
        this.context    = context;
        this.data       = data;
    }

    public void setCallback(FilterInterface cb) { this.mCallback = cb; }

    public class FilterHolder
    {
        TextView patternTextView;
        Switch   enabledSwitch;
        ImageButton deleteButton;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // A fresh view looks up its children once and keeps them in its tag; a recycled view reads
        // them back from the tag.
        FilterHolder holder = new FilterHolder();
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.filter_row, parent, false);
            holder.patternTextView = view.findViewById(R.id.filterRowText);
            holder.enabledSwitch   = view.findViewById(R.id.enabledSwitch);
            holder.deleteButton    = view.findViewById(R.id.deleteButton);
            view.setTag(holder);
        }
        else
        {
            holder = (FilterHolder) view.getTag();
        }

        Filter filter = data.get(position);
        holder.patternTextView.setText(filter.getText());
        // Color.parseColor throws IllegalArgumentException on a string it cannot read; filters
        // from DatabaseHelper get default colors in place of null.
        holder.patternTextView.setTextColor(Color.parseColor(filter.getForeColor()));
        holder.patternTextView.setBackgroundColor(Color.parseColor(filter.getBackColor()));
        view.setAlpha(filter.getEnabled() ? 1.0f : 0.5f);
        // A recycled row still holds the listener of the position it showed before.
        holder.enabledSwitch.setOnCheckedChangeListener(null);
        // Setting the state while no listener is attached keeps this bind from reaching the
        // callback as a toggle.
        holder.enabledSwitch.setChecked(filter.getEnabled());

        holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // position is captured when the row is bound, so the callback gets the index into
                // data that the row shows now; without a callback the toggle is ignored.
                if (mCallback != null) mCallback.onFilterChecked(position, enabled);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) mCallback.onFilterRemoved(position);
            }
        });
        return view;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public void setData(List<Filter> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setSelectedId(int id){
        this.mSelectedId = id;
    }

    public int getSelectedId(){
        return mSelectedId;
    }
}
