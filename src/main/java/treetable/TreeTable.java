package treetable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import sun.swing.UIAction;

/**
 * This is a Table that supports tree elements.<br>
 * It wraps a TreeTableModel, that knows how to handle the tree nodes,<br>
 * in a TableModel that has those nodes as content.
 */


public class TreeTable extends JTable {

	final TreeTableCellRenderer tree;



   public TreeTable(TreeTableModel treeTableModel) {

      // The renderer is built before setModel because the overridden setModel(TreeTableModel)
      // hands the model to it.
      tree = new TreeTableCellRenderer(this, treeTableModel);
      // Resolves to setModel(TreeTableModel), not the guarded setModel(TableModel) override, so
      // the adapter gets installed here.
      setModel(treeTableModel);

      // The tree's selection model shares the table's list selection model, so row selection in
      // the table and in the tree stays in step.
      tree.setSelectionModel(new DefaultTreeSelectionModel() { // make the tree and the table selection in sync
         {
            setSelectionModel(listSelectionModel);
         }
      });
      // Mouse press, release and click all copy the table's selected row into the tree, so the
      // tree's lead row follows the table.
      addMouseListener(new MouseAdapter(){

		@Override
		public void mouseReleased(MouseEvent e) {
			handleMouseEvent(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			handleMouseEvent(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			handleMouseEvent(e);
		}

	    private void handleMouseEvent(MouseEvent e) {
	        // With any modifier held, the table's multi-row or range selection is left alone
	        // rather than being collapsed to a single tree row.
	        if(!e.isShiftDown() && !e.isControlDown() && ! e.isAltDown() && ! e.isAltGraphDown() && !e.isMetaDown()) {
	             tree.setSelectionRow(getSelectedRow());
	          }
	       }
      });

      // add up and down arrow keys
      passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
      passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));

      // add left and right arrow keys
      passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
      passThroughKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));

      // Columns whose class is TreeTableModel are painted by the tree renderer and edited through
      // it, which is what lets expanders be clicked.
      setDefaultRenderer(TreeTableModel.class, tree);
      setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor(tree));
      // The root is hidden by default, and the root handles keep first-level nodes expandable.
      setRootVisible(false);
      setShowsRootHandles(true);

   }

   /**
    * We overrule the setModel and will not allow it to be changed.
    */
   @Override
   public void setModel(TableModel table) {
      // JTable's constructor calls setModel(TableModel) while getModel() is still null, so that
      // first call passes, but it installs nothing; every later call throws.
      if(getModel() != null)
         throw new UnsupportedOperationException("table model of tree table must not be changed.");
   }

   /**
    * JTable's constructor can call this before the tree field is assigned, hence the null check.
    */
   @Override
   public void setRowHeight(int rh) {
      super.setRowHeight(rh);
      // The tree's row height must match the table's, or the tree column would drift out of line
      // with the other cells.
      if(tree != null)
         tree.setRowHeight(rh);
   }

   /**
    *  Set how selection is possible
    * @param selectionEnabled
    *    If false only the tree can be expanded.
    *    If true (which is the defaultvalue) cells can be selected and rows, if <code> selectionModel.getSelectionMode()</code> allows it
    */
   public void setSelectionEnabled(boolean selectionEnabled) {
      // When disabled, the tree gets no selection model, so only expansion works and nothing is
      // selected through it.
      this.setCellSelectionEnabled(selectionEnabled);
      tree.setSelectionModel(selectionEnabled ? new DefaultTreeSelectionModel() { // make the tree and the table selection in sync
         {
            setSelectionModel(listSelectionModel);
         }
      } : null);

   }

   /**
    * Optionally hide the root. If it is hidden all first level nodes will have a expander showing if they have children.
    */
   public void setRootVisible(boolean rootVisible) {
      tree.setRootVisible(rootVisible);
   }

   /**
    * No icons will be shown for this tree. Only sensible in combination with root which should be hidden.
    */
   public void setHideIcons(boolean hide) {
      tree.setHideIcons(hide);
   }

   public void setShowsRootHandles(boolean showsRootHandles) {
      tree.setShowsRootHandles(showsRootHandles);
   }
   
   /**
    * Binds the tree's action for this keystroke to the table, so the key pressed in the table runs
    * the tree's action.
    */
   public void passThroughKeyStroke(KeyStroke keyStroke) {
      
      // The tree's input map supplies the action key, and the table's maps are then filled in
      // under that same key.
      Object actionMapKey = tree.getInputMap().get(keyStroke);
      final Action action = tree.getActionMap().get(actionMapKey);
      getInputMap().put(keyStroke, actionMapKey);
      try {
         // UIAction is a JDK-internal class; a wrapper keeps the original name when it is a
         // UIAction.
         if(action instanceof UIAction) {
            getActionMap().put(actionMapKey, new UIAction(((UIAction)action).getName()) {
               public void actionPerformed(ActionEvent e) {
                  // The event is rebuilt with the tree as its source, because the tree's actions
                  // act on their event's source component.
                  tree.getActionMap().get(actionMapKey).actionPerformed(new ActionEvent(tree, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
               }
            });
            

            
         } else {
            getActionMap().put(actionMapKey, new AbstractAction() { //$codepro.audit.disable anonymousClassDesignException
               public void actionPerformed(ActionEvent e) {
                  tree.getActionMap().get(actionMapKey).actionPerformed(new ActionEvent(tree, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
               }
            });
         }
         
      } catch(IllegalAccessError e) {
         getActionMap().put(actionMapKey, new AbstractAction() { //$codepro.audit.disable anonymousClassDesignException
            public void actionPerformed(ActionEvent e) {
               tree.getActionMap().get(actionMapKey).actionPerformed(new ActionEvent(tree, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
            }

         });
      }
      
   }

   /**
    * Only visible rows are checked, so expanded nodes under collapsed parents are not listed.
    */
   public List<TreePath> getExpandedPaths() {
      List<TreePath> list = new ArrayList<TreePath>();
      for(int i=0; i<tree.getRowCount(); i++) {
         if(tree.isExpanded(i)) {
            list.add(tree.getPathForRow(i));
         }
      }
      return list;
   }

   /**
    * Intended to restore paths from getExpandedPaths; the paths must come from the current model's
    * nodes.
    */
   public void expandPaths(List<TreePath> treePathList) {
      for(TreePath treePath : treePathList) {
         tree.expandPath(treePath);
      }
   }
   
   /**
    * Sets the model for the tree and the table.
    */
   public void setModel(TreeTableModel treeTableModel) {
      // The old adapter's tree listeners are removed first so it stops reacting to the tree after
      // it is replaced.
      TableModel current = getModel();
      if(current instanceof TreeTableModelAdapter) {
         ((TreeTableModelAdapter) current).uninstallTreeListeners();
      }
      // The tree takes the model before the adapter is made, because the adapter maps table rows
      // through this tree.
      tree.setModel(treeTableModel);
      TreeTableModelAdapter newModel = new TreeTableModelAdapter(treeTableModel, tree);
      newModel.installTreeListeners();
      super.setModel(newModel);
   }
   
   /**
    * expands the first level
    *
    */
   public void expandFirstLevel() {
      // Each path is root then child, two levels deep; a root with no children expands nothing.
      TreeTableModel ttm = (TreeTableModel)tree.getModel();
      List<TreePath> paths = new ArrayList<TreePath>();
      Object root = ttm.getRoot();
      int childCount = ttm.getChildCount(root);
      for(int i=0;i<childCount;i++) {
         paths.add(new TreePath(new Object[]{ttm.getRoot(),ttm.getChild(root, i)}));
      }
      expandPaths(paths);
   }

}
