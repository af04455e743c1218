package system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static platform.MSXStartTest.bytes;
import static platform.MSXStartTest.screenText;

import components.cartridge.MSXCartridge;

import events.EventModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;

import msx.MSXDisk;
import msx.MSXKeyboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.DisplayWindow;
import platform.MSXStartTest;

/**
 * The MSX in its MSX2 setup on C-BIOS (Debian's cbios package): slots, a disk boot, the clock
 * chip and events.
 */
public class MSXTest {

	/**
	 * The test reads the ROMs from the installed cbios package at this path.
	 */
	private static final File CBIOS = new File("/usr/share/cbios");

	/** Prints "HELLO FROM ROM" and waits for a key. */
	private static final String HELLO_ROM = MSXStartTest.HELLO_ROM;

	/** The stand-in disk ROM in stubs/. */
	private static final File DISK_ROM = new File("stubs/msx/diskrom.rom");

	/**
	 * Boot code at C01Eh, assembled from:
	 * <pre>
	 *         ret nc
	 *         PHYDIO (4010h) A=1 B=1 C=0F9h DE=0 HL=0D000h, carry reset   ; drive B's sector 0
	 *         PHYDIO (4010h) A=0 B=1 C=0F9h DE=1 HL=0C000h, carry set     ; sector 0 to sector 1
	 *         DSKCHG (4013h) A=0 B=C=0F9h HL=0E000h, then ld a,b / ld (0E100h),a
	 *         GETDPB (4016h) A=0 B=C=0F9h HL=0E000h
	 *         prints "BOOTED FROM DISK",13,10 and the text at D01Eh with CHPUT
	 * </pre>
	 */
	private static final String BOOT_CODE = "D03E0106010EF91100002100D0B7CD1040AF06010EF91101002100C037CD1040AF06F9482100E0CD1340783200E1AF06F9"
			+ "482100E0CD1640216DC0CD64C0211ED0CD64C018FE7EB7C8CDA2002318F7424F4F5445442046524F4D204449534B0D0A00";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String userDir;
	private MSXSoundOutput soundOutput;

	@Before
	public void setUp() throws IOException {
		// user.dir points at the temporary folder, where the C-BIOS ROMs are copied into MSX as
		// MSX2.ROM and MSX2EXT.ROM. tearDown restores it.
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", home.getRoot().getAbsolutePath());
		final File msxFolder = home.newFolder("MSX");
		Files.copy(new File(CBIOS, "cbios_main_msx2.rom").toPath(), new File(msxFolder, "MSX2.ROM").toPath());
		Files.copy(new File(CBIOS, "cbios_sub.rom").toPath(), new File(msxFolder, "MSX2EXT.ROM").toPath());
		soundOutput = new MSXSoundOutput("MSX", 44100, 8192);
	}

	@After
	public void tearDown() {
		soundOutput.close();
		System.setProperty("user.dir", userDir);
	}

	/** An MSX2 with the cartridge (or disk) inserted, as the program's start makes it. */
	private MSX msx(final MSXCartridge cartridge, final String driveB) throws IOException {
		final MSX msx = new MSX(false, new MSXDisplayWindow(new DisplayWindow()), soundOutput);
		msx.setBIOS(null);
		msx.setDiskROM(DISK_ROM.getAbsolutePath());
		// Drive index 1 is drive B. driveB is null when a test passes only a ROM.
		msx.insertDisk(1, driveB);
		msx.plugInInputDevice(0, new MSXKeyboard(keyCode -> false));
		msx.insertCartridge(cartridge);
		return msx;
	}

	private MSX msx(final String romHex) throws IOException {
		return msx(new MSXCartridge(MSXStartTest.rom(home.newFile(), romHex)), null);
	}

	/** A 720 KB FAT12 image: its boot sector's parameters and, at 1Eh, the given bytes; the rest empty. */
	private File diskImage(final String name, final String hexAt1E) throws IOException {
		// 720 × 1024 = 737280 bytes, 1440 sectors of 512.
		final byte[] image = new byte[720 * 1024];
		System.arraycopy(bytes("EBFE90", 3), 0, image, 0, 3);
		// 512 bytes per sector, 2 per cluster, 1 reserved, 2 FATs, 112 entries, 1440 sectors,
		// media F9h, 3 sectors per FAT
		System.arraycopy(bytes("0002020100027000A005F90300", 13), 0, image, 11, 13);
		// Two hex digits make one byte. The boot sector is loaded at C000h, so its offset 1Eh runs
		// at C01Eh, where BOOT_CODE starts.
		System.arraycopy(bytes(hexAt1E, hexAt1E.length() / 2), 0, image, 0x1E, hexAt1E.length() / 2);
		return Files.write(home.newFile(name).toPath(), image).toFile();
	}

	@Test
	public void diskBootsThroughTheStandInDiskRomAndReadsAndWritesBothDrives() throws IOException {
		final File image = diskImage("disk.dsk", BOOT_CODE);
		final File driveB = diskImage("diskb.dsk", "445249564520420D0A00"); // "DRIVE B",13,10
		final MSXDisk disk = new MSXDisk(image);
		final MSX msx = msx(disk, driveB.getAbsolutePath());
		// 200 frames give the BIOS time to boot from the disk.
		for (int i = 0; i < 200; i++) {
			msx.execute(msx.getCyclesPerFrame());
		}
		// the boot sector ran and showed drive B's sector, read through PHYDIO
		assertTrue(screenText(msx).contains("BOOTED FROM DISK"));
		assertTrue(screenText(msx).contains("DRIVE B"));
		final byte[] written = Files.readAllBytes(image.toPath());
		// The second PHYDIO copied sector 0 over sector 1 of the image file.
		assertArrayEquals(Arrays.copyOfRange(written, 0, 512), Arrays.copyOfRange(written, 512, 1024));
		// a disk just inserted is changed once, then unchanged
		assertEquals(0xFF, msx.getByte(0xE100));
		assertEquals(1, disk.handleDSKCHG(0, 0xF9, 0xF9, 0xE000, 0));
		// GETDPB writes 18 bytes after HL = E000h. 1 reserved + 2 FATs × 3 puts the directory at
		// sector 7. 112 entries × 32 / 512 = 7 sectors puts data at 14. (1440 − 14) / 2 + 1 gives
		// a maximum cluster of 2CAh = 714.
		final int[] dpb = new int[18];
		for (int i = 0; i < dpb.length; i++) {
			dpb[i] = msx.getByte(0xE001 + i);
		}
		assertArrayEquals(new int[] { 0xF9, 0x00, 0x02, 0x0F, 0x04, 0x01, 0x02, 0x01, 0x00, 0x02, 0x70, 0x0E, 0x00, 0xCA, 0x02, 0x03, 0x07, 0x00 }, dpb);
	}

	@Test
	public void primarySlotsAndSubslotsSelectTheDeviceOfEachPage() throws IOException {
		final MSX msx = msx(HELLO_ROM);
		final byte[] bios = Files.readAllBytes(new File(CBIOS, "cbios_main_msx2.rom").toPath());

		// Port A8h holds two bits per page, page 0 in bits 0-1. 00h puts every page in slot 0, the
		// main BIOS.
		msx.writePort(0xA8, 0x00, 0);
		assertEquals(bios[0] & 0xFF, msx.readByte(0x0000, 0));
		msx.writePort(0xA8, 0x04, 0); // page 1: slot 1, the cartridge
		assertEquals(0x04, msx.readPort(0xA8, 0));
		assertEquals('A', msx.readByte(0x4000, 0));
		msx.writePort(0xA8, 0x08, 0); // page 1: slot 2, nothing there
		assertEquals(0xFF, msx.readByte(0x4000, 0));

		// slot 3 is expanded: sub ROM, disk ROM, RAM and nothing
		msx.writePort(0xA8, 0xFF, 0);
		// FFFFh in an expanded slot reads the subslot register inverted. After 0 is written it
		// reads FFh, and E4h reads 1Bh.
		assertEquals(0xFF, msx.readByte(0xFFFF, 0));
		msx.writeByte(0xFFFF, 0xE4, 0); // page n: subslot n
		assertEquals(0x1B, msx.readByte(0xFFFF, 0));
		// Subslot 0 holds the sub ROM, which starts with "CD". Subslot 1 holds the disk ROM, which
		// starts with "AB".
		assertEquals('C', msx.readByte(0x0000, 0));
		assertEquals('A', msx.readByte(0x4000, 0));
		msx.writeByte(0x8000, 0x5A, 0);
		assertEquals(0x5A, msx.readByte(0x8000, 0));
		assertTrue(msx.isRAMaddress(0x8000));
		assertFalse(msx.isRAMaddress(0x4000));
		// This is written as slot:subslot:address.
		assertEquals("3:2:8000", msx.cpuAddressToString(0x8000));
		assertEquals(0xFF, msx.readByte(0xC000, 0));

		// with page 3 in a slot that is not expanded, 0xFFFF is that slot's byte
		msx.writePort(0xA8, 0x3F, 0);
		assertEquals(bios[0x7FFF] & 0xFF, msx.readByte(0xFFFF, 0));

		// After reset the subslot register is 0 again, so it reads FFh.
		msx.reset();
		msx.writePort(0xA8, 0xFF, 0);
		assertEquals(0xFF, msx.readByte(0xFFFF, 0));
	}

	/**
	 * Port B4h selects a register and B5h reads or writes it. Only the low 4 bits hold data; the
	 * high bits read as 1s, e.g. F-.
	 */
	private static int readClock(final MSX msx, final int register) {
		msx.writePort(0xB4, register, 0);
		return msx.readPort(0xB5, 0) & 0x0F;
	}

	private static void writeClock(final MSX msx, final int register, final int value) {
		msx.writePort(0xB4, register, 0);
		msx.writePort(0xB5, value, 0);
	}

	@Test
	public void clockChipRunsWithTheCurrentTimeAndKeepsItsMemory() throws IOException {
		final MSX msx = msx(HELLO_ROM);
		// Register 13 selects the block.
		writeClock(msx, 13, 0); // block 0: the clock
		final LocalDateTime now = LocalDateTime.now();
		// Each value is a tens register × 10 + a units register.
		assertEquals(now.getHour(), readClock(msx, 5) * 10 + readClock(msx, 4));
		assertEquals(now.getMonthValue(), readClock(msx, 10) * 10 + readClock(msx, 9));
		// The year is counted from 1980, in two digits.
		assertEquals((now.getYear() - 1980) % 100, readClock(msx, 12) * 10 + readClock(msx, 11));

		writeClock(msx, 12, 2); // the year 2000: 20 years after 1980
		writeClock(msx, 11, 0);
		assertEquals(now.getHour(), readClock(msx, 5) * 10 + readClock(msx, 4));

		// In block 2, 0Ah written to register 5 reads back as FAh, with the high nibble set.
		writeClock(msx, 13, 2); // block 2: memory
		writeClock(msx, 5, 0x0A);
		assertEquals(0xFA, msx.readPort(0xB5, 0));

		writeClock(msx, 13, 0);
		assertEquals(20, readClock(msx, 12) * 10 + readClock(msx, 11));
	}

	@Test
	public void eventsRecordTheOldAndNewValueAtTheScanlineAndDot() throws IOException {
		final MSX msx = msx(HELLO_ROM);
		final EventModel events = msx.createEventModel();
		// 5000 cycles move the scanline past 0, so the scanline check below is not trivially true.
		msx.execute(5000);
		msx.writePort(0xA8, 0xFF, 0);
		// AAh puts every page in subslot 2, so 8000h is RAM.
		msx.writeByte(0xFFFF, 0xAA, 0); // page 2: RAM
		msx.writeByte(0x8000, 0x12, 0);
		msx.writeByte(0x8000, 0x34, 0);

		final int last = events.getNumberOfEvents(0) - 2; // the CURRENT pseudo event follows
		assertEquals("RAM", events.getEventName(0, last));
		assertEquals(0x12, events.getOldValue(0, last));
		assertEquals(0x34, events.getNewValue(0, last));
		assertTrue(msx.getScanline() > 0);
		assertEquals(msx.getScanline(), events.getScanline(0, last));
		// A line has 342 dots, so the dot is in 0-341.
		assertTrue(events.getDot(0, last) >= 0 && events.getDot(0, last) < 342);
		assertTrue(events.getDetails(0, last).startsWith("RAM write to"));
		// The CURRENT pseudo event sits at the same scanline.
		assertEquals(msx.getScanline(), events.getScanline(0, last + 1));
	}
}
