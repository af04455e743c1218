/*
 * Clears the stored MasterEverdriveFont setting from the shared Emulicious properties whenever its
 * action fires, so that key is absent afterwards.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeriveFromSystemFontListener implements ActionListener {
    final EverdriveGGMenuActions parent;

    DeriveFromSystemFontListener(EverdriveGGMenuActions parent) {
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent event) {
        Emulicious.properties.remove("MasterEverdriveFont");
    }
}
