/*
 * Enumerates four periodicities, Mensuales to Diarias, with codes 1 to 4. fromCode returns the
 * matching constant, or Mensuales for an unknown code.
 */
package com.quavebex.corp.msc15.actions;

public enum Periodicity {
    Mensuales(1),
    Quincenales(2),
    Semanales(3),
    Diarias(4);

    private final int code;

    Periodicity(int value) {
        code=value;
    }

    public int getCode(){
        return code;
    }

    public static Periodicity fromCode(int code){
        Periodicity r=Mensuales;
        for(Periodicity p:values()){
            if(p.getCode()==code)
                r = p;
        }
        return r;
    }

}
