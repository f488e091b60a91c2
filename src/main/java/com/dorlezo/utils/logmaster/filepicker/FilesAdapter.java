/*
 * Backs a RecyclerView file browser. It starts with the storage roots from FileUtils, and each
 * folder tap, back step or path jump replaces the list with that folder's children. Every listing
 * goes through addAndSortFiles. That method sorts on a worker thread and hands the shown list back
 * to the main thread through a Handler. Two lists are kept: mRawFileArray holds the full sorted
 * listing, and mFileArray holds what is shown, which is the raw list filtered by the search key.
 * Navigation updates mCurrentFolder and reports it through FileInterface, so setCallback must be
 * called before the user can navigate.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {


    private int mType;
    public static final int TYPE_SELECT = 1;
    public static final int TYPE_PATH = 2;
    private FileInterface mCallback;
    /**
     * Receives navigation events. onFolderSelected gets the new folder, or null when back at the
     * storage list. onSearchResult fires after every listing update, with the current key and
     * whether any item is shown.
     */
    public interface FileInterface {
        public void onFileSelected(File file);
        public void onFolderSelected(File file);
        public void onSearchResult(String query, boolean result);
    }
    private LayoutInflater mInflater;
    /**
     * Items bound by position. This list is replaced on the main thread after each background
     * sort.
     */
    private List<File> mFileArray;
    /**
     * Full sorted listing of the current folder before search filtering; sort and search both
     * re-run from it.
     */
    private List<File> mRawFileArray;
    private Context mContext;
    /**
     * Folder being listed; null means the top-level list of storages is shown.
     */
    private File mCurrentFolder;
    /**
     * These defaults hold only until the constructor reads the saved sort choice.
     */
    private int sortType = SortDialog.SORT_BY_NAME;
    private int sortOrder = SortDialog.ORDER_ASCENDING;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        RelativeLayout rootView;
        public ImageView fileTypeImage;
        TextView fileName;
        TextView fileInfo;

        ViewHolder(View itemView)
        {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            fileTypeImage = itemView.findViewById(R.id.fileTypeImage);
            fileName = itemView.findViewById(R.id.fileNameTextView);
            fileInfo = itemView.findViewById(R.id.fileInfoTextView);
            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        public void onClick(View view) {
            // Taps are dropped while a background sort holds the listing, since mFileArray is
            // about to be replaced.
            if (mBlocked.get())
                return;
            // getAdapterPosition can be NO_POSITION (-1) during layout changes; onItemClick
            // ignores out-of-range positions.
            int pos = getAdapterPosition();
            onItemClick(pos);
        }
    }

    /**
     * Set by the sort thread and read by click handling on the main thread, hence atomic.
     */
    private AtomicBoolean mBlocked = new AtomicBoolean();

    public FilesAdapter(Context context, int type)
    {
        this.mContext = context;
        // A main-looper Handler lets the sort thread hand its result to the UI thread.
        handler = new Handler(Looper.getMainLooper());
        this.mType = type;
        mInflater = LayoutInflater.from(context);
        mFileArray = new ArrayList<File>();
        mRawFileArray = new ArrayList<File>();
        // Initial state is the storage list with no current folder.
        addExternalStorages();
        sortType = SettingsUtils.getSortType(mContext);
        sortOrder = SettingsUtils.getSortOrder(mContext);
    }

    public void setCallback(FileInterface callback)
    {
        this.mCallback = callback;
    }

    @Override
    public FilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.file_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Guards against a position left over from a list that has since shrunk.
        if (position < 0 || position >= mFileArray.size())
            return;

        File f = mFileArray.get(position);
        // Files removed since the listing are not bound.
        if (f == null || !f.exists()) return;

        // Holders are recycled, so the background and alpha are reset on every bind. Hidden files
        // are dimmed to 60% opacity.
        holder.rootView.setBackgroundColor(Color.TRANSPARENT);
        if (f.isHidden()) {
            holder.rootView.setAlpha(0.6f);
        } else {
            holder.rootView.setAlpha(1f);
        }

        loadImageForFile(holder, f);

        holder.fileName.setText(f.getName());
        if (f.isDirectory()) {
            // How many items in this directory?
            if (f.listFiles() != null) {
                // listFiles returns null for an unreadable directory, which gives the
                // not-available text instead of a count.
                holder.fileInfo.setText(String.format(mContext.getString(R.string.items),
                        String.valueOf(f.listFiles().length)));
            } else {
                holder.fileInfo.setText(mContext.getString(R.string.not_available));
            }
            // Storage roots get a fixed label and icon, replacing the name and folder icon set
            // above.
            if (FileUtils.isInternalStorage(f)) {
                holder.fileName.setText(mContext.getString(R.string.external_storage_root));
                holder.fileTypeImage.setImageResource(R.drawable.ic_internal_storage);
            } else if (FileUtils.isSdCard(f)) {
                holder.fileName.setText(mContext.getString(R.string.sd_card));
                holder.fileTypeImage.setImageResource(R.drawable.ic_sd_card);
            }
        } else {
            // Show the file's date and size
            holder.fileInfo.setText(String.format(mContext.getString(R.string.date_size),
                    FileUtils.getDateForFile(f), FileUtils.getSizeForFile(mContext, f)));
        }
    }


    @Override
    public int getItemCount() {
        return mFileArray.size();
    }

    /**
     * Appends to both lists without clearing them, so callers clear first.
     */
    private void addExternalStorages()
    {
        for (File f : FileUtils.storages)
        {
            mFileArray.add(f);
            mRawFileArray.add(f);
        }
    }

    /**
     * Returns false when there is nowhere to go: already at the storage list, or the folder has no
     * parent. Returns true when the listing was changed.
     */
    public boolean onBackPressed()
    {
        synchronized (mFileArray) {
            if (mCurrentFolder == null)
                return false;

            // Back from a storage root returns to the storage list and reports null as the folder.
            if (FileUtils.addedToRoots(mCurrentFolder)) {
                mCurrentFolder = null;

                mFileArray.clear();
                mRawFileArray.clear();
                addExternalStorages();
                notifyDataSetChanged();
                mCallback.onFolderSelected(null);
                return true;
            }

            // Go up
            File previousFile = mCurrentFolder.getParentFile();
            if (previousFile == null) return false;

            mFileArray.clear();
            // If the parent can't be listed, the list stays empty and mCurrentFolder stays put,
            // but the callback still fires with the unchanged folder.
            if (previousFile.listFiles() != null) {
                mCurrentFolder = previousFile;

                addAndSortFiles(arrayToList(previousFile.listFiles()));
            }
            mCallback.onFolderSelected(mCurrentFolder);
            notifyDataSetChanged();

            return true;
        }
    }

    public File getCurrentFolder() {
        return mCurrentFolder;
    }

    /**
     * A file tap only reports the file. A folder tap makes it current, starts an async re-listing
     * and reports the folder.
     */
    public void onItemClick(int position) {
        synchronized (mFileArray) {
            if (position < 0 || position > mFileArray.size() - 1)
                return;

            File f = mFileArray.get(position);
            if (f == null || !f.exists()) return;

            if (f.isFile()) {
                mCallback.onFileSelected(f);
            }
            else if (f.isDirectory()) {
                mCurrentFolder = f;

                mFileArray.clear();
                if (f.listFiles() != null) {
                    addAndSortFiles(arrayToList(f.listFiles()));
                }
                mCallback.onFolderSelected(mCurrentFolder);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Jumps straight to an existing folder, for example a path crumb. listFiles returns null for a
     * plain file, so passing one leaves the list empty.
     */
    public void goToFile(File f)
    {
        synchronized (mFileArray) {
            if (f == null || !f.exists()) return;

            mCurrentFolder = f;

            mFileArray.clear();
            if (f.listFiles() != null) {
                addAndSortFiles(arrayToList(f.listFiles()));
            }
            notifyDataSetChanged();
            mCallback.onFolderSelected(mCurrentFolder);
        }
    }

    /**
     * Main-thread handler used to post sort results.
     */
    private Handler handler;
    /**
     * Clears the shown list at once, then sorts `files` in place on a new thread under the lock on
     * mFileArray. It refills mRawFileArray there and posts the refill of mFileArray and the change
     * notification to the main thread. The search key applies to every listing, not just to
     * search().
     */
    private synchronized void addAndSortFiles(final List<File> files)
    {
        // Blanks the view at once, so old rows disappear while the new listing is prepared.
        mFileArray.clear();
        notifyDataSetChanged();
        // The worker blocks on the mFileArray lock until the calling method releases it, so it
        // never sees the list mid-change.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mFileArray) {
                    mBlocked.set(true);
                    // Sort them
                    try {
                        // Any sortType other than these four leaves the files in the order given.
                        switch (sortType) {
                            case SortDialog.SORT_BY_NAME:
                                Collections.sort(files, new FileUtils.NameComparator(sortOrder));
                                break;
                            case SortDialog.SORT_BY_DATE:
                                Collections.sort(files, new FileUtils.DateComparator(sortOrder));
                                break;
                            case SortDialog.SORT_BY_SIZE:
                                Collections.sort(files, new FileUtils.SizeComparator(sortOrder));
                                break;
                            case SortDialog.SORT_BY_EXTENSION:
                                FileUtils.sortByExtension(files);
                                break;
                        }
                    } catch (Exception e) { // Ignore if error - We can still add the unsorted files
                    }
                    // Move the directories to the top of our list
                    ArrayList<File> sortedFiles = FileUtils.sortFoldersFirst(files);

                    // The raw list keeps the folders-first order, so a later sort or search starts
                    // from it.
                    mRawFileArray.clear();
                    mRawFileArray.addAll(sortedFiles);

                    // The shown list is built here and swapped into mFileArray on the main thread,
                    // which alone changes what RecyclerView reads; a later run replaces it whole.
                    final List<File> shown = new ArrayList<File>();
                    if (mSearchKey != null && !mSearchKey.isEmpty() &&
                            mCurrentFolder != null) { // Only search if we are not in root folder
                        // Matching is a case-insensitive substring test on the name; for example,
                        // key "LOG" matches "app_log.txt".
                        String searchQuery = mSearchKey.toLowerCase();
                        for (File f : mRawFileArray) {
                            if (f != null & f.getName() != null &&
                                    f.getName().toLowerCase().contains(searchQuery))
                                shown.add(f);
                        }
                    } else {
                        shown.addAll(mRawFileArray);
                    }

                    // The main thread swaps in the shown list. It then reports the key, which may
                    // be null, and whether anything is shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFileArray.clear();
                            mFileArray.addAll(shown);
                            notifyDataSetChanged();
                            if (mCallback != null) {
                                mCallback.onSearchResult(mSearchKey,
                                                !mFileArray.isEmpty());
                            }
                        }
                    });
                    // Clicks are allowed again once the update is queued on the main thread.
                    mBlocked.set(false);
                }
            }
        }).start();
    }

    /**
     * Re-sorts the current raw listing with the given settings. It only changes the in-memory
     * values and writes nothing to SettingsUtils.
     */
    public void sort(int sortBy, int sortOrder)
    {
        this.sortType = sortBy;
        this.sortOrder = sortOrder;

        addAndSortFiles(mRawFileArray);
    }

    /**
     * Returns the live shown list rather than a copy.
     */
    public List<File> getData() {
        return mFileArray;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the shown list.
     */
    public File getItem(int position) {
        return mFileArray.get(position);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Folders get the folder icon. Otherwise the lower-cased extension picks the image, audio or
     * video icon, with the generic icon for files with no extension or any other extension.
     */
    private void loadImageForFile(ViewHolder holder, final File file)
    {
        if (file.isDirectory())
        {
            holder.fileTypeImage.setImageResource(R.drawable.ic_folder_48dp);
            return;
        }

        // The extension is read from the file URI string and comes back empty when none is found.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (ext == null || ext.isEmpty()) { // Does not have an extension
            holder.fileTypeImage.setImageResource(R.drawable.ic_file_48dp);
            return;
        }

        // Lower-casing lets "Photo.PNG" be tested as "png".
        ext = ext.toLowerCase();
        if (FileUtils.isImageFile(ext)) {
            holder.fileTypeImage.setImageResource(R.drawable.ic_image_file);
        } else if (FileUtils.isAudioFile(ext)) {
            holder.fileTypeImage.setImageResource(R.drawable.ic_audio_file);
        } else if (FileUtils.isVideoFile(ext)) {
            holder.fileTypeImage.setImageResource(R.drawable.ic_video_file);
        } else {

            // Load regular file image
            holder.fileTypeImage.setImageResource(R.drawable.ic_file_48dp);
        }
    }

    /**
     * Returns a resizable copy that the sort can reorder. Callers check listFiles for null first,
     * since a null array would throw.
     */
    public List<File> arrayToList(File[] files)
    {
        return new ArrayList<File>(Arrays.asList(files));
    }

    /**
     * Stores the key and re-runs the listing from mRawFileArray; a null or empty key shows every
     * item.
     */
    public void search(String query)
    {
        mSearchKey = query;
        addAndSortFiles(mRawFileArray);
    }

    /**
     * The key is kept across folder changes, so it also filters the next folder's listing.
     */
    private String mSearchKey;
}
