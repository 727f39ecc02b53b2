/*
 * Pairs a flag saying whether a call was consumed with the value that call returned.
 */
package com.quavebex.entidades.pojo;

public class estadoConsumoWS {
    boolean esConsumido;
    Object valorRetornoMetodo;

    public void dispose() {
        esConsumido = false;
        // After a reset, the return value reads back as Boolean false rather than null.
        valorRetornoMetodo = false;
    }

    public boolean esConsumido() {
        return esConsumido;
    }

    public Object getValorRetornoMetodo() {
        return valorRetornoMetodo;
    }

    public void setConsumido(boolean consumido) {
        esConsumido = consumido;
    }

    public void setValorRetornoMetodo(Object valorRetornoMetodo) {
        this.valorRetornoMetodo = valorRetornoMetodo;
    }
}
