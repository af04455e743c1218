package platform.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.HistoryBox;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Debugger on a small program: symbols from the .sym file, run control and Find.
 */
public class DebuggerTest {

	/*
	 * 0000 start: ld a,3 / ld (C000),a / call sub / out (98),a / ld b,b / inc a
	 * 000C loop:  jr loop
	 * 0010 sub:   inc a / ret
	 */
	static final int[] PROGRAM = { 0x3E, 0x03, 0x32, 0x00, 0xC0, 0xCD, 0x10, 0x00, 0xD3, 0x98, 0x40, 0x3C, 0x18, 0xFE, 0x00, 0x00, 0x3C, 0xC9 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	FakeSystem fake;
	Debugger debugger;

	@Before
	public void open() throws Exception {
		File rom = folder.newFile("prog.rom");
		Files.write(new File(folder.getRoot(), "prog.sym").toPath(), "; symbols\n[labels]\n00:0000 start\n00:000C loop\n00:0010 sub\n".getBytes());
		fake = new FakeSystem(PROGRAM);
		SwingUtilities.invokeAndWait(() -> debugger = Debugger.open(fake.system, rom));
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> Debugger.closeDebugger());
	}

	private String selectedAddress() {
		return (String)debugger.table.getValueAt(debugger.table.getSelectedRow(), 1);
	}

	@Test
	public void runControlStopsAtASymbolAndSteps() throws Exception {
		assertEquals("0010 sub", debugger.getLine(0x10));
		// the Event Viewer's PCs are virtual addresses: slots above the 16-bit address
		SwingUtilities.invokeAndWait(() -> Debugger.openVirtualAddress(fake.system, null, 0x5000C));
		assertEquals("000C", selectedAddress());
		debugger.getSkipExceptionsModel().setSelected(true);
		debugger.addBreakpoint("sub", "-1");
		assertTrue("stopped early", Debugger.execute(fake.system, 1000) > 0);
		assertEquals(0x10, fake.pc);
		assertTrue(debugger.isPaused());
		assertEquals("nothing runs while paused", 0, Debugger.execute(fake.system, 1000));
		assertEquals(0x10, fake.pc);
		debugger.stepInto();
		assertEquals(0x11, fake.pc);
		debugger.stepInto();
		assertEquals(0x08, fake.pc);

		// step over a call runs the called code and stops after the call
		debugger.removeBreakpoint(debugger.getBreakpoints().get(0));
		fake.pc = 0x05;
		debugger.stepOver();
		assertFalse(debugger.isPaused());
		Debugger.execute(fake.system, 1000);
		assertEquals(0x08, fake.pc);
		assertEquals(5, fake.a);
		assertTrue(debugger.isPaused());

		// resumed without breakpoints it runs on into the loop
		debugger.resume();
		Debugger.execute(fake.system, 1000);
		assertEquals(0x0C, fake.pc);
		assertFalse(debugger.isPaused());
	}

	@Test
	public void findForwardBackwardAndWhileTyping() throws Exception {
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

			debugger.table.getSelectionModel().setSelectionInterval(0, 0);
			editor.setText("SUB");
			forward.actionPerformed(null);
			assertEquals("", status.getText());
			assertEquals("0010", selectedAddress());
			assertEquals("remembered", "SUB", box.getItemAt(0));

			editor.setText("start");
			backward.actionPerformed(null);
			assertEquals("0000", selectedAddress());

			editor.setText("loop");
			backward.actionPerformed(null);
			assertEquals("Found after wrapping around", status.getText());
			assertEquals("000C", selectedAddress());
			wrap.setSelected(false);
			editor.setText("sub");
			backward.actionPerformed(null);
			assertEquals("Not found", status.getText());
			cs.setSelected(true);
			editor.setText("LOOP");
			forward.actionPerformed(null);
			assertEquals("Not found", status.getText());
			regex.setSelected(true);
			editor.setText("(sub");
			forward.actionPerformed(null);
			assertTrue(status.getText(), status.getText().startsWith("Invalid regular expression"));
			regex.setSelected(false);
			cs.setSelected(false);
			word.setSelected(true);
			editor.setText("su");
			forward.actionPerformed(null);
			assertEquals("whole words only", "Not found", status.getText());
			word.setSelected(false);

			// while typing the selection follows the text and stays on a row that still matches
			editor.getDocument().addDocumentListener(new SearchWhileTypingListener(dialog, typing, status, box, cs, wrap, word, regex));
			debugger.table.getSelectionModel().setSelectionInterval(0, 0);
			editor.setText("s");
			assertEquals("0000", selectedAddress());
			editor.setText("su");
			assertEquals("0010", selectedAddress());
			editor.setText("sub");
			assertEquals("0010", selectedAddress());
			typing.setSelected(false);
			editor.setText("loop");
			assertEquals("0010", selectedAddress());
			dialog.dispose();
		});
	}
}
