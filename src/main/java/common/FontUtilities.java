package common;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import platform.Emulicious;

/**
 * The look and feel's fonts: the default size of all fonts and the font of the code tables. The
 * chosen values are kept in the program's properties.
 */
public class FontUtilities {
	private static final String TABLE_FONT_KEY = "Table.font";

	/**
	 * The installed font families whose narrow and wide letters are equally wide.
	 */
	public static List<String> getMonospaceFontNames() {
		List<String> names = new ArrayList<String>();
		// A 1-pixel image supplies a Graphics for font metrics without a visible component; it is
		// disposed in finally.
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		try {
			for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
				Font font = new Font(name, Font.PLAIN, 12);
				// Fonts that cannot show letters are skipped.
				if (!font.canDisplay('W')) {
					continue;
				}
				FontMetrics metrics = g.getFontMetrics(font);
				// A font counts as monospaced when i, W and . are all equally wide.
				if (metrics.charWidth('i') == metrics.charWidth('W') && metrics.charWidth('.') == metrics.charWidth('W')) {
					names.add(name);
				}
			}
		} finally {
			g.dispose();
		}
		return names;
	}

	public static int getDefaultFontSize() {
		return UIManager.getFont("Label.font").getSize();
	}

	/**
	 * Gives every font of the look and feel the size, the table font included.
	 */
	public static void setDefaultFontSize(int size) {
		// Iterates over a copy of the keys, since the loop writes into UIManager.
		for (Object key : new ArrayList<Object>(UIManager.getLookAndFeelDefaults().keySet())) {
			Object value = UIManager.get(key);
			// Only look-and-feel fonts are resized; fonts not marked as UIResource are left alone.
			if (value instanceof FontUIResource) {
				// The float cast matters: deriveFont(int) would change the style, not the size.
				UIManager.put(key, new FontUIResource(((Font) value).deriveFont((float) size)));
			}
		}
		Emulicious.getProperties().setProperty("FontSize", Integer.toString(size));
		updateWindows();
	}

	public static int getTableFontSize() {
		return UIManager.getFont(TABLE_FONT_KEY).getSize();
	}

	public static void setTableFontSize(int size) {
		// Derived from the current table font, so only its size changes.
		UIManager.put(TABLE_FONT_KEY, new FontUIResource(UIManager.getFont(TABLE_FONT_KEY).deriveFont((float) size)));
		Emulicious.getProperties().setProperty("CodeFontSize", Integer.toString(size));
		updateWindows();
	}

	public static void setTableFont(String name) {
		UIManager.put(TABLE_FONT_KEY, new FontUIResource(name, Font.PLAIN, getTableFontSize()));
		updateWindows();
	}

	private static void updateWindows() {
		for (Window window : Window.getWindows()) {
			// Existing components pick up the new defaults only when their UI is updated.
			SwingUtilities.updateComponentTreeUI(window);
		}
	}
}
