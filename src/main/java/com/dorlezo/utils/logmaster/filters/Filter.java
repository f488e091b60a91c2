/*
 * Plain data for one filter: an id, its text, foreground and background colors as color strings,
 * and an enabled flag; DatabaseHelper stores it as a table row and FiltersAdapter draws it.
 */
package com.dorlezo.utils.logmaster.filters;

public class Filter {

    private Integer mId;
    private String mText;
    private String mForeColor;
    private String mBackColor;
    private boolean mEnabled;

    /**
     * Defaults: id 0, placeholder text, the Constants colors, and enabled. Id 0 is also what
     * getNextFilterId returns, but only for an empty table.
     */
    public Filter()
    {
        this.mId = 0;
        this.mText = "New Filter";
        this.mForeColor = Constants.DEFAULT_FORECOLOR;
        this.mBackColor = Constants.DEFAULT_BACKCOLOR;
        this.mEnabled = true;
    }

    public Filter(Integer id, String text, String fore, String back, boolean enabled)
    {
        mId = id;
        mText = text;
        mForeColor = fore;
        mBackColor = back;
        mEnabled = enabled;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public Integer getId() {
        return mId;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setForeColor(String color) {
        mForeColor = color;
    }

    public String getForeColor() {
        return mForeColor;
    }

    public void setBackColor(String color) {
        mBackColor = color;
    }

    public String getBackColor() {
        return mBackColor;
    }

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setEnabled(Boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getEnabled(){
        return mEnabled;
    }

    @Override
    public String toString() {
        return "___ Filter ___ \nId : " + mId +
               "\nText : " + mText +
               "\nForecolor : " + mForeColor +
               "\nBackcolor : " + mBackColor +
               "\nEnabled : " + mEnabled;
    }
}
