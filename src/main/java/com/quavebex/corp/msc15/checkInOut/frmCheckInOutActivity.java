/*
 * Check-in/out screen built on frmMasterPage. It hides the page's activity name card and add
 * button, inflates its own layout into the content area, and hosts a bottom menu fragment and a
 * content fragment. On a fresh start it shows CheckInListFragment, and when the launching intent
 * carries "tipo_checkIn" it pushes a route or activity history fragment on top with
 * "agregarRegistro" set. Activity results are forwarded to the tracked fragment. Each resume runs
 * a background schedule check that shows or hides the no-working-schedule notice.
 */
package com.quavebex.corp.msc15.checkInOut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.checkInOut.history.ActivityHistoryFragment;
import com.quavebex.corp.msc15.checkInOut.history.CheckInListFragment;
import com.quavebex.corp.msc15.checkInOut.history.CheckInMenuFragment;
import com.quavebex.corp.msc15.checkInOut.history.RouteHistoryFragment;
import com.quavebex.corp.msc15.master.frmMasterPage;

import corp.msc.pro.R;

public class frmCheckInOutActivity extends frmMasterPage {

    /**
     * Set only for fragments pushed with replace false, or re-read from the container after
     * recreation. The base list fragment is never tracked, so results reach only a pushed
     * fragment.
     */
    private Fragment currentFragment = null;

    RelativeLayout noScheduleLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nombreActividadCard.setVisibility(View.GONE);
        // The module's "+" buttons are in its lists; the page's own add button has no use here.
        findViewById(R.id.llAgregar).setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.frm_activity_check_in_out, contenidoLayout);

        noScheduleLayout = findViewById(R.id.rlNoWorkingSchedule);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // After recreation the fragment manager restores its fragments itself, so adding them
        // again only on a fresh start avoids duplicates.
        if (savedInstanceState == null) {
            FragmentTransaction menuTransaction = fragmentManager.beginTransaction();
            CheckInMenuFragment checkInMenuFragment = new CheckInMenuFragment();
            menuTransaction.replace(R.id.bottomNavigationLayout,checkInMenuFragment,null);
            menuTransaction.commit();
        }
        Fragment fragment;

        fragment = new CheckInListFragment();
        if (savedInstanceState == null) {
            showFragment(fragment,true);
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            currentFragment = fragmentManager.findFragmentById(R.id.contenidoCheckInOut);
        }

        Intent i = getIntent();
        // The savedInstanceState check keeps recreation, such as rotation, from pushing a second
        // history fragment.
        if (i != null && savedInstanceState == null) {
            String data = i.getStringExtra("tipo_checkIn");
            if (!TextUtils.isEmpty(data)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("agregarRegistro",true);
                // The exact value "CheckInRecorrido" selects the route history. Any other
                // non-empty value selects the activity history.
                if (data.equals("CheckInRecorrido")) {
                    fragment = new RouteHistoryFragment();
                } else {
                    fragment = new ActivityHistoryFragment();
                }

                fragment.setArguments(bundle);
                // Committed after the list fragment, so pressing back pops to the list.
                showFragment(fragment,false);
            }
        }
        AppComponents.dialogs.applyTheme((Activity) this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void showFragment(Fragment fragment, boolean replace) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // With replace true the container content is swapped with no back-stack entry. With false
        // the fragment is tracked, animated and added to the back stack, and the exit animations
        // are 0.
        if (!replace) {
            currentFragment = fragment;
            transaction.setCustomAnimations(R.anim.enter_from_right, 0, R.anim.enter_from_left, 0);
            transaction.addToBackStack((String) null);
        }
        transaction.replace(R.id.contenidoCheckInOut, fragment, null);
        transaction.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The schedule is checked again every time the screen returns to the foreground.
        new WorkingScheduleTask().execute();
    }

    // Yields 1 when the no-working-schedule notice has to be shown.
    @SuppressLint("StaticFieldLeak")
    private class WorkingScheduleTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            boolean dateActivated = AppComponents.dialogs.checkSchedule(getApplicationContext(), false);

            int activated = 0;

            // A false from the schedule check gives 1, which shows the notice; true gives 0, which
            // hides it.
            if (!dateActivated) {
                activated =  1;
            }

            try {
                // The result is delayed by 100 ms. If interrupted, the interrupt flag is restored
                // and the computed value is returned at once.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return activated;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer state) {
            // Unboxes the task's result, which doInBackground always sets to 0 or 1.
            if (state == 1) {
                noScheduleLayout.setVisibility(View.VISIBLE);
            } else {
                noScheduleLayout.setVisibility(View.GONE);
            }
        }
    }

}
