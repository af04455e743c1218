package common;

import java.awt.image.DataBufferInt;

/**
 * Writes pixels straight into the int array behind an image raster.
 */
public class IntPixelBuffer implements PixelBuffer {
	private final int[] data;
	
	public IntPixelBuffer(DataBufferInt buffer) {
		data = buffer.getData();
	}
	
	@Override
	public void setPixel(int index, int rgb) {
		// Writes go into the image's own array, so nothing needs flushing.
		data[index] = rgb;
	}
}
