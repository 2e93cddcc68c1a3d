/*
 * Runs the place editor with skipAppInitialization set to true before the inherited onCreate runs.
 */
package com.renbezo.place;

import android.os.Bundle;

/**
 * Entry point for the user adding a new place
 */
public class PlaceAddActivity extends PlaceEditActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        skipAppInitialization = true;
        super.onCreate(savedInstanceState);
    }

}
