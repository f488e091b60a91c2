/*
 * Stores filters in one SQLite table, one row per Filter, with the enabled flag kept as 1 or 0.
 * Callers choose the id: getNextFilterId yields one past the largest stored id, and addFilter
 * inserts with whatever id the Filter carries. getFilter and getFilters turn rows back into Filter
 * objects and replace missing colors with the defaults from Constants. updateFilter rewrites every
 * column except the id, and deleteFilter removes a row by its id.
 */
package com.dorlezo.utils.logmaster.filters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this version makes onUpgrade run, which drops the table and every stored filter.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Filters";
    private static final String TABLE_FILTERS = "FILTERS";
    private static final String KEY_ID        = "id";
    private static final String KEY_TEXT      = "text";
    private static final String KEY_FORE_COLOR= "fore_color";
    private static final String KEY_BACK_COLOR= "back_color";
    private static final String KEY_ENABLED   = "enabled";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The column order here fixes the indexes 0 to 4 that getFilters reads from its SELECT *
        // cursor.
        String CREATE_FILTERS_TABLE = "CREATE TABLE " + TABLE_FILTERS
                + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TEXT + " TEXT,"
                + KEY_FORE_COLOR + " TEXT," + KEY_BACK_COLOR + " TEXT,"
                + KEY_ENABLED + " INTEGER" + ")";
        db.execSQL(CREATE_FILTERS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILTERS);
        onCreate(db);
    }

    /**
     * Runs inside a transaction; the id comes from f, so an id already in the table makes
     * insertOrThrow throw instead of replacing the row.
     */
    public void addFilter(Filter f)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, f.getId());
        values.put(KEY_TEXT, f.getText());
        values.put(KEY_FORE_COLOR, f.getForeColor());
        values.put(KEY_BACK_COLOR, f.getBackColor());
        // Stored as 1 or 0; isEnabled maps 1 back to true and every other value to false.
        values.put(KEY_ENABLED, f.getEnabled() ? 1 : 0);

        // Inserting Row
        db.insertOrThrow(TABLE_FILTERS, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public Filter getFilter(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FILTERS, new String[] {
                        KEY_ID, KEY_TEXT, KEY_FORE_COLOR, KEY_BACK_COLOR, KEY_ENABLED },
                        KEY_ID + "=?", new String[] { String.valueOf(id) },
                        null, null, null, null);

        // No stored row with this id gives null.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        // Every column is read as a string; id and enabled are parsed back to ints, following the
        // projection order id, text, fore, back, enabled.
        Filter filter = new Filter(Integer.parseInt(cursor.getString(0)),
                                   cursor.getString(1),
                                   cursor.getString(2),
                                   cursor.getString(3),
                                   isEnabled(Integer.parseInt(cursor.getString(4))));
        // A null color becomes the default, so filters loaded here never carry a null color into
        // Color.parseColor in FiltersAdapter.
        if (filter.getBackColor() == null) {filter.setBackColor(Constants.DEFAULT_BACKCOLOR);}
        if (filter.getForeColor() == null) {filter.setForeColor(Constants.DEFAULT_FORECOLOR);}
        cursor.close();
        return filter;
    }

    public List<Filter> getFilters()
    {
        List<Filter> filterList = new ArrayList<Filter>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILTERS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Filter filter = new Filter(Integer.parseInt(cursor.getString(0)),
                                           cursor.getString(1),
                                           cursor.getString(2),
                                           cursor.getString(3),
                                           isEnabled(Integer.parseInt(cursor.getString(4))));

                if (filter.getBackColor() == null) {filter.setBackColor(Constants.DEFAULT_BACKCOLOR);}
                if (filter.getForeColor() == null) {filter.setForeColor(Constants.DEFAULT_FORECOLOR);}
                filterList.add(filter);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return filterList;
    }

    public int getNextFilterId()
    {
        // Example: stored ids 0, 3 and 7 give MAX 7 and a result of 8, while an empty table gives
        // 0. Ids below the maximum that deleteFilter has freed are not reused.
        String selectMaxIdQuery = "SELECT MAX(id) FROM FILTERS";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor     = db.rawQuery(selectMaxIdQuery, null);
        int next_id       = 0;
        String max_id     = null;

        // MAX(id) is null when the table is empty
        if (cursor.moveToFirst()) {
            max_id = cursor.getString(0);
            if (max_id != null) {
                next_id = Integer.parseInt(max_id) + 1;
            }
        }

        cursor.close();
        return next_id;
    }

    /**
     * Returns the number of rows changed, 0 when no row has f's id; the id is only the match key
     * and is not rewritten.
     */
    public int updateFilter(Filter f) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TEXT, f.getText());
        values.put(KEY_FORE_COLOR, f.getForeColor());
        values.put(KEY_BACK_COLOR, f.getBackColor());
        values.put(KEY_ENABLED, f.getEnabled() ? 1 : 0);

        // Updating Row
        return db.update(TABLE_FILTERS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(f.getId()) });
    }

    /**
     * Only f's id is used to find the row; the other fields may differ from what is stored.
     */
    public void deleteFilter(Filter f) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FILTERS, KEY_ID + " = ?",
                new String[] {String.valueOf(f.getId()) });
        db.close();
    }

    private boolean isEnabled(Integer enabled) {
        return (enabled == 1) ? true : false;
    }
}
