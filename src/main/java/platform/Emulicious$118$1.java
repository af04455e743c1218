package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps the EverdriveGGenabled property in step with a check box.
 */
class Emulicious$118$1 implements ActionListener {
    final Emulicious$118 parent;
    private final CheckBoxMenuItem enabled;

    Emulicious$118$1(Emulicious$118 parent, CheckBoxMenuItem enabled) {
        this.parent = parent;
        this.enabled = enabled;
    }

    public void actionPerformed(ActionEvent event) {
        // Unchecking removes the key rather than storing false, so a missing key means disabled.
        if (!enabled.isSelected()) {
            Emulicious.properties.remove("EverdriveGGenabled");
        } else {
            Emulicious.properties.setProperty("EverdriveGGenabled", enabled.isSelected() + "");
        }
    }
}
