/*
 * Callback through which ServersAdapter reports the full list after each drag move.
 */
package com.quavebex.corp.msc15.developer.serversconfig;

import java.util.List;

public interface ServersOrderListener {
  void onServersReordered(List<String> reorderedString);
}
