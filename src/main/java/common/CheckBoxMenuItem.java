/*
 * Creates a Swing check box menu item with its label and initial selection state.
 */
package common;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item.
 */
public class CheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	public CheckBoxMenuItem(String text, boolean selected) {
		super(text, selected);
	}
}
