package treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have values in columns. The column whose class is
 * TreeTableModel.class is shown as the tree itself.
 */
public interface TreeTableModel extends TreeModel {
	int getColumnCount();
	
	String getColumnName(int column);
	
	Class<?> getColumnClass(int column);
	
	Object getValueAt(Object node, int column);
	
	boolean isCellEditable(Object node, int column);
	
	void setValueAt(Object aValue, Object node, int column);
}
