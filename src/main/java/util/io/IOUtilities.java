package util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtilities {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}
}
