package common;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Finds the screen a point of the desktop lies on.
 */
public class ScreenUtilities {

	private ScreenUtilities() {
	}

	/**
	 * @return the screen whose bounds contain the point, or null when the point is on no screen
	 */
	public static GraphicsDevice getScreenAt(int x, int y) {
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			Rectangle bounds = device.getDefaultConfiguration().getBounds();
			// Bounds are in desktop coordinates; the first screen that contains the point wins.
			if (bounds.contains(x, y)) {
				return device;
			}
		}
		return null;
	}
}
