/*
 * Rebuilds the sound output submenu on each open from the device names SoundOutput reports.
 * "Automatic" is selected when no SoundDevice is stored; choosing it removes the key and passes
 * null to the running sound output's setDevice. A named device is stored only if no sound output
 * exists yet or the running one accepts it. A stored device missing from the list is still shown,
 * selected but disabled, and an empty list gives one disabled placeholder.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class SoundDeviceMenuListener implements MenuListener {
	private final JMenu menu;
	
	SoundDeviceMenuListener(JMenu menu) {
		this.menu = menu;
	}
	
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		List<String> deviceNames = SoundOutput.getDeviceNames();
		if (!deviceNames.isEmpty()) {
			// Records whether the stored name matched a listed device, which decides whether the
			// extra disabled entry is added below.
			boolean found = false;
			String desired = Emulicious.properties.getProperty("SoundDevice");
			final JRadioButtonMenuItem b0 = new JRadioButtonMenuItem("Automatic", desired == null);
			menu.add(b0);
			b0.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With no button group, clicking a selected item unselects it, so this acts
					// only when the click leaves it selected.
					if (b0.isSelected()) {
						Emulicious.properties.remove("SoundDevice");
						if (Emulicious.sound != null) {
							Emulicious.sound.setDevice(null);
						}
					}
				}
			});
			for (final String name : deviceNames) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, name.equals(desired));
				if (item.isSelected()) {
					found = true;
				}
				menu.add(item);
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// If setDevice("X") returns false, the old name stays stored and the next
						// open shows that device selected again.
						if (item.isSelected() && (Emulicious.sound == null || Emulicious.sound.setDevice(name))) {
							Emulicious.properties.setProperty("SoundDevice", name);
						}
					}
				});
			}
			// the configured device is not available, show it disabled
			if (!found && desired != null) {
				JRadioButtonMenuItem b = new JRadioButtonMenuItem(desired, true);
				b.setEnabled(false);
				menu.add(b);
			}
		} else {
			JRadioButtonMenuItem b = new JRadioButtonMenuItem("No Sound Devices");
			b.setEnabled(false);
			menu.add(b);
		}
	}
	public void menuDeselected(MenuEvent e) {
		
	}
	public void menuCanceled(MenuEvent e) {
		
	}
}
