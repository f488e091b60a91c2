package com.dorlezo.utils.logmaster.parser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;

import com.dorlezo.utils.logmaster.Utils;
import com.dorlezo.utils.logmaster.filters.DatabaseHelper;
import com.dorlezo.utils.logmaster.filters.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Colors log lines with the enabled stored filters plus the search text, and collects search hits.
 * With an empty pattern every line is colored in place and the same list is returned; otherwise a
 * new list holds only the lines containing the pattern.
 */
public class ColorFilterAsyncTask extends AsyncTask<Object, Integer, List<SpannableStringBuilder>> {
    // callback
    private final ColorFilterTaskInterface mCallback;
    // progress dialog
    private ProgressDialog mDialog = null;
    private final DatabaseHelper mDatabase;
    // flag for low memory
    private AtomicBoolean mLowMemory = new AtomicBoolean();
    private AtomicBoolean mStarted = new AtomicBoolean();
    // the looper
    private final Handler mHandler = new Handler();

    public interface ColorFilterTaskInterface {
        void onFilterDone(List<SpannableStringBuilder> items);
        void onLowMemory();
    }

    public ColorFilterAsyncTask(Context context, ProgressDialog progress, ColorFilterTaskInterface callback) {
        mDialog = progress;
        mCallback = callback;
        mDatabase = new DatabaseHelper(context);

        mLowMemory.set(false);
    }

    /**
     * doInBackground clears the flag when it starts, so this only stops a run already in progress,
     * at the next line checked.
     */
    public void setLowMemory() { mLowMemory.set(true); }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before work starts and asks for a collection to make room.
        super.onPreExecute();

        // free memory
        freeMemory();
    }

    /**
     * Parameters must arrive in this order: items, pattern, search pattern, Boolean case flag, and
     * the search result list. That list is cleared and refilled from the worker thread.
     */
    @Override
    protected List<SpannableStringBuilder> doInBackground(Object... params) {

        // we get as input the items
        List<SpannableStringBuilder> items = (List<SpannableStringBuilder>) params[0]; // the items to filter
        String pattern = (String) params[1]; // the pattern to use
        String searchPattern = (String) params[2]; // the pattern to search
        boolean caseSensitive = (boolean) params[3]; // case sensitive or not
        List<Pair<Integer, Integer>> searchResults = (List<Pair<Integer, Integer>>) params[4]; // search results

        searchResults.clear();

        // set the low memory flag to false
        mLowMemory.set(false);

        // do not start the memory check for small files, 300 k lines is already a lot
        if (items.size() > Utils.DATA_SIZE_THRESHOLD) {
            // The memory poller runs only above 300,000 lines. It is posted on mHandler, which
            // belongs to the thread that built this task, so that thread needs a looper.
            startMemoryCheck();
        }

        // see if we have a filter or not
        if (pattern.isEmpty()) {

            return applyForNoFilter(items, searchPattern, caseSensitive, searchResults);
        } else {
            return applyForFilter(items, pattern, searchPattern, caseSensitive, searchResults);
        }
    }

    @Override
    protected void onPostExecute(List<SpannableStringBuilder> spannableStringBuilderList) {
        super.onPostExecute(spannableStringBuilderList);

        // done
        if (mCallback != null)
        {
            mCallback.onFilterDone(spannableStringBuilderList);
        }

        // The possibly partial result is delivered first, then the low memory notice. The flag is
        // reset so the next run starts clear.
        if (mLowMemory.get()) {
            // we have a low memory message
            mCallback.onLowMemory();

            // reset the error
            mLowMemory.set(false);
        }

        // stop the memory check
        stopMemoryCheck();
    }

    @Override
    protected void onCancelled(List<SpannableStringBuilder> spannableStringBuilderList) {
        // A cancelled run gets no onPostExecute, so the memory check is stopped here.
        stopMemoryCheck();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // The value is a count of processed lines, published every 20,000 lines.
        if (!isCancelled()) {
            // show the progress
            mDialog.setProgress(values[0]);
        }
    }

    /**
     * The search starts at start + 1, so -1 begins at offset 0 and each hit becomes the next
     * start. Overlapping hits are found; for example "aa" in "aaa" matches at 0 and 1.
     */
    private static int findNextMatch(String source, String pattern, int start, boolean caseSensitive) {
        if (caseSensitive) {
            return source.indexOf(pattern, start + 1);
        } else {
            return source.toLowerCase().indexOf(pattern.toLowerCase(), start + 1);
        }
    }

    private List<SpannableStringBuilder> applyForNoFilter(List<SpannableStringBuilder> items, String searchPattern, boolean caseSensitive, List<Pair<Integer, Integer>> searchResults) {

        // get the filters
        List<Filter> filters = mDatabase.getFilters();

        // add the search to the filters
        if (searchPattern != null && !searchPattern.isEmpty()) {
            // The search text is appended as an enabled black on yellow filter with id -1, after
            // all stored filters.
            filters.add(new Filter(-1, searchPattern, "#000000", "#FFFF00", true));
        }

        // we need to filter each line if there are colors
        int index = 0;
        int processed = 0;
        for (SpannableStringBuilder item : items) {

            // The flag is set by the poller, by setLowMemory or by an OutOfMemoryError. The loop
            // then stops, and the lines handled so far are returned.
            if (mLowMemory.get()){
                break;
            }

            // empty one
            if (item == null || item.length() == 0) {
                // Empty lines still advance index, so search results line up with positions in
                // items.
                processed ++;
                index++;

                // publish
                if (processed % 20000 == 0) {
                    publishProgress(processed);
                }

                continue;
            }

            // remove all previous spans
            item.clearSpans();

            // check all filters
            for (Filter filter : filters) {

                // see if active
                if (!filter.getEnabled()) {
                    continue;
                }

                // get the filter colors
                // parseColor throws on an unparseable color string, and the exception propagates
                // out of doInBackground.
                int foreColor = Color.parseColor(filter.getForeColor());
                int backColor = Color.parseColor(filter.getBackColor());

                // search all occurrences of the pattern inside the line
                int startIndex = -1;
                while ((startIndex = findNextMatch(item.toString(), filter.getText(), startIndex, caseSensitive)) >= 0) {
                    // see if the complete text fits withing the boundaries, else we have an exception
                    if (startIndex + filter.getText().length() <= item.length()) {
                        item.setSpan(new ForegroundColorSpan(foreColor),
                                startIndex,
                                startIndex + filter.getText().length(), 0);
                        item.setSpan(new BackgroundColorSpan(backColor),
                                startIndex,
                                startIndex + filter.getText().length(), 0);
                    }
                }
            }

            // collect the positions of the search pattern
            if (!searchPattern.isEmpty()) {
                int startIndex = -1;
                while ((startIndex = findNextMatch(item.toString(), searchPattern, startIndex, caseSensitive)) >= 0) {

                    // Each hit is a (line index, character offset) pair.
                    searchResults.add(new Pair<>(index, startIndex));
                }
            }

            // next line
            index++;
            processed++;
            if (processed % 20000 == 0) {
                publishProgress(processed);
            }
        }

        return items;
    }

    private List<SpannableStringBuilder> applyForFilter(List<SpannableStringBuilder> items, String pattern, String searchPattern, boolean caseSensitive, List<Pair<Integer, Integer>> searchResults) {

        // lowercase for effective check
        String patternLower = pattern.toLowerCase();

        // get the filters
        List<Filter> filters = mDatabase.getFilters();

        // add the search to the filters
        if (searchPattern != null && !searchPattern.isEmpty()) {
            filters.add(new Filter(-1, searchPattern, "#000000", "#FFFF00", true));
        }

        // we make a filter on each line
        List<SpannableStringBuilder> ret = new ArrayList<>();
        // index counts only the lines kept in ret, because skipped lines continue before the
        // increment. Search results therefore point into the returned list, not into items.
        int index = 0;
        int processed = 0;
        for (SpannableStringBuilder item : items) {

            if (mLowMemory.get()) {
                break;
            }

            // empty one
            if (item == null || item.length() == 0) {
                processed ++;
                // publish
                if (processed % 20000 == 0) {
                    publishProgress(processed);
                }
                continue;
            }

            // only if we have the filter pattern
            if (caseSensitive) {
                if (!item.toString().contains(pattern)) {
                    processed ++;
                    // publish
                    if (processed % 20000 == 0) {
                        publishProgress(processed);
                    }
                    continue;
                }
            } else { // we don't care about case sensitivity
                if (!item.toString().toLowerCase().contains(patternLower)) {
                    processed ++;
                    // publish
                    if (processed % 20000 == 0) {
                        publishProgress(processed);
                    }
                    continue;
                }
            }

            // remove all previous spans
            item.clearSpans();

            // check all filters
            for (Filter filter : filters) {

                // see if active
                if (!filter.getEnabled()) {
                    continue;
                }

                // get the filter colors
                int foreColor = Color.parseColor(filter.getForeColor());
                int backColor = Color.parseColor(filter.getBackColor());

                // search all occurrences of the pattern inside the line
                int startIndex = -1;
                while ((startIndex = findNextMatch(item.toString(), filter.getText(), startIndex, caseSensitive)) >= 0) {
                    // see if the complete text fits withing the boundaries, else we have an exception
                    if (startIndex + filter.getText().length() <= item.length()) {
                        item.setSpan(new ForegroundColorSpan(foreColor),
                                startIndex,
                                startIndex + filter.getText().length(), 0);
                        item.setSpan(new BackgroundColorSpan(backColor),
                                startIndex,
                                startIndex + filter.getText().length(), 0);
                    }
                }
            }

            // collect the positions of the search pattern
            if (!searchPattern.isEmpty()) {
                int startIndex = -1;
                while ((startIndex = findNextMatch(item.toString(), searchPattern, startIndex, caseSensitive)) >= 0) {
                    searchResults.add(new Pair<>(index, startIndex));
                }
            }

            // next line
            index++;

            // An OutOfMemoryError while growing ret returns the lines kept so far and flags the
            // error.
            try {
                ret.add(item);

            } catch (OutOfMemoryError error) {
                mLowMemory.set(true);

                return ret;
            }

            processed++;
            // publish
            if (processed % 20000 == 0) {
                publishProgress(processed);
            }
        }

        return ret;
    }


    /**
     * mStarted keeps a single poller running. It first runs after 200 ms, then every 300 ms, and
     * stops once it has set the error flag.
     */
    private void startMemoryCheck() {
        if (mStarted.get()) {
            return;
        }

        // set it to start
        mStarted.set(true);

        // get the runtime
        final Runtime runtime = Runtime.getRuntime();
        Runnable memoryCheckRunnable = new Runnable() {

            @Override
            public void run() {

                if (mLowMemory.get()) {
                    return;
                }

                // see if we have memory left, less than 10%
                // Headroom is how far the heap can still grow, not the free space inside it.
                // With a 256 MB maximum, the flag is set once the heap exceeds 230.4 MB,
                // leaving under 25.6 MB to grow.
                if (runtime.maxMemory() - runtime.totalMemory() < runtime.maxMemory() * Utils.FILTER_MEMORY_THRESHOLD / 100) {
                    mLowMemory.set(true);

                    // free the memory
                    freeMemory();
                    // return
                    return;
                }

                // run again
                mHandler.postDelayed(this, 300);
            }
        };

        // start it
        mHandler.postDelayed(memoryCheckRunnable, 200);
    }

    // should be stopped when the parsing ends
    private void stopMemoryCheck() {
        // set to stop
        mStarted.set(false);

        // remove it from the handler
        if (mHandler != null) {
            // Removes every pending message on mHandler, which in this class only carries the
            // poller.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each call is only a request to the runtime; the value returned by freeMemory() is discarded.
     */
    public void freeMemory() {
        // request garbage collection
        System.runFinalization();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
        System.gc();
    }
}
