/*
 * Enumerates activity states with codes 0 to 6. fromCode scans every constant and returns the one
 * that matches, or Creada when none does, so code 9 gives Creada.
 */
package com.quavebex.corp.msc15.actions;

public enum ActivityStatus {
    Creada(0),
    Programada(1),
    Realizada(2),
    Cancelada(3),
    Iniciada(4),
    Aceptada(5),
    Reasignada(6);

    private final int code;

    ActivityStatus(int code){
        this.code=code;
    }

    public int getCode() {
        return code;
    }

    public static ActivityStatus fromCode(int code){
        ActivityStatus r=Creada;
        for(ActivityStatus a:values()){
            if(a.code==code)
                r = a;
        }
        return r;
    }
}
