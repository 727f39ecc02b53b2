/*
 * Rebuilds the activity's scanner for the type in a selected tab's tag, which must be a String;
 * unselect and reselect do nothing.
 */
package com.quavebex.barscanner

import com.google.android.material.tabs.TabLayout

class TabSelectionListener(private val activity: BarScannerActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        BarScannerActivity.setupScannerFor(activity, tab.tag as String)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

}
