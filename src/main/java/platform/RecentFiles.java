package platform;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

/**
 * The files last chosen for one setting, kept in the properties next to the setting itself.
 */
class RecentFiles {
	private static final int MAX_FILES = 10;

	private final String property;

	RecentFiles(String property) {
		this.property = property;
	}

	/**
	 * All ten slots are read in order and missing ones skipped, so a gap at Recent3 does not hide
	 * Recent4.
	 */
	private List<String> getFiles() {
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < MAX_FILES; i++) {
			String file = Emulicious.properties.getProperty(property + "Recent" + i);
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Stores the file as the setting and puts it first in the list.
	 */
	void select(String file) {
		Emulicious.properties.setProperty(property, file);
		List<String> files = getFiles();
		// Drops the file's earlier entry, if any, so moving it to the front leaves no duplicate.
		files.remove(file);
		files.add(0, file);
		// Rewrites all ten slots and removes the keys past the list, so an eleventh file pushes
		// the oldest out.
		for (int i = 0; i < MAX_FILES; i++) {
			if (i < files.size()) {
				Emulicious.properties.setProperty(property + "Recent" + i, files.get(i));
			} else {
				Emulicious.properties.remove(property + "Recent" + i);
			}
		}
	}

	List<JRadioButtonMenuItem> generateMenuItems() {
		List<JRadioButtonMenuItem> items = new ArrayList<JRadioButtonMenuItem>();
		for (final String file : getFiles()) {
			// Selected when the path equals the setting's current value.
			items.add(new JRadioButtonMenuItem(file, file.equals(Emulicious.properties.getProperty(property))) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void fireActionPerformed(ActionEvent event) {
					// stored before any action listener runs, so they read the new setting
					Emulicious.properties.setProperty(property, file);
					super.fireActionPerformed(event);
				}
			});
		}
		return items;
	}
}
