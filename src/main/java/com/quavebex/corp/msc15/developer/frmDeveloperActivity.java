/*
 * Developer screen built on the shared tabbed master page. It relies on the base onCreate having
 * set up viewPager, tabLayout and infoModulo, so super must run first. It then adds the config and
 * module-sync fragments as two tabs.
 */
package com.quavebex.corp.msc15.developer;

import android.os.Bundle;

import com.quavebex.corp.msc15.developer.fragments.DevConfigFragment;
import com.quavebex.corp.msc15.developer.fragments.ModulesSyncFragment;
import com.quavebex.corp.msc15.master.adapters.TabsPagerAdapter;
import com.quavebex.corp.msc15.master.frmMasterPageTabs;

public class frmDeveloperActivity extends frmMasterPageTabs {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup pager
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(this.getSupportFragmentManager());
        pagerAdapter.addFragment(new DevConfigFragment(), "DEV CONFIG");
        pagerAdapter.addFragment(new ModulesSyncFragment(), "SINC MODULOS");
        viewPager.setAdapter(pagerAdapter);
        //Setup TabBar
        tabLayout.setupWithViewPager(viewPager);
        infoModulo.setText("Developer mode");
    }
}
