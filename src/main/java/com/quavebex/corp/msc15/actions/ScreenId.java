/*
 * Enumerates the app's screens. Each has a descriptive label and a code from 1 to 23 that equals
 * its declaration position plus one.
 */
package com.quavebex.corp.msc15.actions;

public enum ScreenId {
    ModuloPadre(1, "PANTALLA PRINCIPAL DEL MODULO"),
    ListaCuentas(2, "LISTA DE CUENTAS"),
    BuscarPorFecha(3, "BUSQUEDA POR FECHA"),
    FrmSplash(4, "SINCRONIZACION DEL SPLASH"),
    FrmCuentaEdit(5, "CREACION Y EDICION DE CUENTA"),
    FrmCamera(6, "CAMARA"),
    FrmEncuesta(7, "CREACION Y EDICION DE FORMULARIOS"),
    FrmEncuestaVertical(8, "CREACION Y EDICION DE FORMULARIOS"),
    FrmProducto(9, "INFORMACION DE PRODUCTO"),
    FrmRecorrido(10, "INFORMACION DE RECORRIDO"),
    FrmPedidosNuevo(11, "CREACION DE UN PEDIDO"),
    FrmPedidosDetalle(12, "INFORMACION DE UN PEDIDO"),
    FrmPedidosCartera(13, "LISTAS DE CARTERA DE LA CUENTA"),
    FrmActividadCitasNuevas(14, "CREACION DE UNA CITA"),
    FrmActividadCitasDetalle(15, "DETALLE Y EDICION DE CITAS"),
    FrmActividadLlamadasNuevas(16, "CREACION DE UNA LLAMADA"),
    FrmActividadLlamadasDetalle(17, "DETALLE Y EDICION DE LLAMADAS"),
    FrmActividadCorreoNuevo(18, "CREACION DE UN CORREO"),
    FrmActividadCorreoDetalle(19, "DETALLE Y EDICION DE CORREOS"),
    FrmActividadTareasNueva(20, "CREACION DE UNA TAREA"),
    FrmActividadTareasDetalle(21, "DETALLE Y EDICION DE TAREAS"),
    FrmWidgetConfig(22, "CONFIGURACION DE WIDGED"),
    FrmCitasCompromiso(23,"COMPROMISOS DE VISITAS");

    private final int code;
    private final String label;

    ScreenId(int code, String label){
        this.code=code;
        this.label=label;
    }

    public int getCode() {
        return code;
    }

    public static ScreenId fromCode(int code){
        // Indexes values() with the code minus one, which works only because codes follow
        // declaration order. A code below 1 or above 23 throws ArrayIndexOutOfBoundsException.
        String label =  values()[code-1].label;
        // Returns the first constant whose label equals that label, so codes that share a label
        // resolve to the earlier constant: code 8 reads FrmEncuestaVertical's label, FrmEncuesta
        // at code 7 carries the same label, and FrmEncuesta is returned.
        for(int i=0;i<values().length;i++){
            if(values()[i].label.equals(label))
                return values()[i];
        }
        return ModuloPadre;
    }
}
