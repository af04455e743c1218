/*
 * Opens Tools > Variables and Tools > Memory Editor on the fixture's MSX2 and compares what they
 * show with the values the ROM writes. Swing tables are read only inside onEDT. The emulator is
 * advanced on the test thread between reads to see live updates. The memory editor test also types
 * into the VDP register page and reads the result back from the VDP state.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import org.junit.Test;

import platform.viewers.MemoryEditorWindow;
import platform.viewers.VariablesWindow;
import treetable.TreeTable;

/**
 * Tools > Variables and Tools > Memory Editor on an MSX running EventViewerTest's ROM, which
 * sets VDP registers and writes the SN76489 and YM2413 ports.
 */
public class VariablesAndMemoryEditorTest extends EventsROMFixture {

	/** Runs the ROM one frame more, so its loop has written everything once. */
	private void start() {
		msx.execute(msx.getCyclesPerFrame());
	}

	/**
	 * Scans only rows that are visible, so children of a collapsed node cannot be found until
	 * their path is expanded.
	 */
	private static String value(TreeTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (name.equals(table.getValueAt(row, 0))) {
				return (String)table.getValueAt(row, 1);
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void variablesWindowShowsTheChipsGroupsWithTheValuesWrittenLive() throws Exception {
		start();
		clickTool("Variables");
		// find walks the window's component tree depth-first, and the first TreeTable is taken.
		final TreeTable table = find((Container)window(VariablesWindow.class), TreeTable.class).get(0);
		final String[] before = new String[2];
		onEDT(new Runnable() {
			@Override
			public void run() {
				assertEquals("VDP", table.getValueAt(0, 0));
				final java.util.List<Object> groups = new java.util.ArrayList<Object>();
				for (int row = 0; row < table.getRowCount(); row++) {
					// Group header rows have an empty value column, so collecting them gives the
					// top-level groups in order.
					if ("".equals(table.getValueAt(row, 1))) {
						groups.add(table.getValueAt(row, 0));
					}
				}
				assertEquals(java.util.Arrays.asList("VDP", "PSG", "YM2413"), groups);
				// The ROM wrote 8Fh then 0Ah to the SN76489. 8Fh latches channel 1's tone with low
				// bits F, and 0Ah gives the upper bits: (0Ah << 4) | Fh = 0AFh. 92h then sets
				// channel 1's attenuation to 2.
				assertEquals("$00AF", value(table, "Square Wave Channel 1 Frequency"));
				assertEquals("2", value(table, "Square Wave Channel 1 Volume"));
				assertEquals("$AB", value(table, "[16]"));
				assertEquals("[8]", value(table, "VDP Registers"));
				final javax.swing.JTree tree = (javax.swing.JTree)table.getCellRenderer(0, 0);
				// Expands the node at row 3 under the group at row 0, so its register rows become
				// visible to value().
				tree.expandPath(new TreePath(new Object[] { tree.getModel().getRoot(), tree.getPathForRow(0).getLastPathComponent(),
						tree.getPathForRow(3).getLastPathComponent() }));
				// R#7 is written once at start with F4h; R#1 is rewritten with E0h on every pass
				// of the loop.
				assertEquals("$F4", value(table, "[$07] - Overscan/Backdrop Color"));
				assertEquals("$E0", value(table, "[$01] - Mode Control No. 2"));
				// Stored in an array because the anonymous Runnable can only capture final
				// variables, and the values must reach the second Runnable.
				before[0] = value(table, "[$02] - Name Table Base Address");
				before[1] = value(table, "Scanline");
			}
		});
		// read anew: the ROM moves the name table every frame
		msx.execute(msx.getCyclesPerFrame() + 1000);
		onEDT(new Runnable() {
			@Override
			public void run() {
				// R#2 is (b and 7) or 6 with b incremented each pass. For b = 1 that is 7, for b =
				// 2 it is 6, so one frame later the value differs.
				assertNotEquals(before[0], value(table, "[$02] - Name Table Base Address"));
				// The extra 1000 cycles move the beam to another line of the frame.
				assertNotEquals(before[1], value(table, "Scanline"));
			}
		});
	}

	@Test
	public void memoryEditorShowsTheVDPPageWithLabelsAndSourcesAndWritesTypedValues() throws Exception {
		start();
		clickTool("Memory Editor");
		final MemoryEditorWindow editor = window(MemoryEditorWindow.class);
		final JTable table = find((Container)editor, JTable.class).get(0);
		final JTextArea labels = find((Container)editor, JTextArea.class).get(0);
		onEDT(new Runnable() {
			@Override
			public void run() {
				// One row for each register of the MSX2's VDP.
				assertEquals(47, table.getRowCount());
				assertEquals("Mode Control No. 2", table.getValueAt(1, 2));
				assertEquals("E0", table.getValueAt(1, 1));
				// 4062h is two bytes past the out (99h),a at 4060h, which is that instruction's
				// length.
				assertEquals("1:0:4062", table.getValueAt(1, 3));
				assertEquals("", table.getValueAt(20, 2));
				// Selecting row 1 fills the labels with R#1's bits. E0h is 1110 0000, so bits 7
				// and 6 both read 1.
				table.setRowSelectionInterval(1, 1);
				assertTrue(labels.getText().contains("6 (1) - Screen output control"));
				// MSX.isMSX2() answers false in both setups, so bit 7 is listed as unused
				assertTrue(labels.getText().contains("7 (1) - Unused"));

				table.setValueAt("f6", 7, 1);
				// zz is not hex; the check below shows it leaves the F6h typed just before.
				table.setValueAt("zz", 7, 1);
			}
		});
		assertEquals(0xF6, msx.getState().getVDPstate().getReg(7));
	}
}
