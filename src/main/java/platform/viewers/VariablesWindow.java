/*
 * Shows the variable groups of a system as a tree table whose values are read from the Variable
 * objects each time the table paints. createModel turns the groups map into tree nodes: an
 * anonymous root, one map entry per group, then each group's Variable array and each variable's
 * own children. A 100 ms timer only repaints, and that repaint is what makes the values current. A
 * single window is shared by all callers; setVariables swaps in a new model, and null closes the
 * window.
 */
package platform.viewers;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import platform.Emulicious;

import treetable.AbstractTreeTableModel;
import treetable.TreeTable;
import treetable.TreeTableModel;

import variables.AbstractVariables;
import variables.Variable;

/**
 * Shows the variables of the running system as a tree of groups, their values read anew on
 * every refresh.
 */
@SuppressWarnings("serial")
public class VariablesWindow extends JDialog {

	/**
	 * The shared window; close sets this back to null, so the next open builds a fresh window.
	 */
	private static VariablesWindow viewer;

	final TreeTable treeTable;

	/**
	 * Repainting is enough to refresh the values, because getValueAt asks each Variable for its
	 * value during painting.
	 */
	private final Timer refreshTimer = new Timer(100, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			treeTable.repaint();
		}
	});

	private VariablesWindow(Window parent, AbstractVariables variables) {
		super();
		setTitle(Emulicious.TITLE + " - Variables");
		setIconImages(parent.getIconImages());
		setLayout(new BorderLayout());
		treeTable = new TreeTable(createModel(variables));
		treeTable.expandFirstLevel();
		// setVariables applies these widths again after each new model.
		widenNames();
		add(new JScrollPane(treeTable), BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
			}
		});
		setSize(500, 600);
		setLocationRelativeTo(parent);
	}

	/**
	 * Gives the names (with their tree indentation) twice the width of the values.
	 */
	private void widenNames() {
		treeTable.getColumnModel().getColumn(0).setPreferredWidth(320);
		treeTable.getColumnModel().getColumn(1).setPreferredWidth(160);
	}

	/**
	 * Nodes: the root, a group (a map entry) per system part, then the variables and their
	 * children.
	 */
	static TreeTableModel createModel(AbstractVariables variables) {
		// The groups are copied once, so a later change to the map is seen only through a new
		// model built by setVariables. The root is a plain Object, so it falls through to the last
		// branch of each method below.
		final Object[] groups = variables.getGroups().entrySet().toArray();
		return new AbstractTreeTableModel(new Object()) {
			@Override
			public int getChildCount(Object node) {
				if (node instanceof Variable)
					return ((Variable) node).getVariables().length;
				if (node instanceof Map.Entry)
					return ((Variable[]) ((Map.Entry<?, ?>) node).getValue()).length;
				return groups.length;
			}

			@Override
			public Object getChild(Object parent, int index) {
				if (parent instanceof Variable)
					return ((Variable) parent).getVariables()[index];
				if (parent instanceof Map.Entry)
					return ((Variable[]) ((Map.Entry<?, ?>) parent).getValue())[index];
				return groups[index];
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return column == 0 ? "Name" : "Value";
			}

			@Override
			public Object getValueAt(Object node, int column) {
				if (node instanceof Variable)
					return column == 0 ? ((Variable) node).getName() : ((Variable) node).getValue();
				if (node instanceof Map.Entry)
					return column == 0 ? ((Map.Entry<?, ?>) node).getKey() : "";
				// The root and any node that is neither a Variable nor a group shows empty cells.
				return "";
			}
		};
	}

	public static void open(Window parent, AbstractVariables variables) {
		// The parent is used only when the window is first created; later calls pass the new
		// variables on to setVariables.
		if (viewer == null)
			viewer = new VariablesWindow(parent, variables);
		else
			setVariables(variables);
		viewer.setVisible(true);
		viewer.refreshTimer.restart();
	}

	/**
	 * Shows the variables of a new system; null closes the window.
	 */
	public static void setVariables(AbstractVariables variables) {
		if (viewer != null) {
			if (variables != null) {
				viewer.treeTable.setModel(createModel(variables));
				viewer.treeTable.expandFirstLevel();
				viewer.widenNames();
			} else {
				// A null list of variables disposes the window and drops the shared instance.
				close();
			}
		}
	}

	public static void close() {
		if (viewer != null) {
			viewer.refreshTimer.stop();
			viewer.dispose();
			viewer = null;
		}
	}
}
