/*
 * Enumerates the actions that can be taken on an activity, each with a fixed integer code from 1
 * to 9.
 */
package com.quavebex.corp.msc15.actions;

public enum ActivityAction {
    Entrar_mostrar(1),
    Crear(2),
    Modificar(3),
    Iniciar(4),
    Realizar(5),
    Cancelar(6),
    Reasignar(7),
    Aprobar(8),
    Entregar(9);

    private final int code;

    ActivityAction(int code){
        this.code=code;
    }

    public int getCode() {
        return code;
    }
}
