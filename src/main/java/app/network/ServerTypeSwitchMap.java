package app.network;

import com.quavebex.corp.msc15.actions.ServerEnvironment;

/**
 * Maps each ServerEnvironment ordinal to a fixed case number from 1 to 7 for switch statements. Any
 * constant not listed maps to 0.
 */
public final class ServerTypeSwitchMap {
    /**
     * The array is sized from values() and indexed by ordinal, so reordering ServerEnvironment keeps the
     * mapping intact. A new constant needs its own entry to get a nonzero case.
     */
    public static final int[] $SwitchMap$com$quavebex$corp$msc15$actions$ServerType = new int[ServerEnvironment.values().length];

    static {
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.productionCorpServer.ordinal()] = 1;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.productionServer.ordinal()] = 2;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.productionColServer.ordinal()] = 3;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.rdServer.ordinal()] = 4;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.dinamicServer.ordinal()] = 5;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.qaServer.ordinal()] = 6;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerEnvironment.rdServerAlpha.ordinal()] = 7;
    }
}
