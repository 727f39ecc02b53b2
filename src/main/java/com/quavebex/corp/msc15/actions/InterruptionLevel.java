/*
 * Enumerates interruption levels, each with a code from 1 to 4 and a separate value of 0, 5, 10 or
 * 15.
 */
package com.quavebex.corp.msc15.actions;

public enum InterruptionLevel {
    NotInterruption(1,0),
    InterruptionHigh(2,5),
    InterruptionMedium(3,10),
    InterruptionLow(4,15);

    private final int code;
    private final int value;

    InterruptionLevel(int code,int value){
        this.code=code;
        this.value=value;
    }

    public int getCode(){
        return code;
    }

    public int getValue(){
        return value;
    }

    /**
     * Matches on code, not on value, so fromCode(5) finds no level and returns NotInterruption.
     */
    public static InterruptionLevel fromCode(int code){
        InterruptionLevel level=NotInterruption;

        for(InterruptionLevel criterio:values()){
            if(criterio.code==code)
                level=criterio;
        }
        return level;
    }
}
