/*
 * Lets the user reorder the server list and toggle the first-server-found flag, both held in
 * ServerPreferences, and applies changes by restarting the app. The list is built from the stored
 * comma-separated string. Each drag move calls onServersReordered, which keeps the new order as a
 * joined string. The apply menu item compares the switch and that string with the stored values.
 * If either differs, it saves both, releases application resources and relaunches frmSplash as a
 * fresh task.
 */
package com.quavebex.corp.msc15.developer.serversconfig;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmSplash;

import corp.msc.pro.R;

import java.util.Arrays;
import java.util.List;

import support.util.sql.SqlBuilder;

public class ConfAmbienteActivity extends AppCompatActivity implements ServersOrderListener {

  private RecyclerView serversList;
  private ServerPreferences prefs;
  /**
   * Null until the first drag move; the apply check treats null as no change in order.
   */
  private String servers;
  private SwitchCompat firstServerSwitch;

  @Override
  public void onServersReordered(List<String> reordered) {
    // Joins with commas to match the stored format, e.g. [COL, CENAM] becomes "COL,CENAM".
    servers = TextUtils.join(",",reordered);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_conf_ambiente);
    prefs = new ServerPreferences(this);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setTitle(R.string.conf_ambientes);
    }
    firstServerSwitch = findViewById(R.id.swFirstServerFound);
    firstServerSwitch.setChecked(prefs.isFirstServerFound());
    serversList = findViewById(R.id.rvServers);
    // Splits the stored string on commas, so the default "CENAM,COL" gives two rows. The adapter
    // copies this fixed-size list into its own.
    List<String> listServer = Arrays.asList(prefs.getServers().split(","));
    ServersAdapter adapter = new ServersAdapter(this, listServer);
    serversList.setHasFixedSize(true);
    serversList.setAdapter(adapter);
    SqlBuilder.Strings.configure(1 , false, serversList);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem item = menu.add(0, 1, 0, R.string.aplicar  );
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item.setOnMenuItemClickListener(menuItem -> {
      // True here means the switch still matches the stored flag. The next line narrows it to mean
      // nothing changed at all.
      boolean areServersChanged = firstServerSwitch.isChecked() == prefs.isFirstServerFound();
      // Nothing is saved when the switch is unchanged and the order is untouched (null) or equals
      // the stored one.
      areServersChanged = (TextUtils.equals(servers, prefs.getServers()) || servers == null) && areServersChanged;
      if (areServersChanged){
        Toast.makeText(this,"No hay cambios", Toast.LENGTH_SHORT).show();
      }else {
        // When only the switch changed, servers is null and the stored order is written back as it
        // was.
        prefs.setServers(servers == null ? prefs.getServers() : servers);
        prefs.setFirstServerFound(firstServerSwitch.isChecked());
        Toast.makeText(this,"Reiniciando", Toast.LENGTH_SHORT).show();
        ((appPedidos) this.getApplicationContext()).releaseResources();
        Intent intent = new Intent(this, frmSplash.class);
        // CLEAR_TASK together with NEW_TASK discards the current task so frmSplash starts alone;
        // finish() then closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
      }
      return true;
    });
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }
}
