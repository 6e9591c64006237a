package com.obdator.security.sme;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.QuarantineFile;

/**
 * Shows the quarantine/ignore list fragment and holds the display values of the item last
 * resolved: the getters return what the latest resolve/update call set.
 */
public class ThreatUiHelper {

	private static String appName = "";
	private static String appPath = "";
	private static Drawable threatIcon = null;
	private static Drawable appOverlayIcon = null;
	private static Drawable fileOverlayIcon = null;

	/**
	 * Puts a new ListPreferenceFragment in the list frame. A new instance is needed each time,
	 * because the fragment builds its lists only in onCreate.
	 */
	public static void showThreatFragment(FragmentManager fm) {
		fm.beginTransaction().replace(R.id.threatFragmentFrame, new ListPreferenceFragment()).commit();
	}

	public static void removeThreatFragment(FragmentManager fm) {
		Fragment fragment = fm.findFragmentById(R.id.threatFragmentFrame);
		if (fragment != null)
			fm.beginTransaction().remove(fragment).commit();
	}

	/**
	 * Apps give their display name and package name; files give their file name and full path.
	 */
	public static void resolveNames(EngineHandle handle) {
		QuarantineFile item = handle.getEngine();
		if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
			appName = item.getPackageDisplayName();
			appPath = item.getPackageName();
		} else {
			appPath = item.getOriginalPath();
			appName = appPath.substring(appPath.lastIndexOf('/') + 1);
		}
	}

	public static String getAppName() {
		return appName;
	}

	public static String getAppPath() {
		return appPath;
	}

	public static Drawable getThreatIcon() {
		return threatIcon;
	}

	public static Drawable getAppOverlayIcon() {
		return appOverlayIcon;
	}

	public static Drawable getFileOverlayIcon() {
		return fileOverlayIcon;
	}

	/**
	 * Resolves the names and the icon of a quarantined item. Items without a saved icon get the
	 * file icon.
	 */
	public static void updateThreatDisplay(Activity activity, EngineHandle handle) {
		resolveNames(handle);
		threatIcon = handle.getEngine().getIcon();
		if (threatIcon == null)
			threatIcon = activity.getResources().getDrawable(R.drawable.file);
	}

	public static void updateAppOverlay(Activity activity, ResultHolder holder) {
		appOverlayIcon = holder.getItem().getIcon(activity);
	}

	public static void updateFileOverlay(Activity activity, StatusHolder holder) {
		fileOverlayIcon = activity.getResources().getDrawable(R.drawable.file);
	}

	/**
	 * Draws the icon into a square bitmap of the given size in pixels.
	 */
	public static Drawable scaleIcon(Context context, Drawable icon, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, size, size);
		icon.draw(canvas);
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
