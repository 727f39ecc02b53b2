/*
 * Enumerates comparison operators with codes 1 to 6. fromCode returns the constant whose code
 * matches, or Default when none does, so code 0 gives Default.
 */
package com.quavebex.corp.msc15.actions;

public enum ComparisonOperator {
    Default(1),
    MayorA(2),
    MenorA(3),
    IgualA(4),
    MayorIgualA(5),
    MenorIgualA(6);

    private final int code;

    ComparisonOperator(int code){
        this.code=code;
    }

    public static ComparisonOperator fromCode(int code) {
        ComparisonOperator respuesta = Default;

        for (ComparisonOperator operador : values()) {
            if (operador.code == code)
                respuesta = operador;
        }
        return respuesta;
    }
}
