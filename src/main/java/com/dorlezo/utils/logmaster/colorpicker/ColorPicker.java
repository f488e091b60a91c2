/*
 * Dialog that shows the ColorAdapter palette in a grid. When a color is clicked, it passes the
 * string on to the caller's listener and then closes itself.
 */
package com.dorlezo.utils.logmaster.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;

import com.dorlezo.utils.logmaster.R;

public class ColorPicker extends Dialog {

    public interface ColorPickerInterface {
        void onColorPicked(String str);
    }

    public ColorPicker(Context context, final ColorPickerInterface listener) {
        super(context);
        setContentView(R.layout.color_picker);
        // A transparent window background lets only the layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((GridView) findViewById(R.id.gridView)).setAdapter(new ColorAdapter(context, new ColorPickerInterface() {
            // The caller's callback runs before dismiss, so it still sees the dialog open.
            public void onColorPicked(String color) {
                listener.onColorPicked(color);
                dismiss();
            }
        }));
    }
}
