/*
 * Holds shared constants: unit conversion factors, intent extra keys, paging and search limits,
 * filter, sort, profile and review codes, action and mark strings, an HTTP status and external
 * service names.
 */
package com.renbezo.util;

public class Constants {
    /**
     * Multiply meters by this to get miles, e.g. 1000 m × 0.000621371192 ≈ 0.621 mi.
     */
    public static final double MI_PER_METER = 0.000621371192;
    /**
     * Multiply miles by this to get kilometres, e.g. 10 mi ≈ 16.09 km.
     */
    public static final double KM_PER_MILE = 1.609344;
    public static final double FT_PER_MILE = 5280;


	public static final String EXTRA_PERSON_ID = "person-id";
	public static final String EXTRA_PLACE_ID = "place-id";

	public static final String EXTRA_PERSON = "person";
	public static final String EXTRA_PLACE = "place";
    public static final String EXTRA_DISH = "dish";
    
	public static final String EXTRA_FORWARDING_INTENT = "forward-intent";
	
	public static final String EXTRA_CURRENT_LOCATION = "current-location";

	public static final int PER_PAGE_FIND_SIGHTINGS    = 10;

	public static final int SEARCH_RADIUS_MAX = 50000;

	public static final int PAGING_VIEW_TAG = 0xdeadbeef;
	
	public static final float ROTATE_ANGLE_CCW = -5.0f;
	public static final float ROTATE_ANGLE = 5.0f;
	

    /**
     * Sort, area and following codes each start at 1 and overlap in value, so a code means
     * something only together with the filter kind it belongs to.
     */
    public static final int FSFilterSortNearest     = 1;
    public static final int FSFilterSortLatest  = 2;
    public static final int FSFilterSortBest       = 3;

    public static final int FSFilterAreaMap = 1;
    public static final int FSFilterAreaAnywhere = 2;

    /**
     * The following codes are not in declaration order: people is 1, places 2 and food 3.
     */
    public static final int FSFilterFollowingFood    = 3;
    public static final int FSFilterFollowingPeople  = 1;
    public static final int FSFilterFollowingPlaces  = 2;

    /**
     * Result filters use 101 to 107, a range apart from the 1-to-3 codes above, though they are
     * declared out of numeric order.
     */
    public static final int FSFilterResultsAll = 101;
    public static final int FSFilterResultsFollowing = 103;
    public static final int FSFilterResultsDeals = 105;
    public static final int FSFilterResultsWanted = 102;
    public static final int FSFilterResultsGuides = 104;
    public static final int FSFilterResultsMe = 106;
    public static final int FSFilterResultsSpotted = 107;

    /**
     * Profile list codes are indexes from 0, listed in order.
     */
    public static final int FSProfileListAchievements = 0;
    public static final int FSProfileListSpotted = 1;
    public static final int FSProfileListWanted = 2;
    public static final int FSProfileListGuides = 3;
    public static final int FSProfileListFollowing = 4;
    public static final int FSProfileListFollowingFeed = 5;

    /**
     * Review kinds and flag reasons both use 0 to 4, so a value is read against its own group.
     */
    public static final int FSReviewWant = 0;
    public static final int FSReviewTry = 1;
    public static final int FSReviewNom = 2;
    public static final int FSReviewGreatShot = 3;
    public static final int FSReviewGreatFind = 4;

    public static final int FSReviewFlagInappropriate = 0;
    public static final int FSReviewFlagWrongLocation = 1;
    public static final int FSReviewFlagPlaceClosed = 2;
    public static final int FSReviewFlagCopyright = 3;
    public static final int FSReviewFlagOther = 4;

    public static final int FSGuideFilterFeatured = 1;
    public static final int FSGuideFilterFollowing = 2;
    public static final int FSGuideFilterAll = 3;


    /**
     * The past-tense action strings, the present forms and the MARK values are separate groups;
     * some values repeat across groups, such as "tried" and "loved".
     */
    public static final String ACTION_NOMMED   = "nommed";
    public static final String ACTION_TRIED    = "tried";
    public static final String ACTION_LOVED    = "loved";
    public static final String ACTION_WANTED   = "wanted";
    public static final String ACTION_SPOTTED  = "spotted";

    public static final String ACTION_LOVES     = "loves";
    public static final String ACTION_WANT      = "wants";

    public static final String MARK_WANT  = "want";
    public static final String MARK_TRIED = "tried";
    public static final String MARK_LOVED  = "loved";



	public static final int ERROR_STATUS_UNAUTHORIZED = 403;
	
	/* Services */
	public static final String TWITTER = "twitter";
	/**
	 * These strings serve as the connect parameter values in SpotShareFragment's settings URL.
	 */
	public static final String FACEBOOK = "facebook";
	public static final String FOURSQUARE = "foursquare";
	public static final String FLICKR = "flickr";
}
