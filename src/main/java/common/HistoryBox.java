package common;

import javax.swing.DefaultComboBoxModel;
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
		// Reads the editor, since typed text need not be in the list yet.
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
		// A new list with the text selected leaves the editor's text alone (changing the list in
		// place shows the selected item in the editor, which reruns a search while typing).
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(new String[] { text });
		// The limit counts the new entry; an older copy of the text is skipped, so it appears
		// once, at the top.
		for (int i = 0; i < getItemCount() && model.getSize() < MAX_ENTRIES; i++) {
			if (!text.equals(getItemAt(i))) {
				model.addElement(getItemAt(i));
			}
		}
		setModel(model);
	}
}
