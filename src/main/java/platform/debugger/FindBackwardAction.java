/*
 * Swing action that, when triggered, passes the current query and the states of the case, wrap,
 * whole-word and regex checkboxes to Debugger.findInDirection on the shared Debugger.debugger. It
 * then shows the returned message in the status label and records the query in the history box.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Like FindAction, but calls findInDirection with false, the direction flag that differs from the
 * search-while-typing listener.
 */
class FindBackwardAction extends AbstractAction {
  final Debugger.FindDialog dialog;
  private final JLabel status;
  private final HistoryBox find;
  private final JCheckBox checkBoxCS;
  private final JCheckBox checkBoxWrapSearch;
  private final JCheckBox checkBoxWholeWord;
  private final JCheckBox checkBoxRegularExpression;

  FindBackwardAction(Debugger.FindDialog dialog, String name, JLabel status, HistoryBox find, JCheckBox checkBoxCS,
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
    status.setText(Debugger.findInDirection(Debugger.debugger, find.getText(), checkBoxCS.isSelected(),
        checkBoxWrapSearch.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected(),
        false));
    // History is updated after the search and only when the action fires. The search-while-typing
    // path never stores text.
    find.rememberCurrentText();
  }
}
