/*
 * Runs the Debugger that MSXFixture opens on the cartridge through two scenarios, run control and
 * Find. The first pauses at a symbol's breakpoint, steps with stepInto, steps over with F8 and
 * opens a virtual address as the Event Viewer does. The second builds a FindDialog with its own
 * status label, history box and option boxes on the event dispatch thread. It checks each option
 * and the search-while-typing listener against the code table's selection, read as
 * slot:subslot:address text.
 */
package platform.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.HistoryBox;

import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Debugger on the running MSX: symbols from the .sym file, run control and Find.
 */
public class DebuggerTest extends MSXFixture {

	/**
	 * Column 1 of the selected row holds the address text, such as 1:0:402E, which every assertion
	 * on the selection compares.
	 */
	private String selectedAddress() {
		return (String)debugger.table.getValueAt(debugger.table.getSelectedRow(), 1);
	}

	@Test
	public void runControlStopsAtASymbolAndSteps() throws Exception {
		debugger.setErrorBreakpointEnabled(0, false);
		// The breakpoint is given by a symbol name, which test.sym maps to 402E.
		debugger.addBreakpoint("calltick", "-1");
		assertEquals(0x402E, runUntilPaused());
		assertEquals("1:0:402E calltick", debugger.getLine(0x402E));
		// While paused, execute runs 0 cycles, so the PC stays on the breakpoint.
		assertEquals("nothing runs while paused", 0, Debugger.execute(msx, 1000));
		assertEquals(0x402E, msx.getPC());
		// calltick is call tick, so one step enters tick at 4033, and the next step runs the
		// three-byte ld hl,counter and reaches 4036.
		debugger.stepInto();
		assertEquals("into the call", 0x4033, msx.getPC());
		debugger.stepInto();
		assertEquals(0x4036, msx.getPC());

		// Counter is read midway through tick, just before its inc (hl).
		int count = msx.getByte(0xC000);
		assertEquals(0x402E, runUntilPaused());
		// With the calltick breakpoint gone, only the step over can pause the run, at 4031, just
		// past the three-byte call at 402E.
		debugger.removeBreakpoint(debugger.getBreakpoints().get(0));
		// F8 where the code table's own F8 would focus its header
		SwingUtilities.invokeAndWait(() -> debugger.table.dispatchEvent(new KeyEvent(debugger.table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED)));
		assertFalse("runs the call", debugger.isPaused());
		assertEquals(0x4031, runUntilPaused());
		// The counter grows by two: one from finishing the tick that was stepped into, one from
		// the call stepped over by F8.
		assertEquals(count + 2, msx.getByte(0xC000));

		// the Event Viewer's PCs are virtual addresses: slots above the 16-bit address
		SwingUtilities.invokeAndWait(() -> Debugger.openVirtualAddress(msx, null, 0x14033));
		// 0x14033 holds slot 1 above bit 16 and 4033 below it, which the table shows as 1:0:4033.
		assertEquals("1:0:4033", selectedAddress());
	}

	@Test
	public void findForwardBackwardAndWhileTyping() throws Exception {
		debugger.addBreakpoint("start", "-1"); // the cartridge is mapped then
		runUntilPaused();
		// The actions read the option boxes each time they run, so toggling a box between calls
		// changes only the next search.
		SwingUtilities.invokeAndWait(() -> {
			Debugger.FindDialog dialog = debugger.new FindDialog();
			JLabel status = new JLabel();
			HistoryBox box = new HistoryBox();
			JCheckBox cs = new JCheckBox();
			JCheckBox wrap = new JCheckBox("", true);
			JCheckBox word = new JCheckBox();
			JCheckBox regex = new JCheckBox();
			JCheckBox typing = new JCheckBox("", true);
			JTextField editor = (JTextField)box.getEditor().getEditorComponent();
			FindAction forward = new FindAction(dialog, "Find", status, box, cs, wrap, word, regex);
			FindBackwardAction backward = new FindBackwardAction(dialog, "Find Backward", status, box, cs, wrap, word, regex);

			// Forward from start at 4010, with case ignored, the first later line containing TICK
			// is calltick at 402E.
			debugger.setSelection(new Breakpoint(Breakpoint.Space.CPU, null, 0x4010, -1, "start", "-1"));
			editor.setText("TICK");
			forward.actionPerformed(null);
			assertEquals("", status.getText());
			assertEquals("calltick", "1:0:402E", selectedAddress());
			assertEquals("remembered", "TICK", box.getItemAt(0));
			editor.setText("start");
			backward.actionPerformed(null);
			assertEquals("1:0:4010", selectedAddress());
			editor.setText("hook");
			// No line before 4010 contains hook, so the backward search wraps to the end and stops
			// at 4045.
			backward.actionPerformed(null);
			assertEquals("Found after wrapping around", status.getText());
			assertEquals("1:0:4045", selectedAddress());

			wrap.setSelected(false);
			editor.setText("start");
			// With wrap off, nothing after 4045 contains start.
			forward.actionPerformed(null);
			assertEquals("Not found", status.getText());
			cs.setSelected(true);
			// The labels are lower case, so a case-sensitive HOOK matches nothing.
			editor.setText("HOOK");
			backward.actionPerformed(null);
			assertEquals("Not found", status.getText());
			regex.setSelected(true);
			// An unbalanced parenthesis makes the pattern fail, and the status reports that
			// instead of a search result.
			editor.setText("(tick");
			forward.actionPerformed(null);
			assertTrue(status.getText(), status.getText().startsWith("Invalid regular expression"));
			regex.setSelected(false);
			word.setSelected(true);
			// tic appears only inside tick and calltick, so whole-word matching finds nothing.
			editor.setText("tic");
			backward.actionPerformed(null);
			assertEquals("whole words only", "Not found", status.getText());
			word.setSelected(false);

			// while typing the selection follows the text and stays on a row that still matches
			editor.getDocument().addDocumentListener(new SearchWhileTypingListener(dialog, typing, status, box, cs, wrap, word, regex));
			debugger.setSelection(new Breakpoint(Breakpoint.Space.CPU, null, 0x4010, -1, "start", "-1"));
			// st still matches the selected start row, so the selection stays; mainl then moves it
			// forward to mainloop at 402D.
			editor.setText("st");
			assertEquals("1:0:4010", selectedAddress());
			editor.setText("mainl");
			assertEquals("1:0:402D", selectedAddress());
			wrap.setSelected(true);
			editor.setText("hook");
			forward.actionPerformed(null);
			assertEquals("remembering the text searches no more", "Found after wrapping around", status.getText());
			typing.setSelected(false);
			// With search while typing off, editing the text leaves the selection on hook at 4045.
			editor.setText("mainl");
			assertEquals("1:0:4045", selectedAddress());
			dialog.dispose();
		});
	}
}
