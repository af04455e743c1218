/*
 * Opens the Master Everdrive OS file chooser over the main Emulicious window whenever its action
 * fires, and keeps a reference to its parent.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MasterEverdriveOSFileListener implements ActionListener {
    final EverdriveGGMenuActions parent;

    MasterEverdriveOSFileListener(EverdriveGGMenuActions parent) {
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent event) {
        Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
    }
}
