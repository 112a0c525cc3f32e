/*
 * Static helpers that wrap API 34 platform calls. Three of them override the open transition of a
 * given activity with zero enter and exit animation resources. The fourth sets handwriting bounds
 * offsets on a SearchBar.
 */
package com.garrobex.enterprise.bscp;

import android.app.Activity;

import com.garrobex.enterprise.p2e.SelectKeyAliasManagerActivity;
import com.google.android.material.search.SearchBar;

/**
 * overrideActivityTransition needs API 34; callers check SDK_INT before calling these.
 */
public abstract class TransitionUtils {
  public static void setSearchBarHandwritingOffsets(SearchBar searchBar, float left, float right) {
    // Only the left and right bounds are extended; the top and bottom offsets stay at 0.
    searchBar.setHandwritingBoundsOffsets(left, 0.0F, right, 0.0F);
  }

  public static void applySelectKeyAliasTransition(SelectKeyAliasManagerActivity activity) {
    activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0, 1);
  }

  public static void applyMainTransition(InteractiveMainActivity activity) {
    activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0, 0);
  }

  public static void applyBscpTransition(BscpActivity activity) {
    activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0, 0);
  }
}
