package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OptionsMenuTest {
	private String oldHome;
	private File home;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("user.dir");
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.dir", home.getAbsolutePath());
		Emulicious.properties.load();
	}

	@After
	public void tearDown() {
		System.setProperty("user.dir", oldHome);
		new File(home, "emulator.properties").delete();
		home.delete();
		Emulicious.properties.clear();
	}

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
		fail("no item " + text);
		return null;
	}

	@Test
	public void menuChoiceIsStoredAndReadBackAfterRestart() {
		Emulicious.recentMSXBIOSfiles.select("/roms/b.rom");
		Emulicious.recentMSXBIOSfiles.select("/roms/a.rom");
		JMenu menu = new JMenu("BIOS");
		menu.addMenuListener(new MSXBiosMenuListener(menu));
		List<JMenuItem> items = open(menu);
		assertTrue(find(items, "/roms/a.rom").isSelected());
		find(items, "/roms/b.rom").doClick(0);
		Emulicious.properties.save();

		// restart
		Emulicious.properties.clear();
		Emulicious.properties.load();
		items = open(menu);
		assertEquals("/roms/b.rom", Emulicious.properties.getProperty("MSXBIOS"));
		assertTrue(find(items, "/roms/b.rom").isSelected());
		assertFalse(find(items, "/roms/a.rom").isSelected());
		assertFalse(find(items, "C-BIOS (only cartridges supported)").isSelected());
		find(items, "C-BIOS (only cartridges supported)").doClick(0);
		assertEquals(null, Emulicious.properties.getProperty("MSXBIOS"));
	}

	@Test
	public void recentItemStoresItsPathBeforeLaterAddedListenersRun() {
		Emulicious.recentMSXdiskBfiles.select("/disks/one.dsk");
		Emulicious.recentMSXdiskBfiles.select("/disks/two.dsk");
		final List<String> seen = new ArrayList<String>();
		for (JRadioButtonMenuItem item : Emulicious.recentMSXdiskBfiles.generateMenuItems()) {
			item.addActionListener(e -> seen.add(Emulicious.properties.getProperty("MSXDiskB")));
			if (item.getText().equals("/disks/one.dsk")) {
				item.doClick(0);
			}
		}
		assertEquals(List.of("/disks/one.dsk"), seen);
	}

	@Test
	public void recentListPutsTheLatestFirstWithoutRepeatsAndKeepsTen() {
		for (int i = 0; i < 12; i++) {
			Emulicious.recentGameGearBIOSfiles.select("/f" + i);
		}
		Emulicious.recentGameGearBIOSfiles.select("/f5");
		List<JRadioButtonMenuItem> items = Emulicious.recentGameGearBIOSfiles.generateMenuItems();
		assertEquals(10, items.size());
		assertEquals("/f5", items.get(0).getText());
		assertEquals("/f11", items.get(1).getText());
		assertEquals("/f2", items.get(9).getText());
	}

	@Test
	public void everdriveAndXTerminatorCanBeEnabledOnlyWithAnOsFile() {
		JMenu menu = new JMenu("X-Terminator GG");
		menu.addMenuListener(new XTerminatorMenuListener(menu));
		assertFalse(open(menu).get(0).isEnabled());
		Emulicious.recentMasterEverdriveOSfiles.select("/os.bin");
		JMenuItem enable = open(menu).get(0);
		assertTrue(enable.isEnabled());
		enable.doClick(0);
		assertEquals("true", Emulicious.properties.getProperty("XTerminatorGGenabled"));

		JMenu mode = Emulicious.makeMenuXTerminatorGGactionMode();
		assertNotSame(mode, Emulicious.makeMenuXTerminatorGGactionMode());
		mode.getItem(1).doClick(0);
		assertTrue(Emulicious.makeMenuXTerminatorGGactionMode().getItem(1).isSelected());
		assertFalse(Emulicious.makeMenuXTerminatorGGactionMode().getItem(0).isSelected());
	}

	@Test
	public void getIntRejectsMissingAndNonNumericValues() {
		Emulicious.properties.setProperty("n", "x1");
		for (String key : new String[] {"missing", "n"}) {
			try {
				Emulicious.getProperties().getInt(key);
				fail(key);
			} catch (NumberFormatException e) {
				assertEquals(7, Emulicious.getProperties().getInt(key, 7));
			}
		}
		Emulicious.properties.setProperty("n", "12");
		assertEquals(12, Emulicious.getProperties().getInt("n"));
	}
}
