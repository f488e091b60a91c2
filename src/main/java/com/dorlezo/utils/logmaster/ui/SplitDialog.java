/*
 * Shows a dialog for a large file with three choices: hand the file or URI back to the caller to
 * open, start the companion splitter app, or just close. Its checkbox writes the show-split
 * setting on every change. The caller sets the file or URI before showing the dialog, and the
 * callback receives it only through the open button.
 */
package com.dorlezo.utils.logmaster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.Utils;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

import java.io.File;

/**
 * Offered for a file over 10 MB: open it anyway, split it with the companion app, or cancel. Only
 * one of the file and the URI is set at a time; open anyway hands both back and the unset one is
 * null.
 */
public class SplitDialog extends Dialog {

    /**
     * Both overloads are called on open, once with the file and once with the URI. Each
     * implementation must therefore ignore a null argument.
     */
    public interface SplitDialogInterface {
        void onDismiss(File file);
        void onDismiss(Uri uri);
    }

    private Activity mActivity;
    private SplitDialogInterface mCallback;
    private File mFile;
    private Uri mUri;

    public SplitDialog(Activity activity, SplitDialogInterface callback) {
        super(activity);
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Clears the URI so that a dialog reused for a later file does not hand back an earlier URI.
     */
    public void setFile(File file) {
        mFile = file;
        mUri = null;
    }

    public void setUri(Uri uri) {
        mUri = uri;
        mFile = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.split_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        CheckBox dontShowCheck = findViewById(R.id.dontShowCheck);
        dontShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking stores false right away, whichever button then closes the dialog.
                SettingsUtils.setShowSplit(mActivity, !checked);
            }
        });
        Button openButton = findViewById(R.id.openButton);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The dialog is dismissed before calling back. A null argument means that kind of
                // source was not set.
                mCallback.onDismiss(mFile);
                mCallback.onDismiss(mUri);
            }
        });
        Button splitButton = findViewById(R.id.splitButton);
        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Nothing is handed back to the callback on split or cancel.
                openFileSplitter();
            }
        });
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Launches the companion app where it is installed, else opens its store page.
     */
    private void openFileSplitter() {
        // Null when the package is not installed or has no launcher activity.
        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(Utils.FILE_SPLITTER_PACKAGE);
        if (launchIntent != null) {
            mActivity.startActivity(launchIntent);
            return;
        }
        try {
            // A market: URI opens a store app if one is installed. ActivityNotFoundException means
            // no app handles it, so the same page opens as a web URL instead.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + Utils.FILE_SPLITTER_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + Utils.FILE_SPLITTER_PACKAGE)));
        }
    }
}
