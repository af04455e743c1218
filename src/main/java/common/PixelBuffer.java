package common;

/**
 * A flat buffer of RGB pixels, addressed row by row.
 */
public interface PixelBuffer {
	/**
	 * index = y * width + x; with width 160, pixel (3, 2) is 323.
	 */
	void setPixel(int index, int rgb);
}
