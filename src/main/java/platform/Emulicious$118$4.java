package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Removing the key returns the font to being derived from the system font.
 */
class Emulicious$118$4 implements ActionListener {
    final Emulicious$118 parent;

    Emulicious$118$4(Emulicious$118 parent) {
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent event) {
        Emulicious.properties.remove("MasterEverdriveFont");
    }
}
