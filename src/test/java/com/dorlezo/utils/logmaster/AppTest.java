/*
 * A Robolectric base for end-to-end tests. It starts MainActivity through the launcher or a given
 * intent, writes log files on the primary storage, and clicks through the browser dialog's rows by
 * their visible text. It also polls until the app's background work has been delivered on the main
 * looper. waitFor is the loop the other helpers rely on: each try idles the main looper, then
 * sleeps briefly so that other threads can finish.
 */
package com.dorlezo.utils.logmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageDocumentsProvider;
import com.dorlezo.utils.logmaster.filepicker.BrowserDialog;
import com.dorlezo.utils.logmaster.filepicker.FilesAdapter;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;
import com.dorlezo.utils.logmaster.ui.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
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
        // The launcher's component is forced onto any given intent, so an ACTION_VIEW intent still
        // starts MainActivity.
        intent.setComponent(launcher.getComponent());
        // setup() runs create, start, resume and the first layout. The activity, and any dialog it
        // shows on start, therefore exist when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs what the main looper has due, frames included.
     */
    protected static void idle() {
        // Moves the looper's clock 20 ms ahead and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The app with the info dialog told not to show and storage readable, as after a first use.
     */
    protected static MainActivity startUsedApp() {
        // Both are set before launch, so the activity shows no info dialog and reads storage
        // without asking for permission.
        SettingsUtils.setShowInfo(app(), false);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return startApp(null);
    }

    protected static File writeLog(String path, String... lines) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Lines are joined with \n and get a final newline. For example, ("a", "b") writes
        // "a\nb\n", which shows as two lines.
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes());
        return file;
    }

    /**
     * Browse, then the storage and folders down to the file, as a user picks it.
     */
    protected static void browseTo(MainActivity activity, File file) {
        activity.findViewById(R.id.browseButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BrowserDialog);
        BrowserDialog browser = latestDialog(BrowserDialog.class);
        RecyclerView list = browser.findViewById(R.id.recyclerView);
        // Takes the path below the primary storage without the leading separator, for example
        // logs/app.log. file must lie under that storage.
        String relative = file.getPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1);
        // With no current folder, the list shows the storage roots, so the primary storage row is
        // picked first.
        if (((FilesAdapter) list.getAdapter()).getCurrentFolder() == null)
            clickRow(list, app().getString(R.string.external_storage_root));
        for (String name : relative.split("/"))
            clickRow(list, name);
    }

    protected static void clickRow(ViewGroup list, String text) {
        // Waits until a row with that text is laid out, since a folder's listing can arrive after
        // the click.
        waitFor(() -> rowWith(list, text) != null);
        rowWith(list, text).performClick();
        idle();
    }

    protected static View rowWith(ViewGroup list, String text) {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The buffer starts with \n and each text ends with one, so "\n" + text + "\n" matches
            // only a whole text. For example, "out" does not match a row reading "outbox".
            StringBuilder out = new StringBuilder("\n");
            texts(list.getChildAt(i), out);
            if (out.indexOf("\n" + text + "\n") >= 0)
                return list.getChildAt(i);
        }
        return null;
    }

    protected static int shownLines(MainActivity activity) {
        ListView lines = activity.findViewById(R.id.listView);
        // Returns -1 before any file has loaded and 0 for an empty result.
        return lines.getAdapter() == null ? -1 : lines.getAdapter().getCount();
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Sets a 20 s wall-clock limit. The loop fails with "timed out" once the limit passes.
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A real sleep lets the app's own threads run, and idle() then delivers what they
                // posted to the main looper.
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
        // Registers the provider under its authority so that content resolvers in the test reach
        // it.
        return Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class,
                ExternalStorageDocumentsProvider.AUTHORITY);
    }

    /**
     * What another app hands over: ACTION_VIEW with the file's content URI from the system's
     * documents provider.
     */
    protected static Intent viewIntent(File file) {
        // A tree URI for the file is built only to get its document id. The plain document URI is
        // made from that id.
        Uri tree = registerDocumentsProvider().getTreeUri(file);
        return new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(
                ExternalStorageDocumentsProvider.AUTHORITY, DocumentsContract.getTreeDocumentId(tree)));
    }

    protected static boolean latestDialogIs(Class<? extends Dialog> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when the latest dialog is of another type or has already been dismissed.
        return type.isInstance(dialog) && dialog.isShowing();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T latestDialog(Class<T> type) {
        assertTrue(latestDialogIs(type));
        return (T) ShadowDialog.getLatestDialog();
    }

    protected static void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, as it would on screen. Empty TextViews add
        // nothing.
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
