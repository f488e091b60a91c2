/*
 * Supplies a fixed palette of eighteen hex color strings to a grid, drawing each as a plain Button
 * filled with that color. Clicking a button hands its color string to the listener given at
 * construction.
 */
package com.dorlezo.utils.logmaster.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class ColorAdapter extends BaseAdapter {
    private List<String> mColors;
    private Context mContext;
    private ColorPicker.ColorPickerInterface mListener;

    /**
     * The count comes from the palette, which the constructor fills, so it is always eighteen.
     */
    public int getCount() {
        return mColors.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public ColorAdapter(Context context, ColorPicker.ColorPickerInterface listener) {
        this.mContext = context;
        this.mListener = listener;
        initColors();
    }

    /**
     * A recycled view is cast straight to Button, which holds because this adapter only ever
     * creates Buttons.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        Button button;
        if (view == null) {
            button = new Button(mContext);
        } else {
            button = (Button) view;
        }
        // Color.parseColor accepts each entry because every palette string has the "#RRGGBB" form.
        button.setBackgroundColor(Color.parseColor(mColors.get(position)));
        // A new listener is set on every bind, so a reused button reports the position it now
        // shows, not the one it was built for.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onColorPicked(mColors.get(position));
            }
        });
        return button;
    }

    private void initColors() {
        mColors = new ArrayList<>();
        mColors.add("#FFFFFF");
        mColors.add("#C0C0C0");
        mColors.add("#808080");
        mColors.add("#000000");
        mColors.add("#FF0000");
        mColors.add("#800000");
        mColors.add("#FFFF00");
        mColors.add("#808000");
        mColors.add("#00FF00");
        mColors.add("#008000");
        mColors.add("#00FFFF");
        mColors.add("#008080");
        mColors.add("#0000FF");
        mColors.add("#000080");
        mColors.add("#FF00FF");
        mColors.add("#800080");
        mColors.add("#F4A460");
        mColors.add("#FFA500");
    }
}
