// Stand-in: the cartridge of the Game Boy and Game Gear stand-ins, a plain ROM file without a
// mapper, standing for those systems' real cartridges (mappers, battery RAM).
package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import util.io.IOUtilities;

/**
 * A cartridge ROM read whole from a file.
 */
public class ROMCartridge implements Cartridge {

	private final int[] rom;

	public ROMCartridge(File file) throws IOException {
		final byte[] bytes = IOUtilities.toByteArray(new FileInputStream(file));
		rom = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			rom[i] = bytes[i] & 0xFF;
		}
	}

	public int[] getRom() {
		return rom;
	}
}
