package events;

public interface EventScreenPixelModel {
	/**
	 * x is a dot on a line and y a scanline.
	 */
	int getScreenPixel(int x, int y);
	
	String getMode(int x, int y);
	
	String getPixelDescription(int x, int y);
	
	int getDotsPerLine();
	
	int getNumScanlines();
}
