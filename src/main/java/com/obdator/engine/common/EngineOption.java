/*
 * Engine features a license can grant; ALL holds all four and is the full default set.
 */
package com.obdator.engine.common;

import java.util.EnumSet;

public enum EngineOption {
    OPTION_FILE_SCAN, OPTION_SECUREWEB, OPTION_QRESTORE, OPTION_PERSISTENT;

    public static final EnumSet<EngineOption> ALL =
            EnumSet.of(OPTION_FILE_SCAN, OPTION_SECUREWEB, OPTION_QRESTORE, OPTION_PERSISTENT);
}
