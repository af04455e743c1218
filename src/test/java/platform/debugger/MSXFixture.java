package platform.debugger;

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
import org.junit.rules.TemporaryFolder;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.DisplayWindow;

import system.MSX;

/**
 * An MSX with C-BIOS running a cartridge assembled from this source, with the Debugger open on it
 * and a log of its hits:
 *
 * <pre>
 * 4010 start:    ld hl,message / print: ... call CHPUT ... (prints "HELLO DEBUGGER")
 * 401D printed:  xor a / ld (counter),a / jp hook written to the H.TIMI hook at FD9F / ei
 * 402D mainloop: halt
 * 402E calltick: call tick / jr mainloop
 * 4033 tick:     ld hl,counter / inc (hl) / ld a,8 / out (A0),a / ld a,(hl) / and 0F
 *                out (A1),a / ld a,(hl) / or a / ret nz / ld b,b / ret
 * 4045 hook:     ld a,(counter) / ld i,a / ret
 * </pre>
 */
public abstract class MSXFixture {

	private static final String CODE = "41421040000000000000000000000000214b407eb72806cda2002318f6af3200c03ec3329ffd"
			+ "21454022a0fdfb76cd334018fa2100c0343e08d3a07ee60fd3a17eb7c040c93a00c0ed47c9";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MSX msx;
	Debugger debugger;
	final List<String> log = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		// An 8 KiB image: the code first, then the message right after it.
		byte[] rom = new byte[0x2000];
		for (int i = 0; i < CODE.length() / 2; i++) {
			rom[i] = (byte)Integer.parseInt(CODE.substring(2 * i, 2 * i + 2), 16);
		}
		// 14 is the length of "HELLO DEBUGGER". Changing the text means changing this count.
		System.arraycopy("HELLO DEBUGGER".getBytes(), 0, rom, CODE.length() / 2, 14);
		File file = folder.newFile("test.rom");
		Files.write(file.toPath(), rom);
		// The symbols file shares the ROM's base name and sits beside it. The labels and addresses
		// must match the listing above.
		Files.write(new File(folder.getRoot(), "test.sym").toPath(),
				"; labels\n00:4010 start\n00:402D mainloop\n00:402E calltick\n00:4033 tick\n00:4045 hook\n00:C000 counter\n".getBytes());
		DisplayWindow display = new DisplayWindow();
		msx = new MSX(false, new MSXDisplayWindow(display), new MSXSoundOutput("test", 44100, 2048));
		msx.plugInInputDevice(0, new MSXKeyboard(display));
		// C-BIOS is read from this host path, so the fixture needs it installed there.
		msx.setBIOS("/usr/share/cbios/cbios_main_msx1.rom");
		msx.insertCartridge(new MSXCartridge(file));
		SwingUtilities.invokeAndWait(() -> {
			debugger = Debugger.open(msx, file);
			// Logs each hit as the address text followed by its cause. lastLog returns the newest
			// entry.
			debugger.engine.addBreakpointListener(new SystemDebugger.BreakpointListener() {
				@Override
				public void breakpointHit(int address, String cause) {
					log.add(debugger.cpuAddressToString(address) + " " + cause);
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
			});
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> Debugger.closeDebugger());
	}

	/** Runs frames as the start's run loop does until the debugger pauses; gives the PC then, or -1. */
	int runUntilPaused() throws Exception {
		return runUntilPaused(300);
	}

	int runUntilPaused(int frames) throws Exception {
		// Without resuming, the loop would stop at once and return the same PC.
		if (debugger.isPaused()) {
			debugger.resume();
		}
		for (int i = 0; i < frames && !debugger.isPaused(); i++) {
			Debugger.execute(msx, msx.getCyclesPerFrame());
		}
		// Waits for whatever the run posted to the event thread.
		SwingUtilities.invokeAndWait(() -> { });
		return debugger.isPaused() ? msx.getPC() : -1;
	}

	String lastLog() {
		// Throws if nothing has been logged yet.
		return log.get(log.size() - 1);
	}
}
