/*
 * Rebuilds a device submenu each time it opens. It holds a checkbox for running games through the
 * device and an entry opening the OS file chooser. Where the desktop can open a browser, it adds
 * an entry that opens a download page. After these come the recent OS files, the font file
 * chooser, a "Derive from system font" choice and the recent font files. All states are read from
 * the shared properties on every open.
 */
package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MasterEverdriveMenuListener implements MenuListener {
    private final JMenu menu;

    MasterEverdriveMenuListener(JMenu menu) {
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e) {
        menu.removeAll();

        final CheckBoxMenuItem enabled = new CheckBoxMenuItem("Run games via Master Everdrive",
                Boolean.parseBoolean(Emulicious.properties.getProperty("MasterEverdriveEnabled")));
        // Greyed out when canEnableMasterEverdrive reports false; the stored value still decides
        // the check mark.
        enabled.setEnabled(Emulicious.canEnableMasterEverdrive());
        enabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Unchecking removes MasterEverdriveEnabled rather than storing "false", so an
                // absent key means off.
                if (!enabled.isSelected()) {
                    Emulicious.properties.remove("MasterEverdriveEnabled");
                } else {
                    Emulicious.properties.setProperty("MasterEverdriveEnabled", enabled.isSelected() + "");
                }
            }
        });
        menu.add(enabled);

        // menuItem is reused for each plain entry, and every one is added before the variable is
        // reassigned, so none is lost.
        MenuItem menuItem = new MenuItem("Select OS File...", 111);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
            }
        });
        menu.add(menuItem);

        // Support is tested before getDesktop, which throws where the desktop is unsupported.
        // Without support or the BROWSE action, the browser entry is left out entirely.
        final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            menuItem = new MenuItem("Find OS File in Browser...");
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Any failure, such as the browser failing to launch, is printed and
                        // otherwise ignored, so the menu keeps working.
                        desktop.browse(new URL("https://krikzz.com/pub/support/master-everdrive/v1/os-bin/").toURI());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            menu.add(menuItem);
        }
        menu.addSeparator();

        for (JRadioButtonMenuItem mi : Emulicious.recentMasterEverdriveOSfiles.generateMenuItems()) {
            menu.add(mi);
        }

        menu.addSeparator();

        menuItem = new MenuItem("Select Font File...", 102);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window);
            }
        });
        menu.add(menuItem);

        menu.addSeparator();

        JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem("Derive from system font",
                Emulicious.properties.getProperty("MasterEverdriveFont") == null);
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Emulicious.properties.remove("MasterEverdriveFont");
            }
        });
        menu.add(radioButton);

        for (JRadioButtonMenuItem mi : Emulicious.recentMasterEverdriveFontFiles.generateMenuItems()) {
            menu.add(mi);
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
