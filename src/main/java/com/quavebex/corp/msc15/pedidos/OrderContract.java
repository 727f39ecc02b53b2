/*
 * Empty interface with no members, so it declares nothing for implementers.
 */
package com.quavebex.corp.msc15.pedidos;

public interface OrderContract {
}
