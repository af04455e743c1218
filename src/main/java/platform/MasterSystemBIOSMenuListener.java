/*
 * Rebuilds the Master System BIOS menu on each opening, so the marks track the current
 * MasterSystemBIOS property. It shows a file chooser entry and two fixed radio choices. The
 * built-in choice is checked when the key is absent, and the no-BIOS choice when the key equals
 * NO_BIOS. The recent BIOS files come after them. Closing or cancelling the menu triggers nothing.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MasterSystemBIOSMenuListener implements MenuListener {
    private final JMenu menu;

    MasterSystemBIOSMenuListener(JMenu menu) {
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e) {
        // Emptying the menu first prevents each opening from adding yet another copy of every
        // entry.
        menu.removeAll();
        MenuItem menuItem = new MenuItem("Select File...", 115);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.showMasterSystemBIOSfileChooser(Emulicious.window);
            }
        });
        menu.add(menuItem);
        menu.addSeparator();

        JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem("Emulicious BIOS (high compatibility)",
                Emulicious.properties.getProperty("MasterSystemBIOS") == null);
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.remove("MasterSystemBIOS");
            }
        });
        menu.add(radioButton);

        // Putting the constant first makes the comparison null-tolerant, so a missing key leaves
        // this item unchecked.
        radioButton = new JRadioButtonMenuItem("No BIOS (low compatibility)",
                "NO_BIOS".equals(Emulicious.properties.getProperty("MasterSystemBIOS")));
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS");
            }
        });
        menu.add(radioButton);

        // The recent Master System BIOS files are taken from the shared list and placed last.
        for (JRadioButtonMenuItem mi : Emulicious.recentMasterSystemBIOSfiles.generateMenuItems()) {
            menu.add(mi);
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
