/*
 * Static helpers for dialog windows and themes: one enlarges floating windows on large screens
 * using library resources, and the other resolves a theme attribute to a resource ID.
 */
package group.pals.android.lib.ui.lockpattern.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Window;

import group.pals.android.lib.ui.lockpattern.R;

public class WindowHelper {
	public static void applyLargeDialogSize(Window window) {
		// Only floating (dialog) windows are resized; full-screen windows keep their layout.
		if (!window.isFloating()) return;

		final Context context = window.getContext();
		
		if (context.getResources().getBoolean(R.bool.alp_is_large_screen))
			window.setLayout(
					context.getResources().getDimensionPixelSize(R.dimen.alp_dialog_width_large),
					context.getResources().getDimensionPixelSize(R.dimen.alp_dialog_height_large));
	}
	
	/**
	 * Resolves a theme attribute
	 * 
	 * @param context
	 * @param themeAttr
	 * 		Theme attribute to resolve
	 * @return	Resolved resource ID or 0
	 */
	public static int resolveThemeResource(Context context, int themeAttr) {
		TypedValue outValue = new TypedValue();
		
		// Passing true follows references, so outValue holds the final resource; 0 is returned
		// when the theme lacks the attribute.
		boolean success = context.getTheme().resolveAttribute(themeAttr, outValue, true);

		if (success)
			return outValue.resourceId;
		else
			return 0;
	}
}
