package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the Master Everdrive OS file chooser on the main window.
 */
class Emulicious$118$2 implements ActionListener {
    final Emulicious$118 parent;

    Emulicious$118$2(Emulicious$118 parent) {
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent event) {
        Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window);
    }
}
