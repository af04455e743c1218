package platform.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Breakpoints typed into the Breakpoints window's table model, hit by the program of DebuggerTest
 * running through the Debugger.
 */
public class BreakpointsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	FakeSystem fake;
	Debugger debugger;
	BreakpointWindow.BreakpointTableModel model;
	final List<String> log = new ArrayList<String>();

	@Before
	public void open() throws Exception {
		File rom = folder.newFile("prog.rom");
		Files.write(new File(folder.getRoot(), "prog.sym").toPath(), "00:0010 sub\n".getBytes());
		fake = new FakeSystem(DebuggerTest.PROGRAM);
		SwingUtilities.invokeAndWait(() -> {
			debugger = Debugger.open(fake.system, rom);
			model = new BreakpointWindow.BreakpointTableModel(debugger);
			debugger.getSystemDebugger().addBreakpointListener(model);
			debugger.getSystemDebugger().addBreakpointListener(new SystemDebugger.BreakpointListener() {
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
			});
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> Debugger.closeDebugger());
	}

	/** Types into a cell of the table model. */
	private void type(Object value, int row, int column) {
		model.setValueAt(value, row, column);
	}

	/** Runs the program from the start until it stops or loops; tells where it stopped, or -1. */
	private int runFromStart() throws Exception {
		if (debugger.isPaused()) {
			debugger.resume();
		}
		fake.pc = 0;
		fake.a = 0;
		int left = Debugger.execute(fake.system, 200);
		SwingUtilities.invokeAndWait(() -> { });
		return debugger.isPaused() && left > 0 ? fake.pc : -1;
	}

	@Test
	public void executionBreakpointWithConditionAndMessage() throws Exception {
		debugger.getSkipExceptionsModel().setSelected(true);
		type("$000B", 0, 2);
		assertEquals(2, model.getRowCount());
		assertEquals("000B", model.getValueAt(0, 2));
		type("a == 9", 0, 3);
		assertEquals("condition does not hold", -1, runFromStart());
		type("a == 4", 0, 3);
		type("A is {a}, C000 holds {[$c000]}", 0, 4);
		assertEquals(0x0B, runFromStart());
		assertSame(debugger.getBreakpoints().get(0), debugger.getBreakpointHit());
		assertEquals("11: A is $4, C000 holds $3", log.get(log.size() - 1));
		assertEquals("BREAKPOINT: A is $4, C000 holds $3", fake.debugEvents.get(fake.debugEvents.size() - 1));

		type(false, 0, 1); // no suspend: logged only
		assertEquals(-1, runFromStart());
		debugger.getSkipBreakpointsModel().setSelected(true);
		int logged = log.size();
		type(true, 0, 1);
		assertEquals("skipped", -1, runFromStart());
		assertEquals(logged, log.size());
	}

	@Test
	public void watchpointsOnMemoryVramAndPorts() throws Exception {
		debugger.getSkipExceptionsModel().setSelected(true);
		debugger.addWatchpoint(0xC000, -1, false, true);
		assertEquals("CPU Watchpoint: Write", model.getValueAt(0, 5));
		assertEquals("stops after the write", 0x05, runFromStart());

		type("", 0, 2); // removes it
		type("v0000..v0003", 0, 2);
		assertEquals("v0000..v0003", model.getValueAt(0, 2));
		assertEquals(0x0A, runFromStart());
		assertEquals(4, fake.vram[0]);

		type("p98", 0, 2); // another space: replaced by a port watchpoint
		assertEquals(1, debugger.getNumberOfBreakpoints());
		assertTrue(debugger.isPortBreakpoint(debugger.getBreakpoints().get(0)));
		assertEquals(0x0A, runFromStart());
		assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).endsWith("Write 04 to port 98"));
		debugger.setWatchpointWrite((Watchpoint)debugger.getBreakpoints().get(0), false);
		assertEquals("reads only", -1, runFromStart());
	}

	@Test
	public void errorsInAddressesAndConditions() throws Exception {
		type("nosuch", 0, 2);
		assertTrue(debugger.getBreakpoints().get(0) instanceof InvalidBreakpoint);
		assertEquals("Unknown symbol: nosuch", model.getValueAt(0, 5));
		assertTrue(model.hasError(0));
		type("sub", 0, 2); // corrected in place
		assertFalse(model.hasError(0));
		assertEquals("Line Breakpoint: 0010 sub", model.getValueAt(0, 5));

		type("a ==", 0, 3);
		assertEquals("Unexpected end of expression", model.getValueAt(0, 5));
		type("zz == 1", 0, 3);
		assertEquals("Unknown variable: zz", model.getValueAt(0, 5));
		type("sub == $10", 0, 3);
		assertEquals("Condition is constant: sub == $10", model.getValueAt(0, 5));
		type("{a", 0, 4);
		assertEquals("Missing '}' for '{' at position 1", model.getValueAt(0, 5));
		debugger.getSkipExceptionsModel().setSelected(true);
		assertEquals("a broken condition never holds", -1, runFromStart());
		type("z == 0", 0, 3);
		assertFalse(model.hasError(0));
		assertEquals(0x10, runFromStart());
	}

	@Test
	public void exceptions() throws Exception {
		BreakpointWindow.ExceptionsTableModel exceptions = new BreakpointWindow.ExceptionsTableModel(debugger);
		exceptions.setErrorBreakpointMapping(new int[] { 0, 1 });
		assertEquals(true, exceptions.getValueAt(3, 0));
		assertEquals("ld b,b stops after it", 0x0B, runFromStart());
		assertEquals("EXCEPTION: software breakpoint (ld b,b)", fake.debugEvents.get(fake.debugEvents.size() - 1));
		exceptions.setValueAt("a == 7", 3, 3);
		assertEquals(-1, runFromStart());
		exceptions.setValueAt("", 3, 3);

		// an interrupt handler at 0038 that returns with A changed
		exceptions.setValueAt(true, 0, 0);
		fake.memory[0x38] = 0x3C; // inc a
		fake.memory[0x39] = 0xC9; // ret
		fake.interrupt = true;
		assertEquals("stops after the handler's ret", 0, runFromStart());
		assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).endsWith("57: Interrupt handler changed AF"));
		exceptions.setValueAt(false, 0, 0);

		// data execution: the byte at C000 written as data is then executed
		exceptions.setValueAt(false, 3, 0);
		exceptions.setValueAt(true, 2, 0);
		fake.memory[0x0C] = 0xC3; // jp C000
		fake.memory[0x0D] = 0x00;
		fake.memory[0x0E] = 0xC0;
		assertEquals(0xC000, runFromStart());
		assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).endsWith("Execution of data at C000"));
		debugger.getSkipExceptionsModel().setSelected(true);
		assertEquals(-1, runFromStart());
	}
}
