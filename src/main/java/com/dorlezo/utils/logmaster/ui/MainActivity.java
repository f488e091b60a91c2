/*
 * Loads a text file into memory line by line and shows it in a list, with optional filtering,
 * search highlighting and saving. A file picked in the browser dialog goes through getFileContent;
 * a content Uri from a VIEW intent or the split dialog goes through getFileContentFromUri. Each
 * reads on a background thread into mFileData, then on the main thread either hands that list to
 * LinesAdapter or starts ColorFilterAsyncTask, whose result replaces the adapter data. Saving
 * writes the adapter's current lines either straight to internal storage or through a
 * document-tree Uri for an SD card. Shared AtomicBooleans coordinate threads: mLowMemory stops
 * reading loops early, and mActive keeps filter runs from overlapping.
 */
package com.dorlezo.utils.logmaster.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.Utils;
import com.dorlezo.utils.logmaster.filepicker.BrowserDialog;
import com.dorlezo.utils.logmaster.filepicker.FileUtils;
import com.dorlezo.utils.logmaster.filepicker.SaveDialog;
import com.dorlezo.utils.logmaster.filters.DatabaseHelper;
import com.dorlezo.utils.logmaster.filters.FiltersDialog;
import com.dorlezo.utils.logmaster.parser.ColorFilterAsyncTask;
import com.dorlezo.utils.logmaster.parser.LinesAdapter;
import com.dorlezo.utils.logmaster.settings.SettingsDialog;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single screen that owns the loaded lines, every dialog and the background threads that read,
 * filter and save. Runtime permissions and SD card tree access are requested on demand, and each
 * flow resumes through the matching result callback.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Used for both the read and the write permission request, so onRequestPermissionsResult tells
     * the two apart by the permission name rather than by this code.
     */
    private static int REQUEST_PERMISSION_CODE = 1;
    /**
     * Components
     */
    private ListView mParsedList;
    private EditText mFilterText, mSearchText;
    private ImageButton mSearchButton, mPrevButton, mNextButton;
    /**
     * mCurrentMatchText shows the current search hit out of the total using R.string.search_index.
     * mMatchesText shows how many lines the adapter currently holds.
     */
    private TextView mFileTextView, mNoFileTextView, mCurrentMatchText, mMatchesText;
    /**
     * Databases
     */
    DatabaseHelper mDatabase;
    /**
     * Progress dialogs
     */
    ProgressDialog mReadProgressDialog, mFilterProgressDialog, mSaveProgressDialog;
    /**
     * Dialogs
     */
    private FiltersDialog mFiltersDialog;
    private BrowserDialog mBrowserDialog;
    private ErrorDialog mErrorDialog;
    private SettingsDialog mSettingsDialog;
    private SplitDialog mSplitDialog;
    private SaveDialog mSaveDialog;
    /**
     * SD card target kept while tree access is being requested, so onActivityResult can finish the
     * write after the grant. It is cleared only after an SD card write succeeds.
     */
    private File fileToWrite;
    /**
     * Others
     */
    private boolean mCaseSensitive;
    /**
     * Raw lines of the loaded file, one builder per line. initAdapter clears this same list in
     * place and the reader thread appends to it. It is the input to every filter run and is handed
     * to the adapter unchanged by updateUI.
     */
    private List<SpannableStringBuilder> mFileData;
    private LinesAdapter mAdapter;
    /**
     * mActive is true from the start of a filter task until onFilterDone. mLowMemory is checked by
     * the reading loops once per line and by the polling runnable, and clearUI and applyFilters
     * reset it.
     */
    private AtomicBoolean mActive = new AtomicBoolean(false), mLowMemory = new AtomicBoolean(false);
    private Context mContext;
    private File currentFile;
    /**
     * Latest filter task, kept so onDestroy can cancel it and the memory callbacks can tell it
     * memory is short.
     */
    private ColorFilterAsyncTask colorFilterAsyncTask;
    /**
     * Created when the activity is constructed on the main thread, so everything posted here runs
     * on the UI thread. It also carries the memory polling runnable, and stopMemoryCheck removes
     * everything queued on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Keeps startMemoryCheck from scheduling a second polling chain while one is running.
     */
    private AtomicBoolean mStarted = new AtomicBoolean();
    /**
     * Set by the first back press and cleared again 500 milliseconds later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with the chosen theme.
        updateTheme();
        setContentView(R.layout.main_activity);
        // Application context, used for toasts, settings and the database. Dialogs receive the
        // activity itself because they need a window.
        mContext = getApplicationContext();
        // Cached so onSettingsChanged can tell whether case sensitivity actually changed before it
        // re-filters.
        mCaseSensitive = SettingsUtils.getCaseSensitive(mContext.getApplicationContext());
        // Components
        mFileTextView = findViewById(R.id.fileTextView);
        mNoFileTextView = findViewById(R.id.noFileSelected);
        Button browseButton = findViewById(R.id.browseButton);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read permission the browser is not shown. The request's grant later
                // reaches onRequestPermissionsResult, which opens the browser through
                // reloadAdapter.
                if (hasReadPermission())
                    showBrowserDialog();
                else
                    requestReadPermissions();
            }
        });
        mFilterText = findViewById(R.id.filterEditText);
        Button filterButton = findViewById(R.id.filterButton);
        Button searchButton = findViewById(R.id.searchBtn);
        mMatchesText = findViewById(R.id.matchesText);
        mFilterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard runs the filters without checking the adapter; applyFilters
                // itself shows the invalid-content toast when no lines are loaded.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyFilters();
                    return true;
                }
                return false;
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAdapter is first created by initAdapter at the start of a load, so a non-null
                // adapter means a file has been opened at least once.
                if (mAdapter != null)
                    applyFilters();
                else
                    Toast.makeText(mContext, "Please select a file..", Toast.LENGTH_SHORT).show();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null)
                    applyFilters();
                else
                    Toast.makeText(mContext, "Please select a file..", Toast.LENGTH_SHORT).show();
            }
        });

        mSearchText = findViewById(R.id.searchEditText);
        mSearchButton = findViewById(R.id.searchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();
            }
        });
        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event counts, so a single Enter press does not run the filters
                // twice for its down and up events.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    applyFilters();
                    return true;
                }
                return false;
            }
        });
        mCurrentMatchText = findViewById(R.id.currentMatch);
        // Counter starts at 0 of 0 until a search has run.
        mCurrentMatchText.setText(String.format(getString(R.string.search_index), 0, 0));
        mPrevButton = findViewById(R.id.prevButton);
        mNextButton = findViewById(R.id.nextButton);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search map stays null until a filter run has handed one to the adapter.
                // scrollToMatch ignores a negative position returned when there is nothing to step
                // to.
                if (mAdapter != null && mAdapter.getSearchMap() != null) {
                    int position = mAdapter.showPrevMatch();
                    scrollToMatch(position);
                }
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null && mAdapter.getSearchMap() != null) {
                    int position = mAdapter.showNextMatch();
                    scrollToMatch(position);
                }
            }
        });
        mParsedList = findViewById(R.id.listView);
        // Filters Dialog
        mFiltersDialog = new FiltersDialog(this, new FiltersDialog.FilterInterface() {
            @Override
            public void onApplyFilters() {
                // Runs after the user confirms the filter rules, which applyFilters then reads
                // indirectly through the task and the database.
                if (mAdapter != null)
                    applyFilters();
                else
                    Toast.makeText(mContext, "Please select a file..", Toast.LENGTH_SHORT).show();
            }
        });
        // Settings Dialog
        mSettingsDialog = new SettingsDialog(this, new SettingsDialog.SettingsDialogInterface() {
            @Override
            public void onSettingsChanged() {
                // Case sensitivity changes which lines match, so only a change in it triggers a
                // new filter run. reloadSettings runs on every settings change so the adapter
                // picks up the other values.
                boolean caseSensitive = SettingsUtils.getCaseSensitive(mContext);
                if (mCaseSensitive != caseSensitive) {
                    mCaseSensitive = caseSensitive;
                    if (mAdapter != null)
                        applyFilters();
                }
                if (mAdapter != null)
                    mAdapter.reloadSettings();
            }
        });
        mSettingsDialog.setCancelable(true);
        // Show info dialog
        if (SettingsUtils.getShowInfo(mContext)) {
            InfoDialog infoDialog = new InfoDialog(MainActivity.this);
            infoDialog.show();
        }
        // Google ads
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Progress Dialogs
        mReadProgressDialog = new ProgressDialog(this);
        // Reading reports no progress, so this dialog is an indeterminate spinner. The filter and
        // save dialogs below are horizontal bars whose maximum is set to a line count right before
        // use. None can be cancelled, so the user cannot dismiss them while background work still
        // runs.
        mReadProgressDialog.setIndeterminate(true);
        mReadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mReadProgressDialog.setMessage("Reading file..");
        mReadProgressDialog.setCancelable(false);
        mReadProgressDialog.setCanceledOnTouchOutside(false);

        mFilterProgressDialog = new ProgressDialog(this);
        mFilterProgressDialog.setIndeterminate(false);
        mFilterProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mFilterProgressDialog.setMessage("Filtering data..");
        mFilterProgressDialog.setCancelable(false);
        mFilterProgressDialog.setCanceledOnTouchOutside(false);
        mSaveProgressDialog = new ProgressDialog(this);
        mSaveProgressDialog.setIndeterminate(false);
        mSaveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mSaveProgressDialog.setMessage("Saving data..");
        mSaveProgressDialog.setCancelable(false);
        mSaveProgressDialog.setCanceledOnTouchOutside(false);

        // DatabaseHelper
        mDatabase = new DatabaseHelper(mContext);
        // Data
        mFileData = new ArrayList<>();
        // Split dialog
        mSplitDialog = new SplitDialog(this, new SplitDialog.SplitDialogInterface() {
            @Override
            public void onDismiss(File file) {
                if (file != null)
                    getFileContent(file, true);
            }

            @Override
            public void onDismiss(Uri uri) {
                if (uri != null)
                    getFileContentFromUri(uri, true);
            }
        });
        // Check intent
        Intent currentIntent = getIntent();
        // Opening the app through a VIEW intent loads that Uri right away. The load is not forced,
        // so a large file can still bring up the split dialog.
        if (currentIntent != null) {
            String intentAction = currentIntent.getAction();
            if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
                Uri fileUri = currentIntent.getData();
                if (fileUri != null)
                    getFileContentFromUri(fileUri, false);
            }
        }
        // Storage roots are prepared in the background only when read permission already exists.
        // Otherwise this happens after the grant, inside reloadAdapter.
        if (hasReadPermission())
            initStorages();
    }

    @Override
    public void onBackPressed() {
        // A second press within 500 milliseconds moves the task to the background instead of
        // finishing, so the activity and its loaded data survive.
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true);
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Double tap to exit.", Toast.LENGTH_SHORT).show();

            // Created on the main thread; after 500 milliseconds it clears the flag so a later
            // single press only shows the hint again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSoftKeyBoard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears focus from both text fields when the activity stops; onStart also hides the
        // keyboard.
        if (mFilterText != null)
            mFilterText.clearFocus();
        if (mSearchText != null)
            mSearchText.clearFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialogs so none stays attached to the destroyed window, and
        // cancels a running filter task.
        if (mFilterProgressDialog != null)
            mFilterProgressDialog.dismiss();
        if (mReadProgressDialog != null)
            mReadProgressDialog.dismiss();
        if (colorFilterAsyncTask != null)
            colorFilterAsyncTask.cancel(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.filterButton:
                mFiltersDialog.show();
                break;
            case R.id.settingsButton:
                mSettingsDialog.show();
                break;
            // currentFile is set only when a file is picked in the browser, so refresh reloads
            // that file from disk. Refresh re-reads without forcing, which means a large file can
            // show the split dialog again.
            case R.id.refreshButton:
                if (mAdapter != null) {
                    if (currentFile != null) {
                        getFileContent(currentFile, false);
                    }
                } else {
                    Toast.makeText(mContext, "Please select a file..", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.saveButton:
                saveFile();
                break;
        }
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Setting the flag makes a running reading loop stop at its next line, keeping what it has
        // read. The filter task is told as well, and a collection is then requested.
        mLowMemory.set(true);
        if (colorFilterAsyncTask != null)
            colorFilterAsyncTask.setLowMemory();
        freeMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-low and running-critical levels count; the other trim levels are
        // ignored here.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mLowMemory.set(true);
            if (colorFilterAsyncTask != null)
                colorFilterAsyncTask.setLowMemory();
            freeMemory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Handles the document-tree picker started by requestSdCardPermission. It needs an OK
        // result and a tree Uri, and the picked folder's name must equal the key stored by
        // requestSdCardPermission before access is kept.
        if (resultCode != Activity.RESULT_OK)
            return;
        Uri treeUri = resultData.getData();
        if (treeUri == null) {
            return;
        }
        // Null when no SD card request is pending, because it is cleared once access has been
        // granted.
        final String uriAsString = SettingsUtils.getRequestedURI(mContext);
        if (uriAsString != null) {
            DocumentFile pickedFile = DocumentFile.fromTreeUri(this.getApplicationContext(), treeUri);
            if (pickedFile != null) {
                if (uriAsString.equals(pickedFile.getName())) {
                    // Got permission
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    grantUriPermission(getPackageName(), treeUri, takeFlags);
                    // A persistable grant keeps access to the tree across restarts. setUri stores
                    // the tree Uri under the requested key, which saveFile later looks up by
                    // storage root.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    SettingsUtils.setUri(this.getApplicationContext(), uriAsString, treeUri.toString());
                    // Prepare for possible file write
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.initStorages(mContext);
                            SettingsUtils.clearRequestedUri(mContext);
                            if (fileToWrite != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeToFileForSdCard(fileToWrite);
                                    }
                                });
                            }
                        }
                    }).start();
                } else
                    showError("SD Card permission not granted!",
                            "You selected the wrong folder! (\"" + pickedFile.getName() + "\")\nPlease select the root folder of the SD Card.", true);
            }
        } else {
            showToast("Error! Can't grant SD Card permission..");
        }
    }

    public void requestSdCardPermission(String uriAsString) {
        if (uriAsString == null) {
            showToast("Error - Can't request SD Card permission");
            return;
        }
        // Stored before the dialog opens so both onActivityResult and the error dialog's retry can
        // read it back.
        SettingsUtils.setRequestedUri(mContext, uriAsString);
        StorageAccessDialog storageAccessDialog = new StorageAccessDialog(this, new StorageAccessDialog.StorageDialogInterface() {
            @Override
            public void onOkPressed() {
                // The tree picker needs API 21 (Lollipop) or later. On older versions only a toast
                // appears and nothing is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
                    startActivityForResult(intent, 125);
                } else {
                    Toast.makeText(MainActivity.this, "Can't write on SD Card for Android 4.4 (KitKat). Please use the internal storage.", Toast.LENGTH_LONG).show();
                }
            }
        });
        storageAccessDialog.show();
    }


    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission
                .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request read permissions
     */
    private boolean requestReadPermissions() {
        // Always returns false; the actual answer arrives later in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission
                .READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
        return false;
    }

    private boolean requestWritePermissions() {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission
                .WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only the first permission and result are checked. A read grant opens the browser
            // after storages are ready, and a write grant re-enters saveFile, which now passes its
            // permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Read
                    reloadAdapter();
                } else if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Write
                    saveFile();
                }
            }
        }
    }

    /**
     * Storage roots are initialised on a worker thread, then the browser dialog is shown on the
     * main thread through mHandler.
     */
    private void reloadAdapter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.initStorages(mContext);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBrowserDialog();
                    }
                });
            }
        }).start();
    }

    private void initStorages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding FileUtils.LOCK makes showBrowserDialog, which takes the same lock, wait
                // until the storage list is ready.
                synchronized (FileUtils.LOCK) {
                    FileUtils.initStorages(mContext);
                }
            }
        }).start();
    }

    private void showError(final String message, final String description, final boolean showButton) {
        // Skipped once the activity is going away. Posting through runOnUiThread lets background
        // threads call this.
        if (isDestroyed() || isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mErrorDialog = new ErrorDialog(MainActivity.this, message, description);
                if (showButton) {
                    mErrorDialog.setCallback(new ErrorDialog.ErrorInterface() {
                        @Override
                        public void onRetry() {
                            requestSdCardPermission(SettingsUtils.getRequestedURI(mContext));
                        }
                    });
                }
                mErrorDialog.show();
            }
        });
    }

    private void showToast(final String message) {
        if (isDestroyed() || isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideSoftKeyBoard() {
        if (isDestroyed())
            return;
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        // The window token of a focused view is needed to hide the keyboard, so nothing happens
        // when no view has focus.
        if (imm != null && imm.isAcceptingText()) { // verify if the soft keyboard is open
            View view = getCurrentFocus();
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showBrowserDialog() {
        // Runs on the main thread, so it waits here for a storage initialisation that holds the
        // lock to finish.
        synchronized (FileUtils.LOCK) {
            if (this.isFinishing() || this.isDestroyed())
                return;
            // Created once and reused, so its file-selected callback stays the same across
            // openings.
            if (mBrowserDialog == null) {
                mBrowserDialog = new BrowserDialog(this, new BrowserDialog.BrowserDialogInterface() {
                    @Override
                    public void onFileSelected(final File file) {
                        // Remembered for the refresh action. Last location and the recent list are
                        // written on a worker thread so settings I/O stays off the UI thread.
                        currentFile = file;
                        getFileContent(file, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Save last location
                                SettingsUtils.setLastLocation(mContext, file.getAbsolutePath());
                                // Add to recent files
                                SettingsUtils.addRecent(mContext, file.getAbsolutePath());
                            }
                        }).start();
                    }
                });
            }
            mBrowserDialog.show();
        }
    }

    /**
     * Resets the UI and adapter, then checks the size. A file above FILE_SIZE_THRESHOLD brings up
     * the split dialog unless overrideSplit is set. If memory is already low, the load is refused;
     * otherwise a warning is shown and memory polling starts. Lines are read on a worker thread;
     * the main thread then dismisses the spinner and either filters or shows the lines as they
     * are.
     */
    private void getFileContent(final File file, boolean overrideSplit) {
        clearUI();
        initAdapter();
        // Release unused memory
        freeMemory();
        // File.length() returns 0 for a missing file, so it goes straight to reading, where
        // FileReader fails and the file error toast appears.
        long fileSize = file.length();
        if (fileSize > Utils.FILE_SIZE_THRESHOLD) {
            // overrideSplit is true only when the split dialog itself calls back, which prevents
            // the prompt from looping.
            if (SettingsUtils.getShowSplit(mContext) && !overrideSplit) {
                mSplitDialog.setFile(file);
                mSplitDialog.show();
                return;
            }
            // Loading a large file while headroom is already short is refused. Memory is released
            // and the user is asked to retry.
            if (isLowMemory()) {
                freeMemory();
                showFreeMemoryToast();
                return;
            }
            showWarningToast();
            startMemoryCheck();
        }
        mFileTextView.setText(file.getName());
        mReadProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileReader reader = new FileReader(file)) {
                    BufferedReader br = new BufferedReader(reader);
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Checked before each line. The flag can come from the system callbacks,
                        // the polling runnable or an earlier failure, and the lines read so far
                        // stay in mFileData.
                        if (mLowMemory.get()) {
                            showOutOfMemoryToast();
                            freeMemory();
                            break;
                        }
                        mFileData.add(new SpannableStringBuilder(line));
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                showFileErrorToast();
                            }
                        }
                    });
                } catch (OutOfMemoryError e) {
                    mLowMemory.set(true);
                    freeMemory();
                    showOutOfMemoryToast();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mReadProgressDialog.dismiss();
                            mNoFileTextView.setVisibility(View.GONE);
                            // Filters run when any saved filter exists or either text box has
                            // text. Otherwise the raw lines are shown through updateUI.
                            if (!mDatabase.getFilters().isEmpty() || (mFilterText != null && !mFilterText.getText().toString().isEmpty()) ||
                                    mSearchText != null && !mSearchText.getText().toString().isEmpty()) {
                                // Apply filters
                                applyFilters();
                            } else
                                updateUI();
                        }
                    }
                });
                // Polling ends once reading is done, whether or not it finished early.
                stopMemoryCheck();
                freeMemory();
            }
        }).start();
    }

    /**
     * Same flow as getFileContent, but for a content Uri. The display name comes from a provider
     * query, the size test uses the stream's available() count, and force plays the role of
     * overrideSplit.
     */
    private void getFileContentFromUri(final Uri uri, final boolean force) {
        clearUI();
        initAdapter();
        // Release unused memory
        freeMemory();
        final ContentResolver contentResolver = MainActivity.this.getContentResolver();
        if (contentResolver == null) {
            showFileErrorToast();
            return;
        }
        Cursor returnCursor;
        try {
            // Any exception from the provider query ends the load with a hint to use the browse
            // button instead.
            returnCursor = contentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            Toast.makeText(mContext, "Cannot open file, try using the browse button!", Toast.LENGTH_LONG).show();
            return;
        }
        // A name needs a cursor with at least one row and a DISPLAY_NAME column holding a value.
        // Each other case shows "Unknown" together with a toast.
        if (returnCursor != null && returnCursor.getCount() > 0 && returnCursor.moveToFirst()) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex != -1) {
                String name = returnCursor.getString(nameIndex);
                if (name == null) {
                    showFileNameErrorToast();
                    mFileTextView.setText("Unknown");
                } else
                    mFileTextView.setText(name);
            } else {
                showFileNameErrorToast();
                mFileTextView.setText("Unknown");
            }
        } else {
            showFileNameErrorToast();
            mFileTextView.setText("Unknown");
        }
        // Only the name was needed, so the cursor is closed before reading starts.
        if (returnCursor != null)
            returnCursor.close();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream;
                try {
                    // A FileNotFoundException or a null stream both end the load with the file
                    // error toast, which also dismisses the spinner.
                    inputStream = contentResolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    showFileErrorToast();
                    return;
                }
                if (inputStream == null) {
                    showFileErrorToast();
                    return;
                }

                try {
                    // available() is the number of bytes readable without blocking, not
                    // necessarily the full size, so this branch depends on what the provider
                    // reports.
                    if (inputStream.available() > Utils.FILE_SIZE_THRESHOLD) {
                        // The stream is not yet inside try-with-resources, so each early return
                        // here closes it by hand.
                        if (SettingsUtils.getShowSplit(mContext) && !force) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearUI();
                                    mSplitDialog.setUri(uri);
                                    mSplitDialog.show();
                                }
                            });
                            inputStream.close();
                            return;
                        } else {
                            if (isLowMemory()) {
                                freeMemory();
                                showFreeMemoryToast();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearUI();
                                    }
                                });
                                inputStream.close();
                                return;
                            }
                            startMemoryCheck();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showWarningToast();
                                }
                            });
                        }
                    }
                } catch (IOException ignored) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReadProgressDialog.show();
                    }
                });
                // Closing the reader at the end of this block also closes inputStream.
                try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (mLowMemory.get()) {
                            showOutOfMemoryToast();
                            freeMemory();
                            break;
                        }
                        mFileData.add(new SpannableStringBuilder(line));
                    }
                } catch (IOException e) {
                    // Here an I/O error stops polling and returns before the display step. Lines
                    // read so far stay in mFileData but are not shown.
                    showFileErrorToast();
                    stopMemoryCheck();
                    return;
                } catch (OutOfMemoryError e) {
                    mLowMemory.set(true);
                    freeMemory();
                    showOutOfMemoryToast();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            mReadProgressDialog.dismiss();
                            mNoFileTextView.setVisibility(View.GONE);
                            // Only saved filters decide whether the filter task runs after a Uri
                            // load; the text boxes are not consulted here.
                            if (!mDatabase.getFilters().isEmpty())
                                applyFilters();
                            else
                                updateUI();
                        }
                    }
                });
                stopMemoryCheck();
                freeMemory();
            }
        }).start();
    }

    /**
     * Clears mFileData in place, because updateUI later hands this same list to the adapter. The
     * first call creates an empty adapter; later calls empty the existing one and drop its search
     * map. The adapter is not attached to the list here.
     */
    private void initAdapter() {
        mFileData.clear();
        if (mAdapter == null)
            mAdapter = new LinesAdapter(this, new ArrayList<SpannableStringBuilder>());
        else {
            mAdapter.clearData();
            mAdapter.setSearchMap(null, 0);
            mAdapter.setData(new ArrayList<SpannableStringBuilder>());
        }
    }

    /**
     * Clear UI components
     */
    private void clearUI() {
        // Resets the low-memory flag so a new load does not stop on a stale value. The counters
        // also return to 0.
        mLowMemory.set(false);
        mNoFileTextView.setVisibility(View.GONE);
        mCurrentMatchText.setText(String.format(getString(R.string.search_index), 0, 0));
        mMatchesText.setText(String.format(getApplicationContext().getString(R.string.matches), 0));
        mFileTextView.setText(getString(R.string.no_file));
    }

    /**
     * Gives the adapter mFileData itself rather than a copy, attaches it and shows its count. With
     * no filtering, that count is every line read.
     */
    private void updateUI() {
        if (mAdapter == null)
            mAdapter = new LinesAdapter(mContext, mFileData);
        else
            mAdapter.setData(mFileData);
        mParsedList.setAdapter(mAdapter);
        mMatchesText.setText(String.format(getApplicationContext().getString(R.string.matches), mAdapter.getCount()));
    }

    /**
     * Posted through runOnUiThread so the reader threads can call it, and skipped once the
     * activity is destroyed.
     */
    private void showWarningToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    Toast.makeText(mContext, "Warning! This file is very large!\n" +
                            "Your device might run out of memory!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showOutOfMemoryToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    Toast.makeText(mContext, "Out of memory! Data may be incomplete.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Also dismisses the reading spinner, because a failed open ends the load.
     */
    private void showFileErrorToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    Toast.makeText(mContext, "Error! Can't open File!", Toast.LENGTH_LONG).show();
                    mReadProgressDialog.dismiss();
                }
            }
        });
    }

    private void showFileNameErrorToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    Toast.makeText(mContext, "Could not extract file name!", Toast.LENGTH_LONG).show();
                    mReadProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Used when a large file is refused for lack of memory. The spinner is dismissed as well,
     * because no reading takes place.
     */
    private void showFreeMemoryToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    Toast.makeText(mContext, "Device out of memory! \nClearing memory, " +
                            "please retry.", Toast.LENGTH_LONG).show();
                    mReadProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Starts one ColorFilterAsyncTask over mFileData with the filter text, the search text, the
     * case flag and an empty match map. A call made while a task is active returns silently. When
     * the task ends, the adapter shows its output list, and the map drives highlighting and
     * prev/next navigation.
     */
    private void applyFilters() {
        //Free memory
        freeMemory();

        if (mActive.get()) {
            return;
        }
        // Cleared so a flag left over from loading does not affect the new run.
        mLowMemory.set(false);
        if (mFileData == null || mFileData.isEmpty()) {
            Toast.makeText(mContext, getString(R.string.invalid_content), Toast.LENGTH_SHORT).show();
            // No lines are loaded, so no task starts and mActive stays false.
            mActive.set(false);
        } else {
            // Hide no file text view
            mNoFileTextView.setVisibility(View.GONE);
            // Get query
            mActive.set(true);
            final String filterString = mFilterText.getText().toString();
            String searchString = mSearchText.getText().toString();
            // With an empty search the map stays empty, so the counter is reset to 0 of 0 up
            // front.
            if (searchString.isEmpty()) {
                mCurrentMatchText.setText(String.format(getString(R.string.search_index), 0, 0));
            }
            mFilterProgressDialog.show();
            // The bar's maximum is the number of loaded lines and it starts at 0.
            mFilterProgressDialog.setMax(mFileData.size());
            mFilterProgressDialog.setProgress(0);
            // Filled by the task and then handed to the adapter together with the length of the
            // search text.
            final List<Pair<Integer, Integer>> map = new ArrayList<>();
            colorFilterAsyncTask = new ColorFilterAsyncTask(mContext, mFilterProgressDialog, new ColorFilterAsyncTask.ColorFilterTaskInterface() {
                @Override
                public void onFilterDone(List<SpannableStringBuilder> data) {
                    if (isDestroyed())
                        return;
                    if (mAdapter == null)
                        mAdapter = new LinesAdapter(mContext, data);
                    else
                        mAdapter.setData(data);
                    mParsedList.setAdapter(mAdapter);
                    mMatchesText.setText(String.format(getApplicationContext().getString(R.string.matches), mAdapter.getCount()));
                    mAdapter.setSearchMap(map, mSearchText.getText().toString().length());
                    if (map != null) {
                        mCurrentMatchText.setText(String.format(MainActivity.this.getString(R.string.search_index), mAdapter.getSearchIndex() + 1, map.size()));
                        scrollToMatch(mAdapter.getCurrentSearchLine());
                    }
                    mActive.set(false);
                    if (mFilterProgressDialog != null)
                        mFilterProgressDialog.dismiss();
                }

                @Override
                public void onLowMemory() {
                    if (isDestroyed())
                        return;
                    Toast.makeText(mContext, "Error - Out of memory! Data may be incomplete.", Toast.LENGTH_LONG).show();
                }
            });
            hideSoftKeyBoard();
            // The thread-pool executor runs the task in parallel rather than on the default serial
            // executor. The parameters go in this order: lines, filter text, search text, case
            // flag, map.
            colorFilterAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFileData, filterString, searchString, mCaseSensitive, map);
        }
    }

    /**
     * A negative position means there is no match, and nothing happens. With the first visible row
     * at 10, target 100 is 90 rows away, over 50, so setSelection jumps there; target 40 is 30
     * rows away and scrolls smoothly. The counter reads getSearchMap().size(), so callers need a
     * non-null map.
     */
    private void scrollToMatch(int position) {
        if (position < 0)
            return;
        if (Math.abs(mParsedList.getFirstVisiblePosition() - position) > 50) {
            mParsedList.setSelection(position);
        } else
            mParsedList.smoothScrollToPosition(position);
        mCurrentMatchText.setText(String.format(getString(R.string.search_index), mAdapter.getSearchIndex() + 1, mAdapter.getSearchMap().size()));
    }

    /**
     * Write permission comes first; when it is missing, the request's grant calls saveFile again.
     * A save then needs an adapter, and the chosen path decides whether the file is written
     * directly or through the SD card tree.
     */
    private void saveFile() {
        // Check write access
        if (!hasWritePermission()) {
            this.requestWritePermissions();
            return;
        }
        // Cannot save if no data
        if (mAdapter == null) {
            Toast.makeText(mContext, "Please select a file..", Toast.LENGTH_SHORT).show();
            return;
        }
        // Show dialog
        mSaveDialog = new SaveDialog(this, new SaveDialog.SaveInterface() {
            @Override
            public void onFileSave(File file) {
                String filePath = file.getAbsolutePath();
                // Internal storage is written with plain file I/O. Otherwise the storage root of
                // the path is looked up for a stored tree Uri. Without one, the file is kept in
                // fileToWrite and access is requested; with one, the write goes through the
                // document tree.
                if (FileUtils.isInternalStorage(filePath)) {
                    writeToFile(file);
                } else {
                    String rootPath = FileUtils.getStorageFromPath(filePath);
                    String uriString = SettingsUtils.getURI(mContext, rootPath);
                    if (uriString == null) {
                        fileToWrite = file;
                        requestSdCardPermission(rootPath);
                    } else {
                        writeToFileForSdCard(file);
                    }
                }
            }
        });
        mSaveDialog.show();
    }

    /**
     * Writes the adapter's current lines, which is the filtered view when filters are applied,
     * each followed by a newline. FileOutputStream replaces any earlier content, and the writer
     * uses the platform default charset. Progress advances by one per line.
     */
    private void writeToFile(final File file) {
        mSaveProgressDialog.setMax(mAdapter.getData().size());
        mSaveProgressDialog.setProgress(0);
        mSaveProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!file.exists())
                        file.createNewFile();
                    try (FileOutputStream fileOutStream = new FileOutputStream(file);
                         OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileOutStream)) {
                        int progress = 0;
                        for (SpannableStringBuilder text : mAdapter.getData()) {
                            outStreamWriter.append(text.toString()).append("\n");
                            progress++;
                            if (!isDestroyed())
                                mSaveProgressDialog.setProgress(progress);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                Toast.makeText(mContext, "Saved as: " + file.getPath(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                Toast.makeText(mContext, "Error - " + e.getMessage(), Toast.LENGTH_LONG).show();
                                mSaveProgressDialog.dismiss();
                            }
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                mSaveProgressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Locates the storage root of the parent folder and turns the folder into a DocumentFile
     * through the stored grant, then creates a text/plain file there. The lines are written as
     * bytes, each followed by a newline, and progress advances per line.
     */
    private void writeToFileForSdCard(final File file) {
        mSaveProgressDialog.setMax(mAdapter.getData().size());
        mSaveProgressDialog.setProgress(0);
        mSaveProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String rootPath = FileUtils.getStorageFromPath(file.getParentFile().getPath());
                    DocumentFile documentFile = FileUtils.getDocumentFromFile(rootPath, file.getParentFile());
                    // No document for the folder means the stored grant no longer reaches it. The
                    // stored Uri for that root is cleared and access is requested again, so the
                    // next save starts from a fresh grant.
                    if (documentFile == null) {
                        showSelectRootToast("Access Denied!\nPlease grant write access to the root of the SD Card.");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    mSaveProgressDialog.dismiss();
                                    requestSdCardPermission(rootPath);
                                }
                            }
                        });
                        SettingsUtils.clearUri(mContext, rootPath);
                        return;
                    }
                    DocumentFile createdFile = documentFile.createFile("text/plain", file.getName());
                    // A failed create becomes an IOException, which the catch below reports as a
                    // toast.
                    if (createdFile == null)
                        throw new IOException("Can't create " + file.getName());
                    // Text is encoded with getBytes(), which uses the platform default charset.
                    try (OutputStream outputStream = getContentResolver().openOutputStream(createdFile.getUri())) {
                        int progress = 0;
                        for (SpannableStringBuilder text : mAdapter.getData()) {
                            outputStream.write(text.toString().getBytes());
                            outputStream.write('\n');
                            progress++;
                            if (!isDestroyed())
                                mSaveProgressDialog.setProgress(progress);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed())
                                Toast.makeText(mContext, "Saved as: " + file.getPath(), Toast.LENGTH_LONG).show();
                        }
                    });
                    // Cleared only on success, so a failed pending write is still set when access
                    // is granted again.
                    fileToWrite = null;
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                Toast.makeText(mContext, "Error - " + e.getMessage(), Toast.LENGTH_LONG).show();
                                mSaveProgressDialog.dismiss();
                            }
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                mSaveProgressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Uses the activity as context with a long duration; skipped once the activity is destroyed.
     */
    private void showSelectRootToast(final String message) {
        if (isDestroyed())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs pending finalizers and requests garbage collection twice. The value returned by
     * Runtime.freeMemory() is not used, and collection is only requested, never guaranteed.
     */
    public void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
        System.gc();
    }

    private boolean isLowMemory() {
        Runtime rt = Runtime.getRuntime();
        // Reports low memory when the heap can still grow by less than 35% of its maximum. With
        // maxMemory 256 MB and totalMemory 200 MB, the room left is 56 MB, under the 89.6 MB
        // limit, so this returns true, as it does once totalMemory equals maxMemory.
        return rt.maxMemory() - rt.totalMemory() < rt.maxMemory() * Utils.LOW_MEMORY_THRESHOLD / 100;
    }

    /**
     * Polls on the main-thread handler, first after 200 milliseconds and then every 300
     * milliseconds. Polling stops for good once mLowMemory is set, either by this check or
     * elsewhere. The check trips when heap headroom falls below MEMORY_THRESHOLD percent of
     * maxMemory: for instance, a threshold of 10 with maxMemory 512 MB trips once totalMemory
     * passes 460.8 MB.
     */
    private void startMemoryCheck() {
        if (mStarted.get())
            return;
        mStarted.set(true);
        final Runtime rt = Runtime.getRuntime();
        final Runnable memoryCheckRunnable = new Runnable() {
            public void run() {
                if (mLowMemory.get())
                    return;
                if (rt.maxMemory() - rt.totalMemory() < rt.maxMemory() * Utils.MEMORY_THRESHOLD / 100) {
                    mLowMemory.set(true);
                    freeMemory();
                } else
                    mHandler.postDelayed(this, 300);
            }
        };
        mHandler.postDelayed(memoryCheckRunnable, 200);
    }

    /**
     * Also drops any other runnable or message still queued on mHandler, not only the polling
     * runnable.
     */
    private void stopMemoryCheck() {
        mStarted.set(false);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * An explicit app-wide night mode of yes or no decides directly. Any other mode, such as
     * follow-system, falls back to the night bits of the context's current configuration.
     */
    public static boolean isNightModeActive(Context context) {
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        } else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        } else {
            return (context.getResources().getConfiguration().uiMode & Configuration
                    .UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    private void updateTheme() {
        int theme = SettingsUtils.getTheme(getApplicationContext());
        // Auto follows night mode. Any other value keeps the manifest theme.
        switch (theme) {
            case SettingsUtils.THEME_LIGHT:
                setTheme(R.style.AppTheme);
                break;
            case SettingsUtils.THEME_DARK:
                setTheme(R.style.DarkTheme);
                break;
            case SettingsUtils.THEME_AUTO:
                // The activity is passed in, so its own configuration decides the choice when no
                // explicit night mode is set.
                if (isNightModeActive(this))
                    setTheme(R.style.DarkTheme);
                else
                    setTheme(R.style.AppTheme);
                break;
        }
    }
}
