package com.dorlezo.utils.logmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageDocumentsProvider;
import com.dorlezo.utils.logmaster.ui.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does and waits on it: the app reads and writes on its own threads and
 * comes back through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * MainActivity from the manifest's launcher intent, or with the given intent.
     */
    protected static MainActivity startApp(Intent intent) {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null)
            intent = launcher;
        intent.setComponent(launcher.getComponent());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * The system's external storage documents provider, as the device holds it.
     */
    protected static ExternalStorageDocumentsProvider registerDocumentsProvider() {
        return Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class,
                ExternalStorageDocumentsProvider.AUTHORITY);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T latestDialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(type.isInstance(dialog) && dialog.isShowing());
        return (T) dialog;
    }

    protected static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
