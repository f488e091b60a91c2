/*
 * Lets the user pick a folder and a name for saving a file. A FilesAdapter list browses folders, a
 * PathAdapter breadcrumb shows and jumps along the current path, and setAdapterCallbacks links the
 * two: folder changes rebuild the crumbs and crumb taps navigate the list. Save passes a File to
 * SaveInterface only when a folder is open and a name is entered, then closes the dialog. An ad
 * banner is requested on creation and hidden if it fails to load.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorlezo.utils.logmaster.R;

import java.io.File;

public class SaveDialog extends Dialog {

    public interface SaveInterface
    {
        public void onFileSave(File f);
    }

    private Context mContext;
    /**
     * Receives the chosen target File when Save passes its checks, just before the dialog closes.
     */
    private SaveInterface mListener;
    private FilesAdapter mAdapter;
    private PathAdapter mPathAdapter;
    private EditText nameText;
    private RecyclerView mRecyclerView;
    private RecyclerView mPathView;
    private AdView mAdView;
    private Handler mHandler;

    public SaveDialog(Context context, SaveInterface listener) {
        super(context);
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        setContentView(R.layout.save_dialog);

        // The window takes 95% of the screen width and 90% of its height; for example, a 1080x1920
        // screen gives 1026x1728.
        int  width  = (int)(mContext.getResources().getDisplayMetrics().widthPixels*0.95);
        int  height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.90);
        getWindow().setLayout(width, height);
        // A transparent window background lets only the layout's own drawn background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        nameText = findViewById(R.id.nameEditText);
        mPathView = findViewById(R.id.pathView);
        mRecyclerView = findViewById(R.id.recyclerView);
        RelativeLayout backBtn = findViewById(R.id.backBtn);
        mHandler = new Handler(Looper.getMainLooper());

        // Adapters are created only when absent, so an existing adapter keeps its browsing state.
        if (mAdapter == null) {
            mAdapter = new FilesAdapter(mContext, FilesAdapter.TYPE_SELECT);
        }

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext,
                DividerItemDecoration.VERTICAL));

        if (mPathAdapter == null) {
            mPathAdapter = new PathAdapter(mContext);
        }
        mPathView.setAdapter(mPathAdapter);
        mPathView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mPathView.setItemAnimator(new DefaultItemAnimator());

        // Must run after both adapters exist, since each callback calls into the other adapter.
        setAdapterCallbacks();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigate up one folder
                if (mAdapter != null)
                    mAdapter.onBackPressed();
            }
        });
        Button saveBtn = findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the storage list no folder is current, so saving is refused until a folder is
                // opened.
                if (mAdapter.getCurrentFolder() == null) {
                    Toast.makeText(mContext, "Please choose file path.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String path = mAdapter.getCurrentFolder().getPath();
                if (path == null || path.isEmpty()) {
                    Toast.makeText(mContext, "Please choose file path.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String name = nameText.getText().toString();
                // The name is used as typed; any non-empty text passes.
                if (name.isEmpty()) {
                    Toast.makeText(mContext, "Please enter a name.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, folder /sdcard/Logs and name out.txt give /sdcard/Logs/out.txt.
                mListener.onFileSave(new File(mAdapter.getCurrentFolder(), name));
                dismiss();
            }
        });
        Button cancelBtn = findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setupAdBanner();
    }

    /**
     * Needs both mAdapter and mPathAdapter set; onCreate calls it right after creating them.
     */
    public void setAdapterCallbacks()
    {
        mAdapter.setCallback(new FilesAdapter.FileInterface() {
            @Override
            public void onFileSelected(File file) {
                // do nothing
            }

            @Override
            public void onFolderSelected(File file) {
                // A null folder, meaning back at the storage list, resets the breadcrumb to its
                // placeholder.
                mPathAdapter.setFile(file);
                // Make sure that the RecyclerView scrolls to bottom and shows the last item
                mPathView.scrollToPosition(mPathAdapter.getItemCount()-1);
            }

            @Override
            public void onSearchResult(String query, boolean result) {

            }
        });
        mPathAdapter.setCallback(new PathAdapter.PathInterface() {
            @Override
            public void onFileSelected(File f) {
                // A crumb tap re-lists that folder. goToFile then reports it through
                // onFolderSelected, which rebuilds the breadcrumb ending at it.
                mAdapter.goToFile(f);
            }
        });
    }

    /**
     * The banner is visible before the request completes and is set GONE on a load failure, so it
     * takes no space.
     */
    private void setupAdBanner() {
        mAdView = findViewById(R.id.adBanner);
        mAdView.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }
}
