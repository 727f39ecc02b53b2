package app.network;

import com.quavebex.corp.msc15.actions.ServerType;

/**
 * Maps each ServerType ordinal to a fixed case number from 1 to 7 for switch statements. Any
 * constant not listed maps to 0.
 */
public final class ServerTypeSwitchMap {
    /**
     * The array is sized from values() and indexed by ordinal, so reordering ServerType keeps the
     * mapping intact. A new constant needs its own entry to get a nonzero case.
     */
    public static final int[] $SwitchMap$com$quavebex$corp$msc15$actions$ServerType = new int[ServerType.values().length];

    static {
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.productionCorpServer.ordinal()] = 1;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.productionServer.ordinal()] = 2;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.productionColServer.ordinal()] = 3;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.rdServer.ordinal()] = 4;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.dinamicServer.ordinal()] = 5;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.qaServer.ordinal()] = 6;
        $SwitchMap$com$quavebex$corp$msc15$actions$ServerType[ServerType.rdServerAlpha.ordinal()] = 7;
    }
}
