package com.obdator.security.camera;

import android.content.Context;

/**
 * Receives a photo taken after failed device unlocks, with the number of photos taken so far.
 */
public interface PhotoSink {
	public void save(Context context, PhotoMetadata metadata, int mugshotsTaken);
}
