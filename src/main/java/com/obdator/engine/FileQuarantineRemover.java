package com.obdator.engine;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Called after quarantine removed an original file.
 */
class FileQuarantineRemover {

	/**
	 * Asks the media scanner to drop the removed file, so gallery and download views stop listing
	 * it.
	 */
	static void handleRemoved(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
