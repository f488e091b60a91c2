/*
 * Dialog that edits stored preferences: font size, case sensitivity, line numbers and theme.
 * onStart copies the stored values into the controls each time the dialog is shown, and the
 * buttons change only those controls. Apply writes the values back through SettingsUtils, notifies
 * the callback and, if the theme changed, relaunches MainActivity. Cancel dismisses without
 * writing, so edits are discarded. The dialog also opens the store listing and shows an ad banner.
 */
package com.dorlezo.utils.logmaster.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.ui.MainActivity;

public class SettingsDialog extends Dialog {

    private Context mContext;
    /**
     * Told after Apply has stored new values; may be null.
     */
    private SettingsDialogInterface mCallback;

    private ImageButton mDecreaseButton ;
    private ImageButton mIncreaseButton;
    private TextView mFontText;
    private Switch mCaseSwitch;
    private Switch mLineNumberSwitch;
    /**
     * Font size being edited. It is loaded in onStart and written to preferences only on Apply.
     */
    private int mFont;
    private RadioButton mAutoBtn;
    private RadioButton mLightBtn;
    private RadioButton mDarkBtn;


    public SettingsDialog(Context context, SettingsDialogInterface callback) {
        super(context);
        mContext = context;
        mCallback = callback;

    }
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.settings_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mAutoBtn = findViewById(R.id.autoBtn);
        mLightBtn = findViewById(R.id.lightBtn);
        mDarkBtn = findViewById(R.id.darkBtn);
        mDecreaseButton = findViewById(R.id.decreaseButton);
        mIncreaseButton = findViewById(R.id.increaseButton);
        mFontText = findViewById(R.id.selectedFontText);
        mCaseSwitch = findViewById(R.id.caseSwitch);
        mLineNumberSwitch = findViewById(R.id.lineSwitch);
        Button saveButton = findViewById(R.id.saveButton);
        ImageView playStoreButton = findViewById(R.id.playStoreButton);

        mDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Floor of 1: at 1, decreasing keeps 1. The increase button has no upper bound.
                if (mFont > 1)
                    mFont -= 1;
                mFontText.setText(String.valueOf(mFont));
            }
        });

        mIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFont += 1;
                mFontText.setText(String.valueOf(mFont));
            }
        });

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Button applyButton = findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three values go to the default preferences. The dialog context and the
                // application context both resolve to the same default preferences file.
                SettingsUtils.setFontSize(mContext, mFont);
                SettingsUtils.setCaseSensitive(mContext.getApplicationContext(), mCaseSwitch.isChecked());
                SettingsUtils.setShowLineNumbers(mContext.getApplicationContext(), mLineNumberSwitch.isChecked());
                // The callback runs before the theme is compared or saved, so at that point
                // getTheme still returns the old value.
                if (mCallback != null) {
                    mCallback.onSettingsChanged();
                }

                // Starts as auto so that, when no radio button is checked, auto is what gets
                // stored. For example, a stored theme of 7 checks no button, so theme stays 1, and
                // 1 != 7 triggers a restart.
                int theme = SettingsUtils.THEME_AUTO;
                if (mAutoBtn.isChecked()) {
                    theme = SettingsUtils.THEME_AUTO;
                } else if (mLightBtn.isChecked()) {
                    theme = SettingsUtils.THEME_LIGHT;
                } else if (mDarkBtn.isChecked()) {
                    theme = SettingsUtils.THEME_DARK;
                }

                boolean needRestart = theme != SettingsUtils.getTheme(mContext);

                if (needRestart) {
                    SettingsUtils.setTheme(mContext, theme);
                    // CLEAR_TOP without single-top finishes the running MainActivity and anything
                    // above it, then creates a fresh instance, which picks up the newly saved
                    // theme.
                    Intent restartIntent = new Intent(mContext, MainActivity.class);
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(restartIntent);
                }

                dismiss();
            }
        });

        playStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStoreApp();
            }
        });

        setupAdBanner();

    }

    @Override
    protected void onStart() {
        // onStart runs on every show after onCreate. Controls therefore always reflect stored
        // values, and edits left by an earlier Cancel are dropped.
        super.onStart();
        updateTheme();
        mFont = SettingsUtils.getFontSize(mContext.getApplicationContext());
        mFontText.setText(String.valueOf(mFont));
        mCaseSwitch.setChecked(SettingsUtils.getCaseSensitive(mContext.getApplicationContext()));
        mLineNumberSwitch.setChecked(SettingsUtils.getShowLineNumbers(mContext.getApplicationContext()));
    }

    private void updateTheme() {
        // The buttons are assigned in onCreate. This check keeps the method from failing if it
        // runs before them.
        if (mAutoBtn != null && mLightBtn != null && mDarkBtn != null) {

            int theme = SettingsUtils.getTheme(mContext);
            // A stored value other than the three constants leaves no button checked.
            switch (theme) {
                case SettingsUtils.THEME_AUTO:
                    mAutoBtn.setChecked(true);
                    break;
                case SettingsUtils.THEME_LIGHT:
                    mLightBtn.setChecked(true);
                    break;
                case SettingsUtils.THEME_DARK:
                    mDarkBtn.setChecked(true);
                    break;
            }
        }
    }


    private void openPlayStoreApp() {
        // Tries the market scheme first, which is handled by the store app.
        Uri uri = Uri.parse("market://details?id=" + "com.direstudio.utils.LogMasterPro");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the back stack. MULTIPLE_TASK with NEW_DOCUMENT
        // opens it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "com.direstudio.utils.LogMasterPro")));
        }
    }


    private void setupAdBanner() {
        // The banner is visible while loading, hidden if loading fails, and shown again once an ad
        // loads.
        mAdView = findViewById(R.id.adBanner);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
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

    /**
     * Implemented by the dialog's owner. onSettingsChanged runs once per Apply, after font, case
     * and line-number values are stored.
     */
    public interface SettingsDialogInterface{
        public void onSettingsChanged();
    }
}
