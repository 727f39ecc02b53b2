package com.quavebex.corp.msc15.pedidos;

import android.view.View;

/**
 * Each click starts a new SaveTask, because an AsyncTask instance can run only once.
 */
class PedidoOpenListener implements View.OnClickListener {

    final frmPedido pedido;

    PedidoOpenListener(frmPedido pedido) {
        this.pedido = pedido;
    }

    @Override
    public void onClick(View view) {
        pedido.new SaveTask().execute();
    }
}
