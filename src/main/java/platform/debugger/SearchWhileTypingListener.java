/*
 * Document listener that repeats the search on each edit of the find field while
 * search-while-typing is checked, showing the result of Debugger.findInDirection in the status
 * label. It reads the same history box and option checkboxes as the find actions.
 */
package platform.debugger;

import common.HistoryBox;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SearchWhileTypingListener implements DocumentListener {
  final Debugger.FindDialog dialog;
  private final JCheckBox checkBoxSearchWhileTyping;
  private final JLabel status;
  private final HistoryBox find;
  private final JCheckBox checkBoxCS;
  private final JCheckBox checkBoxWrapSearch;
  private final JCheckBox checkBoxWholeWord;
  private final JCheckBox checkBoxRegularExpression;

  SearchWhileTypingListener(Debugger.FindDialog dialog, JCheckBox checkBoxSearchWhileTyping, JLabel status, HistoryBox find,
      JCheckBox checkBoxCS, JCheckBox checkBoxWrapSearch, JCheckBox checkBoxWholeWord,
      JCheckBox checkBoxRegularExpression) {
    this.dialog = dialog;
    this.checkBoxSearchWhileTyping = checkBoxSearchWhileTyping;
    this.status = status;
    this.find = find;
    this.checkBoxCS = checkBoxCS;
    this.checkBoxWrapSearch = checkBoxWrapSearch;
    this.checkBoxWholeWord = checkBoxWholeWord;
    this.checkBoxRegularExpression = checkBoxRegularExpression;
  }

  /**
   * Insertions, removals and attribute changes all route to textChanged, so any change to the
   * document triggers a search.
   */
  @Override
  public void removeUpdate(DocumentEvent e) {
    textChanged();
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    textChanged();
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    textChanged();
  }

  /**
   * Passes true as the direction flag and never stores the text in history, so partial input typed
   * along the way is not added to it.
   */
  private void textChanged() {
    // The checkbox is tested on each event, so turning it on or off takes effect at the next edit.
    // While it is off, the status label keeps its last text.
    if (checkBoxSearchWhileTyping.isSelected())
      status.setText(Debugger.findInDirection(Debugger.debugger, find.getText(), checkBoxCS.isSelected(),
          checkBoxWrapSearch.isSelected(), checkBoxWholeWord.isSelected(), checkBoxRegularExpression.isSelected(),
          true));
  }
}
