package com.quavebex.corp.msc15.developer.serversconfig;

/** Marker for view holders that get highlighted while they are dragged. */
public interface ReorderableHolder {
}
