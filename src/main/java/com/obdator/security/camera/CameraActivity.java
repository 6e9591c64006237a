package com.obdator.security.camera;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Photo ("mugshot") of whoever fails to unlock the device. Only the front-camera test is used; the
 * camera is the device's.
 */
public class CameraActivity extends Activity {

	/**
	 * True when one of the device's cameras faces the user.
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}
}
