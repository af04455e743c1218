/*
 * Rebuilds the code font submenu each time it opens, with a "System Default" entry for the
 * Monospaced logical font followed by the names the font utility reports as monospaced. Collecting
 * those names runs on a background thread, while every change to the menu is posted to the Swing
 * event thread: the header first, then the font entries. Choosing an entry stores its name under
 * the CodeFont property and applies it to the table font.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FontUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class CodeFontMenuListener implements MenuListener {
	/**
	 * Non-null while a lookup is running, so opening the menu again during a lookup starts no
	 * second thread; it is volatile so that the worker's clearing is seen by the event thread.
	 */
	volatile Thread thread;
	
	private final JMenu menu;
	
	CodeFontMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		if (thread == null) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Locking the menu, and the event thread running the changes in the order they
					// are posted, keep a later lookup from rebuilding it while an earlier one is
					// still adding entries.
					synchronized (menu) {
						SwingUtilities.invokeLater(() -> {
							menu.removeAll();
							// Checked only when CodeFont is exactly "Monospaced"; with no CodeFont
							// stored, no entry in the menu is checked, since equals on null is
							// false.
							CheckBoxMenuItem thismenu = new CheckBoxMenuItem("System Default", "Monospaced".equals(Emulicious.properties.getProperty("CodeFont")));
							menu.add(thismenu);
							thismenu.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									Emulicious.properties.setProperty("CodeFont", "Monospaced");
									FontUtilities.setTableFont("Monospaced");
								}
							});
							menu.addSeparator();
						});
						// The slow lookup runs here, off the event thread, between the two posted
						// tasks.
						List<String> fontNames = FontUtilities.getMonospaceFontNames();
						SwingUtilities.invokeLater(() -> {
							for (final String fontName : fontNames) {
								CheckBoxMenuItem thismenu = new CheckBoxMenuItem(fontName,
										fontName.equals(Emulicious.properties.getProperty("CodeFont")));
								menu.add(thismenu);
								thismenu.addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										Emulicious.properties.setProperty("CodeFont", fontName);
										FontUtilities.setTableFont(fontName);
									}
								});
								// reopen the popup so it shows the added entry
								if (menu.getPopupMenu().isVisible()) {
									menu.getPopupMenu().setVisible(false);
									menu.getPopupMenu().setVisible(true);
								}
							}
						});
						// Cleared once both tasks are posted, not once they have run, so the next
						// opening of the menu may start a fresh lookup.
						thread = null;
					}
				}
			}, "Monospace Font Finder");
			thread.start();
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
