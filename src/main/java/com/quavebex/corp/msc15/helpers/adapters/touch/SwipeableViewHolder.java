/*
 * Marker interface with no methods, implemented by the widget-config row holder.
 */
package com.quavebex.corp.msc15.helpers.adapters.touch;

public interface SwipeableViewHolder {
}
