/*
 * End-to-end tests, each driving one feature through MainActivity and the dialogs it opens. They
 * cover start-up info and theme, opening files by browsing, from recent files and from another
 * app, filtering, search, colour filters and settings. They also cover refresh, saving to internal
 * storage and to an SD card through a folder grant, large files and the double back press. Each
 * test waits on visible results, such as shown lines, toasts and the latest dialog, rather than on
 * the app's threads.
 */
package com.dorlezo.utils.logmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v7.appcompat.R.attr;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageDocumentsProvider;
import com.dorlezo.utils.logmaster.colorpicker.ColorPicker;
import com.dorlezo.utils.logmaster.filepicker.BrowserDialog;
import com.dorlezo.utils.logmaster.filepicker.SaveDialog;
import com.dorlezo.utils.logmaster.filters.DatabaseHelper;
import com.dorlezo.utils.logmaster.filters.Filter;
import com.dorlezo.utils.logmaster.filters.FiltersDialog;
import com.dorlezo.utils.logmaster.parser.LinesAdapter;
import com.dorlezo.utils.logmaster.settings.SettingsDialog;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;
import com.dorlezo.utils.logmaster.ui.ErrorDialog;
import com.dorlezo.utils.logmaster.ui.InfoDialog;
import com.dorlezo.utils.logmaster.ui.MainActivity;
import com.dorlezo.utils.logmaster.ui.SplitDialog;
import com.dorlezo.utils.logmaster.ui.StorageAccessDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * One test a job, each driven from MainActivity as a user does.
 */
public class JobsTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts the app as after a first use, browses to log, and waits until it shows the given
     * number of lines.
     */
    private static MainActivity openLog(File log, int lines) {
        MainActivity activity = startUsedApp();
        browseTo(activity, log);
        waitFor(() -> shownLines(activity) == lines);
        return activity;
    }

    @Test
    public void startShowsInfoUntilToldNotToInTheStoredTheme() {
        // No setting is stored yet, so the info dialog shows on this first start.
        startApp(null);
        InfoDialog info = latestDialog(InfoDialog.class);
        ((CheckBox) info.findViewById(R.id.dontShowCheck)).setChecked(true);
        // The checkbox has already stored the setting, so the second start shows no info dialog.
        info.findViewById(R.id.okButton).performClick();
        assertFalse(info.isShowing());
        SettingsUtils.setTheme(app(), SettingsUtils.THEME_DARK);
        MainActivity activity = startApp(null);
        assertFalse(latestDialogIs(InfoDialog.class));
        TypedValue light = new TypedValue();
        // isLightTheme resolves to 0 under the dark theme, which shows the stored theme was
        // applied on start.
        activity.getTheme().resolveAttribute(attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void browseAsksForStorageThenOpensThePickedFile() throws Exception {
        File log = writeLog("logs/app.log", "first line", "second line");
        SettingsUtils.setShowInfo(app(), false);
        MainActivity activity = startApp(null);
        activity.findViewById(R.id.browseButton).performClick();
        // Browse asks for read access first. The result is fed back by hand with request code 1,
        // as the system would deliver it.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        browseTo(activity, log);
        waitFor(() -> shownLines(activity) == 2);
        assertEquals("app.log", text(activity, R.id.fileTextView));
        ListView lines = activity.findViewById(R.id.listView);
        // Row 1 is the second line and its index reads "2", so line numbers start at 1.
        View row = lines.getAdapter().getView(1, null, lines);
        assertEquals("2", ((TextView) row.findViewById(R.id.lineIndexTextView)).getText().toString());
        assertEquals("second line", ((TextView) row.findViewById(R.id.lineTextView)).getText().toString());
    }

    @Test
    public void recentFilesReopenDeleteAndDropAMissingOne() throws Exception {
        File first = writeLog("a.log", "a");
        File second = writeLog("b.log", "b", "b");
        MainActivity activity = openLog(first, 1);
        shadowOf(app().getSystemService(AccessibilityManager.class)).setEnabled(true);
        browseTo(activity, second);
        // Both opens have to reach the stored recent list before the browser is reopened.
        waitFor(() -> shownLines(activity) == 2 && SettingsUtils.getRecents(app()).size() == 2);
        activity.findViewById(R.id.browseButton).performClick();
        Spinner recent = latestDialog(BrowserDialog.class).findViewById(R.id.recentSpinner);
        // There are three entries for two recent files, so the spinner holds one entry more than
        // the list.
        waitFor(() -> recent.getCount() == 3);
        // Neither file is missing yet, so the missing-file toast has not shown.
        assertFalse(ShadowToast.showedToast("File doesn't exist"));
        // Position 1 loads a one-line file, so that entry is a.log.
        recent.setSelection(1);
        waitFor(() -> shownLines(activity) == 1);
        activity.findViewById(R.id.browseButton).performClick();
        waitFor(() -> recent.getCount() == 3);
        // Deleting the entry at position 2 leaves only a.log's path stored.
        recent.getAdapter().getDropDownView(2, null, recent).findViewById(R.id.deleteBtn).performClick();
        waitFor(() -> recent.getCount() == 2);
        assertEquals(Collections.singletonList(first.getPath()), SettingsUtils.getRecents(app()));
        assertTrue(first.delete());
        // a.log is now gone from disk, so selecting it shows the toast and drops the entry,
        // leaving only the extra one.
        recent.setSelection(1);
        waitFor(() -> recent.getCount() == 1);
        assertEquals("File doesn't exist", ShadowToast.getTextOfLatestToast());
        assertTrue(SettingsUtils.getRecents(app()).isEmpty());
    }

    @Test
    public void aFileThatAnotherAppHandsOverOpens() throws Exception {
        SettingsUtils.setShowInfo(app(), false);
        MainActivity activity = startApp(viewIntent(writeLog("handed.log", "one", "two", "three")));
        waitFor(() -> shownLines(activity) == 3);
        assertEquals("handed.log", text(activity, R.id.fileTextView));
    }

    @Test
    public void filterKeepsTheLinesThatHoldTheTextInTheSettingsCase() throws Exception {
        // Four lines, two of which hold "error" in some case.
        MainActivity activity = openLog(writeLog("f.log", "INFO start", "ERROR disk", "info stop", "error net"), 4);
        EditText filter = activity.findViewById(R.id.filterEditText);
        // Filtering is case-insensitive by default, so "error" keeps "ERROR disk" and "error net",
        // giving 2 matches.
        filter.setText("error");
        activity.findViewById(R.id.filterButton).performClick();
        waitFor(() -> shownLines(activity) == 2);
        assertEquals(String.format(activity.getString(R.string.matches), 2), text(activity, R.id.matchesText));
        shadowOf(activity).clickMenuItem(R.id.settingsButton);
        SettingsDialog settings = latestDialog(SettingsDialog.class);
        ((Switch) settings.findViewById(R.id.caseSwitch)).setChecked(true);
        // With case sensitivity switched on, applying the same filter keeps only "error net".
        settings.findViewById(R.id.applyButton).performClick();
        waitFor(() -> shownLines(activity) == 1);
        // Done on the keyboard also filters. "INFO" now matches only "INFO start", since "info
        // stop" differs in case.
        filter.setText("INFO");
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> text(activity, R.id.matchesText).equals(String.format(activity.getString(R.string.matches), 1)));
    }

    @Test
    public void searchHighlightsCountsAndStepsThroughTheMatches() throws Exception {
        MainActivity activity = openLog(writeLog("s.log", "INFO a", "DEBUG b", "INFO c INFO"), 3);
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("INFO");
        activity.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> text(activity, R.id.currentMatch).equals("1/3"));
        View next = activity.findViewById(R.id.nextButton);
        // Starting from 1/3, three steps end at 3/3, so next stays on the last match rather than
        // wrapping.
        next.performClick();
        next.performClick();
        next.performClick();
        assertEquals("3/3", text(activity, R.id.currentMatch));
        ListView lines = activity.findViewById(R.id.listView);
        Spanned line = (Spanned) ((TextView) lines.getAdapter().getView(2, null, lines)
                .findViewById(R.id.lineTextView)).getText();
        BackgroundColorSpan[] marks = line.getSpans(0, line.length(), BackgroundColorSpan.class);
        BackgroundColorSpan current = marks[marks.length - 1];
        assertEquals(Color.parseColor("#009688"), current.getBackgroundColor());
        assertEquals(7, line.getSpanStart(current));
        activity.findViewById(R.id.prevButton).performClick();
        assertEquals("2/3", text(activity, R.id.currentMatch));
    }

    @Test
    public void colourFiltersAreEditedKeptAndApplied() throws Exception {
        MainActivity activity = openLog(writeLog("c.log", "ok", "ERROR here"), 2);
        shadowOf(activity).clickMenuItem(R.id.filterButton);
        FiltersDialog dialog = latestDialog(FiltersDialog.class);
        dialog.findViewById(R.id.newFilterLayout).performClick();
        EditText pattern = dialog.findViewById(R.id.patternText);
        // An empty pattern is refused with a toast.
        pattern.setText("");
        pattern.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.enter_pattern), ShadowToast.getTextOfLatestToast());
        pattern.setText("ERROR");
        pattern.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.findViewById(R.id.foreColorButton).performClick();
        GridView colors = latestDialog(ColorPicker.class).findViewById(R.id.gridView);
        // Grid cell 4 is the colour stored as #FF0000, and picking it saves the filter to the
        // database.
        colors.getAdapter().getView(4, null, colors).performClick();
        DatabaseHelper database = new DatabaseHelper(app());
        Filter stored = database.getFilters().get(0);
        assertEquals("ERROR", stored.getText());
        assertEquals("#FF0000", stored.getForeColor());
        ListView rows = dialog.findViewById(R.id.filterListView);
        waitFor(() -> rows.getChildCount() == 1);
        ((Switch) rows.getChildAt(0).findViewById(R.id.enabledSwitch)).setChecked(false);
        // The switch change was written to the database straight away.
        assertFalse(database.getFilters().get(0).getEnabled());
        ((Switch) rows.getChildAt(0).findViewById(R.id.enabledSwitch)).setChecked(true);
        dialog.findViewById(R.id.applyBtn).performClick();
        waitFor(() -> {
            Spanned line = ((LinesAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter()).getData().get(1);
            ForegroundColorSpan[] spans = line.getSpans(0, line.length(), ForegroundColorSpan.class);
            return spans.length == 1 && spans[0].getForegroundColor() == Color.RED;
        });
        shadowOf(activity).clickMenuItem(R.id.filterButton);
        // Delete removes the filter from the database at once.
        rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertTrue(database.getFilters().isEmpty());
    }

    @Test
    public void settingsApplyCancelRestartForThemeAndStoreLink() throws Exception {
        MainActivity activity = openLog(writeLog("t.log", "line"), 1);
        shadowOf(activity).clickMenuItem(R.id.settingsButton);
        SettingsDialog settings = latestDialog(SettingsDialog.class);
        settings.findViewById(R.id.increaseButton).performClick();
        // Cancel drops the pending change, so the font size stays at 12.
        settings.findViewById(R.id.cancelButton).performClick();
        assertEquals(12, SettingsUtils.getFontSize(app()));
        // The increase pressed before cancel is not carried over, since one more press gives 13
        // below.
        settings.show();
        settings.findViewById(R.id.increaseButton).performClick();
        ((Switch) settings.findViewById(R.id.lineSwitch)).setChecked(false);
        settings.findViewById(R.id.darkBtn).performClick();
        // A theme change restarts MainActivity, which shows up as the next started activity.
        settings.findViewById(R.id.applyButton).performClick();
        assertEquals(13, SettingsUtils.getFontSize(app()));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(SettingsUtils.THEME_DARK, SettingsUtils.getTheme(app()));
        ListView lines = activity.findViewById(R.id.listView);
        View row = lines.getAdapter().getView(0, null, lines);
        assertEquals(View.GONE, row.findViewById(R.id.lineIndexTextView).getVisibility());
        TextView line = row.findViewById(R.id.lineTextView);
        // The text size is set in sp, so 13 sp shows as 13 times scaledDensity pixels.
        assertEquals(13 * activity.getResources().getDisplayMetrics().scaledDensity, line.getTextSize(), 0.01);
        settings.show();
        settings.findViewById(R.id.playStoreButton).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
    }

    @Test
    public void refreshReloadsTheCurrentFile() throws Exception {
        File log = writeLog("r.log", "one");
        MainActivity activity = openLog(log, 1);
        // The file grows on disk while it is shown. Refresh has to read it again to show 2 lines.
        Files.write(log.toPath(), "one\ntwo\n".getBytes());
        shadowOf(activity).clickMenuItem(R.id.refreshButton);
        waitFor(() -> shownLines(activity) == 2);
    }

    @Test
    public void saveAsksForWritingThenWritesTheShownLines() throws Exception {
        MainActivity activity = openLog(writeLog("w.log", "keep me", "drop", "keep too"), 3);
        ((EditText) activity.findViewById(R.id.filterEditText)).setText("keep");
        // Filtering leaves 2 of the 3 lines shown, and save writes only the shown lines.
        activity.findViewById(R.id.filterButton).performClick();
        waitFor(() -> shownLines(activity) == 2);
        shadowOf(activity).clickMenuItem(R.id.saveButton);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Saving asks for write access first, and the grant is fed back with request code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        SaveDialog save = latestDialog(SaveDialog.class);
        clickRow(save.findViewById(R.id.recyclerView), activity.getString(R.string.external_storage_root));
        // With no name entered, save only shows a toast.
        save.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.nameEditText)).setText("saved.log");
        save.findViewById(R.id.saveButton).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "saved.log");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Saved as"));
        // Only the two kept lines were written.
        assertEquals(Arrays.asList("keep me", "keep too"), Files.readAllLines(saved.toPath()));
    }

    @Test
    public void saveOntoAnSdCardAsksForItsRootThenWritesThroughTheGrant() throws Exception {
        // A removable volume whose folder is named 1A2B-3C4D. That name is the key for its stored
        // grant, and out is the target folder.
        File card = Files.createTempDirectory("storage").resolve("1A2B-3C4D").toFile();
        assertTrue(new File(card, "out").mkdirs());
        StorageManager storage = app().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", card, "SD card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ExternalStorageDocumentsProvider documents = registerDocumentsProvider();
        // Write access is granted up front so that the save dialog opens directly.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openLog(writeLog("sd.log", "to the card"), 1);
        shadowOf(activity).clickMenuItem(R.id.saveButton);
        SaveDialog save = latestDialog(SaveDialog.class);
        clickRow(save.findViewById(R.id.recyclerView), activity.getString(R.string.sd_card));
        clickRow(save.findViewById(R.id.recyclerView), "out");
        ((EditText) save.findViewById(R.id.nameEditText)).setText("card.log");
        save.findViewById(R.id.saveButton).performClick();
        // The card has no grant yet, so saving asks first, and OK starts the system's folder
        // picker.
        latestDialog(StorageAccessDialog.class).findViewById(R.id.okButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker returns a tree for the out folder instead of the card's root. The app refuses
        // it with an error dialog that offers retry.
        Intent wrongFolder = new Intent().setData(documents.getTreeUri(new File(card, "out")));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, wrongFolder);
        waitFor(() -> latestDialogIs(ErrorDialog.class));
        // Retry shows the access dialog again, and a second picker is started.
        latestDialog(ErrorDialog.class).findViewById(R.id.retryButton).performClick();
        latestDialog(StorageAccessDialog.class).findViewById(R.id.okButton).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(documents.getTreeUri(card)));
        File written = new File(card, "out/card.log");
        // The file is written through the grant off the main thread, so the test waits for it.
        waitFor(() -> written.exists() && written.length() > 0);
        assertEquals(Collections.singletonList("to the card"), Files.readAllLines(written.toPath()));
        // Removed so that the next save's file can be told apart from this one.
        assertTrue(written.delete());
        shadowOf(activity).clickMenuItem(R.id.saveButton);
        save = latestDialog(SaveDialog.class);
        clickRow(save.findViewById(R.id.recyclerView), activity.getString(R.string.sd_card));
        clickRow(save.findViewById(R.id.recyclerView), "out");
        ((EditText) save.findViewById(R.id.nameEditText)).setText("card.log");
        save.findViewById(R.id.saveButton).performClick();
        // The grant is now stored, so the second save writes without asking again.
        waitFor(() -> written.exists() && written.length() > 0);
        assertFalse(latestDialogIs(StorageAccessDialog.class));
        shadowOf(activity).clickMenuItem(R.id.saveButton);
        save = latestDialog(SaveDialog.class);
        clickRow(save.findViewById(R.id.recyclerView), activity.getString(R.string.sd_card));
        clickRow(save.findViewById(R.id.recyclerView), "out");
        ((EditText) save.findViewById(R.id.nameEditText)).setText("n".repeat(300));
        // A 300-character name exceeds the usual 255-byte file name limit. The failed write shows
        // an "Error - " toast.
        save.findViewById(R.id.saveButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error - "));
    }

    @Test
    public void aFileOverTenMegabytesOffersTheSplitDialogAndStopsReadingOnLowMemory() throws Exception {
        File big = writeLog("big.log", "head");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over the threshold makes the file large enough to trigger the split dialog.
            file.setLength(Utils.FILE_SIZE_THRESHOLD + 1);
        }
        MainActivity activity = startUsedApp();
        browseTo(activity, big);
        SplitDialog split = latestDialog(SplitDialog.class);
        // The companion app is not installed here, so split opens its store page.
        split.findViewById(R.id.splitButton).performClick();
        assertEquals("market://details?id=" + Utils.FILE_SPLITTER_PACKAGE,
                shadowOf(activity).getNextStartedActivity().getData().toString());
        browseTo(activity, big);
        split = latestDialog(SplitDialog.class);
        ((CheckBox) split.findViewById(R.id.dontShowCheck)).setChecked(true);
        // Checking the box stores that the split dialog should not show again, and open then
        // starts reading the file.
        split.findViewById(R.id.openButton).performClick();
        // Low memory during the read stops it with a toast, so fewer than 2 lines are shown.
        activity.onLowMemory();
        // Waits until the partial result is set on the list.
        waitFor(() -> shownLines(activity) >= 0);
        assertTrue(shownLines(activity) < 2);
        assertTrue(ShadowToast.showedToast("Out of memory! Data may be incomplete."));
        // With the split dialog turned off, refresh loads the whole file straight away as 2 lines.
        shadowOf(activity).clickMenuItem(R.id.refreshButton);
        waitFor(() -> shownLines(activity) == 2);
        assertFalse(SettingsUtils.getShowSplit(app()));
    }

    @Test
    public void aLargeFileThatAnotherAppHandsOverOffersTheSplitDialogToo() throws Exception {
        File big = writeLog("big.log", "head");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(Utils.FILE_SIZE_THRESHOLD + 1);
        }
        SettingsUtils.setShowInfo(app(), false);
        // Opened from a content URI, the large file reaches the split dialog through its URI
        // setter.
        MainActivity activity = startApp(viewIntent(big));
        waitFor(() -> latestDialogIs(SplitDialog.class));
        latestDialog(SplitDialog.class).findViewById(R.id.openButton).performClick();
        waitFor(() -> shownLines(activity) == 2);
    }

    @Test
    public void backTwiceLeavesTheApp() {
        MainActivity activity = startUsedApp();
        // The first press only warns, and the second press moves the task to the back.
        activity.onBackPressed();
        assertEquals("Double tap to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
