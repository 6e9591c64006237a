package com.obdator.security.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Date;

/**
 * Lazily created singleton with no locking.
 */
public class OverlayManager {
	private static OverlayManager instance = null;
	/**
	 * overlayShown blocks a second overlay while one is up. stopRequested is volatile because the
	 * display loop polls it.
	 */
	private boolean overlayShown = false;
	
	private volatile boolean stopRequested = false;

	
	public static OverlayManager getInstance() {
		if (instance == null) {
			instance = new OverlayManager();
		}
		
		return instance;
	}
	
	private OverlayManager() { }

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	/**
	 * The Runnable is posted to a Handler, so it runs on the calling thread's looper, not as a new
	 * thread. It adds an opaque full-screen system overlay and keeps it up for at most 15 s.
	 */
	public void showOverlay(final Context ctx) {
		if ( ! overlayShown) {
			overlayShown = true;
			// Reset so an earlier stop() does not end the new overlay at once.
			stopRequested = false;
			
			Thread display = new Thread(new Runnable() {
				@Override
				public void run() {
					final Context context = ctx;
					
					LockLayout lockView = new LockLayout(context); 
	
					WindowManager.LayoutParams params;
					params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT, 
							WindowManager.LayoutParams.MATCH_PARENT, 
							WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
							PixelFormat.OPAQUE);
					params.gravity = Gravity.TOP|Gravity.RIGHT;
					params.setTitle("Load Average");
					
					WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
					wm.addView(lockView, params); 
					
					// Keep the overlay for up to 15 seconds or until stop() is called
					long startTime = System.currentTimeMillis();
					// 15 × 1000 = 15,000 ms.
					long endTime = startTime + (15 * 1000);
					long now = startTime;
					
					while (now < endTime) {
						// Polls every 100 ms, so stop() takes effect within about one tick.
						try { Thread.sleep(100); }
						catch (InterruptedException e) { }
						
						if (stopRequested) {
							break;
						}
						
						Date localNow = new Date();
						now = localNow.getTime();
					}
	
					// The view is hidden; overlayShown is then cleared so a later call can show a
					// new overlay.
					lockView.setVisibility(View.GONE);
					
					overlayShown = false;
				}
			});
			
			new Handler().post(display);
		}
	}
	
	public void stop() {
		stopRequested = true;
	}
}
