/*
 * Rebuilds a device submenu on each open with an enable checkbox stored under
 * XTerminatorGGenabled, the action mode menu built by makeMenuXTerminatorGGactionMode, an OS file
 * chooser entry and the recent OS files. As in the other device menus, unchecking removes the key
 * instead of storing "false", and the box is enabled only when canEnableMasterEverdrive reports
 * true.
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

class XTerminatorMenuListener implements MenuListener {
	private final JMenu menu;
	
	XTerminatorMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		
		final CheckBoxMenuItem mntmXTerminatorGGenabled = new CheckBoxMenuItem(
				"Run games via X-Terminator",
				Boolean.parseBoolean(Emulicious.properties.getProperty("XTerminatorGGenabled")));
		mntmXTerminatorGGenabled.setEnabled(Emulicious.canEnableMasterEverdrive());
		mntmXTerminatorGGenabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!mntmXTerminatorGGenabled.isSelected()) {
					Emulicious.properties.remove("XTerminatorGGenabled");
				} else {
					Emulicious.properties.setProperty("XTerminatorGGenabled", mntmXTerminatorGGenabled.isSelected()+"");
				}
			}
		});
		menu.add(mntmXTerminatorGGenabled);
		// A fresh mode menu is built on every open, because removeAll above has discarded the
		// earlier one.
		menu.add(Emulicious.makeMenuXTerminatorGGactionMode());
		
		MenuItem mntmXTerminatorGGselectOS = new MenuItem("Select OS File...", 98);
		mntmXTerminatorGGselectOS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.showXTerminatorOSfileChooser(Emulicious.window);
			}
		});
		menu.add(mntmXTerminatorGGselectOS);
		menu.addSeparator();
		// These follow the separator and appear in the order the recent list generates them.
		for (JRadioButtonMenuItem item : Emulicious.recentXTerminatorOSfiles.generateMenuItems()) {
			menu.add(item);
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
