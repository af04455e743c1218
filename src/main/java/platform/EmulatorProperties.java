package platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings, kept in a file in the home folder; adds reading numbers.
 */
public class EmulatorProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * @throws NumberFormatException when the key is missing or its value is not a number
	 */
	public int getInt(String key) {
		// A missing key gives null, and parseInt throws NumberFormatException on null.
		return Integer.parseInt(getProperty(key));
	}

	public int getInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (NumberFormatException e) {
			// This also covers a missing key.
			return defaultValue;
		}
	}

	private static File getFile() {
		return new File(Emulicious.getHomeDirectory(), "emulator.properties");
	}

	void load() {
		File file = getFile();
		// With no file the settings stay empty. On a read error the keys read so far are kept and
		// the error is only printed.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void save() {
		// Replaces the whole file. A failure to write is only printed.
		try (OutputStream out = new FileOutputStream(getFile())) {
			store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
