package common;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box whose list holds the texts remembered before, newest first.
 */
public class HistoryBox extends JComboBox<String> {

	private static final int MAX_ENTRIES = 20;

	public HistoryBox() {
		setEditable(true);
	}

	/**
	 * @return the text currently typed in the editor
	 */
	public String getText() {
		return ((JTextComponent)getEditor().getEditorComponent()).getText();
	}

	/**
	 * Puts the current text at the top of the list (moving it there when it is already listed) and
	 * drops the oldest entries beyond MAX_ENTRIES. An empty text is not remembered.
	 */
	public void rememberCurrentText() {
		String text = getText();
		if (text.isEmpty()) {
			return;
		}
		removeItem(text);
		insertItemAt(text, 0);
		while (getItemCount() > MAX_ENTRIES) {
			removeItemAt(getItemCount() - 1);
		}
		// Removing and inserting may change the editor's text; restore what was typed.
		setSelectedIndex(0);
	}
}
