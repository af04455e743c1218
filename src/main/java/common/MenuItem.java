package common;

import javax.swing.JMenuItem;

/**
 * A menu item whose mnemonic is given as the character code of its letter.
 */
public class MenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	public MenuItem(String text) {
		super(text);
	}

	public MenuItem(String text, int mnemonic) {
		super(text);
		// The char overload accepts a lower-case letter; setMnemonic(int) expects a key code.
		setMnemonic((char) mnemonic);
	}
}
