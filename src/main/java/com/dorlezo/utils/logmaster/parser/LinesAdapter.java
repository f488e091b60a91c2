/*
 * Feeds a list view with one row per log line: each SpannableStringBuilder is drawn in a TextView,
 * with an optional 1-based line number beside it. Search results arrive through setSearchMap as
 * (line, character offset) pairs. The adapter keeps a cursor into them, and showPrevMatch and
 * showNextMatch move that cursor and trigger a redraw, so getView paints the selected match bold
 * and white on the search color. Font size and line-number visibility are read from SettingsUtils
 * at construction and again in reloadSettings. setData, setSearchMap and the match moves call
 * notifyDataSetChanged; clearData does not.
 */
package com.dorlezo.utils.logmaster.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.filters.Constants;
import com.dorlezo.utils.logmaster.settings.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class LinesAdapter extends ArrayAdapter {
    private Context mContext;
    /**
     * Lines shown, held by reference. getCount reads this list's size, so it decides the row
     * count.
     */
    private List<SpannableStringBuilder> mData;
    /**
     * Copy of the search results. Each pair is (row index into mData, character offset of the
     * match in that line). Null when no search is active.
     */
    private List<Pair<Integer,Integer>> mSearchMap;
    /**
     * Cursor into mSearchMap: -1 when no match is selected, otherwise from 0 to size-1.
     */
    private int mSearchIndex = -1;
    /**
     * Length of the searched key, used as the highlight span length. It is -1 after an empty map.
     */
    private int mSearchKeySize;
    /**
     * mSearchLine and mSearchPosition cache the pair at mSearchIndex, so getView doesn't index the
     * map for every row. Both are -1 when no match is selected.
     */
    private int mSearchLine = -1;
    private int mSearchPosition = -1;

    private int mFontSize;
    private boolean mShowLineNumbers;


    public class LineHolder{
        TextView lineTextView;
        TextView lineIndexTextView;
    }

    public LinesAdapter(Context context, List<SpannableStringBuilder> data){
         super(context, R.layout.line_list_item);
         mContext = context;
         mData = data;
         mFontSize = SettingsUtils.getFontSize(context);
         mShowLineNumbers = SettingsUtils.getShowLineNumbers(context);
         mSearchIndex = -1;
     }

    @Override
    public int getCount(){
        return mData.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        LineHolder viewHolder = new LineHolder();

        // Rows are inflated once and their two TextViews are cached in the view's tag. Recycled
        // views take the cached holder back instead of searching the layout again.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.line_list_item, null);
            viewHolder.lineTextView =  convertView.findViewById(R.id.lineTextView);
            viewHolder.lineIndexTextView = convertView.findViewById(R.id.lineIndexTextView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (LineHolder) convertView.getTag();
        }


        SpannableStringBuilder linesString = mData.get(position);
        // The match must fit inside the line, else the line is shown plain. For example, offset 10
        // with key size 4 needs a line of at least 14 characters.
        if(position == mSearchLine && mSearchPosition >= 0 && mSearchPosition + mSearchKeySize <= linesString.length()){
            // The highlight goes on a copy, so the stored line never keeps search spans. When the
            // cursor moves, the previous line is redrawn plain from mData.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(linesString);
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), mSearchPosition, mSearchPosition + mSearchKeySize, 0);
            spannableStringBuilder.setSpan(new BackgroundColorSpan(Color.parseColor(Constants.DEFAULT_SEARCH_COLOR)), mSearchPosition, mSearchPosition + mSearchKeySize, 0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), mSearchPosition, mSearchPosition + mSearchKeySize, 0);
            viewHolder.lineTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        }else{
            viewHolder.lineTextView.setText(linesString, TextView.BufferType.SPANNABLE);
        }

        if(mShowLineNumbers) {
            // Position is 0-based, so row 0 shows "1".
            viewHolder.lineIndexTextView.setText(String.valueOf(position + 1));
            viewHolder.lineIndexTextView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.lineIndexTextView.setVisibility(View.GONE);
        }

        // setTextSize(float) takes scaled pixels. The stored default from SettingsUtils is 12.
        viewHolder.lineTextView.setTextSize(mFontSize);

        return convertView;
    }

    public void reloadSettings(){
        mFontSize = SettingsUtils.getFontSize(mContext);
        mShowLineNumbers = SettingsUtils.getShowLineNumbers(mContext);
        notifyDataSetChanged();
    }

    public void setData(List<SpannableStringBuilder> data){
        mData = data;
        notifyDataSetChanged();
    }

    public List<SpannableStringBuilder> getData(){
        return mData;
    }

    /**
     * A null or empty map resets every search field to -1 and the map to null, so no row is
     * highlighted. Otherwise the pairs are copied and the first is selected. For example, map
     * [(4,10),(9,0)] with key size 3 highlights characters 10 to 12 of row 4.
     */
    public void setSearchMap(List<Pair<Integer,Integer>> map, int searchKeySize){
        if(map == null || map.isEmpty()) {
            mSearchMap = null;
            mSearchIndex = -1;
            mSearchKeySize = -1;
            mSearchLine = -1;
            mSearchPosition = -1;
            notifyDataSetChanged();
        }else{
            mSearchMap = new ArrayList<>();
            mSearchMap.addAll(map);
            mSearchKeySize = searchKeySize;
            mSearchIndex = 0;
            Pair<Integer,Integer> firstSearch = map.get(mSearchIndex);
            mSearchLine = firstSearch.first;
            mSearchPosition = firstSearch.second;
            notifyDataSetChanged();
        }
    }

    public List<Pair<Integer,Integer>> getSearchMap(){
        return mSearchMap;
    }

    public int getSearchIndex(){
        return mSearchIndex;
    }

    public int getCurrentSearchLine(){
        return mSearchLine;
    }

    /**
     * Returns the line of the newly selected match, or -1 with nothing changed when the first
     * match is already selected or none is. Call only after setSearchMap with a non-empty map.
     */
    public int showPrevMatch(){
        if(mSearchIndex <= 0){
            return -1;
        }
        mSearchIndex--;
        Pair<Integer,Integer> search = mSearchMap.get(mSearchIndex);
        mSearchLine = search.first;
        mSearchPosition = search.second;
        notifyDataSetChanged();
        return mSearchLine;
    }

    /**
     * Moves to the following match and returns its row, or returns -1 with nothing changed when
     * the last match is already selected. Like showPrevMatch, it needs a non-empty map from
     * setSearchMap. With two matches and index 0, the first call returns the second match's row
     * and the next call returns -1.
     */
    public int showNextMatch(){
        if(mSearchIndex == mSearchMap.size()-1){
            return -1;
        }
        mSearchIndex+=1;
        Pair<Integer,Integer> search = mSearchMap.get(mSearchIndex);
        mSearchLine = search.first;
        mSearchPosition = search.second;
        notifyDataSetChanged();
        return  mSearchLine;
    }

    /**
     * Clears the lists in place, so the list handed to the constructor or setData is emptied as
     * well, and drops the current match. The adapter is not notified here.
     */
    public void clearData(){
        mData.clear();
        if (mSearchMap != null) {
            mSearchMap.clear();
        }
        mSearchIndex = -1;
        mSearchLine = -1;
        mSearchPosition = -1;
    }
}
