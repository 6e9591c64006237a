/*
 * Callback that receives named text columns, one call per column value.
 */
package com.obdator.engine.appinfo;

interface ColumnSink {
	void storeColumn(String name, String data);
}
