/*
 * Gives tree table models the parts that do not depend on the nodes: the root, leaf and index
 * lookups built from getChildCount and getChild, read-only cells, and a list of tree model
 * listeners that subclasses notify through fireTreeNodesChanged.
 */
package treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of a tree table model: keeps the root and the listeners.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {
	protected Object root;
	protected final EventListenerList listenerList = new EventListenerList();
	
	public AbstractTreeTableModel(Object root) {
		this.root = root;
	}
	
	@Override
	public Object getRoot() {
		return root;
	}
	
	@Override
	public boolean isLeaf(Object node) {
		// A node counts as a leaf exactly when it has no children.
		return getChildCount(node) == 0;
	}
	
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// This is a linear search by equals that calls getChildCount on each pass; it returns -1
		// when the child is not found.
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child))
				return i;
		}
		return -1;
	}
	
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		// The TreeTableModel class marks column 0 as the tree column, which TreeTableCellEditor
		// looks for.
		return column == 0 ? TreeTableModel.class : Object.class;
	}
	
	@Override
	public boolean isCellEditable(Object node, int column) {
		return false;
	}
	
	@Override
	public void setValueAt(Object aValue, Object node, int column) {
	}
	
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}
	
	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}
	
	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		// EventListenerList stores class and listener in pairs, so the loop steps by two from the
		// end; the event is built once, on the first match, and shared with every listener.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
			}
		}
	}
}
