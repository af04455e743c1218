package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import system.MSX;

/**
 * Opens a cartridge ROM the way File > Open does and runs it on C-BIOS (Debian's cbios package).
 */
public class MSXStartTest {

	private static final File CBIOS = new File("/usr/share/cbios");

	/**
	 * A 16 KB cartridge, assembled from:
	 * <pre>
	 *         org 4000h
	 *         db "AB"
	 *         dw init
	 *         ds 12
	 * init:   call INITXT         ; 006Ch
	 *         ld hl,msg1
	 *         call print
	 *         call CHGET          ; 009Fh
	 *         push af
	 *         ld hl,msg2
	 *         call print
	 *         pop af
	 *         call CHPUT          ; 00A2h
	 *         ld a,0 / ld e,0FEh / call WRTPSG   ; 0093h: channel A tone
	 *         ld a,1 / ld e,0 / call WRTPSG
	 *         ld a,7 / ld e,0BEh / call WRTPSG   ; mixer: tone A only
	 *         ld a,8 / ld e,15 / call WRTPSG     ; channel A volume
	 * loop:   jr loop
	 * print:  ld a,(hl) / or a / ret z / call CHPUT / inc hl / jr print
	 * msg1:   db "HELLO FROM ROM",13,10,"PRESS A KEY",13,10,0
	 * msg2:   db "KEY:",0
	 * </pre>
	 */
	public static final String HELLO_ROM = "41421040000000000000000000000000CD6C00214E40CD4540CD9F00F5216C40CD4540F1CDA2003E001EFECD93003E01"
			+ "1E00CD93003E071EBECD93003E081E0FCD930018FE7EB7C8CDA2002318F748454C4C4F2046524F4D20524F4D0D0A5052"
			+ "4553532041204B45590D0A004B45593A00";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String userDir;

	@Before
	public void setUp() {
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", home.getRoot().getAbsolutePath());
		Emulicious.displayWindow = new DisplayWindow();
		// Without an MSX folder in the home folder, this MSX1 BIOS gives the MSX1 setup with 8 VDP
		// registers.
		Emulicious.properties.setProperty("MSXBIOS", new File(CBIOS, "cbios_main_msx1.rom").getAbsolutePath());
	}

	@After
	public void tearDown() {
		Emulicious.emulatedSystem.shutdown();
		Emulicious.emulatedSystem = null;
		Emulicious.useSoundOutput(null);
		Emulicious.properties.remove("MSXBIOS");
		System.setProperty("user.dir", userDir);
	}

	/** The hex bytes, then 0xFF up to the given length. */
	public static byte[] bytes(final String hex, final int length) {
		// Unused bytes stay 0xFF. Hex longer than the length throws, and a trailing odd digit is
		// ignored.
		final byte[] bytes = new byte[length];
		java.util.Arrays.fill(bytes, (byte)0xFF);
		for (int i = 0; i < hex.length() / 2; i++) {
			bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** Writes the hex bytes as a 16 KB ROM, the rest filled with 0xFF. */
	public static File rom(final File file, final String hex) throws IOException {
		Files.write(file.toPath(), bytes(hex, 0x4000));
		return file;
	}

	/** The characters in the first 16 KB of VRAM. */
	public static String screenText(final MSX msx) {
		final StringBuilder sb = new StringBuilder();
		// Each VRAM byte becomes one char, so ASCII text the ROM prints can be found with
		// contains.
		for (int i = 0; i < 0x4000; i++) {
			sb.append((char)msx.getVRAM()[i]);
		}
		return sb.toString();
	}

	private static void runFrames(final MSX msx, final int frames) {
		for (int i = 0; i < frames; i++) {
			msx.execute(msx.getCyclesPerFrame());
		}
	}

	private static void key(final int id, final int keyCode) {
		// CHAR_UNDEFINED: only the key code carries the key.
		final KeyEvent e = new KeyEvent(Emulicious.displayWindow, id, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : Emulicious.displayWindow.getKeyListeners()) {
			if (id == KeyEvent.KEY_PRESSED) {
				listener.keyPressed(e);
			}
			else {
				listener.keyReleased(e);
			}
		}
	}

	@Test
	public void cartridgeShowsItsTextAnswersAKeyAndSoundsThePSG() throws IOException {
		Emulicious.openFile(rom(home.newFile("hello.rom"), HELLO_ROM));
		final MSX msx = (MSX)Emulicious.getEmulatedSystem();
		// 200 frames let the BIOS boot and the ROM print both lines.
		runFrames(msx, 200);
		assertTrue(screenText(msx).contains("HELLO FROM ROM"));
		assertTrue(screenText(msx).contains("PRESS A KEY"));
		assertEquals(8, msx.getNumberOfVdpRegisters()); // MSX1 setup
		int white = 0;
		for (int y = 0; y < Emulicious.displayWindow.getFrameHeight(); y++) {
			for (int x = 0; x < Emulicious.displayWindow.getFrameWidth(); x++) {
				white += Emulicious.displayWindow.getPixel(x, y) == 0xFFFFFF ? 1 : 0;
			}
		}
		// Checks that the text is drawn, not just present in VRAM.
		assertTrue("text drawn in the frame", white > 100);

		// C-BIOS takes keys once its interrupt counter has wrapped (256 frames)
		runFrames(msx, 80);
		// 200 + 80 frames passes the 256-frame wrap. The key is held for 10 frames so the
		// interrupt's scan sees it.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B);
		runFrames(msx, 10);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_B);
		runFrames(msx, 10);
		// The unshifted B key arrives as a lowercase "b".
		assertTrue(screenText(msx).contains("KEY:b"));
		// These are the values the ROM's WRTPSG calls leave in registers 0, 7 and 8.
		assertEquals(0xFE, msx.getState().getPSGstate().getReg(0));
		assertEquals(0xBE, msx.getState().getPSGstate().getReg(7));
		assertEquals(15, msx.getState().getPSGstate().getReg(8));
	}

	@Test
	public void cartridgeRunsInTheMSX2SetupWithMSX2RomsInTheHomeFolder() throws IOException {
		final File msxFolder = home.newFolder("MSX");
		// REPLACE_EXISTING lets the copy overwrite a file of the same name.
		Files.copy(new File(CBIOS, "cbios_main_msx2.rom").toPath(), new File(msxFolder, "MSX2.ROM").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(CBIOS, "cbios_sub.rom").toPath(), new File(msxFolder, "MSX2EXT.ROM").toPath(), StandardCopyOption.REPLACE_EXISTING);

		Emulicious.openFile(rom(home.newFile("hello.rom"), HELLO_ROM));
		final MSX msx = (MSX)Emulicious.getEmulatedSystem();
		runFrames(msx, 200);
		assertTrue(screenText(msx).contains("HELLO FROM ROM"));
		assertEquals(47, msx.getNumberOfVdpRegisters()); // V9938
		// slot 3-0 holds the sub ROM, whose header starts with "CD"
		msx.writePort(0xA8, 0xFF, 0);
		msx.writeByte(0xFFFF, 0x00, 0);
		assertEquals('C', msx.readByte(0x0000, 0));
	}
}
