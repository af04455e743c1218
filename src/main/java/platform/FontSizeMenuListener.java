/*
 * Rebuilds the general font size submenu on each open with sizes 8 to 24 points, checking the one
 * equal to the default font size. Choosing a size changes the default font size while leaving the
 * table font size where it was.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FontUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class FontSizeMenuListener implements MenuListener {
	private final JMenu menu;
	
	FontSizeMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		for (int n = 8; n <= 24; n++) {
			final int fontSize = n;
			CheckBoxMenuItem cbmitem = new CheckBoxMenuItem(fontSize + " pt", fontSize == FontUtilities.getDefaultFontSize());
			menu.add(cbmitem);
			cbmitem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// changing the default size also changes the table size, so keep the table size
					int oldTableFontSize = FontUtilities.getTableFontSize();
					// The order is required: the table size is read before the default changes and
					// written back after. For example, with the table at 12 and the default going
					// from 10 to 14, the table ends at 12.
					FontUtilities.setDefaultFontSize(fontSize);
					FontUtilities.setTableFontSize(oldTableFontSize);
				}
			});
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
