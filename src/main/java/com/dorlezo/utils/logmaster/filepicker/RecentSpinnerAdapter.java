/*
 * Feeds a spinner of recent file paths. The closed spinner always shows a fixed "Recent Files:"
 * label. The dropdown lists entries by file name, each with a delete button that reports its path
 * through RecentInterface. Entry 0 is treated as a header: it is shown as full text with no delete
 * button, and getPosition skips it.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.R;

import java.io.File;

public class RecentSpinnerAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    /**
     * The same array given to the superclass, kept for getPosition and getData.
     */
    private String[] recentFiles;
    private RecentInterface mCallback;

    public interface RecentInterface {
        void onDeleteRecentFile(String path);
    }

    public RecentSpinnerAdapter(Context context, String[] data, RecentInterface callback) {
        super(context, R.layout.recent_spinner_item, R.id.textView, data);
        this.mCallback = callback;
        mInflater = LayoutInflater.from(context);
        recentFiles = data;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createDropdownView(convertView, position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(convertView, position, parent);
    }

    private View createView(View convertView, int position, ViewGroup parent)
    {
        ViewHolder holder;
        if ( convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.recent_spinner_item, parent, false);
            holder.textView = convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The closed spinner shows this label whatever position is selected.
        holder.textView.setText("Recent Files:");
        return convertView;
    }

    private View createDropdownView(View convertView, int position, ViewGroup parent)
    {
        ViewHolder holder;
        if ( convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.recent_spinner_dropdown_item, parent, false);
            holder.textView = convertView.findViewById(R.id.textView);
            holder.deleteBtn = convertView.findViewById(R.id.deleteBtn);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final String filePath = getItem(position);
        // Position 0 shows its raw text. Other rows show only the last path segment, so
        // /sdcard/logs/app.log shows as app.log.
        if (position == 0) {
            holder.deleteBtn.setVisibility(View.GONE);
            holder.textView.setText(filePath);
        } else {
            File f = new File(filePath);
            holder.textView.setText(f.getName());
            holder.deleteBtn.setVisibility(View.VISIBLE);
        }

        // The listener is reset on every bind because dropdown rows are reused for other
        // positions; it captures this row's path.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.onDeleteRecentFile(filePath);
                }
            }
        });
        return convertView;
    }

    public String[] getData()
    {
        return recentFiles;
    }

    @Override
    public int getPosition(String path)
    {
        // The scan starts at 1 so the header never matches; -1 means the path was not found.
        for (int n=1; n<recentFiles.length; n++) {
            if (recentFiles[n].equals(path))  return n;
        }
        return -1;
    }

    /**
     * Stored in the row's tag so a reused row skips findViewById.
     */
    private class ViewHolder {
        TextView textView;
        ImageView deleteBtn;
    }
}
