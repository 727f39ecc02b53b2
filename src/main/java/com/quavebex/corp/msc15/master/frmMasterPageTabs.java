/*
 * Activity for a tabbed master page, with a TabLayout over a ViewPager and a speed-dial button. It
 * reads idModulo and subModulo from the intent extras when extras are present, chooses a menu or
 * back toolbar from subModulo, and colors the tabs and the button with the app color. It records a
 * use of the app at onCreate, onPause and onResume. When it is the parent module, it also sets up
 * the navigation menu again on every resume.
 */
package com.quavebex.corp.msc15.master;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.corp.msc.fabspeeddial.FabSpeedDial;
import com.google.android.material.tabs.TabLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.util.MscUtils;
import com.quavebex.util.ToolbarHelper;

import corp.msc.pro.R;

@SuppressLint("Registered")
public class frmMasterPageTabs extends AppCompatActivity {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TextView infoModulo;
    public FabSpeedDial fabSpeedDial;
    public int idModulo;
    public int subModulo;
    /**
     * Set only in onCreate and read in onResume to decide whether the navigation menu is set up.
     */
    private boolean isModuloPadre = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frm_activity_master_page_tabs);

        AppComponents.dialogs.applyTheme(this);

        // Without extras, both ids stay 0, and that 0 goes to the toolbar choice and to every
        // recordAppUse call.
        if (getIntent().getExtras() != null) {
            idModulo = getIntent().getExtras().getInt("idModulo");
            subModulo = getIntent().getExtras().getInt("subModulo");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        fabSpeedDial = findViewById(R.id.fabSpeedDial);
        // The button's icon is tinted with the same app color that the tab bar uses.
        fabSpeedDial.setFabDrawableTint(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(this.getApplicationContext())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        { toolbar.setElevation(0); }
        // The parent module gets the menu toolbar; every other value, including 0, gets back
        // navigation.
        if (subModulo == ScreenId.ModuloPadre.getCode()) {
            ToolbarHelper.setupMenuToolbar(this, toolbar);
            isModuloPadre = true;
        } else {
            ToolbarHelper.setupBackToolbar(this, toolbar);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AppComponents.dialogs.setupSlideTransitions(this);

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        infoModulo = findViewById(R.id.infoModulo);

        int tabsBackgroundColor = AppComponents.dialogs.getAppColor(this.getApplicationContext());
        // The ViewPager keeps up to two pages on each side of the current page in memory.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setBackgroundColor(tabsBackgroundColor);
        tabLayout.setSelectedTabIndicatorColor(AppComponents.dialogs.parseColorSafe("#FFFFFF"));

        // Converts a 5 dp indicator height to pixels: a density of 2.0 gives 10 px, and a density
        // of 1.5 gives 7.5, which the int cast truncates to 7.
        float scale= getResources().getDisplayMetrics().density;
        tabLayout.setSelectedTabIndicatorHeight(((int)(5 * scale)));
        // The first color is for unselected tab text and the second, white, is for the selected
        // tab.
        tabLayout.setTabTextColors(
                AppComponents.dialogs.parseColorSafe("#a7c1d4"),
                AppComponents.dialogs.parseColorSafe("#ffffff"));

        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onCreate;
        MscUtils.recordAppUse(getApplicationContext(), idModulo, subModulo, action, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onPause;
        MscUtils.recordAppUse(getApplicationContext(), idModulo, subModulo, action, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onResume;
        MscUtils.recordAppUse(getApplicationContext(), idModulo, subModulo, action, event);
        if (isModuloPadre) {
            AppComponents.dialogs.setupNavigationMenu(this, idModulo);
        }
    }
}
