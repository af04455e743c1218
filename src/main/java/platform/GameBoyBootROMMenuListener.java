/*
 * Rebuilds the Game Boy boot ROM menu each time it opens, so the checked entry always matches the
 * current GameBoyBootROM property. The menu holds a file chooser entry, two fixed radio choices
 * and the recent-file items. The built-in choice is checked when the key is absent, and the
 * no-boot-ROM choice when the key holds NO_BOOT_ROM. Closing or cancelling the menu does nothing.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class GameBoyBootROMMenuListener implements MenuListener {
    private final JMenu menu;

    GameBoyBootROMMenuListener(JMenu menu) {
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e) {
        // Emptying the menu first stops repeated openings from stacking duplicate entries.
        menu.removeAll();
        MenuItem menuItem = new MenuItem("Select File...", 115);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.showGameBoyBootROMfileChooser(Emulicious.window);
            }
        });
        menu.add(menuItem);
        menu.addSeparator();

        JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem("Emulicious Boot ROM (high compatibility)",
                Emulicious.properties.getProperty("GameBoyBootROM") == null);
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.remove("GameBoyBootROM");
            }
        });
        menu.add(radioButton);

        // If the key names a file, neither fixed choice is checked.
        radioButton = new JRadioButtonMenuItem("No Boot ROM (low compatibility)",
                "NO_BOOT_ROM".equals(Emulicious.properties.getProperty("GameBoyBootROM")));
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM");
            }
        });
        menu.add(radioButton);

        // The recent boot ROM files come from a shared list and are added after the fixed choices.
        for (JRadioButtonMenuItem mi : Emulicious.recentGameBoyBootROMfiles.generateMenuItems()) {
            menu.add(mi);
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
