/*
 * Shows one memory page at a time: setModel fills the combo box with the page names, and choosing
 * a name hands that page to the table model, whose rows are read back from the page whenever the
 * table paints. A Swing timer calls refresh every 100 ms, which repaints every row and rebuilds
 * the label text, so changes made by the running system appear without any user action. The
 * table's selection drives the text area below it, and hex typed into the Value column is written
 * into the page. The window is shared by all callers: open creates it once and later calls reuse
 * it.
 */
package platform.viewers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import platform.Emulicious;
import platform.MemoryEditorModel;
import platform.MemoryEditorModel.MemoryModel;

/**
 * Shows a page of a system's memory as rows of address, value, label and source; a value typed
 * in hex is written back to the page. Values not written yet are shown gray.
 */
@SuppressWarnings("serial")
public class MemoryEditorWindow extends JDialog {

	private static final String[] COLUMN_NAMES = { "Address", "Value", "Label", "Source" };

	/**
	 * The single shared window: open creates it on the first call, and setMemoryEditorModel does
	 * nothing until that has happened.
	 */
	private static MemoryEditorWindow viewer;

	final JComboBox<String> pages = new JComboBox<>();
	final JTable table;
	final JTextArea labels = new JTextArea(10, 40);
	final PageTableModel tableModel = new PageTableModel();
	/**
	 * Kept parallel to the combo box items, so item i names memoryModels[i], which the combo
	 * listener relies on when it indexes this array.
	 */
	private MemoryModel[] memoryModels = new MemoryModel[0];

	/**
	 * Runs on the event dispatch thread; open restarts the timer and closing the window stops it.
	 */
	private final Timer refreshTimer = new Timer(100, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	});

	/**
	 * The rows of the page chosen in the combo box.
	 */
	class PageTableModel extends AbstractTableModel {
		MemoryModel page;

		@Override
		public int getRowCount() {
			return page != null ? page.length() : 0;
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0:
				return page.addressToString(row);
			case 1:
				// The byte is shown as at least two upper-case hex digits, so 10 shows as "0A".
				return String.format("%02X", page.readByte(row));
			case 2:
				// The first line of the first label; the full labels are shown below the table.
				return page.hasLabel(row) && !page.getLabels(row).isEmpty()
						? page.getLabels(row).get(0).split("\n")[0] : "";
			default:
				return page.getSource(row);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			try {
				// Masking keeps only the low byte: "1ff" parses to 511 and is written as 0xFF, and
				// "-1" parses to -1 and is also written as 0xFF.
				page.writeByte(row, Integer.parseInt(value.toString().trim(), 16) & 0xFF);
			} catch (NumberFormatException e) {
				// not a hex value: the old value stays
			}
			// The row is redrawn even when parsing failed, so rejected input goes back to showing
			// the page's current value.
			fireTableRowsUpdated(row, row);
		}
	}

	private MemoryEditorWindow(Window parent) {
		super();
		setTitle(Emulicious.TITLE + " - Memory Editor");
		setIconImages(parent.getIconImages());
		setLayout(new BorderLayout());
		add(pages, BorderLayout.NORTH);
		pages.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = pages.getSelectedIndex();
				// The index is -1 when the combo box is empty, as it is after setModel's
				// removeAllItems; the page then becomes null and getRowCount returns 0.
				tableModel.page = index >= 0 ? memoryModels[index] : null;
				tableModel.fireTableDataChanged();
				updateLabels();
			}
		});
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(2).setPreferredWidth(240);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
						row, column);
				// There is no null check on page here: the renderer only runs for existing rows,
				// and rows exist only while a page is set.
				if (!isSelected)
					c.setForeground(tableModel.page.isInitialized(row) ? table.getForeground()
							: Color.GRAY);
				return c;
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateLabels();
			}
		});
		labels.setEditable(false);
		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(labels)),
				BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
			}
		});
		setSize(520, 640);
		setLocationRelativeTo(parent);
	}

	void setModel(MemoryEditorModel model) {
		memoryModels = model.getMemoryModels();
		pages.removeAllItems();
		for (MemoryModel page : memoryModels)
			pages.addItem(page.getName());
	}

	/**
	 * Shows every label of the selected row, such as a register's bit breakdown.
	 */
	void updateLabels() {
		int row = table.getSelectedRow();
		MemoryModel page = tableModel.page;
		if (page == null || row < 0 || row >= page.length() || !page.hasLabel(row)) {
			labels.setText("");
			return;
		}
		String text = String.join("\n", page.getLabels(row));
		// The text is replaced only when it differs, since refresh calls this ten times a second.
		if (!text.equals(labels.getText()))
			labels.setText(text);
	}

	void refresh() {
		// While a cell is being edited, the refresh is skipped; the next tick after the edit ends
		// catches up.
		if (table.isEditing())
			return;
		// A page with no rows would give the range 0 to -1, so no update is fired for it.
		if (tableModel.getRowCount() > 0)
			tableModel.fireTableRowsUpdated(0, tableModel.getRowCount() - 1);
		updateLabels();
	}

	public static void open(Window parent, MemoryEditorModel model) {
		// The parent is used only when the window is first created, for its icons and position; it
		// is ignored on later calls.
		if (viewer == null)
			viewer = new MemoryEditorWindow(parent);
		viewer.setModel(model);
		viewer.setVisible(true);
		viewer.refreshTimer.restart();
	}

	/**
	 * Shows the pages of a new system.
	 */
	public static void setMemoryEditorModel(MemoryEditorModel model) {
		if (viewer != null)
			viewer.setModel(model);
	}
}
