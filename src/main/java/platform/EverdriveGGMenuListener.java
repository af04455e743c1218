/*
 * Rebuilds a device submenu each time it opens. From top to bottom it holds a checkbox for running
 * games through the device, an entry opening the OS file chooser, the recent OS files, an entry
 * opening the font file chooser, a "Derive from system font" choice and the recent font files.
 * Every state shown is read again from the shared properties on each open, so settings changed
 * elsewhere appear correctly.
 */
package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class EverdriveGGMenuListener implements MenuListener {
	private final JMenu menu;
	
	EverdriveGGMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		
		// Parsing a missing property yields false, so the box stays unchecked until the key holds
		// "true".
		final CheckBoxMenuItem mntmEverdriveGGenabled = new CheckBoxMenuItem(
				"Run games via Everdrive GG",
				Boolean.parseBoolean(Emulicious.properties.getProperty("EverdriveGGenabled")));
		// Greyed out when canEnableMasterEverdrive reports false, though the stored setting is
		// still shown.
		mntmEverdriveGGenabled.setEnabled(Emulicious.canEnableMasterEverdrive());
		mntmEverdriveGGenabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unchecking removes the key instead of storing "false", so an absent key means
				// off; checking stores "true".
				if (!mntmEverdriveGGenabled.isSelected()) {
					Emulicious.properties.remove("EverdriveGGenabled");
				} else {
					Emulicious.properties.setProperty("EverdriveGGenabled", mntmEverdriveGGenabled.isSelected()+"");
				}
			}
		});
		menu.add(mntmEverdriveGGenabled);
		
		MenuItem mntmEverdriveGGselectOS = new MenuItem("Select OS File...", 98);
		mntmEverdriveGGselectOS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
			}
		});
		menu.add(mntmEverdriveGGselectOS);
		menu.addSeparator();
		for (JRadioButtonMenuItem item : Emulicious.recentMasterEverdriveOSfiles.generateMenuItems()) {
			menu.add(item);
		}
		menu.addSeparator();
		MenuItem mntmEverdriveGGselectFont = new MenuItem("Select Font File...", 102);
		mntmEverdriveGGselectFont.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window);
			}
		});
		menu.add(mntmEverdriveGGselectFont);
		menu.addSeparator();
		// Selected exactly when no MasterEverdriveFont is stored, so the absent key stands for the
		// system-derived font; choosing it removes the key.
		JRadioButtonMenuItem mntmDeriveFromSystemFont = new JRadioButtonMenuItem(
				"Derive from system font",
				Emulicious.properties.getProperty("MasterEverdriveFont") == null);
		mntmDeriveFromSystemFont.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.properties.remove("MasterEverdriveFont");
			}
		});
		menu.add(mntmDeriveFromSystemFont);
		for (JRadioButtonMenuItem item : Emulicious.recentMasterEverdriveFontFiles.generateMenuItems()) {
			menu.add(item);
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
