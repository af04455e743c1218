/*
 * Tests that Options submenus fill their items only when selected and write clicks into
 * Emulicious.properties. It checks that the BIOS choice survives a save, clear and load, that the
 * X-Terminator item stays disabled until an OS file is recorded, and that code font items are
 * added on the event dispatch thread. Each test points user.dir at a new temporary directory, so
 * the save writes emulator.properties there. The shared static properties are cleared before and
 * after each test.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OptionsMenuTest {
	private String oldHome;
	private File home;

	@Before
	public void setUp() throws Exception {
		// Kept so tearDown can restore it, because user.dir is global to the JVM and other tests
		// read it.
		oldHome = System.getProperty("user.dir");
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.dir", home.getAbsolutePath());
		// Emulicious.properties is static, so clearing it drops values left behind by earlier
		// tests.
		Emulicious.properties.clear();
	}

	@After
	public void tearDown() {
		System.setProperty("user.dir", oldHome);
		// File.delete fails on a directory that is not empty, so the properties file written by
		// save must go first.
		new File(home, "emulator.properties").delete();
		home.delete();
		Emulicious.properties.clear();
	}

	/**
	 * Imitates the user opening the menu by calling the first menu listener, which is the one each
	 * test added. Items are rebuilt on each call, and only JMenuItem children are returned. A
	 * JMenu is itself a JMenuItem, so submenus appear too; the X-Terminator test casts one of
	 * them.
	 */
	private static List<JMenuItem> open(JMenu menu) {
		menu.getMenuListeners()[0].menuSelected(null);
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem) {
				items.add((JMenuItem) c);
			}
		}
		return items;
	}

	private static JMenuItem find(List<JMenuItem> items, String text) {
		for (JMenuItem item : items) {
			if (item.getText().equals(text)) {
				return item;
			}
		}
		// fail throws, so the return after it is never reached.
		fail("no item " + text);
		return null;
	}

	@Test
	public void menuChoiceIsStoredAndReadBackAfterRestart() {
		Emulicious.recentMSXBIOSfiles.select("/roms/b.rom");
		// a.rom is selected last, and the test expects the menu to show it checked.
		Emulicious.recentMSXBIOSfiles.select("/roms/a.rom");
		JMenu menu = new JMenu("BIOS");
		menu.addMenuListener(new MSXBiosMenuListener(menu));
		List<JMenuItem> items = open(menu);
		assertTrue(find(items, "/roms/a.rom").isSelected());
		// doClick(0) skips the pressed-look delay, so the item's action runs at once on this
		// thread.
		find(items, "/roms/b.rom").doClick(0);
		Emulicious.properties.save();

		// restart
		Emulicious.properties.clear();
		// The reload comes after a clear, so the checks below read the choice from the saved file
		// and not from memory.
		Emulicious.properties.load();
		items = open(menu);
		assertEquals("/roms/b.rom", Emulicious.properties.getProperty("MSXBIOS"));
		assertTrue(find(items, "/roms/b.rom").isSelected());
		assertFalse(find(items, "/roms/a.rom").isSelected());
		assertFalse(find(items, "C-BIOS (only cartridges supported)").isSelected());
		// Choosing the built-in C-BIOS removes the MSXBIOS key, so the next lookup gives null.
		find(items, "C-BIOS (only cartridges supported)").doClick(0);
		assertEquals(null, Emulicious.properties.getProperty("MSXBIOS"));
	}

	@Test
	public void everdriveAndXTerminatorCanBeEnabledOnlyWithAnOsFile() {
		JMenu menu = new JMenu("X-Terminator GG");
		menu.addMenuListener(new XTerminatorMenuListener(menu));
		// With no OS file recorded, the first item is created disabled.
		assertFalse(open(menu).get(0).isEnabled());
		Emulicious.recentMasterEverdriveOSfiles.select("/os.bin");
		JMenuItem enable = open(menu).get(0);
		assertTrue(enable.isEnabled());
		enable.doClick(0);
		assertEquals("true", Emulicious.properties.getProperty("XTerminatorGGenabled"));

		((JMenu) open(menu).get(1)).getItem(1).doClick(0);
		JMenu mode = (JMenu) open(menu).get(1);
		assertTrue(mode.getItem(1).isSelected());
		assertFalse(mode.getItem(0).isSelected());
	}

	@Test
	public void codeFontMenuIsBuiltOnTheEventThread() throws Exception {
		JMenu menu = new JMenu("Code Font");
		CodeFontMenuListener listener = new CodeFontMenuListener(menu);
		List<String> offThread = new ArrayList<String>();
		// Records any component added to the popup off the event thread; the test expects none.
		menu.getPopupMenu().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				if (!SwingUtilities.isEventDispatchThread()) {
					offThread.add(e.getChild().getClass().getSimpleName());
				}
			}
		});
		SwingUtilities.invokeAndWait(() -> listener.menuSelected(null));
		// Polls until the listener's thread field is null, which marks the end of the background
		// lookup.
		while (listener.thread != null) {
			Thread.sleep(10);
		}
		// An empty task queued behind whatever the lookup posted, so those tasks have run when
		// this returns.
		SwingUtilities.invokeAndWait(() -> { }); // what the lookup posted
		assertEquals(new ArrayList<String>(), offThread);
		assertEquals("System Default", menu.getItem(0).getText());
	}
}
