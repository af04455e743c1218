/*
 * Opens the Master Everdrive font file chooser over the main Emulicious window whenever its action
 * fires, and keeps a reference to its parent.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MasterEverdriveFontFileListener implements ActionListener {
    final EverdriveGGMenuActions parent;

    MasterEverdriveFontFileListener(EverdriveGGMenuActions parent) {
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent event) {
        Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window);
    }
}
