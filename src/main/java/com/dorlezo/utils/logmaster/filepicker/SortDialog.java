/*
 * Lets the user pick a sort key and a sort direction, and reports the pair through a callback. The
 * constructor loads both values from SettingsUtils. onCreate binds the radio buttons and attaches
 * listeners that copy each checked button into sortType or orderType, then checks the buttons that
 * match the stored settings. Sort hands the two values to the callback and then stores them;
 * Cancel closes the dialog and stores nothing.
 */
package com.dorlezo.utils.logmaster.filepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

public class SortDialog extends Dialog {

    /**
     * Sort keys as stored by SettingsUtils and passed to the callback; updateSortType maps each
     * stored value back to its radio button, and any other value checks none.
     */
    public static final int SORT_BY_NAME        = 1;
    public static final int SORT_BY_DATE        = 2;
    public static final int SORT_BY_SIZE        = 3;
    public static final int SORT_BY_EXTENSION   = 4;
    /**
     * Order values reuse the numbers 1 and 2, so a bare int only has meaning together with the
     * setting it came from.
     */
    public static final int ORDER_ASCENDING     = 1;
    public static final int ORDER_DESCENDING    = 2;
    private RadioGroup mSortGroup;
    private RadioGroup mOrderGroup;
    private RadioButton mNameBtn;
    private RadioButton mDateBtn;
    private RadioButton mSizeBtn;
    private RadioButton mExtensionBtn;
    private RadioButton mAscendingBtn;
    private RadioButton mDescendingBtn;
    private Context mContext = null;
    private SortDialogInterface mCallback;
    /**
     * Working choices: the constructor overwrites these defaults with the stored settings, the
     * radio listeners update them, and the Sort button reports them.
     */
    private int sortType = SORT_BY_NAME;
    private int orderType = ORDER_ASCENDING;

    public interface SortDialogInterface {
        void onSettingsChanged(int sort, int order);
    }

    /**
     * cb is called without a null check when Sort is pressed, so it must be non-null; loading the
     * settings here gives the fields their stored values even before onCreate runs.
     */
    public SortDialog(Context ctx, SortDialogInterface cb)
    {
        super(ctx);
        this.mContext = ctx;
        this.mCallback = cb;
        this.sortType = SettingsUtils.getSortType(ctx);
        this.orderType = SettingsUtils.getSortOrder(mContext);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        setContentView(R.layout.sort_dialog);
        // Swaps the dialog's default window background for a transparent one, so only what the
        // layout draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.mSortGroup = findViewById(R.id.sortByGroup);
        this.mOrderGroup = findViewById(R.id.orderGroup);
        this.mNameBtn = findViewById(R.id.nameRadioBtn);
        mDateBtn = findViewById(R.id.dateRadioBtn);
        mSizeBtn = findViewById(R.id.sizeRadioBtn);
        mExtensionBtn = findViewById(R.id.extensionRadioBtn);
        mAscendingBtn = findViewById(R.id.ascRadioBtn);
        mDescendingBtn = findViewById(R.id.descRadioBtn);
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        Button sortButton = findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The callback runs before the new values are written, so anything it reads from
                // SettingsUtils at that moment is still the previous choice.
                mCallback.onSettingsChanged(sortType, orderType);
                SettingsUtils.setSortType(mContext, sortType);
                SettingsUtils.setSortOrder(mContext, orderType);
                dismiss();
            }
        });

        // Each sort key sets sortType; name, date and size also re-enable the order buttons and
        // restore full opacity, undoing what the extension key does.
        mSortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId)
                {
                    case R.id.nameRadioBtn:
                        sortType = SORT_BY_NAME;
                        mAscendingBtn.setEnabled(true);
                        mDescendingBtn.setEnabled(true);
                        mOrderGroup.setAlpha(1.0f);
                        break;
                    case R.id.dateRadioBtn:
                        sortType = SORT_BY_DATE;
                        mAscendingBtn.setEnabled(true);
                        mDescendingBtn.setEnabled(true);
                        mOrderGroup.setAlpha(1.0f);
                        break;
                    case R.id.sizeRadioBtn:
                        sortType = SORT_BY_SIZE;
                        mAscendingBtn.setEnabled(true);
                        mDescendingBtn.setEnabled(true);
                        mOrderGroup.setAlpha(1.0f);
                        break;
                    case R.id.extensionRadioBtn:
                        sortType = SORT_BY_EXTENSION;
                        // With the extension key the order buttons are disabled and the group is
                        // drawn at half opacity; orderType keeps its last value and is still
                        // passed to the callback.
                        mAscendingBtn.setEnabled(false);
                        mDescendingBtn.setEnabled(false);
                        mOrderGroup.setAlpha(0.5f);
                        break;
                    default:
                        break;
                }
            }
        });

        mOrderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                    case R.id.ascRadioBtn:
                        orderType = ORDER_ASCENDING;
                        break;
                    case R.id.descRadioBtn:
                        orderType = ORDER_DESCENDING;
                        break;
                    default:
                        break;
                }
            }
        });

        // Must follow the listener setup: checking the stored button fires the group listeners,
        // which set the fields and, for the extension key, dim the order group.
        this.updateSortType();
        this.updateSortOrder();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Reads the stored key again rather than sortType; the null check makes it a no-op before
     * onCreate has found the buttons.
     */
    private void updateSortType()
    {
        if (this.mNameBtn != null && mDateBtn != null &&
                mSizeBtn != null && mExtensionBtn != null)
        {
            switch (SettingsUtils.getSortType(mContext))
            {
                case SORT_BY_NAME:
                    mNameBtn.setChecked(true);
                    break;
                case SORT_BY_DATE:
                    mDateBtn.setChecked(true);
                    break;
                case SORT_BY_SIZE:
                    mSizeBtn.setChecked(true);
                    break;
                case SORT_BY_EXTENSION:
                    mExtensionBtn.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as updateSortType but for the order; a stored value other than 1 or 2 checks neither
     * order button.
     */
    private void updateSortOrder()
    {
        if (mAscendingBtn != null && mDescendingBtn != null)
        {
            switch (SettingsUtils.getSortOrder(mContext))
            {
                case ORDER_ASCENDING:
                    mAscendingBtn.setChecked(true);
                    break;
                case ORDER_DESCENDING:
                    mDescendingBtn.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }
}
