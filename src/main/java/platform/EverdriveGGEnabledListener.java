/*
 * Mirrors a check box into the shared Emulicious properties. When the box is selected,
 * EverdriveGGenabled is stored as text. When it is cleared, the key is removed, so the key exists
 * only while the box is checked.
 */
package platform;

import common.CheckBoxMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EverdriveGGEnabledListener implements ActionListener {
    final EverdriveGGMenuActions parent;
    private final CheckBoxMenuItem enabled;

    EverdriveGGEnabledListener(EverdriveGGMenuActions parent, CheckBoxMenuItem enabled) {
        this.parent = parent;
        this.enabled = enabled;
    }

    public void actionPerformed(ActionEvent event) {
        if (!enabled.isSelected()) {
            Emulicious.properties.remove("EverdriveGGenabled");
        } else {
            // Adding an empty string turns the boolean into its text form, and that text is always
            // "true" because this branch runs only when the box is selected.
            Emulicious.properties.setProperty("EverdriveGGenabled", enabled.isSelected() + "");
        }
    }
}
