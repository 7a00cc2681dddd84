/*
 * Declares an activity that adds no behavior to the base Activity class.
 */
package com.galvolin.ui;

import android.app.Activity;

public class TouristsBindGuideActivity extends Activity {
}
