/*
 * Swing action that runs a search in the debugger when triggered. It reads the query from the
 * history box and the four option checkboxes at that moment, shows the message returned by
 * Debugger.find in the status label, then records the query in the history.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class FindAction extends AbstractAction {
  final Debugger.FindDialog dialog;
  private final JLabel status;
  private final HistoryBox find;
  private final JCheckBox checkBoxCS;
  private final JCheckBox checkBoxWrapSearch;
  private final JCheckBox checkBoxWholeWord;
  private final JCheckBox checkBoxRegularExpression;

  FindAction(Debugger.FindDialog dialog, String name, JLabel status, HistoryBox find, JCheckBox checkBoxCS,
      JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord, JCheckBox checkBoxRegularExpression) {
    super(name);
    this.dialog = dialog;
    this.status = status;
    this.find = find;
    this.checkBoxCS = checkBoxCS;
    this.checkBoxWrapSearch = checkBoxWrapSearch;
    this.checkBoxWholeWord = checkBoxWholeWord;
    this.checkBoxRegularExpression = checkBoxRegularExpression;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The options are read when the action fires, so toggling a checkbox needs no update here.
    status.setText(Debugger.find(Debugger.debugger, find.getText(), checkBoxCS.isSelected(),
        checkBoxWrapSearch.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected()));
    find.rememberCurrentText();
  }
}
