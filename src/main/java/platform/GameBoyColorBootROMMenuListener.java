/*
 * Rebuilds the Game Boy Color boot ROM menu every time it opens, so the marks follow the current
 * GameBoyColorBootROM property. It offers a file chooser entry and two fixed radio choices. The
 * first choice removes the key, and the second stores NO_BOOT_ROM. Recent-file items follow them.
 * Closing or cancelling the menu does nothing.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class GameBoyColorBootROMMenuListener implements MenuListener {

    private final JMenu menu;

    GameBoyColorBootROMMenuListener(JMenu menu) {
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e) {
        // Without this reset, each opening would append another full set of entries.
        menu.removeAll();
        MenuItem menuItem = new MenuItem("Select File...", 115);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.showGameBoyColorBootROMfileChooser(Emulicious.window);
            }
        });
        menu.add(menuItem);
        menu.addSeparator();

        // This choice is checked only while the property key is absent, which is the same state
        // its action restores.
        JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem("Emulicious Boot ROM (high compatibility)",
                Emulicious.properties.getProperty("GameBoyColorBootROM") == null);
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.remove("GameBoyColorBootROM");
            }
        });
        menu.add(radioButton);

        radioButton = new JRadioButtonMenuItem("No Boot ROM (low compatibility)",
                "NO_BOOT_ROM".equals(Emulicious.properties.getProperty("GameBoyColorBootROM")));
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.setProperty("GameBoyColorBootROM", "NO_BOOT_ROM");
            }
        });
        menu.add(radioButton);

        // The recent-file items are generated fresh on each opening from the shared Game Boy Color
        // list.
        for (JRadioButtonMenuItem mi : Emulicious.recentGameBoyColorBootROMfiles.generateMenuItems()) {
            menu.add(mi);
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
