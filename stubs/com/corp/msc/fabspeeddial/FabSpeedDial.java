package com.corp.msc.fabspeeddial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenu;

/**
 * Stands in for the fab-speed-dial library's FabSpeedDial (io.github.yavski:fab-speed-dial, here an
 * AndroidX fork under com.corp.msc.fabspeeddial), which no package registry serves. A floating action
 * button that, when tapped, asks its {@link MenuListenerAdapter} to fill a menu and shows each visible
 * item as a mini FAB with its title beside it, stacked above the main button. The fork takes the
 * mini FAB and title colours as arrays of colour values, one per item in menu order.
 */
public class FabSpeedDial extends LinearLayout {

    private final FloatingActionButton mainFab;
    private final LinearLayout itemsLayout;
    private MenuListenerAdapter menuListener;
    private int[] miniFabBackgroundColors;
    private int[] miniFabTitleTextColors;
    private boolean menuOpen;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setGravity(Gravity.END);
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mainFab = new FloatingActionButton(context);
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fabParams.gravity = Gravity.END;
        addView(mainFab, fabParams);
        mainFab.setOnClickListener(v -> {
            if (menuOpen) closeMenu();
            else openMenu();
        });
    }

    public void setFabDrawableTint(ColorStateList tint) {
        mainFab.setBackgroundTintList(tint);
    }

    public void setMiniFabBackgroundTintList(int[] colors) {
        miniFabBackgroundColors = colors;
    }

    public void setMiniFabTitleTextColorArray(int[] colors) {
        miniFabTitleTextColors = colors;
    }

    public void setMenuListener(MenuListenerAdapter listener) {
        menuListener = listener;
    }

    @SuppressLint("RestrictedApi")
    public void openMenu() {
        if (menuOpen) return;
        NavigationMenu menu = new NavigationMenu(getContext());
        if (menuListener != null && !menuListener.onPrepareMenu(menu)) return;
        itemsLayout.removeAllViews();
        int index = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            itemsLayout.addView(createItemRow(item, index++));
        }
        mainFab.setRotation(45f);
        menuOpen = true;
    }

    public void closeMenu() {
        if (!menuOpen) return;
        itemsLayout.removeAllViews();
        mainFab.setRotation(0f);
        menuOpen = false;
        if (menuListener != null) menuListener.onMenuClosed();
    }

    private View createItemRow(final MenuItem item, int index) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        TextView title = new TextView(context);
        title.setText(item.getTitle());
        if (miniFabTitleTextColors != null && index < miniFabTitleTextColors.length)
            title.setTextColor(miniFabTitleTextColors[index]);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad / 2, pad, pad / 2);
        row.addView(title);

        FloatingActionButton miniFab = new FloatingActionButton(context);
        miniFab.setSize(FloatingActionButton.SIZE_MINI);
        if (item.getIcon() != null) miniFab.setImageDrawable(item.getIcon());
        if (miniFabBackgroundColors != null && index < miniFabBackgroundColors.length)
            miniFab.setBackgroundTintList(ColorStateList.valueOf(miniFabBackgroundColors[index]));
        LayoutParams miniParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        miniParams.setMargins(pad, pad / 2, pad, pad / 2);
        row.addView(miniFab, miniParams);

        OnClickListener select = v -> {
            closeMenu();
            if (menuListener != null) menuListener.onMenuItemSelected(item);
        };
        row.setOnClickListener(select);
        miniFab.setOnClickListener(select);
        return row;
    }
}
