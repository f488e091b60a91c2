/*
 * Shows an error's title and description with an OK button that closes the dialog. When a retry
 * callback is given, a retry button also appears that closes the dialog and then calls back.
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
import android.widget.TextView;

import com.dorlezo.utils.logmaster.R;

/**
 * Shows a title and a description. Retry shows only once a callback is set.
 */
public class ErrorDialog extends Dialog {

    public interface ErrorInterface {
        void onRetry();
    }

    private String mTitle;
    private String mDescription;
    private ErrorInterface mCallback;

    public ErrorDialog(Activity activity, String title, String description) {
        super(activity);
        mTitle = title;
        mDescription = description;
    }

    public void setCallback(ErrorInterface callback) {
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.error_dialog);
        // A transparent window background lets the layout's own background show. The window is
        // widened to the screen width, with its height fitted to the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.titleText)).setText(mTitle);
        ((TextView) findViewById(R.id.descriptionText)).setText(mDescription);
        Button retryButton = findViewById(R.id.retryButton);
        // onCreate reads the callback here, so setCallback has to be called before the dialog is
        // first shown for the retry button to appear.
        if (mCallback != null) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    mCallback.onRetry();
                }
            });
        }
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
