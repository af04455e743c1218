package treetable;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The tree of a tree table: it is as high as the whole table and paints the row asked for by
 * shifting itself up, so each table row shows the matching tree row.
 */
@SuppressWarnings("serial")
public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
	private final TreeTable table;
	/** The row last handed out for painting */
	private int visibleRow;
	
	public TreeTableCellRenderer(TreeTable table, TreeTableModel model) {
		super(model);
		this.table = table;
		setRowHeight(table.getRowHeight());
	}
	
	@Override
	public void setRowHeight(int rowHeight) {
		if (rowHeight > 0) {
			super.setRowHeight(rowHeight);
			// The table is null while JTree's constructor installs the UI defaults.
			if (table != null && table.getRowHeight() != rowHeight)
				table.setRowHeight(rowHeight);
		}
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, 0, w, table.getHeight());
	}
	
	@Override
	public void paint(Graphics g) {
		g.translate(0, -visibleRow * getRowHeight());
		super.paint(g);
	}
	
	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		Object text = ((TreeTableModel) getModel()).getValueAt(value, 0);
		return text != null ? text.toString() : "";
	}
	
	/**
	 * Replaces the node icons by none (or back by the look and feel's).
	 */
	public void setHideIcons(boolean hide) {
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		if (hide) {
			renderer.setLeafIcon(null);
			renderer.setOpenIcon(null);
			renderer.setClosedIcon(null);
		}
		setCellRenderer(renderer);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Font font = table.getFont();
		if (!font.equals(getFont()))
			setFont(font);
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) getCellRenderer();
		renderer.setTextNonSelectionColor(getForeground());
		renderer.setBackgroundNonSelectionColor(getBackground());
		visibleRow = row;
		return this;
	}
}
