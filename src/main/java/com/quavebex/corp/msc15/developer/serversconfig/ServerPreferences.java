/*
 * Wraps a private SharedPreferences file that holds the server order as a comma-separated string
 * and the first-server-found flag. Writes use apply, so they reach disk asynchronously, but reads
 * made right afterwards already see the new values.
 */
package com.quavebex.corp.msc15.developer.serversconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerPreferences {

  private SharedPreferences preferences;

  public ServerPreferences(Context context) {
    preferences = context.getSharedPreferences("SERVER_CONFIGURATIONS_PREF",Context.MODE_PRIVATE);
  }

  public void setFirstServerFound(boolean flag){
    preferences.edit().putBoolean("IS_FIRST_SERVER_FOUND",flag).apply();
  }

  public boolean isFirstServerFound(){
    return preferences.getBoolean("IS_FIRST_SERVER_FOUND",false);
  }

  public void setServers(String servers){
    preferences.edit().putString("SERVERS",servers).apply();
  }

  public String getServers(){
    // This default is returned until setServers is first called.
    return preferences.getString("SERVERS","CENAM,COL");
  }
}
