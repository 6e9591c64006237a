package com.obdator.engine.device;

import android.content.Context;

/**
 * Describes the device's network state as JSON text.
 */
public interface NetworkInfoProvider {
	String toJson(Context context);
}
