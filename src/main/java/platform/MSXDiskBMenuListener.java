/*
 * Rebuilds the disk B submenu on each open with a file chooser entry, a "No Disk" choice and the
 * recent disk files. Unlike the other file menus here, its choices also act on the running
 * machine: when the emulated system is an MSX, "No Disk" ejects drive index 1 and a recent file is
 * inserted into that drive.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import system.EmulatableSystem;
import system.MSX;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MSXDiskBMenuListener implements MenuListener {
	private final JMenu menu;
	
	MSXDiskBMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		
		MenuItem mntmSelectFile = new MenuItem("Select File...", 115);
		mntmSelectFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showMSXDiskBfileChooser(Emulicious.window);
			}
		});
		menu.add(mntmSelectFile);
		
		menu.addSeparator();
		
		JRadioButtonMenuItem mntmNoDisk = new JRadioButtonMenuItem(
				"No Disk",Emulicious.properties.getProperty("MSXDiskB") == null);
		mntmNoDisk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Emulicious.properties.remove("MSXDiskB");
				EmulatableSystem system = Emulicious.getEmulatedSystem();
				// For any other system only the property is removed, and the running machine is
				// left untouched.
				if (Emulicious.getEmulatedSystem() instanceof MSX) {
					((MSX)system).insertDisk(1,null);
				}
			}
		});
		menu.add(mntmNoDisk);
		for (JRadioButtonMenuItem item : Emulicious.recentMSXdiskBfiles.generateMenuItems()) {
			menu.add(item);
			// This listener comes on top of whatever the recent list gives the item. The path it
			// inserts is read from the MSXDiskB property at click time, not taken from the item
			// itself.
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					EmulatableSystem system = Emulicious.getEmulatedSystem();
					if (Emulicious.getEmulatedSystem() instanceof MSX) {
						((MSX)system).insertDisk(1,Emulicious.properties.getProperty("MSXDiskB"));
					}
				}
			});
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
