/*
 * Shows the events of one frame in a table, next to a tree of event groups and types whose
 * checkboxes choose which event types are shown. The tree model reads and writes enable flags in
 * an EventFilterModel; the panel listens to that filter model, and eventFilterChanged, like the
 * Prev/Curr radio buttons, calls updateTable. Row filtering itself happens in updateFilters, run
 * before each paint of the table and while packing columns, which rebuilds two shared arrays:
 * filteredIndices maps a table row to an event index and filteredRows maps an event index back to
 * a row. The table model reads everything through those arrays and getFrame, so both must stay in
 * step with the model's current event list. Fonts and colors of both tables come from this panel,
 * where a null color means the table's own default.
 */
package events;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.UIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import treetable.AbstractTreeTableModel;
import treetable.TreeTable;
import treetable.TreeTableModel;

public class EventViewerTable extends JPanel implements EventFilterListener
{
	/**
	 * Its selected state decides getFrame: selected means the previous frame (-1), otherwise the
	 * current one (0).
	 */
	private final JRadioButton prevFrame;
	private final AbstractTableModel tableModel;
	private final TreeTable treeTable;
    private final JTable table;
    private EventModel             model;
    private EventFilterModel       filterModel;
    private EventColorModel        eventColorModel;
    /**
     * Maps a table row to an event index in the chosen frame; it can be longer than the row count
     * because updateFilters reuses any array that is large enough.
     */
    int[] filteredIndices = new int[0];
    /**
     * Inverse of filteredIndices: maps an event index to its table row, or -1 when the event's
     * type is filtered out.
     */
    int[] filteredRows = new int[0];
    /**
     * Number of valid entries in filteredIndices, reported by the table model as its row count.
     */
    int   numberOfFilteredIndices;

    public EventViewerTable(EventModel model)
    {
    	super(new BorderLayout());
    	this.model = model;

    	final JScrollPane treeTableScrollPane = new JScrollPane();
    	treeTableScrollPane.setBorder(BorderFactory.createTitledBorder("Events to show"));
    	// A new filter model is built for each event model, and this panel registers with it so
    	// that filter changes refresh the event table.
    	filterModel = new DefaultEventFilterModel(model);
    	filterModel.addEventFilterListener(this);
    	treeTable = new TreeTable(makeFilterModel(model, filterModel))
    	{
    		@Override
    		public Dimension getPreferredScrollableViewportSize()
    		{
    			// Asks for the scroll pane's minimum width plus, for each column, the widest
    			// rendered cell, so the west panel requests room for its widest entries.
    			Dimension size = super.getPreferredScrollableViewportSize();
    			size.width = treeTableScrollPane.getMinimumSize().width;
    			for (int column = 0; column < getColumnCount(); column++)
    			{
    				int width = 0;
    				for (int row = 0; row < getRowCount(); row++)
    				{
    					TableCellRenderer renderer = getCellRenderer(row, column);
    					Component comp = renderer.getTableCellRendererComponent(
    							this, getValueAt(row, column), false, false, row, column);
    					width = Math.max(width, comp.getPreferredSize().width);
    					width += getIntercellSpacing().width;
    				}
    				size.width += width;
    			}
    			
    			return size;
    		}

			// Font and colors come from the enclosing panel; a null panel color falls back to the
			// tree table's own default.
			@Override
			public Font getFont()
			{
				return EventViewerTable.this.getFont();
			}

			@Override
			public Color getForeground()
			{
				Color color = EventViewerTable.this.getForeground();
				return color != null ? color : super.getForeground();
			}

			@Override
			public Color getSelectionForeground()
			{
				Color color = EventViewerTable.this.getSelectionForeground();
				return color != null ? color : super.getSelectionForeground();
			}

			@Override
			public Color getBackground()
			{
				Color color = EventViewerTable.this.getBackground();
				return color != null ? color : super.getBackground();
			}

			@Override
			public Color getSelectionBackground()
			{
				Color color = EventViewerTable.this.getSelectionBackground();
				return color != null ? color : super.getSelectionBackground();
			}
    	};
    	// Used as a plain checkbox list: no selection, grid, header or icons.
    	treeTable.setSelectionEnabled(false);
    	treeTable.setShowGrid(false);
    	treeTable.setTableHeader(null);
    	treeTable.setIntercellSpacing(new Dimension());
    	treeTable.setHideIcons(true);
    	treeTable.expandFirstLevel();
    	// Caps the checkbox column at the preferred width of the first row's renderer, so the name
    	// column gets the remaining width.
    	treeTable.getColumnModel().getColumn(1).setMaxWidth(
    			treeTable
    			.getCellRenderer(0, 1)
    			.getTableCellRendererComponent(
    					treeTable,
    					treeTable.getValueAt(0, 1),
    					false,
    					false,
    					0,
    					1)
    			.getPreferredSize()
    			.width);
    	// Boolean cells, which the tree model returns for column 1, are drawn by the three-state
    	// checkbox, so a null group value shows as mixed.
    	treeTable.setDefaultRenderer(Boolean.class, new TriStateRenderer());
    	treeTableScrollPane.setViewportView(treeTable);

    	final JPanel westPanel = new JPanel(new BorderLayout());

    	final JPanel framePanel = new JPanel();
    	// Both radio buttons only refresh the table; getFrame reads the button state whenever the
    	// model is next queried.
    	final ActionListener frameListener = new ActionListener()
    	{
			public void actionPerformed(ActionEvent e)
			{
				updateTable();
			}
		};
    	framePanel.add(new JLabel("Frame:"));
    	prevFrame = new JRadioButton("Prev");
    	prevFrame.addActionListener(frameListener);
    	framePanel.add(prevFrame);
    	final JRadioButton currFrame = new JRadioButton("Curr", true);
    	currFrame.addActionListener(frameListener);
    	framePanel.add(currFrame);
    	// The group makes the two buttons exclusive, so exactly one frame is chosen; Curr starts
    	// selected.
    	final ButtonGroup frameGroup = new ButtonGroup();
    	frameGroup.add(prevFrame);
    	frameGroup.add(currFrame);

    	westPanel.add(framePanel, BorderLayout.NORTH);
    	westPanel.add(treeTableScrollPane, BorderLayout.CENTER);
    	add(westPanel, BorderLayout.WEST);
        // tableModel is assigned inside the argument, before the JTable constructor runs, because
        // the overridden updateUI can run during construction and reaches tableModel through
        // packColumns and updateFilters.
        table = new JTable(tableModel = makeTableModel())
        {
            @Override
            public void updateUI()
            {
                // Repacks after a look-and-feel change, since new fonts and renderers change
                // preferred sizes.
                super.updateUI();
                packColumns();
            }

            private void packColumns()
            {
                // Without a header there is no header renderer to measure, so widths are left
                // unchanged.
                if (getTableHeader() == null)
                    return;

                // Refreshes the filtered rows first so that row 0, used as the width sample, is a
                // current event.
                updateFilters();
                int rowHeight = 0;
                // The last column is skipped and keeps whatever width remains.
                for (int col = 0; col < getColumnCount() - 1; col++)
                {
                    TableColumn column = getColumnModel().getColumn(col);
                    TableCellRenderer renderer = column.getHeaderRenderer();
                    if (renderer == null)
                        renderer = getTableHeader().getDefaultRenderer();

                    Component comp =
                        renderer.getTableCellRendererComponent(
                            this,
                            column.getHeaderValue(),
                            false,
                            false,
                            -1,
                            col);
                    int headerWidth = comp.getPreferredSize().width + 1;

                    int cellWidth;

                    // Only row 0 is sampled; with no rows, placeholder text of typical width is
                    // measured by column index, ten characters for column 5, three for column 1
                    // and two for the others.
                    Dimension size =
                        getCellRenderer(0, col).getTableCellRendererComponent(
                            this,
                            getRowCount() > 0            ? getValueAt(0, col)   :
                            col == 5                    ? "ROM00:0000"             :
                            col == 1                    ? "000"                    :
                            /*default*/                   "00",
                            false,
                            false,
                            0,
                            col).getPreferredSize();
                    rowHeight  = Math.max(rowHeight, size.height);
                    cellWidth  = size.width;

                    // Example: a header 40 wide (plus 1) and a cell 30 wide with an intercell
                    // spacing of 1 give a fixed column width of 42.
                    int width  = Math.max(headerWidth, cellWidth) +
                                 getIntercellSpacing().width;
                    // Lifting the maximum first lets setMinWidth widen the column past its old
                    // cap, since TableColumn clamps its width between minimum and maximum; setting
                    // the maximum last pins the column to exactly width.
                    column.setMaxWidth(Integer.MAX_VALUE);
                    column.setMinWidth(width);
                    column.setMaxWidth(width);
                }

                // Row height is the tallest sampled cell among the packed columns.
                setRowHeight(rowHeight);
            }

            @Override
            public void tableChanged(TableModelEvent event)
            {
                super.tableChanged(event);
                // This combination is what fireTableStructureChanged sends, for example from
                // setEventColorModel adding or removing the color column; the columns are rebuilt
                // then and need packing again.
                if (    event.getType()     == TableModelEvent.UPDATE &&
                        event.getColumn()   == TableModelEvent.ALL_COLUMNS &&
                        event.getFirstRow() == TableModelEvent.HEADER_ROW)
                    packColumns();
            }

            @Override
            public Font getFont()
            {
            	return EventViewerTable.this.getFont();
            }

            @Override
            public Color getForeground()
            {
            	Color color = EventViewerTable.this.getForeground();
				return color != null ? color : super.getForeground();
            }

            @Override
            public Color getSelectionForeground()
            {
            	Color color = EventViewerTable.this.getSelectionForeground();
				return color != null ? color : super.getSelectionForeground();
            }

            @Override
            public Color getBackground()
            {
            	Color color = EventViewerTable.this.getBackground();
				return color != null ? color : super.getBackground();
            }

            @Override
            public Color getSelectionBackground()
            {
            	Color color = EventViewerTable.this.getSelectionBackground();
				return color != null ? color : super.getSelectionBackground();
            }

            @Override
            protected void paintComponent(Graphics g)
            {
                // This method is overridden as a cheap way to notify the
                // EventViewerTable that we're about to paint, so it has a
                // chance to update filtering if necessary.
                synchronized (EventViewerTable.this.model)
                {
                    // Filtering and painting run under one lock on the event model, so code that
                    // changes the model while holding the same lock cannot alter the event list
                    // between the two steps.
                    EventViewerTable.this.updateFilters();
                    super.paintComponent(g);
                }
            }
        };

        // Grows a column, never shrinks it, when a rendered cell is wider than its current width,
        // so long values that appear after packing still fit; the last column is left to fill the
        // rest.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(
                JTable     table,
                Object     value,
                boolean    isSelected,
                boolean    hasFocus,
                int        row,
                int        column)
            {
                Component comp = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
                if (column < table.getColumnCount() - 1)
                {
                    TableColumn tableColumn = table.getColumnModel().getColumn(column);
                    int width = comp.getPreferredSize().width +
                                table.getIntercellSpacing().width;
                    if (width > tableColumn.getWidth())
                    {
                        // Same order as in packColumns: clear the cap, then fix maximum and
                        // minimum at the new width.
                        tableColumn.setMaxWidth(Integer.MAX_VALUE);
                        tableColumn.setMaxWidth(width);
                        tableColumn.setMinWidth(width);
                    }
                }

                return comp;
            }
        });

        // Values of the optional first column are painted as solid color swatches.
        table.setDefaultRenderer(Color.class, new ColorRenderer());

    	table.addMouseListener(new MouseAdapter()
    	{
    		// Popup triggers are checked on both press and release because platforms differ in
    		// which of the two reports them.
    		@Override
    		public void mouseReleased(MouseEvent e) { handlePopupTrigger(e); }

    		@Override
    		public void mousePressed(MouseEvent e) { handlePopupTrigger(e); }

    		private void handlePopupTrigger(MouseEvent e)
    		{
                if (e.isPopupTrigger())
                {
                    int row = table.rowAtPoint(e.getPoint());
                    // Right-clicking inside an existing multi-row selection keeps it; anywhere
                    // else the clicked row becomes the only selection.
                    if (!isRowSelected(row))
                        table.getSelectionModel().setSelectionInterval(row, row);
                    // getPopupMenu returns null here, so no menu appears unless a subclass
                    // supplies one.
                    JPopupMenu pm = getPopupMenu();
                    if (pm != null)
                        pm.show(table, e.getX(), e.getY());
                }
            }

            private boolean isRowSelected(int row)
            {
                for (int selectedRow : table.getSelectedRows())
                    if (row == selectedRow)
                        return true;
                return false;
            }
		});
    	add(new JScrollPane(table), BorderLayout.CENTER);
        updateTable();
    }

	/**
	 * Hook for a context menu on the event table; the null default shows none.
	 */
	protected JPopupMenu getPopupMenu() { return null; }

	/**
	 * Builds a three-level tree: an anonymous root object, one EventGroup per model group and,
	 * below each group, its event types as Integer nodes. Node kinds are told apart only by type,
	 * so the methods below branch on Integer, EventGroup, and anything else meaning the root.
	 * Column 0 shows names, column 1 the enable flag.
	 */
	private static TreeTableModel makeFilterModel
	(
			final EventModel model,
			final EventFilterModel filterModel
	)
	{
		// The groups array is fixed for this tree; setValueAt matches findNodeParent's result
		// against its elements by identity.
		final EventGroup[] groups = new EventGroup[model.getNumberOfEventGroups()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = new EventGroup(model.getEventGroupName(i), model.getEventTypes(i));
		return new AbstractTreeTableModel(new Object())
		{
			@Override
			public int getChildCount(Object node)
			{
				if (node instanceof Integer)
					return 0;
				if (node instanceof EventGroup)
					return ((EventGroup)node).getEventTypes().length;
				return groups.length;
			}

			@Override
			public Object getChild(Object parent, int index)
			{
				if (parent instanceof Integer)
					return null;
				if (parent instanceof EventGroup)
					return ((EventGroup)parent).getEventTypes()[index];
				return groups[index];
			}

			@Override
			public int getColumnCount()
			{
				return 2;
			}

			@Override
			public String getColumnName(int column)
			{
				return null;
			}

			@Override
			public Class<?> getColumnClass(int column)
			{
				// TreeTableModel.class makes TreeTable draw column 0 as its tree, with expanders;
				// Boolean selects the TriStateRenderer for column 1.
				return column == 0 ? TreeTableModel.class : Boolean.class;
			}

			@Override
			public Object getValueAt(Object node, int column)
			{
				// An event type row shows its name and its own enable flag.
				if (node instanceof Integer)
					return column == 0
					?
						model.getEventTypeName((Integer)node)
					:
						filterModel.isEventTypeFilterEnabled((Integer)node)
					;
				if (node instanceof EventGroup)
				{
					if (column == 0)
						return node.toString();
					// A group's flag is true or false when all its types agree and null when they
					// differ, which the tri-state renderer draws as mixed. Example: flags true,
					// true, false give null.
					int[] eventTypes = ((EventGroup)node).getEventTypes();
					Boolean val = filterModel.isEventTypeFilterEnabled(eventTypes[0]);
					for (int i = 1; i < eventTypes.length; i++)
					{
						if (filterModel.isEventTypeFilterEnabled(eventTypes[i]) != val)
						{
							val = null;
							break;
						}
					}
					return val;
				}
				return null;
			}

			@Override
			public boolean isCellEditable(Object node, int column)
			{
				return column == 1;
			}

			@Override
			public void setValueAt(Object aValue, Object node, int column)
			{
				if (column == 1 && aValue instanceof Boolean)
				{
					Boolean val = (Boolean)aValue;
					if (node instanceof Integer)
					{
						// Changing one type may change its group's combined flag, so the group row
						// is reported changed to redraw its checkbox.
						filterModel.setEventTypeFilterEnabled((Integer)node, val);
						// Update parent's state (if necessary)
						Object parent = findNodeParent(node);
						for (int i = 0; i < groups.length; i++)
						{
							// Identity comparison works because findNodeParent returns an element
							// of this same groups array.
							if (groups[i] == parent)
							{
								fireTreeNodesChanged(
										this,
										getPathToRoot(root),
										new int[] { i },
										groups);
								break;
							}
						}
					}
					if (node instanceof EventGroup)
					{
						// Setting a group applies the value to every type in it and reports all
						// its child rows changed, with indices 0 to n-1 and the boxed types as the
						// child objects.
						int[] eventTypes = ((EventGroup)node).getEventTypes();
						for (int i = 0; i < eventTypes.length; i++)
							filterModel.setEventTypeFilterEnabled(eventTypes[i], val);
						int[] indices = new int[eventTypes.length];
						for (int i = 0; i < indices.length; i++)
							indices[i] = i;
						Object[] objects = new Object[eventTypes.length];
						for (int i = 0; i < objects.length; i++)
							objects[i] = eventTypes[i];
						fireTreeNodesChanged(
								this,
								getPathToRoot(node),
								indices,
								objects);
					}
				}
			}

            protected Object[] getPathToRoot(Object node)
            {
            	return getPathToRoot(node, 0);
            }

            // Recurses up through findNodeParent while counting depth, allocates the array once
            // the root's null parent is reached, and fills it on the way back. Example: for a type
            // node the calls reach depth 3 and return root, group, type in that order.
            private Object[] getPathToRoot(Object node, int level)
            {
            	if (node == null)
            		return new Object[level];
            	Object[] path = getPathToRoot(findNodeParent(node), ++level);
            	path[path.length - level] = node;
            	return path;
            }

            private Object findNodeParent(Object child)
            {
            	if (child instanceof Integer)
            	{
            		int eventType = (Integer)child;
            		for (int g = 0; g < groups.length; g++)
                		for (int e : model.getEventTypes(g))
                			if (e == eventType)
                				return groups[g];
            	}
            	// The root has no parent, and neither has a type found in no group; a type listed
            	// in several groups resolves to the first.
            	return child instanceof EventGroup ? root : null;
            }
		};
	}

    private AbstractTableModel makeTableModel()
    {
        return new AbstractTableModel()
        {
            // Names of the data columns; when a color model is set, an extra unnamed color column
            // comes first and view column indices shift by one.
            private final String[] COLUMN_NAMES = new String[]
            {
                "Scanline",
                "Dot",
                "Event",
                "Old Value",
                "New Value",
                "PC",
                "Details"
            };

            // Two-digit uppercase hex strings for 0 to 255, filled once so formatting a byte is an
            // array lookup; for example entry 171 is AB.
            private final String[] HEX_STRINGS = new String[256];

            {
                char[] dig = {'0', '1', '2', '3', '4', '5', '6', '7',
                              '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
                char[] buf = {'0', '0'};

                for (int i = 0; i < HEX_STRINGS.length; i++)
                {
                    buf[0] = dig[i >> 4];
                    buf[1] = dig[i & 15];
                    HEX_STRINGS[i] = new String(buf);
                }
            }

			@Override
			public Object getValueAt(int row, int column)
			{
				// Without a color model there is no color column, so the index is shifted up one
				// to line up with the cases below, which assume the color column is present.
				EventColorModel colorModel = getEventColorModel();
				if (colorModel == null)
					column++;
				switch (column)
				{
				case 0:
					// The swatch color is chosen by the event's type; every case maps the table
					// row to its event through filteredIndices.
					return colorModel != null
					?
						colorModel.getColor(getModel().getEventType(getFrame(), filteredIndices[row]))
					:
						null;
				case 1:
					return getModel().getScanline(getFrame(), filteredIndices[row]);
				case 2:
					return getModel().getDot(getFrame(), filteredIndices[row]);
				case 3:
					return getModel().getEventName(getFrame(), filteredIndices[row]);
				case 4:
				{
					int old = getModel().getOldValue(getFrame(), filteredIndices[row]);
					// Negative values show as empty cells, values below 256 as two hex digits and
					// larger ones as four, high byte first; for example 4660 gives 12 followed by
					// 34.
					return old >= 0
					? old >= 256
					? new StringBuilder(
							HEX_STRINGS[old >> 8]
									) .append(HEX_STRINGS[old & 0xFF]).toString()
					: HEX_STRINGS[old]
								   : null;
				}
				case 5:
				{
					int val = getModel().getNewValue(getFrame(), filteredIndices[row]);
					return val >= 0
					? val >= 256
					? new StringBuilder(
							HEX_STRINGS[val >> 8]
									) .append(HEX_STRINGS[val & 0xFF]).toString()
					: HEX_STRINGS[val]
								   : null;
				}
				case 6:
					return getModel().getPCasString(getFrame(), filteredIndices[row]);
				case 7:
					return getModel().getDetails(getFrame(), filteredIndices[row]);
				default:
					// Any column past the last one is rejected.
					throw new ArrayIndexOutOfBoundsException();
				}
			}

			// The row count is the filtered count stored by updateFilters, not the model's event
			// count.
			public int getRowCount() { return numberOfFilteredIndices;  }

            @Override
            public String getColumnName(int column)
            {
                // Column 0 is the unnamed color column when a color model is set; the remaining
                // names shift down one.
                if (EventViewerTable.this.getEventColorModel() != null)
                {
                    if (column == 0)
                        return null;
                    column--;
                }
                return COLUMN_NAMES[column];
            }

            @Override
            public Class<?> getColumnClass(int column)
            {
                // These classes let setDefaultRenderer pick ColorRenderer for the swatches and the
                // text renderer for everything else.
                return EventViewerTable.this.getEventColorModel() != null && column == 0
                       ? Color.class : super.getColumnClass(column);
            }

            public int getColumnCount()
            {
                return   EventViewerTable.this.getEventColorModel() != null
                       ? COLUMN_NAMES.length + 1 : COLUMN_NAMES.length;
            }
        };
    }

    /**
     * Counts the events of the chosen frame that pass the filter and informs the table: a changed
     * count fires a full data change, which makes the table repaint and so rerun updateFilters; an
     * unchanged count only marks rows as updated. The index arrays themselves are not rebuilt
     * here.
     */
    public void updateTable()
    {
    	int frame = getFrame();

    	int numberOfIndices = model.getNumberOfEvents(frame);

        int newNumberOfFilteredIndices = 0;
        for (int i = 0; i < numberOfIndices; i++)
            if (filterModel.isEventTypeFilterEnabled(model.getEventType(frame, i)))
                newNumberOfFilteredIndices++;

        if (newNumberOfFilteredIndices != numberOfFilteredIndices)
        {
            tableModel.fireTableDataChanged();
            if (numberOfFilteredIndices == 0)
               numberOfFilteredIndices = 1;
        }
        else
            tableModel.fireTableRowsUpdated(0, newNumberOfFilteredIndices);
    }

    /**
     * Rebuilds both maps for the chosen frame, reusing arrays that are big enough, so entries past
     * the event count may be stale. Example: three events with only the middle one filtered out
     * give filteredIndices 0, 2 and filteredRows 0, -1, 1. A data change is fired only when the
     * row count changed.
     */
    protected void updateFilters()
    {
        int frame = getFrame();

        int numberOfIndices = model.getNumberOfEvents(frame);

        int[] newFilteredIndices = filteredIndices.length < numberOfIndices
                                   ? new int[numberOfIndices]
                                   : filteredIndices;
        int[] newFilteredRows = filteredRows.length < numberOfIndices
                ? new int[numberOfIndices]
                        : filteredRows;

        int filteredCount = 0;
        for (int i = 0; i < numberOfIndices; i++)
        {
            if (filterModel.isEventTypeFilterEnabled(model.getEventType(frame, i)))
            {
            	newFilteredRows[i] = filteredCount;
                newFilteredIndices[filteredCount++] = i;
            }
            else
            	newFilteredRows[i] = -1;
        }

        boolean rowCountChanged = filteredCount != numberOfFilteredIndices;
        numberOfFilteredIndices = filteredCount;
        filteredIndices = newFilteredIndices;
        filteredRows = newFilteredRows;
        if (rowCountChanged)
            tableModel.fireTableDataChanged();
    }

    /**
     * The old filter model stops notifying this panel, a new one is built for the new event model,
     * the tree is rebuilt over it and its checkbox column capped as in the constructor, and then
     * the table is refreshed.
     */
    public void setModel(EventModel model)
    {
        this.model    = model;
        filterModel.removeEventFilterListener(this);
        filterModel = new DefaultEventFilterModel(model);
        filterModel.addEventFilterListener(this);
        treeTable.setModel(makeFilterModel(model, filterModel));
    	treeTable.getColumnModel().getColumn(1).setMaxWidth(
    			treeTable
    			.getCellRenderer(0, 1)
    			.getTableCellRendererComponent(
    					treeTable,
    					treeTable.getValueAt(0, 1),
    					false,
    					false,
    					0,
    					1)
    			.getPreferredSize()
    			.width);
    	treeTable.expandFirstLevel();
        updateTable();
    }

    public EventModel getModel()
    {
        return model;
    }

    public void setEventColorModel(EventColorModel eventColorModel)
    {
        // Adding or removing the color column changes the table's structure, and the table's
        // tableChanged override then packs the columns again.
        this.eventColorModel = eventColorModel;
        tableModel.fireTableStructureChanged();
    }

    public EventColorModel getEventColorModel()
    {
        return eventColorModel;
    }

    public EventFilterModel getFilterModel()
    {
        return filterModel;
    }

    /**
     * Frame number passed to every model query: -1 for the previous frame, 0 for the current one.
     */
    public int getFrame()
    {
    	return prevFrame.isSelected() ? -1 : 0;
    }

    public int getSelectedEvent()
    {
        int row = table.getSelectedRow();
        // Maps the lowest selected row to its event index, or returns -1 when nothing is selected.
        return row >= 0 ? filteredIndices[row] : -1;
    }

    public boolean isEventSelected(int event)
    {
    	// Events at or past the end of filteredRows count as unselected.
    	if (event < filteredRows.length && table.isRowSelected(filteredRows[event]))
    		return true;
        return false;
    }

    public void setEventSelected(int event, boolean selected)
    {
    	// The event index is turned into a table row through filteredRows; adding or removing a
    	// single interval leaves other selected rows untouched.
    	int row = filteredRows[event];
    	if (selected)
    		table.getSelectionModel().addSelectionInterval(row, row);
        else
        	table.getSelectionModel().removeSelectionInterval(row, row);
    }

    public void clearSelection()
    {
        table.clearSelection();
    }

    public void scrollEventToVisible(int event)
    {
    	// Scrolls the event's row, measured at its first cell, into view.
    	int row = filteredRows[event];
    	table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }

    /**
     * Returning null makes both inner tables use their own default colors; a subclass can override
     * these four methods to color both tables at once.
     */
    @Override
    public Color getForeground() { return null; }

    protected Color getSelectionForeground() { return null; }

    @Override
    public Color getBackground() { return null; }

    protected Color getSelectionBackground() { return null; }

    /**
     * Any filter change refreshes the event table; the type and flag are not needed because
     * updateTable recounts everything.
     */
    public void eventFilterChanged(int eventType, boolean enabled)
    {
    	updateTable();
    }

    /**
     * Paints the cell as a solid block of the last Color it was given; a non-Color value keeps the
     * previous color.
     */
    static class ColorRenderer extends JPanel implements TableCellRenderer, UIResource
    {
        private Color color;

        public Component getTableCellRendererComponent
        (
                JTable  table,
                Object  value,
                boolean isSelected,
                boolean hasFocus,
                int     row,
                int     column
        )
        {
           if (value instanceof Color)
               color = (Color)value;
           return this;
        }

        @Override
        protected void paintComponent(Graphics g)
        {
        	super.paintComponent(g);
        	g.setColor(color);
        	g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Tree node for one event group: toString supplies the label shown in column 0, and the array
     * passed in is kept by reference, not copied.
     */
    private static class EventGroup
    {
    	private final String name;
    	private final int[] eventTypes;

    	public EventGroup(String name, int[] eventTypes)
    	{
    		this.name = name;
    		this.eventTypes = eventTypes;
    	}

    	public int[] getEventTypes()
    	{
    		return eventTypes;
    	}

    	@Override
    	public String toString()
    	{
    		return name;
    	}
    }

    /**
     * Checkbox renderer with a third, mixed state shown for null values, used for groups whose
     * types disagree.
     */
    static class TriStateRenderer extends JCheckBox implements TableCellRenderer, UIResource
    {
        private static final Border noFocusBorder =
            new EmptyBorder(1, 1, 1, 1);
        /**
         * True while the mixed state is shown; setSelected clears it.
         */
        boolean semiChecked;

        public TriStateRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorderPainted(true);
            setModel(new JToggleButton.ToggleButtonModel()
            {
                // The semi-checked state is drawn as an armed, pressed box.
                @Override
                public boolean isArmed()
                {
                    return semiChecked || super.isArmed();
                }

                @Override
                public boolean isPressed()
                {
                    return semiChecked || super.isPressed();
                }
            });
        }

        private void setSemiChecked()
        {
            semiChecked = true;
            revalidate();
        }

        @Override
        public void setSelected(boolean value)
        {
            semiChecked = false;
            super.setSelected(value);
        }

        public Component getTableCellRendererComponent(
                JTable jTable,
                Object obj,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            Color foreground, background;

            if (isSelected)
            {
                    foreground = jTable.getSelectionForeground();
                    background = jTable.getSelectionBackground();
            }
            else
            {
                    foreground = jTable.getForeground();
                    background = jTable.getBackground();
            }

            setForeground(foreground);
            setBackground(background);

            // A null value means mixed; otherwise the Boolean sets the check mark.
            if (obj == null)
                setSemiChecked();
            else
                this.setSelected(((Boolean)obj).booleanValue());

            setBorder(hasFocus
                      ? UIManager.getBorder("Table.focusCellHighlightBorder")
                      : noFocusBorder);

            return this;
        }
    }
}
