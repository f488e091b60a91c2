/*
 * Checks, one test per rule, how the app's filter database, recent files, colour filtering task,
 * line and filter adapters, file browser, sort dialog and storage helpers behave, with app() as
 * their context. Each test drives the app's own classes and asserts on what they return or show.
 * The lines helper wraps plain strings as SpannableStringBuilders, and colorFilter runs
 * ColorFilterAsyncTask on the thread pool and blocks on get(), filling a caller's list with search
 * hits. The browser tests start the app, press views to drive its dialogs, and poll with waitFor
 * until the shown list reaches the expected state.
 */
package com.dorlezo.utils.logmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.filepicker.BrowserDialog;
import com.dorlezo.utils.logmaster.filepicker.FileUtils;
import com.dorlezo.utils.logmaster.filepicker.FilesAdapter;
import com.dorlezo.utils.logmaster.filepicker.SortDialog;
import com.dorlezo.utils.logmaster.filters.DatabaseHelper;
import com.dorlezo.utils.logmaster.filters.Filter;
import com.dorlezo.utils.logmaster.filters.FiltersAdapter;
import com.dorlezo.utils.logmaster.parser.ColorFilterAsyncTask;
import com.dorlezo.utils.logmaster.parser.LinesAdapter;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;
import com.dorlezo.utils.logmaster.ui.MainActivity;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void filtersAreStoredWithTheNextIdAndReadBack() {
        DatabaseHelper database = new DatabaseHelper(app());
        // An empty table gives 0 as the next id.
        assertEquals(0, database.getNextFilterId());
        database.addFilter(new Filter(0, "a", "#000000", "#FFFFFF", true));
        database.addFilter(new Filter(3, "b", "#000000", "#FFFFFF", true));
        // The next id is one past the highest stored id, not the row count: after ids 0 and 3 it
        // is 4.
        assertEquals(4, database.getNextFilterId());
        Filter changed = new Filter(3, "c", "#FF0000", "#00FF00", false);
        // updateFilter finds the row by id and returns how many rows it changed, here 1.
        assertEquals(1, database.updateFilter(changed));
        Filter read = database.getFilter(3);
        assertEquals(Arrays.asList("c", "#FF0000", "#00FF00", false),
                Arrays.asList(read.getText(), read.getForeColor(), read.getBackColor(), read.getEnabled()));
        database.deleteFilter(changed);
        // With id 3 deleted only id 0 is left, so the next id falls back to 1 and reading id 3
        // gives null.
        assertEquals(1, database.getFilters().size());
        assertEquals(1, database.getNextFilterId());
        assertNull(database.getFilter(3));
    }

    @Test
    public void recentsAreAddedOnceDeletedAndJoinedBySeparator() {
        SettingsUtils.addRecent(app(), "/a.log");
        SettingsUtils.addRecent(app(), "/b.log");
        // Adding /a.log a second time neither duplicates nor moves it, so the list keeps
        // first-added order.
        SettingsUtils.addRecent(app(), "/a.log");
        assertEquals(Arrays.asList("/a.log", "/b.log"), SettingsUtils.getRecents(app()));
        SettingsUtils.deleteRecent(app(), "/a.log");
        SettingsUtils.deleteRecent(app(), "/b.log");
        // Once every recent is deleted, adding /c.log must give just that entry, with no blank
        // entry left over from the emptied list.
        SettingsUtils.addRecent(app(), "/c.log");
        assertEquals(Arrays.asList("/c.log"), SettingsUtils.getRecents(app()));
    }

    private static List<SpannableStringBuilder> lines(String... lines) {
        List<SpannableStringBuilder> list = new ArrayList<>();
        for (String line : lines)
            list.add(new SpannableStringBuilder(line));
        return list;
    }

    /**
     * Passes the task's arguments in the order items, keep pattern, search text, case flag, match
     * list; get() waits until the task's result list is back.
     */
    private static List<SpannableStringBuilder> colorFilter(List<SpannableStringBuilder> items, String pattern,
            String search, boolean caseSensitive, List<Pair<Integer, Integer>> matches) throws Exception {
        return new ColorFilterAsyncTask(app(), null, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items, pattern, search, caseSensitive, matches).get();
    }

    @Test
    public void filteringKeepsMatchingLinesAndCountsSearchesInTheResult() throws Exception {
        List<Pair<Integer, Integer>> matches = new ArrayList<>();
        List<SpannableStringBuilder> kept = colorFilter(
                lines("x skip", "", "Keep one", "keep two two"), "keep", "two", false, matches);
        assertEquals(Arrays.asList("Keep one", "keep two two"), Arrays.asList(kept.get(0).toString(), kept.get(1).toString()));
        assertEquals(Arrays.asList(Pair.create(1, 5), Pair.create(1, 9)), matches);
        // Case-sensitive "keep" keeps only "keep two"; with an empty search the same list, which
        // held two hits, comes back empty, so the task clears it first.
        assertEquals(1, colorFilter(lines("Keep one", "keep two"), "keep", "", true, matches).size());
        assertTrue(matches.isEmpty());
        assertEquals(3, colorFilter(lines("a", "", "b a"), "", "a", true, matches).size());
        assertEquals(Arrays.asList(Pair.create(0, 0), Pair.create(2, 2)), matches);
    }

    @Test
    public void onlyEnabledColourFiltersColourTheLines() throws Exception {
        DatabaseHelper database = new DatabaseHelper(app());
        database.addFilter(new Filter(0, "on", "#FF0000", "#FFFFFF", true));
        database.addFilter(new Filter(1, "off", "#00FF00", "#FFFFFF", false));
        // Empty pattern and search, so any colour here can come only from the stored filters.
        SpannableStringBuilder line = colorFilter(lines("on off"), "", "", false, new ArrayList<>()).get(0);
        ForegroundColorSpan[] spans = line.getSpans(0, line.length(), ForegroundColorSpan.class);
        // One foreground span, starting at 0 where "on" stands; the disabled "off" filter colours
        // nothing.
        assertEquals(1, spans.length);
        assertEquals(0, line.getSpanStart(spans[0]));
    }

    @Test
    public void searchStepsStopAtBothEnds() {
        LinesAdapter adapter = new LinesAdapter(app(), lines("a", "b", "c"));
        adapter.setSearchMap(Arrays.asList(Pair.create(0, 0), Pair.create(2, 0)), 1);
        assertEquals(-1, adapter.showPrevMatch());
        assertEquals(2, adapter.showNextMatch());
        assertEquals(-1, adapter.showNextMatch());
        // The failed step leaves the index at 1, the second of the two hits.
        assertEquals(1, adapter.getSearchIndex());
        // An empty hit list clears the map to null and the current search line to -1.
        adapter.setSearchMap(new ArrayList<>(), 1);
        assertNull(adapter.getSearchMap());
        assertEquals(-1, adapter.getCurrentSearchLine());
        adapter.setSearchMap(Arrays.asList(Pair.create(0, 0), Pair.create(1, 5)), 1);
        ListView parent = new ListView(app());
        View row = adapter.getView(0, null, parent);
        adapter.showNextMatch();
        assertEquals("b", ((TextView) adapter.getView(1, row, parent).findViewById(R.id.lineTextView)).getText().toString());
        // With the data cleared, both steps give -1.
        adapter.clearData();
        assertEquals(-1, adapter.showNextMatch());
        assertEquals(-1, adapter.showPrevMatch());
    }

    @Test
    public void aRecycledFilterRowTogglesNoOtherFilter() {
        List<Integer> toggled = new ArrayList<>();
        FiltersAdapter adapter = new FiltersAdapter(app(), Arrays.asList(
                new Filter(0, "on", "#000000", "#FFFFFF", true), new Filter(1, "off", "#000000", "#FFFFFF", false)));
        adapter.setCallback(new FiltersAdapter.FilterInterface() {
            public void onFilterChecked(int position, boolean enabled) {
                toggled.add(position);
            }

            public void onFilterRemoved(int position) {
            }
        });
        ListView parent = new ListView(app());
        // The row built for the enabled filter is reused for the disabled one; rebinding its check
        // state must not call onFilterChecked, so nothing is recorded.
        adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertTrue(toggled.isEmpty());
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files)
            names.add(file.getName());
        return names;
    }

    /**
     * Opens the sort dialog from the browser, takes the SortDialog through latestDialog, picks one
     * sort and one order radio button and confirms.
     */
    private static void sortBy(BrowserDialog browser, int sortId, int orderId) {
        browser.findViewById(R.id.sortBtn).performClick();
        SortDialog sort = latestDialog(SortDialog.class);
        sort.findViewById(sortId).performClick();
        sort.findViewById(orderId).performClick();
        sort.findViewById(R.id.sortButton).performClick();
    }

    @Test
    public void theBrowserListsFoldersFirstInEachOrderSearchesAndGoesBack() throws Exception {
        // The folder holds b.txt of 10 bytes, a.log of 1 byte, c.mp3 of 5 bytes and the subfolder
        // z.
        File folder = writeLog("sorted/b.txt", "1234567890").getParentFile();
        writeLog("sorted/a.log", "1");
        writeLog("sorted/c.mp3", "12345");
        // z and a.log get old modification times, 0 and 1000000 ms, so a.log is older than the
        // other two files written just now.
        assertTrue(new File(folder, "z").mkdir() && new File(folder, "z").setLastModified(0));
        assertTrue(new File(folder, "a.log").setLastModified(1000000));
        browseTo(startUsedApp(), folder);
        BrowserDialog browser = latestDialog(BrowserDialog.class);
        List<File> shown = ((FilesAdapter) ((RecyclerView) browser.findViewById(R.id.recyclerView)).getAdapter()).getData();
        // The first listing puts the folder z first, then files by name ascending.
        waitFor(() -> names(shown).equals(Arrays.asList("z", "a.log", "b.txt", "c.mp3")));
        sortBy(browser, R.id.nameRadioBtn, R.id.descRadioBtn);
        // Name descending reverses the files only; z stays first.
        waitFor(() -> names(shown).equals(Arrays.asList("z", "c.mp3", "b.txt", "a.log")));
        sortBy(browser, R.id.sizeRadioBtn, R.id.ascRadioBtn);
        // Size ascending: 1, 5, then 10 bytes.
        waitFor(() -> names(shown).equals(Arrays.asList("z", "a.log", "c.mp3", "b.txt")));
        sortBy(browser, R.id.dateRadioBtn, R.id.ascRadioBtn);
        // Date ascending puts the older a.log first among the files.
        waitFor(() -> names(shown).get(1).equals("a.log"));
        sortBy(browser, R.id.extensionRadioBtn, R.id.descRadioBtn);
        // With extension picked the files come out log, mp3, txt even though descending was
        // pressed; the sort dialog disables the ascending button for extension, as
        // sortChoiceIsSavedAndShownAgain checks.
        waitFor(() -> names(shown).equals(Arrays.asList("z", "a.log", "c.mp3", "b.txt")));
        EditText search = browser.findViewById(R.id.searchText);
        search.setText("B.");
        // "B." matches b.txt alone, so the search ignores case and matches part of the name.
        waitFor(() -> names(shown).equals(Arrays.asList("b.txt")));
        search.setText("nothing");
        waitFor(() -> browser.findViewById(R.id.noSearchResult).getVisibility() == View.VISIBLE);
        // Typing and pressing the search icon happen while this thread holds the list's monitor,
        // so anything else that locks the list waits until both are done.
        synchronized (shown) {
            search.setText("B.");
            browser.findViewById(R.id.searchImage).performClick();
        }
        // Pressing the icon must give back all four entries and hide the no-result view.
        waitFor(() -> shown.size() == 4 && browser.findViewById(R.id.noSearchResult).getVisibility() == View.GONE);
        Thread.sleep(200);
        idle();
        // After a pause and an idle main looper the list must still hold four entries, so no late
        // result for "B." may replace it.
        assertEquals(4, shown.size());
        RecyclerView path = browser.findViewById(R.id.pathView);
        // The path bar shows "sorted" while inside it; back moves to its parent, whose listing
        // contains "sorted".
        waitFor(() -> rowWith(path, "sorted") != null);
        browser.findViewById(R.id.backBtn).performClick();
        waitFor(() -> rowWith(path, "sorted") == null && names(shown).contains("sorted"));
        browser.findViewById(R.id.backBtn).performClick();
        // A second back reaches the list of storages, which has a row labelled with the external
        // storage root string.
        waitFor(() -> rowWith(browser.findViewById(R.id.recyclerView), app().getString(R.string.external_storage_root)) != null);
    }

    @Test
    public void sortChoiceIsSavedAndShownAgain() {
        MainActivity activity = startUsedApp();
        int[] chosen = new int[2];
        // The callback stores the sort and order that the dialog hands back.
        SortDialog dialog = new SortDialog(activity, (sort, order) -> {
            chosen[0] = sort;
            chosen[1] = order;
        });
        dialog.show();
        dialog.findViewById(R.id.sizeRadioBtn).performClick();
        dialog.findViewById(R.id.descRadioBtn).performClick();
        dialog.findViewById(R.id.sortButton).performClick();
        assertEquals(Arrays.asList(SortDialog.SORT_BY_SIZE, SortDialog.ORDER_DESCENDING), Arrays.asList(chosen[0], chosen[1]));
        // A new dialog with no callback must show the last choice, so the choice outlives the
        // dialog that made it.
        SortDialog again = new SortDialog(activity, null);
        again.show();
        assertTrue(((RadioButton) again.findViewById(R.id.sizeRadioBtn)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.descRadioBtn)).isChecked());
        again.findViewById(R.id.extensionRadioBtn).performClick();
        assertFalse(again.findViewById(R.id.ascRadioBtn).isEnabled());
    }

    @Test
    public void anSdCardFolderHasNoDocumentWithoutAGrantOrOnAMissingWay() {
        // Storages are set up first, for getStorageFromPath to match against.
        FileUtils.initStorages(app());
        File root = Environment.getExternalStorageDirectory();
        String name = FileUtils.getStorageFromPath(new File(root, "x/y").getPath());
        // A path inside the external storage maps to the root folder's name.
        assertEquals(root.getName(), name);
        // A sibling folder whose name only starts with the root's name belongs to no storage, so
        // matching is by whole folder, not by string prefix.
        assertNull(FileUtils.getStorageFromPath(root.getPath() + "-other/x"));
        // Before any tree URI is stored for the storage, no document is found.
        assertNull(FileUtils.getDocumentFromFile(name, root));
        registerDocumentsProvider();
        // Stores the tree URI that the provider gives for the root, as the system's folder picker
        // would return it.
        SettingsUtils.setUri(app(), name, registerDocumentsProvider().getTreeUri(root).toString());
        // With the grant the root's document is found and bears the storage's name.
        assertEquals(name, FileUtils.getDocumentFromFile(name, root).getName());
        // A path through folders that do not exist gives null rather than a document.
        assertNull(FileUtils.getDocumentFromFile(name, new File(root, "missing/deeper")));
    }
}
