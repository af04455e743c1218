package platform.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import components.cartridge.MSXCartridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import msx.MSXKeyboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.DisplayWindow;

import system.MSX;

/**
 * The Debugger on the MSX with C-BIOS, running a cartridge that prints a text through the BIOS
 * and then counts frames at C000 ("counter") in "tick" (4028), writes PSG port A1 and runs ld b,b
 * when the count wraps.
 */
public class MSXDebuggerTest {

	private static final String ROM = "41421040000000000000000000000000213a407eb72806cda2002318f6af3200c0fb76cd284018fa"
			+ "2100c0343e08d3a07ee60fd3a17eb7c040c948454c4c4f204445425547474552";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MSX msx;
	Debugger debugger;
	BreakpointWindow.BreakpointTableModel model;
	final List<String> log = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		byte[] rom = new byte[0x2000];
		for (int i = 0; i < ROM.length() / 2; i++) {
			rom[i] = (byte)Integer.parseInt(ROM.substring(2 * i, 2 * i + 2), 16);
		}
		File file = folder.newFile("test.rom");
		Files.write(file.toPath(), rom);
		Files.write(new File(folder.getRoot(), "test.sym").toPath(), "00:4010 start\n00:4028 tick\n00:C000 counter\n".getBytes());
		DisplayWindow display = new DisplayWindow();
		msx = new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput("test", 44100, 2048));
		msx.plugInInputDevice(0, new MSXKeyboard(display));
		msx.setBIOS("/usr/share/cbios/cbios_main_msx1.rom");
		msx.insertCartridge(new MSXCartridge(file));
		SwingUtilities.invokeAndWait(() -> {
			debugger = Debugger.open(msx, file);
			model = new BreakpointWindow.BreakpointTableModel(debugger);
			debugger.getSystemDebugger().addBreakpointListener(model);
			debugger.getSystemDebugger().addBreakpointListener(new LogListener());
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> Debugger.closeDebugger());
	}

	private class LogListener implements SystemDebugger.BreakpointListener {
		@Override
		public void breakpointHit(int address, String cause) {
			log.add(address + ": " + cause);
		}

		@Override
		public void breakpointHitCleared() {
		}

		@Override
		public void breakpointsCleared() {
		}

		@Override
		public void breakpointAdded(Breakpoint breakpoint) {
		}

		@Override
		public void breakpointChanged(Breakpoint breakpoint) {
		}

		@Override
		public void breakpointRemoved(Breakpoint breakpoint, int index) {
		}
	}

	/** Runs frames as the start's loop does until the debugger pauses; tells the PC then, or -1. */
	private int runUntilPaused(int frames) throws Exception {
		if (debugger.isPaused()) {
			debugger.resume();
		}
		for (int i = 0; i < frames && !debugger.isPaused(); i++) {
			Debugger.execute(msx, msx.getCyclesPerFrame());
		}
		SwingUtilities.invokeAndWait(() -> { });
		return debugger.isPaused() ? msx.getPC() : -1;
	}

	@Test
	public void conditionalBreakpointAndStepping() throws Exception {
		model.setValueAt("tick", 0, 2);
		model.setValueAt("[counter] == 2 && zf == 0", 0, 3);
		assertEquals(0x4028, runUntilPaused(400));
		assertEquals(2, msx.getByte(0xC000));
		debugger.stepInto();
		assertEquals(0x402B, msx.getPC());
		debugger.stepInto();
		assertEquals(3, msx.getByte(0xC000));
	}

	@Test
	public void watchpointsAndTheSoftwareBreakpoint() throws Exception {
		model.setValueAt("v1800..v1AFF", 0, 2);
		model.setValueAt("a == 'H'", 0, 3);
		assertEquals("Unexpected ''' at position 6", model.getValueAt(0, 5));
		model.setValueAt("a == $48", 0, 3);
		assertTrue(runUntilPaused(400) >= 0);
		assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).contains("Write to VRAM"));
		assertEquals(0x48, msx.getRegisterValue(3) >> 8);

		model.setValueAt("pA1", 0, 2);
		assertEquals("stops after out (A1),a", 0x4035, runUntilPaused(400));

		debugger.removeBreakpoint(debugger.getBreakpoints().get(0));
		assertEquals("stops after ld b,b when the count wraps", 0x4039, runUntilPaused(400));
		assertEquals(0, msx.getByte(0xC000));
	}
}
