/*
 * Shows a start-up dialog. Its checkbox writes the show-info setting as soon as it changes, and
 * its OK button only closes the dialog.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

/**
 * A short note on what the app does, shown at start until "Don't show again" is checked.
 */
public class InfoDialog extends Dialog {

    /**
     * The context passed to SettingsUtils whenever the checkbox changes.
     */
    private Activity mActivity;

    public InfoDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.info_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        CheckBox dontShowCheck = findViewById(R.id.dontShowCheck);
        dontShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Stored on every change, not on OK. Checking stores false, and unchecking again
                // stores true. Closing the dialog any other way keeps whatever was last stored.
                SettingsUtils.setShowInfo(mActivity, !checked);
            }
        });
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
