package com.quavebex.corp.msc15.developer.serversconfig;

/** Marker for the adapter whose items are moved and removed by {@link ServerTouchCallback}. */
public interface ServerItemActions {
}
