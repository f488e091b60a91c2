/*
 * Explains the SD card write grant. On OK it closes and calls the callback that starts the folder
 * picker; Cancel only closes the dialog, so the callback never runs.
 */
package com.dorlezo.utils.logmaster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlezo.utils.logmaster.R;

/**
 * Tells the user that writing to the SD card needs access to its root folder; OK goes on to the
 * system's folder picker through the callback.
 */
public class StorageAccessDialog extends Dialog {

    public interface StorageDialogInterface {
        void onOkPressed();
    }

    /**
     * Required, because OK calls it without a null check.
     */
    private StorageDialogInterface mCallback;

    public StorageAccessDialog(Activity activity, StorageDialogInterface callback) {
        super(activity);
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.storage_access_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Widens the window to the screen's width, with the height fitted to the layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mCallback.onOkPressed();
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
}
