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

/**
 * File browser dialog with folder navigation, search, sorting and recent files; a chosen file goes
 * to the listener and the dialog closes.
 */
public class BrowserDialog extends Dialog {

    public interface BrowserDialogInterface {
        void onFileSelected(File file);
    }

    private Spinner recentSpinner;
    private AdapterView.OnItemSelectedListener onItemClickListener;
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
        // Sized from the screen rather than the layout: 95% of width and 90% of height, so
        // 1080x1920 pixels gives 1026x1728.
        getWindow().setLayout((int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95), (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.9));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupAdBanner();
        this.mPathView = findViewById(R.id.pathView);
        this.mRecyclerView = findViewById(R.id.recyclerView);
        RelativeLayout backButton = findViewById(R.id.backBtn);
        this.searchText = findViewById(R.id.searchText);
        this.searchImage = findViewById(R.id.searchImage);
        this.searchResultText = findViewById(R.id.noSearchResult);
        // Main-looper handler so recent-file lists built on a worker thread are applied to views
        // on the UI thread.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mAdapter = new FilesAdapter(this.mContext, FilesAdapter.TYPE_SELECT);
        this.mRecyclerView.setAdapter(this.mAdapter);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this.mContext));
        this.mRecyclerView.addItemDecoration(new DividerItemDecoration(this.mContext, DividerItemDecoration.VERTICAL));
        // Reused if onCreate runs again, keeping the existing path state.
        if (this.mPathAdapter == null) {
            this.mPathAdapter = new PathAdapter(this.mContext);
        }
        this.mPathView.setAdapter(this.mPathAdapter);
        this.mPathView.setLayoutManager(new LinearLayoutManager(this.mContext, LinearLayoutManager.HORIZONTAL, false));
        this.mPathView.setItemAnimator(new DefaultItemAnimator());
        // Needs both mAdapter and mPathAdapter, so it must follow their creation.
        setAdapterCallbacks();
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (BrowserDialog.this.mAdapter != null) {
                    BrowserDialog.this.mAdapter.onBackPressed();
                }
            }
        });
        findViewById(R.id.sortBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BrowserDialog.this.mSortDialog.show();
            }
        });
        // Created after the sort button listener is set, which holds because no click can arrive
        // before onCreate returns.
        if (this.mSortDialog == null) {
            this.mSortDialog = new SortDialog(this.mContext, new SortDialog.SortDialogInterface() {
                public void onSettingsChanged(int sortType, int orderType) {
                    BrowserDialog.this.mAdapter.sort(sortType, orderType);
                }
            });
        }
        this.searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String string = charSequence.toString();
                if (string.isEmpty()) {
                    BrowserDialog.this.searchImage.setImageResource(R.drawable.ic_search);
                } else {
                    BrowserDialog.this.searchImage.setImageResource(R.drawable.ic_remove);
                }
                if (BrowserDialog.this.mAdapter != null) {
                    BrowserDialog.this.mAdapter.search(string);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        this.searchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // One button with two roles: with empty text it focuses the field, otherwise it
                // clears it, which re-runs the watcher with an empty query.
                if (BrowserDialog.this.searchText.getText().toString().isEmpty()) {
                    BrowserDialog.this.searchText.requestFocus();
                } else {
                    BrowserDialog.this.searchText.setText("");
                }
            }
        });
        initRecentViews();

        // Opens the folder of the last used file, but only when that file still exists.
        String lastUsedFile = SettingsUtils.getLastLocation(this.mContext);
        if (lastUsedFile != null && !lastUsedFile.isEmpty()) {
            File file = new File(lastUsedFile);
            if (file.exists()) {
                File parentFile = file.getParentFile();
                if (parentFile.exists() && this.mAdapter != null) {
                    this.mAdapter.goToFile(parentFile);
                }
            }
        }
    }

    protected void onStart() {
        super.onStart();
        // Reloaded on every show so deletions and new recents since the last show appear.
        getRecentFiles();
    }

    public void setAdapterCallbacks() {
        this.mAdapter.setCallback(new FilesAdapter.FileInterface() {
            public void onFileSelected(File file) {
                BrowserDialog.this.mListener.onFileSelected(file);
                BrowserDialog.this.dismiss();
            }

            public void onFolderSelected(File file) {
                // The path bar follows the new folder and scrolls to its last crumb.
                BrowserDialog.this.mPathAdapter.setFile(file);
                BrowserDialog.this.mPathView.scrollToPosition(BrowserDialog.this.mPathAdapter.getItemCount() - 1);
                if (BrowserDialog.this.mAdapter != null) {
                    // Re-checks the no-results message against the new folder's contents with the
                    // current query.
                    BrowserDialog.this.updateSearchResult(BrowserDialog.this.searchText.getText().toString(), !BrowserDialog.this.mAdapter.getData().isEmpty());
                }
            }

            public void onSearchResult(String text, boolean result) {
                BrowserDialog.this.updateSearchResult(text, result);
            }
        });
        this.mPathAdapter.setCallback(new PathAdapter.PathInterface() {
            public void onFileSelected(File file) {
                BrowserDialog.this.mAdapter.goToFile(file);
            }
        });
    }

    /**
     * The message appears only when a non-empty query found nothing; any result or an empty query
     * hides it.
     */
    private void updateSearchResult(String text, boolean result) {
        if (result) {
            this.searchResultText.setVisibility(View.GONE);
        } else if (text == null || text.isEmpty()) {
            this.searchResultText.setVisibility(View.GONE);
        } else {
            this.searchResultText.setText(String.format("No search results for \"%s\".", text));
            this.searchResultText.setVisibility(View.VISIBLE);
        }
    }

    private void initRecentViews() {
        this.recentSpinner = findViewById(R.id.recentSpinner);
        this.onItemClickListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry, not a path.
                if (BrowserDialog.this.mListener != null && position > 0) {
                    String path = BrowserDialog.this.recentSpinnerAdapter.getItem(position);
                    File file = new File(path);
                    // An existing file is returned like a browser pick; a missing one is dropped
                    // from recents and the list is reloaded.
                    if (file.exists()) {
                        BrowserDialog.this.mListener.onFileSelected(file);
                        BrowserDialog.this.dismiss();
                        return;
                    }
                    Toast.makeText(BrowserDialog.this.mContext, "File doesn't exist", Toast.LENGTH_SHORT).show();
                    SettingsUtils.deleteRecent(BrowserDialog.this.mContext, path);
                    BrowserDialog.this.getRecentFiles();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    /**
     * Reads stored recents off the main thread; the array reaches the spinner through mHandler.
     */
    private void getRecentFiles() {
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> recentFiles = SettingsUtils.getRecents(BrowserDialog.this.mContext);
                // Index 0 is a prompt entry, so real paths start at position 1.
                recentFiles.add(0, "Select file:");
                String[] recentFilesArray = new String[recentFiles.size()];
                recentFiles.toArray(recentFilesArray);
                BrowserDialog.this.setRecentSpinnerAdapter(recentFilesArray);
            }
        }).start();
    }

    private void setRecentSpinnerAdapter(final String[] array) {
        this.mHandler.post(new Runnable() {
            public void run() {
                if (array != null) {
                    // Detach the listener while the adapter and selection are reset
                    BrowserDialog.this.recentSpinner.setOnItemSelectedListener(null);
                    // Deleting an entry saves the removal, then rebuilds this adapter from the
                    // stored recents.
                    BrowserDialog.this.recentSpinnerAdapter = new RecentSpinnerAdapter(BrowserDialog.this.mContext, array, new RecentSpinnerAdapter.RecentInterface() {
                        public void onDeleteRecentFile(String path) {
                            SettingsUtils.deleteRecent(BrowserDialog.this.mContext, path);
                            BrowserDialog.this.getRecentFiles();
                        }
                    });
                    BrowserDialog.this.recentSpinner.setAdapter(BrowserDialog.this.recentSpinnerAdapter);
                    BrowserDialog.this.recentSpinner.setSelection(Integer.MIN_VALUE, true);
                    BrowserDialog.this.recentSpinner.setOnItemSelectedListener(BrowserDialog.this.onItemClickListener);
                }
            }
        });
    }

    private void setupAdBanner() {
        this.mAdView = findViewById(R.id.adBanner);
        // Shown before the load completes; hidden again only if loading fails.
        this.mAdView.setVisibility(View.VISIBLE);
        this.mAdView.loadAd(new AdRequest.Builder().build());
        this.mAdView.setAdListener(new AdListener() {
            public void onAdClosed() {
            }

            public void onAdFailedToLoad(int i) {
                BrowserDialog.this.mAdView.setVisibility(View.GONE);
            }

            public void onAdLeftApplication() {
            }

            public void onAdOpened() {
            }

            public void onAdLoaded() {
                BrowserDialog.this.mAdView.setVisibility(View.VISIBLE);
            }
        });
    }
}
