/*
 * Static accessors over the app's default SharedPreferences for viewer and file-picker settings.
 * Each getter supplies its own default when a key is unset. Each setter writes through apply(),
 * which updates the in-memory values at once and saves to disk in the background, so a getter
 * called right after sees the new value. Recent entries are kept in one string joined by
 * SEPARATOR, which getRecents, addRecent and deleteRecent split and rebuild. getURI, setUri and
 * clearUri take the key from the caller, while the requested-URI methods use the fixed
 * REQUESTED_URI_STRING key.
 */
package com.dorlezo.utils.logmaster.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorlezo.utils.logmaster.filepicker.SortDialog;

import java.util.ArrayList;

public class SettingsUtils {

    /**
     * Theme values stored under THEME_KEY. SettingsDialog maps them to its three radio buttons.
     */
    public static final int THEME_AUTO =1;
    public static final int THEME_LIGHT =2;
    public static final int THEME_DARK =3;
    public static final String THEME_KEY = "theme";

    private static final String SORT_TYPE_KEY = "sort_type";
    private static final String SORT_ORDER_KEY = "order_type";
    public static final String LAST_LOCATION_KEY = "last_location";
    /**
     * Key of the single pending URI value read and written by the requested-URI methods.
     */
    public static final String REQUESTED_URI_STRING = "REQUESTED_URI";
    public static final String RECENTS_KEY = "recents";


    private static final String FONT_SIZE_KEY = "font_size";
    private static final String CASE_SENSITIVE_KEY = "case_sensitive";
    private static final String SHOW_LINE_NUMBERS_KEY = "show_line_numbers";
    private static final String SHOW_INFO_KEY = "show_info";
    private static final String SHOW_SPLIT_KEY = "show_split";


    /**
     * Joins recent entries in one stored string. split treats it as a regular expression, but it
     * has no special characters, so it matches literally. An entry that itself contains this text
     * would be read back as several entries.
     */
    public static final String SEPARATOR = "_SEPARATOR_";

    public static int getTheme(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns THEME_AUTO when no theme was ever saved.
        return prefs.getInt(THEME_KEY, THEME_AUTO);
    }

    public static void setTheme(Context context, int theme){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(THEME_KEY, theme);
        editor.apply();
    }

    /**
     * Sort type and sort order default to by name and ascending when unset.
     */
    public static int getSortType(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SORT_TYPE_KEY, SortDialog.SORT_BY_NAME);
    }

    public static void setSortType(Context context, int type){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SORT_TYPE_KEY, type);
        editor.apply();
    }

    public static int getSortOrder(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SORT_ORDER_KEY, SortDialog.ORDER_ASCENDING);
    }

    public static void setSortOrder(Context context, int order){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SORT_ORDER_KEY, order);
        editor.apply();
    }

    public static String getLastLocation(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no location has been saved.
        return prefs.getString(LAST_LOCATION_KEY,null);
    }

    public static void setLastLocation(Context context, String location){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_LOCATION_KEY, location);
        editor.apply();
    }

    public static int getFontSize(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 12 when unset. Any stored int is returned as it is.
        return prefs.getInt(FONT_SIZE_KEY, 12);
    }

    public static void setFontSize(Context context, int fontSize){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(FONT_SIZE_KEY, fontSize);
        editor.apply();
    }

    public static boolean getCaseSensitive(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Searches are case-insensitive until this is set. Line numbers, info and split all
        // default to true.
        return prefs.getBoolean(CASE_SENSITIVE_KEY, false);
    }

    public static void setCaseSensitive(Context context, boolean isSensitive) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CASE_SENSITIVE_KEY, isSensitive);
        editor.apply();
    }

    public static boolean getShowLineNumbers(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHOW_LINE_NUMBERS_KEY, true);
    }

    public static void setShowLineNumbers(Context context, boolean showLineNumbers) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_LINE_NUMBERS_KEY, showLineNumbers);
        editor.apply();
    }


    public static boolean getShowInfo(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHOW_INFO_KEY, true);
    }

    public static void setShowInfo(Context context, boolean showInfo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_INFO_KEY, showInfo);
        editor.apply();
    }


    public static boolean getShowSplit(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHOW_SPLIT_KEY, true);
    }

    public static void setShowSplit(Context context, boolean showSplit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_SPLIT_KEY, showSplit);
        editor.apply();
    }

    /**
     * The key is chosen by the caller and shares one preferences file with the fixed keys above,
     * so it must not equal any of them.
     */
    public static String getURI(Context context, String type){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(type, null);
    }

    public static void setUri(Context context, String type, String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(type, value);
        editor.apply();
    }

    public static void clearUri(Context context, String type){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // After removal, getURI returns null for this key again.
        editor.remove(type);
        editor.apply();
    }

    public static String getRequestedURI(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(REQUESTED_URI_STRING, null);
    }

    public static void setRequestedUri(Context context, String type){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REQUESTED_URI_STRING, type);
        editor.apply();
    }

    public static void clearRequestedUri(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(REQUESTED_URI_STRING);
        editor.apply();
    }


    /**
     * Returns entries in insertion order, oldest first, skipping empty pieces. For example,
     * "a_SEPARATOR_b" gives [a, b]. "_SEPARATOR_a" splits into ["", a] and yields [a]. An unset or
     * empty string yields [].
     */
    public static ArrayList<String> getRecents(Context context){
        ArrayList<String> recents = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String recentString = prefs.getString(RECENTS_KEY, null);
        if(recentString != null){
            String[] split = recentString.split(SEPARATOR);
            if(split != null && split.length != 0){
                for(String str : split){
                    if(str != null && !str.isEmpty()){
                        recents.add(str);
                    }
                }
            }
        }
        return recents;
    }

    /**
     * Appends value at the end unless it is already a whole entry. The first value is stored
     * alone, with no separator. For example, stored "a" plus "b" becomes "a_SEPARATOR_b", and
     * adding "a" again leaves it unchanged. The string is written back in every case.
     */
    public static void addRecent(Context context, String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String recents = prefs.getString(RECENTS_KEY, null);
        if(recents != null){
            // compare whole entries, not substrings of the stored list
            if(!getRecents(context).contains(value)){
                // If the stored string is empty, the result starts with SEPARATOR. getRecents
                // drops the resulting empty piece.
                recents = recents.concat(SEPARATOR).concat(value);
            }
        }else{
            recents = value;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(RECENTS_KEY, recents);
        editor.apply();
    }


    /**
     * Drops every entry equal to value, along with empty pieces, and writes the remaining entries
     * back in their original order.
     */
    public static void deleteRecent(Context context, String value){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String recents = prefs.getString(RECENTS_KEY, null);

        StringBuilder builder = new StringBuilder();

        if(recents != null){
            String[] split = recents.split(SEPARATOR);
            if(split != null && split.length !=0){
                for(String str : split){
                    if(str != null && !str.isEmpty() && !str.equals(value)){
                        // Each kept entry gets a trailing separator, and the last one is trimmed
                        // below. For example, deleting b from a, b, c builds
                        // "a_SEPARATOR_c_SEPARATOR_" and then stores "a_SEPARATOR_c".
                        builder.append(str).append(SEPARATOR);
                    }
                }
            }
        }

        String string = builder.toString();
        if(string.endsWith(SEPARATOR)){
            string = string.substring(0,string.length() - SEPARATOR.length());
        }

        SharedPreferences.Editor editor = prefs.edit();
        // When nothing is left, or nothing was stored, an empty string is written rather than
        // removing the key. getRecents reads that as an empty list.
        editor.putString(RECENTS_KEY, string);
        editor.apply();
    }
}
