/*
 * Inflates the bottom navigation bar and lets a MenuBuilder fill its lvMenuPie container with the
 * menu for the CheckIn section. The builder is kept in a field so that onDestroyView can call
 * unregisterReceiver2 on the same instance once the view is torn down.
 */
package com.quavebex.corp.msc15.checkInOut.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.msc15.modulemenu.MenuBuilder;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

public class CheckInMenuFragment extends Fragment {

    private MenuBuilder menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bottom_navigation_bar, container, false);
        LinearLayout layoutLV = rootView.findViewById(R.id.lvMenuPie);
        // Only the context, the section and the footer layout are supplied, and every other
        // argument is null.
        menu = new MenuBuilder(
                container.getContext(), Section.CheckIn, null, null,
                null, null, null,
                null, null, layoutLV,
                null, null, null,
                null, null
        );
        // setup runs before initMenu, and the menu is built in that order on every view creation.
        menu.setup();
        menu.initMenu();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        menu.unregisterReceiver2();
    }
}
