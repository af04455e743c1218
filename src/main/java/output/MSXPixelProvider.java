package output;

import components.OutputListener;
import components.video.TMS9918A;

import platform.DisplayWindow;

/**
 * Gives the event viewer the MSX's last finished frame by scanline and dot. A line is drawn
 * when it starts, so its dots 0 to 283 are the left border, the picture and the right border
 * as the display shows them; the dots past them and the lines the display leaves out (the
 * vertical blanking) are black.
 */
public class MSXPixelProvider implements PixelProvider, OutputListener {
	private static final int DOTS_PER_LINE = 342;

	private final SMSDisplayWindow window;
	private final TMS9918A vdp;
	/** Frames the display finished */
	private volatile int frame;
	/** Lines the VDP started; it stands still while the emulation is paused */
	private volatile int timestamp;

	/**
	 * The window must already be drawing for its VDP.
	 */
	public MSXPixelProvider(SMSDisplayWindow window) {
		this.window = window;
		// The VDP is read from the window once, so a later setVDP on the window is not followed.
		this.vdp = window.vdp;
		// From here on, outputAvailable counts the lines.
		vdp.addOutputListener(this);
	}

	@Override
	public void outputAvailable(int type, int value, int dot) {
		// Only new-line events count; other output types are ignored.
		if (type == 0x110000) { // new line
			timestamp++;
			// The display shows its frame after drawing this line.
			if (value == vdp.getScreenHeight() + vdp.getLinesBottomBorder() - 1)
				frame++;
		}
	}

	@Override
	public int getTimestamp() {
		return timestamp;
	}

	@Override
	public int getFrame() {
		return frame;
	}

	/**
	 * The first argument is the scanline, the second the dot.
	 */
	@Override
	public int getPixel(int scanline, int dot) {
		// For example, with 192 picture lines, 24 border lines below, 24 above and 262 lines in
		// all, scanline 0 is row 24 and scanline 250 is row 12.
		int top = vdp.getLinesTopBorder();
		// The top border lines are the last lines of the VDP's frame.
		int row = scanline < vdp.getScreenHeight() + vdp.getLinesBottomBorder()
				? top + scanline : scanline - vdp.getScanlines() + top;
		DisplayWindow display = window.displayWindow;
		// A frame more than twice as wide as high has two pixels per dot.
		int x = display.getFrameWidth() > 2 * display.getFrameHeight() ? dot * 2 : dot;
		int rgb = display.getPixel(x, row);
		// A negative value from the display is returned as 0, black.
		return rgb >= 0 ? rgb : 0;
	}

	@Override
	public String getMode(int scanline, int dot) {
		return vdp.getModeName(vdp.getModeBits());
	}

	@Override
	public String getPixelDescription(int scanline, int dot) {
		return null;
	}

	@Override
	public int getDotsPerLine() {
		return DOTS_PER_LINE;
	}

	@Override
	public int getNumScanlines() {
		return vdp.getScanlines();
	}
}
