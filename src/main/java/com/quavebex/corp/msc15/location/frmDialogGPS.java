/*
 * Shows a full-screen prompt while GPS is required but switched off. Its button opens the system
 * location settings, and returning to the prompt re-checks the schedule and the GPS state. While
 * checkSchedule passes and GPS stays off, onKeyDown swallows the first back press with a toast and
 * onResume keeps the screen up. A "closeActivity" broadcast whose "kill" extra is 1 closes it from
 * elsewhere.
 */
package com.quavebex.corp.msc15.location;

import timber.log.Timber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.frmPrincipal;

import corp.msc.pro.R;

public class frmDialogGPS extends Activity {
	ImageView imageView;
    BroadcastReceiver closeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmDialogGPS.onCreate(Bundle savedInstanceState)";
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmdialoggps);
		appPedidos mAplicacion = (appPedidos) this.getApplication();
		Button btnOpcion= (Button) findViewById(R.id.btnAplicar);
		TextView textMessage = (TextView) findViewById(R.id.txtMensaje);
		textMessage.setTextColor(AppComponents.dialogs.getAppColor(this));
		btnOpcion.setBackgroundColor(AppComponents.dialogs.getAppColor(this));
		imageView = (ImageView) findViewById(R.id.imageView2);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.compania));
		btnOpcion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

        // Registered here and unregistered in onDestroy, so it lives only as long as this
        // activity. Any kill value other than 1 leaves the screen open.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                int kill = extras.getInt("kill");

                if(kill == 1){
                    finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("closeActivity");
        registerReceiver(closeReceiver, filter);
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
        Timber.d("onDestroy", new Object[0]);
        try{
            unregisterReceiver(closeReceiver);
        } catch (Exception e){
            Timber.e(e);
        }

    }

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes the screen when checkSchedule fails or GPS is already on. The back key is
		// intercepted only while neither of these holds.
		if(!AppComponents.dialogs.checkSchedule(this.getApplicationContext(), true)){
			this.finish();
		}
		else if(AppComponents.network.isGpsEnabled(getApplicationContext())){
			this.finish();
		} else {
			// Only the first back press event is consumed. Key repeats and other keys go to the
			// default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				Toast.makeText(this, "Activar el Gps",Toast.LENGTH_LONG).show();
				return true;
			} else {
				return  super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Stay on this screen while the GPS is required and still disabled
			if (AppComponents.dialogs.checkSchedule(this.getApplicationContext(), true) && !AppComponents.network.isGpsEnabled(this.getApplicationContext())) {
				return;
			}
			// Finishing a task root would end the task, so in that case frmPrincipal is started on
			// top, and this activity is not finished in that branch.
			if(this.isTaskRoot()){
				Intent myIntent = new Intent(this, frmPrincipal.class);
				startActivity(myIntent);
			}
			else{
				this.finish();
			}
		}
		catch (Exception e){
            Timber.e(e);
		}
	}
}
