// Stands in for the repackaged fab-speed-dial library (io.github.yavski.fabspeeddial.FabSpeedDial
// with the app fork's tint setters; not served by any registry): a floating action button that
// opens a column of mini buttons, one per visible item of the menu its MenuListener prepares, each
// with its title beside it.
package com.corp.msc.fabspeeddial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenu;

public class FabSpeedDial extends LinearLayout {

    /**
     * onPrepareMenu fills the menu each time it opens (false keeps it closed),
     * onMenuItemSelected gets the tapped item, onMenuClosed follows every close.
     */
    public interface MenuListener {
        boolean onPrepareMenu(NavigationMenu navigationMenu);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onMenuClosed();
    }

    private final LinearLayout menuItemsLayout;
    private final FloatingActionButton fab;
    private MenuListener menuListener;
    private int[] miniFabBackgroundTintList;
    private int[] miniFabTitleTextColorArray;
    private boolean menuOpen = false;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);

        menuItemsLayout = new LinearLayout(context);
        menuItemsLayout.setOrientation(VERTICAL);
        menuItemsLayout.setGravity(Gravity.END);
        menuItemsLayout.setVisibility(GONE);
        addView(menuItemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        fab = new FloatingActionButton(context);
        fab.setImageResource(android.R.drawable.ic_input_add);
        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fabParams.gravity = Gravity.END;
        addView(fab, fabParams);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuOpen) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        });
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Tints the main button's icon.
     */
    public void setFabDrawableTint(ColorStateList tint) {
        fab.setImageTintList(tint);
    }

    /**
     * Background colours of the mini buttons, by position in the menu.
     */
    public void setMiniFabBackgroundTintList(int[] colors) {
        this.miniFabBackgroundTintList = colors;
    }

    /**
     * Title text colours of the mini buttons, by position in the menu.
     */
    public void setMiniFabTitleTextColorArray(int[] colors) {
        this.miniFabTitleTextColorArray = colors;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    @SuppressLint("RestrictedApi")
    public void openMenu() {
        if (menuOpen) {
            return;
        }
        NavigationMenu menu = new NavigationMenu(getContext());
        if (menuListener != null && !menuListener.onPrepareMenu(menu)) {
            return;
        }
        menuItemsLayout.removeAllViews();
        int position = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                menuItemsLayout.addView(createItemView(item, position++));
            }
        }
        menuItemsLayout.setVisibility(VISIBLE);
        menuOpen = true;
    }

    public void closeMenu() {
        if (!menuOpen) {
            return;
        }
        menuOpen = false;
        menuItemsLayout.setVisibility(GONE);
        menuItemsLayout.removeAllViews();
        if (menuListener != null) {
            menuListener.onMenuClosed();
        }
    }

    private View createItemView(final MenuItem item, int position) {
        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setPadding(0, 0, 0, padding);

        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setPadding(padding, padding / 2, padding, padding / 2);
        title.setBackgroundColor(0xFFFFFFFF);
        if (miniFabTitleTextColorArray != null && position < miniFabTitleTextColorArray.length) {
            title.setTextColor(miniFabTitleTextColorArray[position]);
        }
        row.addView(title);

        FloatingActionButton miniFab = new FloatingActionButton(context);
        miniFab.setSize(FloatingActionButton.SIZE_MINI);
        if (item.getIcon() != null) {
            miniFab.setImageDrawable(item.getIcon());
        }
        if (miniFabBackgroundTintList != null && position < miniFabBackgroundTintList.length) {
            miniFab.setBackgroundTintList(ColorStateList.valueOf(miniFabBackgroundTintList[position]));
        }
        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fabParams.leftMargin = padding;
        row.addView(miniFab, fabParams);

        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onMenuItemSelected(item);
                }
                closeMenu();
            }
        };
        title.setOnClickListener(onClick);
        miniFab.setOnClickListener(onClick);
        return row;
    }
}
