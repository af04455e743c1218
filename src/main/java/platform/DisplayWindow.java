package platform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;

import components.input.KeyInputProvider;

/**
 * The emulated screen in the main window. A system draws each frame line by line into a buffer
 * with setColor/setNextColor/setColorDirect; finishFrame shows it, scaled to the component. The
 * keys held down while the component has the focus are given to the system's keyboard.
 */
@SuppressWarnings("serial")
public class DisplayWindow extends JComponent implements KeyInputProvider {

	/**
	 * A concurrent set, so isKeyDown can read it from a thread other than the event thread the key
	 * listeners run on.
	 */
	private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();
	private int width;
	private int height;
	/** The frame being drawn. */
	private int[] pixels;
	/** The last finished frame. */
	private BufferedImage image;
	/** The pixels of image, as 0xRRGGBB. */
	private int[] shown;
	private int originX;
	private int originY;
	/** Index in pixels that setNextColor writes. */
	private int next;

	public DisplayWindow() {
		setDimensions(256, 192);
		// 568 by 480, which is twice 284 by 240.
		setPreferredSize(new Dimension(2 * (256 + 28), 2 * 240));
		setOpaque(true);
		setFocusable(true);
		// Tab is a key of the emulated keyboard, not a focus change.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				keysDown.add(e.getKeyCode());
			}

			@Override
			public void keyReleased(KeyEvent e) {
				keysDown.remove(e.getKeyCode());
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Releases are not seen once the focus is gone.
				keysDown.clear();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Clicking gives it the focus, so key presses reach the listener above.
				requestFocusInWindow();
			}
		});
	}

	/** A color as the frame buffer holds it: 0xRRGGBB. */
	public static int toPlatformColor(int r, int g, int b) {
		// Each part must be 0 to 255, or it spills into its neighbour's bits. For example, (255,
		// 128, 0) gives 0xFF8000.
		return r << 16 | g << 8 | b;
	}

	@Override
	public boolean isKeyDown(int keyCode) {
		return keysDown.contains(keyCode);
	}

	/**
	 * Sets the size of the frame; the frame being drawn is cleared when the size changes.
	 */
	public synchronized void setDimensions(int width, int height) {
		// The same size keeps the frame being drawn and the position setNextColor writes.
		if (width == this.width && height == this.height) {
			return;
		}
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// This is the image's own backing array, so writing to shown changes image directly.
		shown = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		next = 0;
	}

	/**
	 * Sets where setColor's (0, 0) lies in the frame, past the left and top borders.
	 */
	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/** Sets a pixel relative to the origin; setNextColor continues right of it. */
	public void setColor(int x, int y, int color) {
		// x and y are not checked against the line, so a pixel past the right edge lands on the
		// next line. For example, with width 256 and origin (8, 16), (0, 0) is index 16 * 256 + 8
		// = 4104.
		next = (originY + y) * width + originX + x;
		setNextColor(color);
	}

	/** Sets the pixel after the one set last. */
	public void setNextColor(int color) {
		int[] p = pixels;
		// A write outside the buffer is dropped, but next still advances so the rest of the run
		// keeps its place.
		if (next >= 0 && next < p.length) {
			p[next] = color;
		}
		next++;
	}

	/** Fills width pixels of line y from x, in frame coordinates (borders included). */
	public void setColorDirect(int x, int y, int width, int color) {
		int[] p = pixels;
		int start = y * this.width + x;
		// A run that reaches outside the buffer is dropped whole, not clipped.
		if (start >= 0 && start + width <= p.length) {
			Arrays.fill(p, start, start + width, color);
		}
	}

	/** Shows the frame drawn so far; drawing goes on in the same buffer. */
	public void finishFrame() {
		// setDimensions replaces pixels and shown together, so under the lock their lengths match.
		// repaint is called outside the lock.
		synchronized (this) {
			System.arraycopy(pixels, 0, shown, 0, shown.length);
		}
		repaint();
	}

	/** A pixel of the last finished frame as 0xRRGGBB, or -1 outside it. */
	public synchronized int getPixel(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return -1;
		}
		// The mask drops the top byte, which TYPE_INT_RGB does not use.
		return shown[y * width + x] & 0xffffff;
	}

	public synchronized int getFrameWidth() {
		return width;
	}

	public synchronized int getFrameHeight() {
		return height;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Locked so that image, width and height all belong to the same frame size.
		synchronized (this) {
			// A frame more than twice as wide as high has half-width pixels.
			int shownWidth = width > 2 * height ? width / 2 : width;
			// The largest scale that fits both ways keeps the aspect. For example, 256 by 192 in
			// 568 by 480 gives min(2.22, 2.5) = 2.22, so 568 by 426.
			double scale = Math.min((double)getWidth() / shownWidth, (double)getHeight() / height);
			int w = (int)(shownWidth * scale);
			int h = (int)(height * scale);
			Graphics2D g2 = (Graphics2D)g;
			// Nearest neighbour keeps pixels sharp when they are scaled up.
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			// Centred, with the black fill showing in the margins.
			g2.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
