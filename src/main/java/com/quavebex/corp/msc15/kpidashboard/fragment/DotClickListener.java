/*
 * Handles a tap on one page-indicator dot of MenuDashboardFragment by reading the fragment's
 * package-visible dots, dotCount and viewPager directly: it marks the tapped dot selected, moves
 * the pager to that page and marks every other dot unselected.
 */
package com.quavebex.corp.msc15.kpidashboard.fragment;

import android.view.View;

import corp.msc.pro.R;

class DotClickListener implements View.OnClickListener {
    /**
     * Index of both the dot and the pager page this listener stands for.
     */
    final int position;
    final com.quavebex.corp.msc15.kpidashboard.fragment.MenuDashboardFragment fragment;

    DotClickListener(final com.quavebex.corp.msc15.kpidashboard.fragment.MenuDashboardFragment fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        this.fragment.dots[this.position].setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.selecteditem_dot));
        this.fragment.viewPager.setCurrentItem(this.position);
        for (int i = 0; i < this.fragment.dotCount; ++i) {
            if (i != this.position) {
                this.fragment.dots[i].setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.nonselecteditem_dot));
            }
        }
    }
}
