/*
 * Dialog for choosing a file: a list of folder entries, a horizontal path bar, a search box, a
 * sort dialog, a recent-files spinner and an ad banner. onCreate wires the views and opens the
 * parent folder of the last used file when that file still exists. onStart reloads the recent
 * files on a background thread, then posts the spinner update to the main thread through mHandler.
 * Choosing a file from the list or from an existing recent entry calls the listener's
 * onFileSelected and then dismisses the dialog.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

import java.io.File;
import java.util.ArrayList;

public class BrowserDialog extends Dialog {

    public interface BrowserDialogInterface {
        void onFileSelected(File file);
    }

    private Spinner recentSpinner;
    private AdapterView.OnItemSelectedListener onRecentSelectedListener;
    private RecentSpinnerAdapter recentSpinnerAdapter;

    private Context mContext;
    private BrowserDialogInterface mListener;
    private RecyclerView mRecyclerView;
    private RecyclerView mPathView;
    private FilesAdapter mAdapter;
    private PathAdapter mPathAdapter;
    private SortDialog mSortDialog;
    private EditText searchText;
    private TextView searchResultText;
    private ImageView searchImage;
    private Handler mHandler;
    private AdView mAdView;

    public BrowserDialog(Context context, BrowserDialogInterface listener) {
        super(context);
        this.mContext = context;
        this.mListener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.browser_dialog);
        // Sizes the window to 95% of the screen width and 90% of its height, so a 1080x1920
        // display gives 1026x1728.
        getWindow().setLayout((int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95), (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.9));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setupAdBanner looks up the banner view, so it must run after setContentView.
        setupAdBanner();
        mPathView = findViewById(R.id.pathView);
        mRecyclerView = findViewById(R.id.recyclerView);
        RelativeLayout backButton = findViewById(R.id.backBtn);
        searchText = findViewById(R.id.searchText);
        searchImage = findViewById(R.id.searchImage);
        searchResultText = findViewById(R.id.noSearchResult);
        // Main-looper handler lets the background recent-file loader hand its result to the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        mAdapter = new FilesAdapter(mContext, FilesAdapter.TYPE_SELECT);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // The path adapter and sort dialog are created only when absent, so an existing instance
        // is kept.
        if (mPathAdapter == null) {
            mPathAdapter = new PathAdapter(mContext);
        }
        mPathView.setAdapter(mPathAdapter);
        mPathView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mPathView.setItemAnimator(new DefaultItemAnimator());
        // Callbacks reference both mAdapter and mPathAdapter, so this must come after both are
        // created.
        setAdapterCallbacks();
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.onBackPressed();
                }
            }
        });
        findViewById(R.id.sortBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // mSortDialog is assigned further down in onCreate; clicks only arrive after
                // onCreate returns, so it is set by then.
                mSortDialog.show();
            }
        });
        if (mSortDialog == null) {
            mSortDialog = new SortDialog(mContext, new SortDialog.SortDialogInterface() {
                public void onSettingsChanged(int sortType, int orderType) {
                    mAdapter.sort(sortType, orderType);
                }
            });
        }
        searchText.addTextChangedListener(new TextWatcher() {
            // Each change reruns the adapter search with the whole query and swaps the icon
            // between search and clear.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String query = charSequence.toString();
                if (query.isEmpty()) {
                    searchImage.setImageResource(R.drawable.ic_search);
                } else {
                    searchImage.setImageResource(R.drawable.ic_remove);
                }
                if (mAdapter != null) {
                    mAdapter.search(query);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        searchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The icon acts as a single button: with an empty field it focuses it; otherwise
                // it clears the text, and the watcher then resets the icon and the search.
                if (searchText.getText().toString().isEmpty()) {
                    searchText.requestFocus();
                } else {
                    searchText.setText("");
                }
            }
        });
        // This only prepares the listener; the spinner itself is filled in onStart.
        initRecentViews();

        // For a stored path such as "/sdcard/logs/a.log", the list opens "/sdcard/logs", but only
        // if the file and its folder both still exist.
        String lastUsedFile = SettingsUtils.getLastLocation(mContext);
        if (lastUsedFile != null && !lastUsedFile.isEmpty()) {
            File file = new File(lastUsedFile);
            if (file.exists()) {
                File parentFile = file.getParentFile();
                if (parentFile.exists() && mAdapter != null) {
                    mAdapter.goToFile(parentFile);
                }
            }
        }
    }

    protected void onStart() {
        super.onStart();
        getRecentFiles();
    }

    public void setAdapterCallbacks() {
        mAdapter.setCallback(new FilesAdapter.FileInterface() {
            // A chosen file goes to the caller first, then the dialog closes.
            public void onFileSelected(File file) {
                mListener.onFileSelected(file);
                dismiss();
            }

            public void onFolderSelected(File file) {
                // The path bar follows the new folder and scrolls to its last crumb at index
                // getItemCount() - 1.
                mPathAdapter.setFile(file);
                mPathView.scrollToPosition(mPathAdapter.getItemCount() - 1);
                if (mAdapter != null) {
                    // Re-checks the no-results label for the current query against the new
                    // folder's entries.
                    updateSearchResult(searchText.getText().toString(), !mAdapter.getData().isEmpty());
                }
            }

            public void onSearchResult(String text, boolean result) {
                updateSearchResult(text, result);
            }
        });
        mPathAdapter.setCallback(new PathAdapter.PathInterface() {
            public void onFileSelected(File file) {
                // Tapping a crumb in the path bar moves the file list to that folder.
                mAdapter.goToFile(file);
            }
        });
    }

    /**
     * The label shows only when there are no results and the query is non-empty. With result false
     * and text "err", it reads No search results for "err".; with empty text it stays hidden.
     */
    private void updateSearchResult(String text, boolean result) {
        if (result) {
            searchResultText.setVisibility(View.GONE);
        } else if (text == null || text.isEmpty()) {
            searchResultText.setVisibility(View.GONE);
        } else {
            searchResultText.setText(String.format("No search results for \"%s\".", text));
            searchResultText.setVisibility(View.VISIBLE);
        }
    }

    private void initRecentViews() {
        recentSpinner = findViewById(R.id.recentSpinner);
        // Kept in a field because setRecentSpinnerAdapter attaches it again after each reload.
        onRecentSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry, not a path.
                if (mListener != null && position > 0) {
                    String path = recentSpinnerAdapter.getItem(position);
                    File file = new File(path);
                    // An existing file is returned and the dialog closes; a missing one is removed
                    // from the stored recents and the spinner is reloaded.
                    if (file.exists()) {
                        mListener.onFileSelected(file);
                        dismiss();
                        return;
                    }
                    Toast.makeText(mContext, "File doesn't exist", Toast.LENGTH_SHORT).show();
                    SettingsUtils.deleteRecent(mContext, path);
                    getRecentFiles();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    private void getRecentFiles() {
        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread. The prompt is inserted at index 0, so stored paths
                // start at position 1, which matches the position > 0 check.
                ArrayList<String> recentFiles = SettingsUtils.getRecents(mContext);
                recentFiles.add(0, "Select file:");
                String[] recentFilesArray = new String[recentFiles.size()];
                recentFiles.toArray(recentFilesArray);
                setRecentSpinnerAdapter(recentFilesArray);
            }
        }).start();
    }

    /**
     * Posted to the main thread because the spinner can only be touched from there, while the
     * array comes from the loader thread.
     */
    private void setRecentSpinnerAdapter(final String[] array) {
        mHandler.post(new Runnable() {
            public void run() {
                if (array != null) {
                    // Detach the listener while the adapter and selection are reset
                    recentSpinner.setOnItemSelectedListener(null);
                    recentSpinnerAdapter = new RecentSpinnerAdapter(mContext, array, new RecentSpinnerAdapter.RecentInterface() {
                        // Deleting a row removes it from settings and reloads the list through the
                        // same background path.
                        public void onDeleteRecentFile(String path) {
                            SettingsUtils.deleteRecent(mContext, path);
                            getRecentFiles();
                        }
                    });
                    recentSpinner.setAdapter(recentSpinnerAdapter);
                    recentSpinner.setSelection(Integer.MIN_VALUE, true);
                    recentSpinner.setOnItemSelectedListener(onRecentSelectedListener);
                }
            }
        });
    }

    private void setupAdBanner() {
        mAdView = findViewById(R.id.adBanner);
        // The banner is shown while its ad loads, hidden when loading fails and shown again once
        // an ad arrives.
        mAdView.setVisibility(View.VISIBLE);
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(new AdListener() {
            public void onAdClosed() {
            }

            public void onAdFailedToLoad(int errorCode) {
                // GONE removes the banner from the layout, so a failed load leaves no empty strip.
                mAdView.setVisibility(View.GONE);
            }

            public void onAdLeftApplication() {
            }

            public void onAdOpened() {
            }

            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }
}
