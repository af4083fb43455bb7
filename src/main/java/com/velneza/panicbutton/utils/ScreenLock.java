/*
 * Keeps the window's screen on at full brightness from Start until Stop, which clears the keep-on
 * flag and returns brightness control to the system setting.
 */
package com.velneza.panicbutton.utils;

import android.view.Window;
import android.view.WindowManager;

public class ScreenLock {
	Window win;
	
	public ScreenLock(Window window) {
		win = window;
	}

	public void Start() {
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The edited attributes only take effect once written back through setAttributes.
		WindowManager.LayoutParams params = win.getAttributes();
	    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
	    win.setAttributes(params);
	}
	
	public void Stop() {
	    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    WindowManager.LayoutParams params = win.getAttributes();
	    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	    win.setAttributes(params);
	}
}
