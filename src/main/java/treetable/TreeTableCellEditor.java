package treetable;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the tree column: it never edits, it hands mouse presses to the tree so that its
 * expanders open and close nodes.
 */
@SuppressWarnings("serial")
public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final TreeTableCellRenderer tree;
	
	public TreeTableCellEditor(TreeTableCellRenderer tree) {
		this.tree = tree;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		return tree;
	}
	
	@Override
	public Object getCellEditorValue() {
		return null;
	}
	
	@Override
	public boolean isCellEditable(EventObject e) {
		if (e instanceof MouseEvent && e.getSource() instanceof JTable) {
			MouseEvent me = (MouseEvent) e;
			JTable table = (JTable) e.getSource();
			for (int column = table.getColumnCount() - 1; column >= 0; column--) {
				if (table.getColumnClass(column) == TreeTableModel.class) {
					// The tree spans the whole table height, so only x needs moving into it.
					int x = me.getX() - table.getCellRect(0, column, true).x;
					tree.dispatchEvent(new MouseEvent(tree, me.getID(), me.getWhen(),
							me.getModifiersEx(), x, me.getY(), me.getClickCount(), me.isPopupTrigger(),
							me.getButton()));
					break;
				}
			}
		}
		return false;
	}
}
