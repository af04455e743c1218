/*
 * Edits breakpoints through the Breakpoints window's table models on MSXFixture's running MSX and
 * checks where runUntilPaused stops and what gets logged. The tests use column 1 for suspend,
 * column 2 for the address or range, column 3 for the condition, column 4 for the log message, and
 * read status text back from column 5. Where no pause should happen, the tests expect -1.
 */
package platform.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Breakpoints typed into the Breakpoints window's table models, hit by the MSX running the
 * fixture's cartridge through the Debugger.
 */
public class BreakpointsTest extends MSXFixture {

	/**
	 * Created on the first type call, so the exceptions test never builds it.
	 */
	private BreakpointWindow.BreakpointTableModel model;

	/** Types into a cell of the breakpoint table. */
	private void type(Object value, int row, int column) {
		if (model == null) {
			model = new BreakpointWindow.BreakpointTableModel(debugger);
			// Registering the model as a listener keeps its rows in step with breakpoints added
			// directly on the debugger, as with addWatchpoint below.
			debugger.engine.addBreakpointListener(model);
		}
		model.setValueAt(value, row, column);
	}

	@Test
	public void executionBreakpointWithConditionAndMessage() throws Exception {
		// Turns off error breakpoint 0, so only the typed breakpoint can pause the run.
		debugger.setErrorBreakpointEnabled(0, false);
		type("tick", 0, 2);
		type("[counter] == 3", 0, 3);
		// Braced expressions are evaluated when the breakpoint is hit. The expected line shows
		// values printed in hex with a $ prefix, after the location prefix.
		type("count={[counter]} hl={hl}", 0, 4);
		assertEquals(0x4033, runUntilPaused());
		assertEquals(3, msx.getByte(0xC000));
		assertSame(debugger.getBreakpoints().get(0), debugger.getBreakpointHit());
		assertEquals("1:0:4033 count=$3 hl=$C000", lastLog());

		// The log grows by one line while no pause happens.
		type(false, 0, 1); // no suspend: logged only
		int logged = log.size();
		assertEquals(-1, runUntilPaused());
		assertEquals(logged + 1, log.size());
		type(true, 0, 1);
		// With breakpoints skipped, the run neither pauses nor logs, so the log size stays the
		// same.
		debugger.getSkipBreakpointsModel().setSelected(true);
		assertEquals("skipped", -1, runUntilPaused());
		assertEquals(logged + 1, log.size());
	}

	@Test
	public void watchpointsOnVramMemoryAndPorts() throws Exception {
		debugger.setErrorBreakpointEnabled(0, false);
		type("v1800..v1AFF", 0, 2);
		assertEquals("v1800..v1AFF", model.getValueAt(0, 2));
		type("a == $48", 0, 3);
		assertTrue(runUntilPaused() >= 0);
		assertTrue(lastLog(), lastLog().contains("Write to VRAM 18"));
		// getRegisterValue(3) >> 8 takes the high byte, which the condition a == $48 expects to
		// equal A's value.
		assertEquals("H", 0x48, msx.getRegisterValue(3) >> 8);

		// Clearing the address removes the breakpoint, leaving the row free for the watchpoint.
		type("", 0, 2); // removes it
		debugger.addWatchpoint(0xC000, -1, false, true);
		assertEquals("CPU Watchpoint: Write", model.getValueAt(0, 5));
		// Two different instructions write C000h, so the same watchpoint pauses twice in a row.
		assertEquals("after ld (counter),a", 0x4021, runUntilPaused());
		assertEquals("after inc (hl)", 0x4037, runUntilPaused());

		// Typing into the row replaces the watchpoint rather than adding one, so the count stays
		// at 1.
		type("pA1", 0, 2); // another space: replaced by a port watchpoint
		assertEquals(1, debugger.getNumberOfBreakpoints());
		assertEquals("after out (A1),a", 0x4040, runUntilPaused());
		debugger.setWatchpointWrite((Watchpoint)debugger.getBreakpoints().get(0), false);
		// With writes turned off, only reads of the port would pause, and the run sees none.
		assertEquals("reads only", -1, runUntilPaused());
	}

	@Test
	public void errorsInAddressesAndConditions() throws Exception {
		// With no start before "..", the symbol name in the message is empty.
		type("..tick", 0, 2); // a range without its start
		assertEquals("Unknown symbol: ", model.getValueAt(0, 5));
		type("nosuch", 0, 2);
		assertTrue(debugger.getBreakpoints().get(0) instanceof InvalidBreakpoint);
		assertEquals("Unknown symbol: nosuch", model.getValueAt(0, 5));
		assertTrue(model.hasError(0));
		type("tick", 0, 2); // corrected in place
		assertFalse(model.hasError(0));
		// The dot stands for the slot digit in the location.
		assertTrue(model.getValueAt(0, 5).toString(), model.getValueAt(0, 5).toString().matches("Line Breakpoint: .:0:4033 tick"));

		type("a ==", 0, 3);
		assertEquals("Unexpected end of expression", model.getValueAt(0, 5));
		type("zz == 1", 0, 3);
		assertEquals("Unknown variable: zz", model.getValueAt(0, 5));
		// The condition uses only a symbol and a constant, so it is rejected as constant.
		type("tick == $4033", 0, 3);
		assertEquals("Condition is constant: tick == $4033", model.getValueAt(0, 5));
		type("{a", 0, 4);
		assertEquals("Missing '}' for '{' at position 1", model.getValueAt(0, 5));
		debugger.getSkipExceptionsModel().setSelected(true);
		assertEquals("a broken condition never holds", -1, runUntilPaused());
		type("zf == 0 && [counter] > 5", 0, 3);
		assertFalse(model.hasError(0));
		assertEquals(0x4033, runUntilPaused());
	}

	@Test
	public void exceptions() throws Exception {
		BreakpointWindow.ExceptionsTableModel exceptions = new BreakpointWindow.ExceptionsTableModel(debugger);
		exceptions.setErrorBreakpointMapping(new int[] { 0, 1 });
		assertEquals(true, exceptions.getValueAt(3, 0));
		// The pause comes after ld b,b at 4044h, while the log names the instruction itself at
		// 4043h. The counter is still 0, so this happens before the first increment.
		assertEquals("ld b,b stops after it", 0x4044, runUntilPaused(600));
		assertEquals(0, msx.getByte(0xC000));
		assertEquals("logged at the instruction", "1:0:4043 software breakpoint (ld b,b)", lastLog());
		// A condition on an exception row filters it like a breakpoint condition, so the run no
		// longer pauses.
		exceptions.setValueAt("a == 7", 3, 3);
		assertEquals(-1, runUntilPaused(400));
		exceptions.setValueAt(false, 3, 0);

		exceptions.setValueAt(true, 0, 0); // the hook changes I
		assertEquals("after the handler's return", 0x402E, runUntilPaused());
		assertTrue(lastLog(), lastLog().endsWith("Interrupt handler changed I"));
		exceptions.setValueAt(false, 0, 0);

		exceptions.setValueAt(true, 2, 0); // the hook's jump was written to FD9F as data
		// Allows up to ten other data-execution pauses, each of which must log that reason, until
		// the pause lands on the hook at FD9Fh.
		for (int i = 0; i < 10 && runUntilPaused() != 0xFD9F; i++) {
			assertTrue(lastLog(), lastLog().contains("Execution of data at"));
		}
		assertEquals(0xFD9F, msx.getPC());
		debugger.getSkipExceptionsModel().setSelected(true);
		assertEquals(-1, runUntilPaused());
	}
}
