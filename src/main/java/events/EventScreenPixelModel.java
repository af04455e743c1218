/*
 * Declares per-pixel queries keyed by scanline and dot, plus grid dimensions.
 */
package events;

public interface EventScreenPixelModel {
	int getScreenPixel(int scanline, int dot);
	
	String getMode(int scanline, int dot);
	
	String getPixelDescription(int scanline, int dot);
	
	int getDotsPerLine();
	
	int getNumScanlines();
}
