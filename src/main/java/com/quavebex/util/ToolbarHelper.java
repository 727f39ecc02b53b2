/*
 * Sets up an activity's Toolbar as its action bar, with an empty title and a navigation icon
 * tinted with R.color.blanco. There are three variants: a back arrow that goes back, a menu icon
 * that opens the navigation drawer, and a back arrow that calls a SelectionListener. The passed
 * context must be an AppCompatActivity, since each method casts it.
 */
package com.quavebex.util;

import timber.log.Timber;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quavebex.corp.msc15.master.callback.SelectionListener;

import corp.msc.pro.R;

public class ToolbarHelper {
    public static void setupBackToolbar(Context context, Toolbar toolbar) {
        toolbar.setTitle("");
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        // If the vector cannot be loaded, create returns null and the toolbar is left with no
        // navigation icon.
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_arrow_back_black_24dp, context.getTheme());
        if (vectorDrawable != null)
            vectorDrawable.setTint(ResourcesCompat.getColor(context.getResources(), R.color.blanco, context.getTheme()));
        toolbar.setNavigationIcon(vectorDrawable);
        // After going back, the slide_in_down and slide_out_down animations replace the default
        // transition.
        toolbar.setNavigationOnClickListener(view -> {
            ((AppCompatActivity) context).onBackPressed();
            ((AppCompatActivity) context).overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        });
        // Locks the drawer closed so it cannot be swiped open on a back screen. In a layout
        // without drawer_layout the lookup gives null, and the resulting exception is only logged.
        try {
            DrawerLayout drawer = ((AppCompatActivity) context).findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
    
    public static void setupMenuToolbar(Context context, Toolbar toolbar) {
        toolbar.setTitle("");
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_menu_black_24dp, context.getTheme());
        if (vectorDrawable != null)
            vectorDrawable.setTint(ResourcesCompat.getColor(context.getResources(), R.color.blanco, context.getTheme()));
        toolbar.setNavigationIcon(vectorDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The drawer is looked up at click time, so it opens only if drawer_layout
                    // exists when the icon is tapped; failures are only logged.
                    DrawerLayout drawer = ((AppCompatActivity) context).findViewById(R.id.drawer_layout);
                    drawer.openDrawer(Gravity.LEFT);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
    }
    
    public static void setupBackToolbarWithCallback(Context context, Toolbar toolbar, SelectionListener callback) {
        toolbar.setTitle("");
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_arrow_back_black_24dp, context.getTheme());
        if (vectorDrawable != null)
            vectorDrawable.setTint(ResourcesCompat.getColor(context.getResources(), R.color.blanco, context.getTheme()));
        toolbar.setNavigationIcon(vectorDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back action is left wholly to the callback, which gets a null selection;
                // unlike setupBackToolbar, this variant does not lock the drawer.
                callback.onSelect(null);
            }
        });
    }
}
