package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static platform.EventViewerTest.find;
import static platform.EventViewerTest.onEDT;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import platform.viewers.MemoryEditorWindow;
import platform.viewers.VariablesWindow;
import system.MSX;
import treetable.TreeTable;

/**
 * Tools > Variables and Tools > Memory Editor on an MSX running EventViewerTest's ROM, which
 * sets VDP registers and writes the SN76489 and YM2413 ports.
 */
public class VariablesAndMemoryEditorTest {

	private static final File CBIOS = new File("/usr/share/cbios");

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String userDir;

	@Before
	public void setUp() {
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", home.getRoot().getAbsolutePath());
		Emulicious.displayWindow = new DisplayWindow();
		Emulicious.window = new JFrame();
	}

	@After
	public void tearDown() throws Exception {
		onEDT(new Runnable() {
			@Override
			public void run() {
				VariablesWindow.close();
				MemoryEditorWindow.close();
				Emulicious.window.dispose();
			}
		});
		Emulicious.emulatedSystem.shutdown();
		Emulicious.emulatedSystem = null;
		Emulicious.useSoundOutput(null);
		Emulicious.properties.clear();
		System.setProperty("user.dir", userDir);
	}

	/** Opens the ROM in the MSX2 setup and runs it until it loops. */
	private MSX start() throws Exception {
		final File msxFolder = home.newFolder("MSX");
		Files.copy(new File(CBIOS, "cbios_main_msx2.rom").toPath(), new File(msxFolder, "MSX2.ROM").toPath());
		Files.copy(new File(CBIOS, "cbios_sub.rom").toPath(), new File(msxFolder, "MSX2EXT.ROM").toPath());
		Emulicious.openFile(MSXStartTest.rom(home.newFile("events.rom"), EventViewerTest.EVENTS_ROM));
		final MSX msx = (MSX)Emulicious.getEmulatedSystem();
		for (int i = 0; i < 600 && msx.getState().getFMstate().getReg(0x10) != 0xAB; i++) {
			msx.execute(msx.getCyclesPerFrame());
		}
		msx.execute(msx.getCyclesPerFrame());
		return msx;
	}

	private static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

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
		final MSX msx = start();
		EventViewerTest.clickTool("Variables");
		final TreeTable table = find((Container)window(VariablesWindow.class), TreeTable.class).get(0);
		final String[] before = new String[2];
		onEDT(new Runnable() {
			@Override
			public void run() {
				assertEquals("VDP", table.getValueAt(0, 0));
				final java.util.List<Object> groups = new java.util.ArrayList<Object>();
				for (int row = 0; row < table.getRowCount(); row++) {
					if ("".equals(table.getValueAt(row, 1))) {
						groups.add(table.getValueAt(row, 0));
					}
				}
				assertEquals(java.util.Arrays.asList("VDP", "PSG", "YM2413"), groups);
				assertEquals("$00AF", value(table, "Square Wave Channel 1 Frequency"));
				assertEquals("2", value(table, "Square Wave Channel 1 Volume"));
				assertEquals("$AB", value(table, "[16]"));
				assertEquals("[8]", value(table, "VDP Registers"));
				final javax.swing.JTree tree = (javax.swing.JTree)table.getCellRenderer(0, 0);
				tree.expandPath(new TreePath(new Object[] { tree.getModel().getRoot(), tree.getPathForRow(0).getLastPathComponent(),
						tree.getPathForRow(3).getLastPathComponent() }));
				assertEquals("$F4", value(table, "[$07] - Overscan/Backdrop Color"));
				assertEquals("$E0", value(table, "[$01] - Mode Control No. 2"));
				before[0] = value(table, "[$02] - Name Table Base Address");
				before[1] = value(table, "Scanline");
			}
		});
		// read anew: the ROM moves the name table every frame
		msx.execute(msx.getCyclesPerFrame() + 1000);
		onEDT(new Runnable() {
			@Override
			public void run() {
				assertNotEquals(before[0], value(table, "[$02] - Name Table Base Address"));
				assertNotEquals(before[1], value(table, "Scanline"));
			}
		});
	}

	@Test
	public void memoryEditorShowsTheVDPPageWithLabelsAndSourcesAndWritesTypedValues() throws Exception {
		final MSX msx = start();
		EventViewerTest.clickTool("Memory Editor");
		final MemoryEditorWindow editor = window(MemoryEditorWindow.class);
		final JTable table = find((Container)editor, JTable.class).get(0);
		final JTextArea labels = find((Container)editor, JTextArea.class).get(0);
		onEDT(new Runnable() {
			@Override
			public void run() {
				assertEquals(47, table.getRowCount());
				assertEquals("Mode Control No. 2", table.getValueAt(1, 2));
				assertEquals("E0", table.getValueAt(1, 1));
				assertEquals("1:0:4062", table.getValueAt(1, 3));
				assertEquals("", table.getValueAt(20, 2));
				table.setRowSelectionInterval(1, 1);
				assertTrue(labels.getText().contains("6 (1) - Screen output control"));
				// MSX.isMSX2() answers false in both setups, so bit 7 is listed as unused
				assertTrue(labels.getText().contains("7 (1) - Unused"));

				table.setValueAt("f6", 7, 1);
				table.setValueAt("zz", 7, 1);
			}
		});
		assertEquals(0xF6, msx.getState().getVDPstate().getReg(7));
	}

	@Test
	public void vdpPageLabelsOnlyTheRegistersThatHaveOne() throws Exception {
		final MemoryEditorModel.MemoryModel page = new Emulicious$1(start()).getMemoryModels()[0];
		assertEquals("VDP", page.getName());
		assertEquals(47, page.length());
		for (int i = 0; i < page.length(); i++) {
			assertEquals("register " + i, i < 8, page.hasLabel(i));
		}
		// name and bits 1 and 0 (MSX1 bits, as isMSX2() is false)
		assertEquals(3, page.getLabels(0).get(0).split("\n").length);
		assertEquals(9, page.getLabels(1).get(0).split("\n").length);
		assertArrayEquals(new Object[] { "Sprite Attribute Table Base Address" }, page.getLabels(5).toArray());
	}
}
