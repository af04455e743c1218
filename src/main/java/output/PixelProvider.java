/*
 * Gives pixel values, mode names and descriptions for a frame, plus its timing counts.
 */
package output;

public interface PixelProvider {
    int getTimestamp();

    int getFrame();

    int getPixel(int x, int y);

    String getMode(int x, int y);

    String getPixelDescription(int x, int y);

    int getDotsPerLine();

    int getNumScanlines();
}
