/*
 * Rebuilds the Game Gear BIOS menu each time it opens, so the selection shown always reflects the
 * current GameGearBIOS property. It lists a file chooser entry, a built-in choice that is checked
 * when the key is absent, and a no-BIOS choice that is checked when the key equals NO_BIOS. The
 * recent BIOS files are listed after them. The deselect and cancel events are ignored.
 */
package platform;

import common.MenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class GameGearBIOSMenuListener implements MenuListener {
    private final JMenu menu;

    GameGearBIOSMenuListener(JMenu menu) {
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e) {
        // Clearing first keeps repeated openings from piling up duplicate items.
        menu.removeAll();
        MenuItem menuItem = new MenuItem("Select File...", 115);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.showGameGearBIOSfileChooser(Emulicious.window);
            }
        });
        menu.add(menuItem);
        menu.addSeparator();

        JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem("Emulicious BIOS (high compatibility)",
                Emulicious.properties.getProperty("GameGearBIOS") == null);
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.remove("GameGearBIOS");
            }
        });
        menu.add(radioButton);

        // This branch compares the constant against the value, so a null property simply leaves
        // the item unchecked.
        radioButton = new JRadioButtonMenuItem("No BIOS (low compatibility)",
                "NO_BIOS".equals(Emulicious.properties.getProperty("GameGearBIOS")));
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.setProperty("GameGearBIOS", "NO_BIOS");
            }
        });
        menu.add(radioButton);

        // The recent Game Gear BIOS files are appended last, after the fixed choices.
        for (JRadioButtonMenuItem mi : Emulicious.recentGameGearBIOSfiles.generateMenuItems()) {
            menu.add(mi);
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
