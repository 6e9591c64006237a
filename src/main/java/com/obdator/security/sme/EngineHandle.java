/*
 * Keeps the QuarantineFile passed to the constructor and returns that same reference from
 * getEngine.
 */
package com.obdator.security.sme;

import com.obdator.engine.QuarantineFile;

public class EngineHandle {
    private QuarantineFile engine;
    private boolean enabled = false;

    public EngineHandle(QuarantineFile e) {
        engine = e;
    }
    
    public QuarantineFile getEngine() {
        return this.engine;
    }
}
