/*
 * Rebuilds the code font size submenu on each open with one entry per point size from 8 to 24,
 * checks the one equal to the table font size, and sets the table font size when an entry is
 * chosen.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FontUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class CodeFontSizeMenuListener implements MenuListener {
	private final JMenu menu;
	
	CodeFontSizeMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		// The range gives 17 entries; a current size outside it, such as 30, leaves none checked.
		for (int n = 8; n <= 24; n++) {
			// A per-iteration final copy, so that each listener keeps its own size.
			final int fontSize = n;
			CheckBoxMenuItem cbmitem = new CheckBoxMenuItem(
					fontSize + " pt", fontSize == FontUtilities.getTableFontSize());
			menu.add(cbmitem);
			cbmitem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FontUtilities.setTableFontSize(fontSize);
				}
			});
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
