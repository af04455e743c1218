package components.cartridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import components.sound.SCC;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSXCartridgeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A ROM whose every byte holds the number of its 16 KB bank. */
	private MSXCartridge cartridge(final int size) throws IOException {
		final byte[] rom = new byte[size];
		for (int i = 0; i < size; i++) {
			// The bank number fills each byte, so a read shows which 16 KB bank is mapped: offset
			// 0x5000 reads 1.
			rom[i] = (byte)(i / 0x4000);
		}
		final File file = folder.newFile();
		Files.write(file.toPath(), rom);
		return new MSXCartridge(file);
	}

	@Test
	public void plainRomsArePlacedWholeByTheirSize() throws IOException {
		final MSXCartridge rom16 = cartridge(0x4000);
		// A 16 KB ROM sits at 0x4000-0x7FFF only; reads outside it give 0xFF.
		assertEquals(0xFF, rom16.readByte(0x3FFF, 0));
		assertEquals(0, rom16.readByte(0x4000, 0));
		assertEquals(0xFF, rom16.readByte(0x8000, 0));
		assertFalse(rom16.isROMaddress(0x8000));

		final MSXCartridge rom32 = cartridge(0x8000);
		assertEquals(1, rom32.readByte(0xBFFF, 0));
		// A 32 KB ROM starts at 0x4000, so 0xBFFF is ROM offset 0x7FFF.
		assertEquals(0x7FFF, rom32.mapAddress(0xBFFF));
		// writes to the mapper registers of larger ROMs change nothing
		rom32.writeByte(0x7000, 0, 0);
		assertEquals(1, rom32.readByte(0x8000, 0));

		final MSXCartridge rom48 = cartridge(0xC000);
		// A 48 KB ROM starts at 0x0000 and fills up to 0xBFFF.
		assertEquals(0, rom48.readByte(0x0000, 0));
		assertEquals(2, rom48.readByte(0xBFFF, 0));
		assertTrue(rom48.isROMaddress(0x0000));
	}

	@Test
	public void largerRomsArePagedInSixteenKilobyteBanks() throws IOException {
		final MSXCartridge cartridge = cartridge(0x20000); // 8 banks
		assertEquals(0, cartridge.readByte(0x4000, 0));
		assertEquals(0, cartridge.readByte(0x8000, 0));

		// A write at 0x6000 selects the bank seen at 0x4000-0x7FFF, one at 0x7FFF the bank seen at
		// 0x8000-0xBFFF.
		cartridge.writeByte(0x6000, 3, 0);
		cartridge.writeByte(0x7FFF, 5, 0);
		assertEquals(3, cartridge.readByte(0x7FFF, 0));
		assertEquals(5, cartridge.readByte(0x8000, 0));
		assertEquals(3, cartridge.getBank1());
		assertEquals(5, cartridge.getBank2());
		assertEquals(5 * 0x4000 + 0x0123, cartridge.mapAddress(0x8123));
		// The two-argument form maps through the given bank instead of the selected one.
		assertEquals(2 * 0x4000 + 0x0123, cartridge.mapAddress(0x4123, 2));
		assertFalse(cartridge.isROMaddress(0xC000));

		// bank numbers wrap at the ROM's size
		cartridge.setBank2(9);
		// Bank 9 of an 8-bank ROM is bank 1.
		assertEquals(1, cartridge.readByte(0x8000, 0));
	}

	@Test
	public void sccWindowOpensOnlyWhen3FisWrittenTo9000() throws IOException {
		final MSXCartridge cartridge = cartridge(0x8000);
		cartridge.setSCC(new SCC(3579545, 60));

		cartridge.writeByte(0x9000, 0x3E, 0);
		cartridge.writeByte(0x9800, 0x55, 0);
		// Only 0x3F opens the window; until then 0x9800 reads bank 1 of the ROM and the write is
		// dropped.
		assertEquals(1, cartridge.readByte(0x9800, 0));

		cartridge.writeByte(0x9000, 0x3F, 0);
		cartridge.writeByte(0x9800, 0x55, 0);
		assertEquals(0x55, cartridge.readByte(0x9800, 0));
		// The control address itself keeps reading ROM.
		assertEquals(1, cartridge.readByte(0x9000, 0));

		// Reset closes the window again.
		cartridge.reset();
		assertEquals(1, cartridge.readByte(0x9800, 0));
	}
}
