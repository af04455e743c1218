/*
 * Exercises the Event Viewer window on the emulated MSX set up by the fixture. After two frames
 * run with the viewer open, it switches to the previous frame and checks the table rows, the
 * picture, the markers drawn over it and the selection they share. Further tests open an event's
 * PC in the debugger through the table's popup menu, and check that the filter tree collapses
 * groups and that its choices are stored per system and restored on reopening. Swing components
 * are read and changed inside onEDT runnables.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.Test;

import events.EventViewer;
import events.EventViewerTable;
import events.systems.MSXEventTypes;
import platform.debugger.Debugger;
import platform.viewers.EventViewerWindow;
import treetable.TreeTable;
import treetable.TreeTableCellRenderer;

/**
 * Opens Tools > Event Viewer on an MSX2 running a ROM that writes VDP registers, VRAM, RAM and
 * the palette once a frame.
 */
public class EventViewerTest extends EventsROMFixture {

	private static Window viewerWindow() {
		return window(EventViewerWindow.class);
	}

	/** Lets the window's refresh timer show the stopped system, then draws everything. */
	private static void settle() throws Exception {
		// The pause gives the window's refresh timer time to run; the empty runnable then only
		// passes once through the event dispatch thread.
		Thread.sleep(400);
		onEDT(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Returns the first row whose cell in the given column reads as value, or -1. Cells are
	 * compared as strings, so Integer cells match their decimal text.
	 */
	private static int findRow(JTable table, int column, String value) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (value.equals(String.valueOf(table.getValueAt(row, column)))) {
				return row;
			}
		}
		return -1;
	}

	private static BufferedImage paint(EventViewer viewer) {
		// The image has the viewer's size, so the viewer's window coordinates index it directly.
		final BufferedImage image = new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
		final Graphics g = image.getGraphics();
		viewer.paint(g);
		g.dispose();
		return image;
	}

	@Test
	public void showsTheFramesEventsOverThePictureInTheTableWithFiltersAndSelection() throws Exception {
		clickTool("Event Viewer");
		msx.execute(2 * msx.getCyclesPerFrame());
		final Window window = viewerWindow();
		final EventViewer viewer = find((Container)window, EventViewer.class).get(0);
		final EventViewerTable eventTable = find((Container)window, EventViewerTable.class).get(0);
		final TreeTable filters = find(eventTable, TreeTable.class).get(0);
		JTable found = null;
		// The event table holds the filter TreeTable as well; the loop keeps the last JTable that
		// is not one, which is the list of events.
		for (JTable t : find(eventTable, JTable.class)) {
			if (!(t instanceof TreeTable)) {
				found = t;
			}
		}
		final JTable table = found;
		onEDT(new Runnable() {
			@Override
			public void run() {
				// Clicking Prev makes the table show the previous frame's events.
				for (JRadioButton b : find(eventTable, JRadioButton.class)) {
					if (b.getText().equals("Prev")) {
						b.doClick();
					}
				}
			}
		});
		settle();

		onEDT(new Runnable() {
			@Override
			public void run() {
				// the table: scanline, dot, event, old value, new value, PC, details
				final int vdp1 = findRow(table, 3, "VDP1");
				assertTrue(vdp1 >= 0);
				assertEquals("E0", table.getValueAt(vdp1, 5));
				assertTrue(table.getValueAt(vdp1, 6).toString().endsWith("4062"));
				final int vdp2 = findRow(table, 3, "VDP2");
				assertTrue(table.getValueAt(vdp2, 7).toString().startsWith("Name Table Base Address: 1"));
				assertTrue(findRow(table, 7, "VRAM write to 1800") >= 0);
				final int cram = findRow(table, 7, "CRAM write to 4");
				assertTrue(cram >= 0);
				// the green byte: 00 written over 00
				final int green = findRow(table, 3, "CRAM") + 1;
				// The row after the first CRAM row is the second palette byte, still reported as a
				// write to color 4.
				assertEquals("CRAM write to 4", table.getValueAt(green, 7));
				assertEquals("00", table.getValueAt(green, 4));
				assertEquals("00", table.getValueAt(green, 5));
				// HALT follows the VDP1 write by jr and ei (16 cycles, 24 dots)
				final int halt = findRow(table, 7, "Halted");
				final int vdp1At = 342 * (Integer)table.getValueAt(vdp1, 1) + (Integer)table.getValueAt(vdp1, 2);
				final int haltAt = 342 * (Integer)table.getValueAt(halt, 1) + (Integer)table.getValueAt(halt, 2);
				assertTrue(haltAt - vdp1At > 0 && haltAt - vdp1At < 60);

				// the picture: the display's frame, by scanline and dot
				final int scanline = (Integer)table.getValueAt(vdp1, 1);
				final int dot = (Integer)table.getValueAt(vdp1, 2);
				BufferedImage image = paint(viewer);
				final int top = 24;
				assertEquals(Emulicious.displayWindow.getPixel(100, top + 100) & 0xFFFFFF,
						image.getRGB(viewer.toWindowX(100), viewer.toWindowY(100)) & 0xFFFFFF);
				// the VDP1 marker's top left corner
				final int markerColor = viewer.getEventColorModel().getColor(MSXEventTypes.VDP1.ordinal()).getRGB() & 0xFFFFFF;
				// The marker's corner lies one dot left of and one line above the event's
				// position.
				assertEquals(markerColor, image.getRGB(viewer.toWindowX(dot - 1), viewer.toWindowY(scanline - 1)) & 0xFFFFFF);

				// a press on the marker selects its row
				viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, 0,
						viewer.toWindowX(dot) + 1, viewer.toWindowY(scanline) + 1, 1, false, MouseEvent.BUTTON1));
				assertEquals("VDP1", table.getValueAt(table.getSelectedRow(), 3));
				// with the frame's first two rows selected, a shift-press on it selects rows 0 to VDP1
				table.setRowSelectionInterval(0, 1);
				viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK,
						viewer.toWindowX(dot) + 1, viewer.toWindowY(scanline) + 1, 1, false, MouseEvent.BUTTON1));
				assertTrue(table.isRowSelected(0));
				assertEquals(vdp1 + 1, table.getSelectedRowCount());

				// unchecking VDP1 in the filter tree hides it in the table and the picture
				filters.setValueAt(Boolean.FALSE, findRow(filters, 0, "VDP1"), 1);
				assertFalse(eventTable.getFilterModel().isEventTypeFilterEnabled(MSXEventTypes.VDP1.ordinal()));
				// The table is rebuilt from the filter model before the VDP1 row is looked for
				// again.
				eventTable.updateTable();
				table.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
				assertEquals(-1, findRow(table, 3, "VDP1"));
				image = paint(viewer);
				assertNotEquals(markerColor, image.getRGB(viewer.toWindowX(dot - 1), viewer.toWindowY(scanline - 1)) & 0xFFFFFF);
			}
		});
	}

	@Test
	public void openPCInDebuggerSelectsTheEventsPC() throws Exception {
		clickTool("Event Viewer");
		msx.execute(2 * msx.getCyclesPerFrame());
		final EventViewerTable eventTable = find((Container)viewerWindow(), EventViewerTable.class).get(0);
		settle();
		// getPopupMenu is reached by reflection and made accessible before the runnable calls it.
		final Method getPopupMenu = EventViewerTable.class.getDeclaredMethod("getPopupMenu");
		getPopupMenu.setAccessible(true);
		onEDT(new Runnable() {
			@Override
			public void run() {
				JTable table = null;
				for (JTable t : find(eventTable, JTable.class)) {
					if (!(t instanceof TreeTable)) {
						table = t;
					}
				}
				final int row = findRow(table, 3, "VDP1");
				table.setRowSelectionInterval(row, row);
				final String pc = table.getValueAt(row, 6).toString();
				// Runnable.run cannot throw checked exceptions, so a reflection failure is
				// rethrown unchecked.
				try {
					((JMenuItem)((JPopupMenu)getPopupMenu.invoke(eventTable)).getComponent(0)).doClick();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				// The first showing Debugger window is used; the selected row of its first JTable
				// must hold the event's PC in the Address column.
				for (Window w : Window.getWindows()) {
					if (w instanceof Debugger && w.isShowing()) {
						final JTable code = find((Container)w, JTable.class).get(0);
						assertEquals(pc, code.getValueAt(code.getSelectedRow(), code.getColumn("Address").getModelIndex()).toString().trim());
						return;
					}
				}
				throw new AssertionError("no debugger");
			}
		});
	}

	@Test
	public void filterTreeHasExpandersAndFiltersAreSavedPerSystem() throws Exception {
		clickTool("Event Viewer");
		final EventViewerTable eventTable = find((Container)viewerWindow(), EventViewerTable.class).get(0);
		final TreeTable filters = find(eventTable, TreeTable.class).get(0);
		onEDT(new Runnable() {
			@Override
			public void run() {
				// column 0 is drawn by the tree, and a press on the VDP group's expander closes it
				final JTree tree = (JTree)filters.getCellRenderer(0, 0);
				assertTrue(tree instanceof TreeTableCellRenderer);
				final int rows = filters.getRowCount();
				final Rectangle group = tree.getRowBounds(0);
				// The press goes 11 pixels left of row 0's bounds, at mid-height, where the
				// expander sits; collapsing the group removes 47 rows.
				filters.editCellAt(0, 0, new MouseEvent(filters, MouseEvent.MOUSE_PRESSED, 0, 0,
						group.x - 11, group.y + group.height / 2, 1, false, MouseEvent.BUTTON1));
				assertEquals(rows - 47, tree.getRowCount());

				filters.setValueAt(Boolean.FALSE, findRow(filters, 0, "RAM"), 1);
				EventViewerWindow.close();
			}
		});
		// After closing, the MSX property holds the name of the unchecked type.
		assertEquals("RAM", Emulicious.properties.getProperty("EventViewerMSX"));
		clickTool("Event Viewer");
		final EventViewerTable reopened = find((Container)viewerWindow(), EventViewerTable.class).get(0);
		// Only the type unchecked before closing comes back disabled; VRAM stays enabled.
		assertFalse(reopened.getFilterModel().isEventTypeFilterEnabled(MSXEventTypes.RAM.ordinal()));
		assertTrue(reopened.getFilterModel().isEventTypeFilterEnabled(MSXEventTypes.VRAM.ordinal()));
	}
}
