/*
 * Default #RRGGBB color strings; Filter and DatabaseHelper fall back on the fore and back ones.
 */
package com.dorlezo.utils.logmaster.filters;

public class Constants {
    public static final String DEFAULT_BACKCOLOR    = "#FFFFFF";
    public static final String DEFAULT_FORECOLOR    = "#000000";
    public static final String DEFAULT_SEARCH_COLOR = "#009688";
}
