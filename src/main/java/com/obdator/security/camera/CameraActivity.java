package com.obdator.security.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.obdator.security.AppResources;
import com.obdator.security.logging.Logger;

/**
 * Photo ("mugshot") of whoever fails to unlock the device: one picture with the front camera,
 * handed to the sink with the last known location. The camera is the device's.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	private static PhotoSink sink;
	private static int failedAttempts;
	private Camera camera;

	/**
	 * Takes one photo in a screen of its own; the sink gets it with the count of failed attempts.
	 */
	public static void takeMugshot(Context context, PhotoSink photoSink, int failedCount) {
		sink = photoSink;
		failedAttempts = failedCount;
		context.startActivity(new Intent(context, CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * True when one of the device's cameras faces the user.
	 */
	public static boolean hasFrontCamera() {
		return frontCameraId() >= 0;
	}

	private static int frontCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_camera);
		try {
			camera = Camera.open(frontCameraId());
		} catch (RuntimeException e) {
			Logger.error("No front camera for the mugshot", e);
			finish();
			return;
		}
		// The picture is taken once the preview surface exists.
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		((FrameLayout) findViewById(AppResources.Id.camera_preview)).addView(preview);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			Logger.error("Mugshot failed", e);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPictureTaken(byte[] data, Camera c) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (fix == null || l.getTime() > fix.getTime())) {
					fix = l;
				}
			}
		} catch (SecurityException e) {
			Logger.error("No location for the mugshot", e);
		}
		sink.save(getApplicationContext(), fix == null
				? new PhotoMetadata(data, System.currentTimeMillis(), 0, 0, 0, 0)
				: new PhotoMetadata(data, System.currentTimeMillis(), fix.getLatitude(), fix.getLongitude(),
						fix.getAccuracy(), fix.getTime()), failedAttempts);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
