package com.renbezo.model;

import com.renbezo.util.Constants;
import com.renbezo.util.Macros;

/**
 * The browse filter, shared by the whole app and kept in the defaults: a sort (1 nearest,
 * 2 latest, 3 best), an area (1 within the map, 2 anywhere) and a results filter (101 all,
 * 102 wanted, 103 following, 104 guides, 105 deals, 106 me, 107 spotted), as in util/Constants.
 */
public class Filter {

    static final String KEY_SORT = "FSFilterSort";
    static final String KEY_AREA = "FSFilterArea";
    static final String KEY_RESULTS = "FSFilterResults";

    static final int SORT_NEAREST = 1, SORT_LATEST = 2, SORT_BEST = 3;
    static final int AREA_MAP = 1, AREA_ANYWHERE = 2;
    static final int RESULTS_ALL = 101;

    static final int DEFAULT_SORT = SORT_BEST;
    static final int DEFAULT_AREA = AREA_ANYWHERE;
    static final int DEFAULT_RESULTS = RESULTS_ALL;

    static int sort = DEFAULT_SORT;
    static int area = DEFAULT_AREA;
    static int results = DEFAULT_RESULTS;

    /**
     * First run: the defaults (best, anywhere, all), stored.
     */
    public static void initDefaultFilters() {
        setFilterSort(DEFAULT_SORT);
        setArea(DEFAULT_AREA);
        setFilterResults(DEFAULT_RESULTS);
    }

    /**
     * Later starts: the stored filter; a value never stored takes its default.
     */
    public static void initStartupFilters() {
        sort = stored(KEY_SORT, DEFAULT_SORT);
        area = stored(KEY_AREA, DEFAULT_AREA);
        results = stored(KEY_RESULTS, DEFAULT_RESULTS);
    }

    static int stored(String key, int def) {
        int value = Macros.FS_DEFAULT_GET_INT(key);
        return (value != 0) ? value : def;
    }

    /* Sort */

    public static int filterSort() {
        return sort;
    }

    public static void setFilterSort(int value) {
        sort = value;
        Macros.FS_DEFAULT_SET_INT(KEY_SORT, value);
    }

    public static void setNearest() {
        setFilterSort(SORT_NEAREST);
    }

    public static void setBest() {
        setFilterSort(SORT_BEST);
    }

    /**
     * The API's "sort" value: nearest, latest or best.
     */
    public static String filterSortString() {
        switch (sort) {
            case SORT_NEAREST:
                return "nearest";
            case SORT_LATEST:
                return "latest";
            case SORT_BEST:
                return "best";
            default:
                return null;
        }
    }

    /* Area */

    static void setArea(int value) {
        area = value;
        Macros.FS_DEFAULT_SET_INT(KEY_AREA, value);
    }

    public static void setWithinMap() {
        setArea(AREA_MAP);
    }

    public static void setAnywhere() {
        setArea(AREA_ANYWHERE);
    }

    public static boolean areaIsWithinMap() {
        return area == AREA_MAP;
    }

    public static boolean areaIsAnywhere() {
        return area != AREA_MAP;
    }

    /* Results */

    public static int filterResults() {
        return results;
    }

    public static void setFilterResults(int value) {
        results = value;
        Macros.FS_DEFAULT_SET_INT(KEY_RESULTS, value);
    }

    /**
     * The API's "filter" value: all, wanted, following, guides, deals, me or spotted.
     */
    public static String filterResultsString() {
        switch (results) {
            case Constants.FSFilterResultsAll:
                return "all";
            case Constants.FSFilterResultsWanted:
                return "wanted";
            case Constants.FSFilterResultsFollowing:
                return "following";
            case Constants.FSFilterResultsGuides:
                return "guides";
            case Constants.FSFilterResultsDeals:
                return "deals";
            case Constants.FSFilterResultsMe:
                return "me";
            case Constants.FSFilterResultsSpotted:
                return "spotted";
            default:
                return null;
        }
    }
}
