/*
 * Shows the current folder as a horizontal breadcrumb of its ancestors, outermost first, and
 * reports a tapped crumb through PathInterface. setFile rebuilds the crumbs by walking up the
 * parents until it reaches a storage root or the filesystem root.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathAdapter extends RecyclerView.Adapter<PathAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView fileName;

        ViewHolder(View itemView)
        {
            super(itemView);
            fileName = itemView.findViewById(R.id.fileNameText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Locks the same list as setFile. Positions outside it, such as NO_POSITION (-1), are
            // dropped.
            synchronized (mFiles) {
                int pos = getAdapterPosition();
                if (pos < 0 || pos >= mFiles.size()) return;

                if (mCallback != null)
                    mCallback.onFileSelected(mFiles.get(pos));
            }
        }
    }

    private LayoutInflater mInflater;
    private Context mContext;
    private List<File> mFiles;
    private PathInterface mCallback;

    public PathAdapter(Context context)
    {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mFiles = new ArrayList<File>();
        // Starts with the single empty placeholder crumb.
        setFile(null);
    }

    public void setCallback(PathInterface callback)
    {
        this.mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = mInflater.inflate(R.layout.path_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File f = mFiles.get(position);

        // The external storage directory is matched by hash and shown with the fixed root label
        // instead of its folder name.
        if (f.hashCode() == Environment.getExternalStorageDirectory().hashCode()) {
            holder.fileName.setText(mContext.getString(R.string.external_storage_root));
        } else {
            holder.fileName.setText(f.getName());
        }
        // The File("") placeholder has an empty name and is set invisible, which keeps its space
        // without showing text.
        if (f.getName().isEmpty()) {
            holder.fileName.setVisibility(View.INVISIBLE);
        } else {
            holder.fileName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    /**
     * Walks up through getParentFile and stops after the first folder that FileUtils.addedToRoots
     * accepts, then reverses the list. For example, /storage/emulated/0/Download/logs with
     * /storage/emulated/0 as a root gives the crumbs 0, Download, logs. A null file leaves only
     * the placeholder.
     */
    public void setFile(File file)
    {
        synchronized (mFiles) {
            mFiles.clear();
            while (file != null) {
                if (FileUtils.addedToRoots(file)) {
                    if (!mFiles.contains(file))
                        mFiles.add(file);
                    break;
                } else {
                    if (!mFiles.contains(file))
                        mFiles.add(file);
                }
                file = file.getParentFile();
            }
            Collections.reverse(mFiles);
            if (mFiles.isEmpty())
                mFiles.add(new File(""));

            notifyDataSetChanged();
        }
    }

    public interface PathInterface
    {
        public void onFileSelected(File f);
    }
}
