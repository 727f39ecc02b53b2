/*
 * Shows the message passed in the "msg" extra with two buttons, both tinted with the app colour.
 * One button only closes this screen. The other starts frmSplash in a new task and then finishes
 * this screen, so the app runs again from its start screen.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import corp.msc.pro.R;

public class frmDialogIMEI extends Activity {

	ImageView imgCompaniaLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appPedidos.currentMethod = "frmDialogIMEI.onCreate(Bundle savedInstanceState)";
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmdialogimei);
		appPedidos app = (appPedidos) getApplication();
		Button btnIntentar = (Button) findViewById(R.id.btnIntentar);
		Button btnAplicar = (Button) findViewById(R.id.btnAplicar);
		TextView tvMensaje = (TextView) findViewById(R.id.txtMensaje);
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		// The caller must start this screen with extras. The "msg" string is shown exactly as
		// given.
		tvMensaje.setText(b.getString("msg"));
		btnIntentar.setBackgroundColor(AppComponents.dialogs.getAppColor(this));
		btnAplicar.setBackgroundColor(AppComponents.dialogs.getAppColor(this));
		imgCompaniaLogo = ((ImageView) findViewById(R.id.imageView2));
		imgCompaniaLogo.setImageDrawable(getResources().getDrawable(R.drawable.compania));
		btnAplicar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		
		// Restarts the application from the splash screen
		btnIntentar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), frmSplash.class);
				// The splash screen starts in a new task, and finish() then removes this dialog so
				// it is not left under the restarted app.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
		});
	}
}
