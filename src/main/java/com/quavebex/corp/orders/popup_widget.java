package com.quavebex.corp.orders;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import corp.msc.pro.R;

public class popup_widget extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // A window feature must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_widget);
        TextView texto = (TextView) findViewById(R.id.mensaje);
        // The launching intent must carry extras; "time" is the delay in milliseconds before the
        // popup closes itself.
        texto.setText(getIntent().getExtras().getString("mensaje"));
        long timeResidual = getIntent().getExtras().getLong("time");
        new Handler().postDelayed(new Runnable(){
            public void run()
            {
                popup_widget.this.finish();
            }
        },timeResidual);
    }

}
