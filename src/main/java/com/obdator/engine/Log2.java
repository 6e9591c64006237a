/*
 * Exposes the shared common Log2 logger under this engine package.
 */
package com.obdator.engine;

public final class Log2 extends com.obdator.engine.common.Log2 {
}
