/*
 * Rebuilds the disk ROM submenu on each open with a file chooser entry, a "No Disk ROM" choice and
 * the recent disk ROM files. The no-ROM choice is selected when MSXDiskROM is absent, and choosing
 * it only removes that key; unlike the disk B menu, it does not touch the running system.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MSXDiskRomMenuListener implements MenuListener {
	private final JMenu menu;
	
	MSXDiskRomMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		MenuItem mntmSelectFile = new MenuItem("Select File...", 115);
		mntmSelectFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showMSXDiskROMfileChooser(Emulicious.window);
			}
		});
		menu.add(mntmSelectFile);
		menu.addSeparator();
		// Depends only on whether the key is absent, so a stored path that is missing from the
		// recent list still leaves this entry unselected.
		JRadioButtonMenuItem mntmNoRom = new JRadioButtonMenuItem(
				"No Disk ROM (Does not support dsk images)",
				Emulicious.properties.getProperty("MSXDiskROM") == null);
		mntmNoRom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.properties.remove("MSXDiskROM");
			}
		});
		menu.add(mntmNoRom);
		for (JRadioButtonMenuItem item : Emulicious.recentMSXdiskROMfiles.generateMenuItems()) {
			menu.add(item);
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
