/*
 * Rebuilds a BIOS submenu on each open with an entry opening the BIOS file chooser, a fallback
 * choice labelled for cartridge-only use, and the recently used BIOS files. The fallback is shown
 * selected when no MSXBIOS property is stored, and choosing it removes that property, so an absent
 * key selects the fallback.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MSXBiosMenuListener implements MenuListener {
	private final JMenu menu;
	
	MSXBiosMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		MenuItem mntmSelectFile = new MenuItem("Select File...", 115);
		mntmSelectFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showMSXBIOSfileChooser(Emulicious.window);
			}
		});
		menu.add(mntmSelectFile);
		menu.addSeparator();
		// Depends only on whether the key is absent; any stored path, even one no longer in the
		// recent list, leaves this entry unselected.
		JRadioButtonMenuItem mntmCBIOS = new JRadioButtonMenuItem(
				"C-BIOS (only cartridges supported)",
				Emulicious.properties.getProperty("MSXBIOS") == null);
		mntmCBIOS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.properties.remove("MSXBIOS");
			}
		});
		menu.add(mntmCBIOS);
		for (JRadioButtonMenuItem item : Emulicious.recentMSXBIOSfiles.generateMenuItems()) {
			menu.add(item);
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
