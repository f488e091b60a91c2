/*
 * Starts MainActivity as a user would, optionally with a view intent for a log copied onto the
 * device's external storage, then prints every text on the screen and saves a screenshot. With a
 * log given it waits until the line list has an adapter before reading the screen. The screenshot
 * draws the activity window and then each dialog still showing, centred over it. The final check
 * looks for "Browse" without a log, or for the text of fileTextView with one.
 */
package com.dorlezo.utils.logmaster;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.ui.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as a user does and prints what its screen shows; saves a screenshot to
 * target/start.png. With -Dlog=FILE another app hands that file over (ACTION_VIEW, content URI).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String log = System.getProperty("log", "");
        Intent intent = null;
        if (!log.isEmpty()) {
            File file = new File(log);
            File onDevice = new File(Environment.getExternalStorageDirectory(), file.getName());
            // Files.copy throws if the target already exists, so the device folder must not hold a
            // file of that name yet.
            Files.copy(file.toPath(), onDevice.toPath());
            intent = viewIntent(onDevice);
        }
        final MainActivity activity = startApp(intent);
        final ListView lines = activity.findViewById(R.id.listView);
        if (!log.isEmpty())
            waitFor(() -> lines.getAdapter() != null);
        StringBuilder out = new StringBuilder();
        View screen = activity.getWindow().getDecorView();
        texts(screen, out);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog lists every dialog shown, dismissed ones too, so those are skipped.
            if (!dialog.isShowing())
                continue;
            View window = dialog.getWindow().getDecorView();
            texts(window, out);
            // A dialog's window stands in the middle of the screen.
            canvas.save();
            // Centring offsets: a 1080 by 1920 screen and a 900 by 600 dialog give a shift of 90
            // and 660.
            canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        System.out.println(out);
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        TextView fileName = activity.findViewById(R.id.fileTextView);
        assertTrue(out.toString().contains(log.isEmpty() ? "Browse" : fileName.getText()));
    }
}
