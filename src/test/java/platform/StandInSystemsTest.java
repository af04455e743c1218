package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import system.GameBoy;
import system.GameGear;
import variables.Variable;
import variables.VariablesFactory;

public class StandInSystemsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeSystem() {
		// Shuts the link's process down before the fields are cleared, so it does not outlive the
		// test.
		if (Emulicious.gearToGear != null)
			Emulicious.gearToGear.shutdown();
		Emulicious.gearToGear = null;
		Emulicious.emulatedSystem = null;
		Emulicious.useSoundOutput(null);
	}

	/**
	 * Matches by prefix, so the first name that starts with it wins.
	 */
	private static Variable find(Variable[] variables, String prefix) {
		for (Variable variable : variables) {
			if (variable.getName().startsWith(prefix))
				return variable;
		}
		throw new AssertionError("no " + prefix);
	}

	@Test
	public void gameBoyShowsPostBootRegistersAndPlaysItsSoundChannels() throws Exception {
		File rom = folder.newFile("test.gb");
		// 0x8000 is 32768 zero bytes, and the .gb name has openFile choose the Game Boy.
		Files.write(rom.toPath(), new byte[0x8000]);

		Emulicious.openFile(rom);

		assertTrue(Emulicious.getEmulatedSystem() instanceof GameBoy);
		Map<String, Variable[]> groups = VariablesFactory.createVariables(Emulicious.getEmulatedSystem())
				.getGroups();
		// Comparing with a list checks the order of the groups as well as their names.
		assertEquals(List.of("PPU", "APU", "Game Boy"), new ArrayList<>(groups.keySet()));
		Variable lcdc = find(groups.get("PPU"), "LCDC");
		assertEquals("$91", lcdc.getValue());
		assertEquals("1 (On)", find(lcdc.getVariables(), "Bit 7").getValue());
		assertEquals("1 (V-Blank)", find(find(groups.get("PPU"), "STAT").getVariables(), "Bit 1").getValue());
		assertEquals("$F1", find(groups.get("APU"), "NR52").getValue());
		Variable interruptFlags = find(groups.get("Game Boy"), "IF");
		assertEquals("$E1", interruptFlags.getValue());
		assertEquals("1 (Requested)", find(interruptFlags.getVariables(), "V-Blank").getValue());
		assertEquals("$AB", find(groups.get("Game Boy"), "DIV").getValue());

		// The Game Boy's sound output is the program's: channel 1 plays the boot tone as a square
		// wave, the other channels are silent.
		assertEquals(4, Emulicious.sound.getChannelNames().length);
		// Start values outside the range of ±15. A channel that never reports keeps 99 and -99 and
		// fails the equality check below.
		final int[] min = { 99, 99, 99, 99 };
		final int[] max = { -99, -99, -99, -99 };
		Emulicious.sound.setAmplitudeListener((channel, value) -> {
			min[channel] = Math.min(min[channel], value);
			max[channel] = Math.max(max[channel], value);
		});
		for (int frame = 0; frame < 3; frame++)
			Emulicious.getEmulatedSystem().execute(GameBoy.CYCLES_PER_FRAME);
		assertEquals(-15, min[0]);
		assertEquals(15, max[0]);
		for (int channel = 1; channel < 4; channel++)
			assertEquals(min[channel], max[channel]);
	}

	/** A Game Gear ROM, assembled by hand. */
	private static byte[] linkRom() {
		// Each row below starts with its load address, followed by its bytes. For example, row $66
		// puts $F5 at $66 and $45 at $73.
		byte[] rom = new byte[0x100];
		int[][] code = {
				// 0000: di / ld sp,$DFF0 / xor a / ld ($C000),a / jp $0073
				{ 0x00, 0xF3, 0x31, 0xF0, 0xDF, 0xAF, 0x32, 0x00, 0xC0, 0xC3, 0x73, 0x00 },
				// 0066 (NMI): push af / ld a,1 / ld ($C000),a / ld a,$AA / out ($05),a / pop af / retn
				{ 0x66, 0xF5, 0x3E, 0x01, 0x32, 0x00, 0xC0, 0x3E, 0xAA, 0xD3, 0x05, 0xF1, 0xED, 0x45 },
				// 0073: ld a,$42 / out ($01),a / in a,($01) / out ($03),a
				// wait: ld a,($C000) / or a / jr z,wait / ld a,$77 / out ($02),a / jr $
				{ 0x73, 0x3E, 0x42, 0xD3, 0x01, 0xDB, 0x01, 0xD3, 0x03, 0x3A, 0x00, 0xC0, 0xB7, 0x28,
						0xFA, 0x3E, 0x77, 0xD3, 0x02, 0x18, 0xFE } };
		for (int[] part : code) {
			for (int i = 1; i < part.length; i++)
				rom[part[0] + i - 1] = (byte) part[i];
		}
		return rom;
	}

	@Test
	public void gameGearTalksToLinkCommandAndTakesItsNmi() throws Exception {
		File rom = folder.newFile("link.gg");
		Files.write(rom.toPath(), linkRom());
		File log = new File(folder.getRoot(), "link.log");

		Emulicious.openFile(rom);
		assertTrue(Emulicious.getEmulatedSystem() instanceof GameGear);
		Emulicious.connectLink(StdioGearToGearTest.partnerCommand(log.getPath()));
		// Partner creates the log file as it starts. Reading before that would throw.
		while (!log.exists())
			Thread.sleep(10);

		List<String> requests = new ArrayList<>();
		// The 600-frame cap ends the loop if the fifth request never arrives.
		for (int frame = 0; frame < 600 && requests.size() < 5; frame++) {
			Emulicious.getEmulatedSystem().execute(GameGear.CYCLES_PER_FRAME);
			requests = Files.readAllLines(log.toPath());
		}

		// The write and the read reach the command, the answer comes back and is written to port 3,
		// the NMI the command then asks for runs the handler, and the main loop sees its flag.
		assertEquals(5, requests.size());
		// Writes are logged as "w", the port digit, then the value: out ($01) of $42 gives "w142".
		assertTrue(requests.get(0), requests.get(0).startsWith("w142"));
		assertTrue(requests.get(1), requests.get(1).startsWith("r1"));
		assertTrue(requests.get(2), requests.get(2).startsWith("w35A"));
		assertTrue(requests.get(3), requests.get(3).startsWith("w5AA"));
		assertTrue(requests.get(4), requests.get(4).startsWith("w277"));
	}
}
