/*
 * Sets the Android window's display cutout layout mode on the given layout parameters.
 */
package unnamed;

import android.view.WindowManager;

public final class WindowCutout {
	public static void setLayoutInDisplayCutoutMode (WindowManager.LayoutParams attributes, int mode) {
		attributes.layoutInDisplayCutoutMode = mode;
	}
}
