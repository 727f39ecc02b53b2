/*
 * Enumerates server environments with codes 1 to 3 and 5 to 8.
 */
package com.quavebex.corp.msc15.actions;

public enum ServerEnvironment {
    productionServer(1),
    productionColServer(2),
    productionCorpServer(3),
    qaServer(5),
    rdServer(6),
    dinamicServer(7),
    rdServerAlpha(8);

    private final int code;

    ServerEnvironment(int code){
        this.code =code;
    }

    public int getCode() {
        return code;
    }

    public static ServerEnvironment fromCode(int code){
        // Every code not listed here, including 4 and 7, reaches the default branch, so
        // fromCode(7) and fromCode(99) both return dinamicServer.
        switch(code){
            case 1: return productionServer;
            case 2: return productionColServer;
            case 3: return productionCorpServer;
            case 5: return qaServer;
            case 6: return rdServer;
            case 8: return rdServerAlpha;
            default: return dinamicServer;
        }
    }
}
