/*
 * Builds a single dialog that lists the debugger's breakpoints and exception breakpoints, plus a
 * log of breakpoint hits. Its two table models keep no rows of their own: every read and write
 * goes straight to the Debugger. The static window and both models are created on first use and
 * shared by every table built from them. close() drops all three and saves the dialog bounds that
 * the constructor reads back. As a BreakpointListener on a SystemDebugger, the model turns
 * breakpoint events into table events and the window turns hit events into log lines and repaints;
 * registerBreakpointListener attaches only the instances that already exist.
 */
package platform.debugger;

import common.ComponentWrapper;
import common.ScreenUtilities;

import disassembler.Symbols;

import expressions.UnknownVariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;

import platform.Emulicious;

/**
 * Only one instance is kept, in the static window field. The constructor is private, so open() is
 * the only way to create it.
 */
class BreakpointWindow extends JDialog implements SystemDebugger.BreakpointListener {

	/**
	 * Upper bound on log lines; breakpointHit trims the oldest lines once the console grows past
	 * it.
	 */
	private static final int MAX_LINES = 10000;

	/**
	 * Holds the open dialog, or null before the first open() and after close().
	 */
	private static BreakpointWindow window = null;

	/**
	 * Breakpoints table. The exceptions table is kept so updateModel can resize its viewport, and
	 * console is the read-only hit log.
	 */
	private final JTable table;
	private final JTable exceptionsTable;
	private final JTextArea console;

	/**
	 * Rows are the debugger's breakpoints in list order, followed by one extra row that renders as
	 * "Add Breakpoint"; typing an address into that row creates a breakpoint. As a breakpoint
	 * listener, it turns debugger events into table events.
	 */
	static class BreakpointTableModel extends DefaultTableModel implements SystemDebugger.BreakpointListener {

		private final Debugger debugger;
		/**
		 * Per-row parse error messages for the Condition and Message columns. A null entry means
		 * no error. The array only grows on demand, so being shorter than the row count is normal.
		 */
		private String [] errors = new String [0];

		BreakpointTableModel(Debugger debugger) {
			// Columns are Enabled, Suspend, Address, Condition, Message and a read-only
			// Description; getColumnClass makes the first two checkboxes.
			super(new Object [] {"", "Suspend", "Address", "Condition", "Message", "Description"}, 0);
			this.debugger = debugger;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// On the add row only the Address cell can be edited. An InvalidBreakpoint can only
			// have its address retyped; every other breakpoint allows columns 0 to 4.
			if (row == getRowCount() - 1) { // "Add Breakpoint"
				return column == 2;
			}
			if (BreakpointWindow.getBreakpointAt(debugger, row) instanceof InvalidBreakpoint) {
				return column == 2;
			}
			return column <= 4;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Null for the add row, because getBreakpointAt rejects indexes at or past the
			// breakpoint count.
			Breakpoint breakpoint = BreakpointWindow.getBreakpointAt(debugger, row);
			switch (column) {
				case 0: // Enabled
					if (breakpoint != null) {
						debugger.setBreakpointEnabled(breakpoint, (Boolean)value);
					}
					break;
				case 1: // Suspend
					if (breakpoint != null) {
						debugger.setBreakpointSuspend(breakpoint, (Boolean)value);
					}
					break;
				case 2: // Address
					// Clearing the address text removes the breakpoint of that row.
					if (value.toString().isEmpty()) {
						debugger.removeBreakpoint(breakpoint);
						break;
					}
					boolean success = true;
					// A range such as "$4000..$40FF" splits into two parts; a single address gives
					// one part, and end then stays -1.
					String [] split = value.toString().split("\\.\\.");
					try {
						// substring(1) drops the prefix character before the hex test. An empty
						// start (as in "..4000") fails it like text that is not hex, so charAt(0)
						// below is not reached for it.
						Long.parseLong(split[0].substring(1), 16);
					} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
						success = false;
					}
					// The first character picks the kind: p port, 0 ROM, v VRAM, s SRAM, $ CPU.
					// Any other character leaves every flag false, and the text is parsed below as
					// plain hex or handed on as a symbol.
					boolean portBreakpoint  = success && split[0].charAt(0) == 'p';
					boolean romBreakpoint  = success && split[0].charAt(0) == '0';
					boolean vramBreakpoint = success && split[0].charAt(0) == 'v';
					boolean sramBreakpoint = success && split[0].charAt(0) == 's';
					boolean cpuBreakpoint  = success && split[0].charAt(0) == '$';
					int start = -1;
					int end = -1;
					if (success) {
						if (romBreakpoint) {
							// A ROM address loses only its first character, since 0 is also a hex
							// digit. The end's leading 0 is dropped only if something remains, so
							// "01000..01FFF" becomes "1000" and "1FFF", while a lone end of "0"
							// stays "0".
							split[0] = split[0].substring(1);
							if (split.length > 1 && split[1].length() > 1 && split[1].charAt(0) == '0') {
								split[1] = split[1].substring(1);
							}
						}
						if (portBreakpoint) {
							// The other prefixes are removed with replaceAll over the whole part,
							// so "p3E..p3F" becomes "3E" and "3F", and an end typed without a
							// prefix passes through unchanged.
							split[0] = split[0].replaceAll("p", "");
							if (split.length > 1) {
								split[1] = split[1].replaceAll("p", "");
							}
						}
						if (vramBreakpoint) {
							split[0] = split[0].replaceAll("v", "");
							if (split.length > 1) {
								split[1] = split[1].replaceAll("v", "");
							}
						}
						if (sramBreakpoint) {
							split[0] = split[0].replaceAll("s", "");
							if (split.length > 1) {
								split[1] = split[1].replaceAll("s", "");
							}
						}
						if (cpuBreakpoint) {
							split[0] = split[0].replaceAll("\\$", "");
							if (split.length > 1) {
								split[1] = split[1].replaceAll("\\$", "");
							}
						}
					}

					try {
						// The mask keeps any parsed value non-negative. That makes a failed parse,
						// for example of a label name, the only way for start to stay at -1.
						start = (int) (Long.parseLong(split[0], 16) & 0x7fffffff);
					} catch (NumberFormatException e) {
					}
					if (split.length > 1) {
						// The end is looked up as a symbol first, using the address of the first
						// symbol with that name. If no symbol matches it is parsed as hex, and if
						// that fails it stays -1.
						List<Symbols.Symbol> symbolList = debugger.getSymbols().get(split[1]);
						Symbols.Symbol symbol = symbolList != null ? symbolList.get(0) : null;
						if (symbol == null) {
							try {
								end = (int) (Long.parseLong(split[1], 16) & 0x7fffffff);
							} catch (NumberFormatException e) {
							}
						} else {
							end = debugger.getSymbolAddress(symbol);
						}
					}
					// A start that is not a number is passed to the debugger as text, with "-1" as
					// the end text when no range was typed.
					if (start < 0) {
						if (breakpoint instanceof InvalidBreakpoint) {
							// Let the debugger figure out if address is numeric or symbol
							debugger.recreateInvalidBreakpoint((InvalidBreakpoint)breakpoint, split[0], split.length > 1 ? split[1] : "-1");
							break;
						}
						if (breakpoint == null) {
							debugger.addBreakpoint(split[0], split.length > 1 ? split[1] : "-1");
						} else {
							debugger.setBreakpointAddress(breakpoint, split[0], split.length > 1 ? split[1] : "-1");
						}
					} else {
						// Here a new breakpoint is made, for the add row or to replace an invalid
						// one. A port, VRAM, SRAM or ROM prefix picks the add method. CPU and
						// unprefixed addresses go to recreateInvalidBreakpoint or addBreakpoint.
						if (breakpoint == null || breakpoint instanceof InvalidBreakpoint) {
							if (portBreakpoint) {
								debugger.addPortBreakpoint(start, end);
							} else if (vramBreakpoint) {
								debugger.addVRAMbreakpoint(start, end);
							} else if (sramBreakpoint) {
								debugger.addSRAMbreakpoint(start, end);
							} else if (romBreakpoint) {
								debugger.addROMbreakpoint(start, end);
							} else if (breakpoint instanceof InvalidBreakpoint) {
								debugger.recreateInvalidBreakpoint((InvalidBreakpoint)breakpoint, start, end);
							} else {
								debugger.addBreakpoint(start, end);
							}
						} else if (debugger.isMemoryLocationBreakpoint(breakpoint) || !(portBreakpoint ^ debugger.isPortBreakpoint(breakpoint)) && !(vramBreakpoint ^ debugger.isVRAMbreakpoint(breakpoint)) && !(sramBreakpoint ^ debugger.isSRAMbreakpoint(breakpoint)) && !(romBreakpoint ^ debugger.isROMbreakpoint(breakpoint))) {
							debugger.setBreakpointAddress(breakpoint, split[0], split.length > 1 ? split[1] : "-1");
						} else {
							if (row < errors.length) {
								errors [row] = null;
							}
							debugger.removeBreakpoint(breakpoint);
							if (portBreakpoint) {
								debugger.addPortBreakpoint(start, end);
							} else if (vramBreakpoint) {
								debugger.addVRAMbreakpoint(start, end);
							} else if (sramBreakpoint) {
								debugger.addSRAMbreakpoint(start, end);
							} else if (romBreakpoint) {
								debugger.addROMbreakpoint(start, end);
							} else {
								debugger.addBreakpoint(start, end);
							}
						}
					}
					break;
				case 3: // Condition
					// The old error is cleared first, so a condition that parses shows no red. On
					// failure, errors grows to row + 1 and holds the message, which the
					// Description column then shows ahead of its normal text.
					if (row < errors.length) {
						errors [row] = null;
						fireTableRowsUpdated(row, row);
					}
					if (breakpoint != null) {
						try {
							debugger.setBreakpointCondition(breakpoint, value.toString());
						} catch (expressions.ParseException e) {
							if (errors.length <= row) {
								errors =  Arrays.copyOf(errors, row + 1);
							}
							errors [row] = e.getMessage();
							fireTableRowsUpdated(row, row);
						} catch (UnknownVariableException e) {
							if (errors.length <= row) {
								errors =  Arrays.copyOf(errors, row + 1);
							}
							errors [row] = e.getMessage();
							fireTableRowsUpdated(row, row);
						} catch (IsConstantException e) {
							if (errors.length <= row) {
								errors =  Arrays.copyOf(errors, row + 1);
							}
							errors [row] = e.getMessage();
							fireTableRowsUpdated(row, row);
						}
					}
					break;
				case 4: // Message
					// Same error handling as Condition, except that message parsing reports only
					// ParseException and UnknownVariableException.
					if (row < errors.length) {
						errors [row] = null;
						fireTableRowsUpdated(row, row);
					}
					if (breakpoint != null) {
						try {
							debugger.setBreakpointMessage(breakpoint, value.toString());
						} catch (expressions.ParseException e) {
							if (errors.length <= row) {
								errors =  Arrays.copyOf(errors, row + 1);
							}
							errors [row] = e.getMessage();
							fireTableRowsUpdated(row, row);
						} catch (UnknownVariableException e) {
							if (errors.length <= row) {
								errors =  Arrays.copyOf(errors, row + 1);
							}
							errors [row] = e.getMessage();
							fireTableRowsUpdated(row, row);
						}
					}
					break;
			}
		}

		@Override
		public Object getValueAt(int row, int column) {
			Breakpoint breakpoint;
			// The add row, and any row with no breakpoint, reads as null in every column.
			if (row < getRowCount() - 1) {
				breakpoint = BreakpointWindow.getBreakpointAt(debugger, row);
			} else {
				return null; // "Add Breakpoint"
			}
			if (breakpoint == null) {
				return null;
			}
			switch (column) {
				case 0:
					return breakpoint.isEnabled();
				case 1:
					return breakpoint.isSuspend();
				case 2:			
					// For a range, both ends get the kind prefix only when both address strings
					// parse as hex. A symbolic range comes back as "start..end" text, and CPU or
					// other kinds are shown without a prefix. The prefixes match those setValueAt
					// accepts, so retyping the shown text keeps the kind.
					if (breakpoint.getEnd() > breakpoint.getAddress()) {
						try {
							Integer.parseInt(breakpoint.getAddressString(), 16);
							Integer.parseInt(breakpoint.getEndString(), 16);
							if (debugger.isPortBreakpoint(breakpoint)) {
								return String.format("p%s..p%s", breakpoint.getAddressString(), breakpoint.getEndString());
							}
							if (debugger.isROMbreakpoint(breakpoint)) {
								return String.format("0%s..0%s", breakpoint.getAddressString(), breakpoint.getEndString());
							}
							if (debugger.isVRAMbreakpoint(breakpoint)) {
								return String.format("v%s..v%s", breakpoint.getAddressString(), breakpoint.getEndString());
							}
							if (debugger.isSRAMbreakpoint(breakpoint)) {
								return String.format("s%s..s%s", breakpoint.getAddressString(), breakpoint.getEndString());
							}
						} catch (NumberFormatException e) {							
						}
						return String.format("%s..%s", breakpoint.getAddressString(), breakpoint.getEndString());
					}
					try {						
						Integer.parseInt(breakpoint.getAddressString(), 16);
						if (debugger.isPortBreakpoint(breakpoint)) {
							return String.format("p%s", breakpoint.getAddressString());
						}
						if (debugger.isROMbreakpoint(breakpoint)) {
							return String.format("0%s", breakpoint.getAddressString());
						}
						if (debugger.isVRAMbreakpoint(breakpoint)) {
							return String.format("v%s", breakpoint.getAddressString());
						}
						if (debugger.isSRAMbreakpoint(breakpoint)) {
							return String.format("s%s", breakpoint.getAddressString());
						}
					} catch (NumberFormatException e) {							
					}
					return String.format("%s", breakpoint.getAddressString());
				case 3:
					return breakpoint.getCondition();
				case 4:
					return breakpoint.getMessage();
				case 5:
					String message = null;
					// Priority: a stored parse error, then the cause of an invalid breakpoint,
					// then a watchpoint's location and access, and otherwise the source line. A
					// watchpoint on both accesses reads "... Watchpoint: Read and Write".
					if (row < errors.length && errors [row] != null) {
						message = errors [row];
					} else if (breakpoint instanceof InvalidBreakpoint) {
						message = ((InvalidBreakpoint)breakpoint).getCause().getMessage();
					} else if (breakpoint instanceof Watchpoint) {
						Watchpoint w = (Watchpoint)breakpoint;
						message = debugger.locationToString(breakpoint).toUpperCase() + " Watchpoint:" + (w.isRead() ? " Read": "") + (w.isRead() && w.isWrite() ? " and": "") + (w.isWrite() ? " Write" : "");
					} else {
						message = "Line Breakpoint: " + debugger.getLine(breakpoint.getAddress());
					}
					return message;
			}
			return null;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Reporting Boolean makes JTable use its checkbox renderer and editor for Enabled and
			// Suspend.
			if (column <= 1) { // Enabled, Suspend
				return Boolean.class;
			}
			return super.getColumnClass(column);
		}

		@Override
		public int getRowCount() {
			// The +1 is the add row. Returns 0 while debugger is still unassigned, as it is while
			// the superclass constructor runs.
			return debugger != null ? debugger.getNumberOfBreakpoints() + 1 : 0;
		}

		public boolean hasError(int row) {
			// True for a row with a stored message or an invalid breakpoint. The renderer then
			// paints columns 3 and up in red and skips the hit highlight.
			return (row < errors.length && errors[row] != null) || (BreakpointWindow.getBreakpointAt(debugger,row) instanceof InvalidBreakpoint);
		}

		// Breakpoint Listener
		@Override
		public void breakpointHit(int pc, String cause) {
		}
		@Override
		public void breakpointHitCleared() {
		}
		@Override
		public void breakpointsCleared() {
			fireTableDataChanged();
		}
		@Override
		public void breakpointAdded(Breakpoint breakpoint) {
			int row = indexOf(breakpoint) + 1;
			fireTableRowsInserted(row, row);
		}
		@Override
		public void breakpointChanged(Breakpoint breakpoint) {
			int row = indexOf(breakpoint);
			fireTableRowsUpdated(row, row);
		}
		@Override
		public void breakpointRemoved(Breakpoint breakpoint, int row) {
			fireTableRowsDeleted(row, row);
			// The removed row's slot is dropped; the entries after it move up with their rows.
			if (row < errors.length) {
				// With four entries and row 1 removed, entries 2 and 3 move to 1 and 2, and slot 3
				// is set to null.
				System.arraycopy(errors, row + 1, errors, row, errors.length - row - 1);
				errors [errors.length - 1] = null;
			}
		}

		private int indexOf(Breakpoint breakpoint) {
			return debugger.getBreakpoints().indexOf(breakpoint);
		}
	}

	/**
	 * The first three rows are fixed exception kinds handled by dedicated Debugger methods. Each
	 * row from 3 on maps, through errorBreakpoints, to an error code.
	 */
	static class ExceptionsTableModel extends DefaultTableModel {

		private final Debugger debugger;
		/**
		 * Maps row - 3 to an error code. For {2, 5}, row 3 edits code 2 and row 4 edits code 5.
		 */
		private int [] errorBreakpoints = new int [0];

		ExceptionsTableModel(Debugger debugger) {
			super(new Object [] {"", "Suspend", "Description", "Condition", "Message"}, 0);
			this.debugger = debugger;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Every column but Description can be edited.
			return column != 2;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			switch (column) {
			case 0: // Enabled
				setEnabled(row, (Boolean)value);
				break;
			case 1: // Suspend
				setSuspend(row, (Boolean)value);
				break;
			case 3: // Condition
				setCondition(row, value.toString());
				break;
			case 4: // Message
				setMessage(row, value.toString());
				break;
			}
		}

		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0: // Enabled
				return isEnabled(row);
			case 1: // Suspend
				return isSuspend(row);
			case 2: // Description
				return getDescription(row);
			case 3: // Condition
				return getCondition(row);
			case 4: // Message
				return getMessage(row);
			}
			return null;
		}

		private boolean isEnabled(int row) {
			switch (row) {
			case 0:
				return debugger.isInterruptBreakpointEnabled();
			case 1:
				return debugger.isUninitializedMemoryBreakpointEnabled();
			case 2:
				return debugger.isDataExecutionBreakpointEnabled();
			}
			// Rows past the fixed three index the mapping at row - 3; the same offset is used by
			// every accessor below.
			return debugger.isErrorBreakpointEnabled(errorBreakpoints [row - 3]);
		}

		private void setEnabled(int row, boolean value) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointEnabled(value);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointEnabled(value);
				break;
			case 2:
				debugger.setDataExecutionBreakpointEnabled(value);
				break;
			default:
				debugger.setErrorBreakpointEnabled(errorBreakpoints [row - 3], value);
				break;
			}
		}
		private boolean isSuspend(int row) {
			switch (row) {
			case 0:
				return debugger.isInterruptBreakpointSuspend();
			case 1:
				return debugger.isUninitializedMemoryBreakpointSuspend();
			case 2:
				return debugger.isDataExecutionBreakpointSuspend();
			}
			return debugger.isErrorBreakpointSuspend(errorBreakpoints [row - 3]);
		}

		private void setSuspend(int row, boolean value) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointSuspend(value);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointSuspend(value);
				break;
			case 2:
				debugger.setDataExecutionBreakpointSuspend(value);
				break;
			default:
				debugger.setErrorBreakpointSuspend(errorBreakpoints [row - 3], value);
				break;
			}
		}

		private String getDescription(int row) {
			switch (row) {
			case 0:
				return "Break on inconsistent state after interrupt";
			case 1:
				return "Break on read of uninitialized memory";
			case 2:
				return "Break on execution of data";
			}
			return debugger.getErrorBreakpointLabel(errorBreakpoints [row - 3]);
		}

		private String getCondition(int row) {
			switch (row) {
			case 0:
				return debugger.getInterruptBreakpointCondition();
			case 1:			
				return debugger.getUninitializedMemoryBreakpointCondition();
			case 2:
				return debugger.getDataExecutionBreakpointCondition();
			}
			return debugger.getErrorBreakpointCondition(errorBreakpoints [row - 3]);
		}
		

		private void setCondition(int row, String condition) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointCondition(condition);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointCondition(condition);
				break;
			case 2:
				debugger.setDataExecutionBreakpointCondition(condition);
				break;
			default:
				debugger.setErrorBreakpointCondition(errorBreakpoints [row - 3], condition);
				break;
			}
		}

		private String getMessage(int row) {
			switch (row) {
			case 0:
				return debugger.getInterruptBreakpointMessage();
			case 1:
				return debugger.getUninitializedMemoryBreakpointMessage();
			case 2:
				return debugger.getDataExecutionBreakpointMessage();
			}
			return debugger.getErrorBreakpointMessage(errorBreakpoints [row - 3]);
		}

		private void setMessage(int row, String message) {
			switch (row) {
			case 0:
				debugger.setInterruptBreakpointMessage(message);
				break;
			case 1:
				debugger.setUninitializedMemoryBreakpointMessage(message);
				break;
			case 2:
				debugger.setDataExecutionBreakpointMessage(message);
				break;
			default:
				debugger.setErrorBreakpointMessage(errorBreakpoints [row - 3], message);
				break;
			}
		}


		@Override
		public Class<?> getColumnClass(int column) {
			if (column <= 1) {
				return Boolean.class;
			}
			return super.getColumnClass(column);
		}

		@Override
		public int getRowCount() {
			// Three fixed rows plus one per mapped error code, or 0 while debugger is still
			// unassigned during the superclass constructor.
			return debugger != null ? 3 + errorBreakpoints.length : 0;
		}

		/**
		 * Keeps the given array itself and fires a full data change, so the table re-reads every
		 * row and the row count.
		 */
		public void setErrorBreakpointMapping(int[] errorBreakpoints) {
			this.errorBreakpoints = errorBreakpoints;
			fireTableDataChanged();
		}
	}

	/**
	 * Shared by every table created from them until close() clears them.
	 */
	private static BreakpointTableModel model;
	private static ExceptionsTableModel exceptionsModel;

	private final Debugger debugger;
	/**
	 * Builds the layout: the exceptions panel on top, the breakpoints panel below it, and the log
	 * under a split. It then restores the saved size and position.
	 */
	private BreakpointWindow(Debugger debugger) {
		setTitle(Emulicious.TITLE + " - Breakpoints");
		setIconImage(debugger.getIconImages().get(0));
		this.debugger = debugger;
		JTable breakpointsTable = createBreakpointsTable(debugger);
		table = breakpointsTable;
		// The log takes its colors and font from the breakpoints table, which in turn reads them
		// from the debugger, so both follow the same look.
		console = new JTextArea(4, 80) {
			@Override
			public Color getForeground() {
				return breakpointsTable.getForeground();
			}
			@Override
			public Color getSelectedTextColor() {
				return breakpointsTable.getSelectionForeground();
			}
			@Override
			public Color getBackground() {
				return breakpointsTable.getBackground();
			}
			@Override
			public Color getSelectionColor() {
				return breakpointsTable.getSelectionBackground();
			}
			@Override
			public Font getFont() {
				return breakpointsTable.getFont();
			}
		};

		final JCheckBox skipBreakpoints = new JCheckBox("Skip Breakpoints");
		skipBreakpoints.setModel(debugger.getSkipBreakpointsModel());
		skipBreakpoints.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				breakpointsTable.setEnabled(!skipBreakpoints.isSelected());
			}
		});

		JTable errorBreakpointsTable = createExceptionsTable(debugger);
		exceptionsTable = errorBreakpointsTable;
		JScrollPane exceptionsPane = new JScrollPane(errorBreakpointsTable);

		JPanel breakpointsPanel = createBreakpointsPanel(breakpointsTable, debugger);
		breakpointsPanel.setBorder(BorderFactory.createTitledBorder("Breakpoints"));
		breakpointsPanel.add(ComponentWrapper.wrapComponent(skipBreakpoints), BorderLayout.NORTH);
		breakpointsTable.setEnabled(!skipBreakpoints.isSelected());
		// Selecting row 0, which is the add row when there are no breakpoints, triggers the
		// selection listener so the properties panel is filled at once.
		breakpointsTable.getSelectionModel().setSelectionInterval(0, 0);

		final JCheckBox skipExceptions = new JCheckBox("Skip Exceptions");
		skipExceptions.setModel(debugger.getSkipExceptionsModel());
		skipExceptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				errorBreakpointsTable.setEnabled(!skipExceptions.isSelected());
			}
		});

		JPanel errorBreakpoints = new JPanel(new BorderLayout());
		errorBreakpoints.setBorder(BorderFactory.createTitledBorder("Exceptions"));
		errorBreakpoints.add(ComponentWrapper.wrapComponent(skipExceptions), BorderLayout.NORTH);
		errorBreakpoints.add(exceptionsPane);

		JPanel toolBox = new JPanel (new BorderLayout());
		toolBox.add(errorBreakpoints, BorderLayout.NORTH);
		toolBox.add(breakpointsPanel, BorderLayout.CENTER);

		console.setEditable(false);
		JPanel logPanel = new JPanel(new BorderLayout());
		logPanel.add(new JScrollPane(console), BorderLayout.CENTER);

		JButton clearLog = new JButton("Clear Log");
		clearLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				console.setText("");
			}
		});
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(clearLog);
		logPanel.add(panel, BorderLayout.NORTH);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, toolBox, logPanel);
		// The top half takes 80% of any extra height, and the log takes the rest.
		splitPane.setResizeWeight(0.8f);
		add(splitPane, BorderLayout.CENTER);

		debugger.installRunActions(getRootPane());
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuAdd());

		// Size and location come from the saved window properties. When a value can't be read as a
		// number, the dialog falls back to pack() or to centering on the debugger.
		if (window == null || !window.isVisible()) { // only try to position window if not already open
			try {
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				pack();
			}

			try {
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				setLocationRelativeTo(debugger);
			}
		}
		// A saved position that lies on no current screen is replaced by centering on the
		// debugger.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(debugger);
		}
	}

	private JMenu makeMenuAdd() {
		JMenu menu = new JMenu("Add");
		menu.setMnemonic('a');

		JMenuItem addWatchpoint = new JMenuItem("Add Watchpoint", 'a');
		menu.add(addWatchpoint);
		addWatchpoint.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openAddWatchpointDialog();
			}
		});

		return menu;
	}

	/**
	 * The pending cell edit is stopped first, so a half-typed address or condition is applied
	 * before the dialog opens.
	 */
	void openAddWatchpointDialog() {
		// Make sure edits are applied
		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
		new AddBreakpointDialog(this, debugger);
		// Put focus back to table
		table.requestFocus();
	}

	/**
	 * Puts the table in a scroll pane and adds the per-breakpoint properties strip below it.
	 */
	static JPanel createBreakpointsPanel(JTable table, final Debugger debugger) {
		JPanel panel = new JPanel(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(table);
		panel.add(scrollPane, BorderLayout.CENTER);

		panel.add(createBreakpointProperties(table, debugger), BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Creates a strip that shows Read and Write checkboxes for the selected watchpoint. Both table
	 * selection changes and model changes rebuild it.
	 */
	private static JPanel createBreakpointProperties(final JTable table, final Debugger debugger) {

		final JPanel breakpointProperties = new JPanel() {
			private int minHeight = 0; // the preferred height never shrinks
			@Override
			public Dimension getPreferredSize() {
				// Because the strip keeps the tallest height it has reached, the table above
				// doesn't resize when the selection moves from a watchpoint to a line breakpoint.
				Dimension size = super.getPreferredSize();
				if (size.height > minHeight) {
					minHeight = size.height;
				} else {
					size.height = minHeight;
				}
				return size;
			}
		};
		breakpointProperties.setLayout(new FlowLayout(FlowLayout.LEFT));
		breakpointProperties.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped. A multi-row selection passes -1, which
				// getBreakpointAt turns into null, so the strip is emptied.
				if (!e.getValueIsAdjusting()) {
					if (table.getSelectedRowCount() > 1) {
						updateBreakpointProperties(debugger, breakpointProperties, -1);
					} else {
						updateBreakpointProperties(debugger, breakpointProperties, table.getSelectedRow());
					}
				}
			}
		});
		table.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Model changes such as an edit or a removal rebuild the strip for the current
				// selection, so it never shows a breakpoint that is gone.
				if (table.getSelectedRowCount() > 1) {
					updateBreakpointProperties(debugger, breakpointProperties, -1);
				} else {
					updateBreakpointProperties(debugger, breakpointProperties, table.getSelectedRow());
				}
			}
		});

		// The label gives the strip its first height; the first update removes it.
		JLabel description = new JLabel(" ");
		breakpointProperties.add(description);
		return breakpointProperties;

	}

	static JTable createBreakpointsTable(Debugger debugger) {
		// The model is created once and reused by every table until close() sets it to null.
		if (model == null) {
			model = new BreakpointTableModel(debugger);
		}
		return createBreakpointsTable(debugger, model);
	}

	private static JTable createBreakpointsTable(final Debugger debugger, BreakpointTableModel model) {
		final JTable table = new JTable(model) {
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				// Key events for F5 through F9 never start a cell edit.
				if (e instanceof KeyEvent) {
					int keyCode = ((KeyEvent)e).getKeyCode();
					if (keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9) {
						return false;
					}
				}
				return super.editCellAt(row, column, e);
			}

			@Override
			public void setFont(Font font) {
				// The font passed in is ignored. Instead the editor component, or the default
				// editor if none is active, gets getFont(), which comes from the debugger.
				Component c = getEditorComponent();
				if (c == null ) {
					c = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
				}
				c.setFont(this.getFont());
			}

			@Override
			public Color getForeground() {
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground() {
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Font getFont() {
				return debugger.getFont();
			}

			@Override
			public void updateUI() {
				super.updateUI();
				// Column 0 is fixed to the checkbox width. The max width is raised before the min
				// is set, because Swing rejects a minimum above the current maximum.
				Component cellComponent = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0);
				int width = cellComponent.getPreferredSize().width;
				TableColumn tableColumn = getColumnModel().getColumn(0);
				tableColumn.setMaxWidth(Integer.MAX_VALUE); // prevent error if minWidth > maxWidth 
				tableColumn.setMinWidth(width);
				tableColumn.setMaxWidth(width);
				tableColumn = getColumnModel().getColumn(1);
				TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
				if (headerRenderer == null) {
					headerRenderer = getTableHeader().getDefaultRenderer();
				}
				// Column 1 is fixed to its header text width plus intercell spacing, since its
				// checkbox is narrower than the "Suspend" label.
				cellComponent = headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, -1, 1);
				width = cellComponent.getPreferredSize().width;		
				tableColumn.setMaxWidth(Integer.MAX_VALUE); // prevent error if minWidth > maxWidth 
				tableColumn.setMinWidth(width + getIntercellSpacing().width);
				tableColumn.setMaxWidth(width + getIntercellSpacing().width);

				tableColumn = getColumnModel().getColumn(2);
				String longest = "Add Breakpoint"; 
				// The Address column never gets narrower than the "Add Breakpoint" text plus
				// spacing.
				tableColumn.setMinWidth(getCellRenderer(getRowCount() - 1, 2).getTableCellRendererComponent(this, longest, false, false, getRowCount() - 1, 2).getPreferredSize().width + getIntercellSpacing().width);
				
				int lastRow = getRowCount() - 1;
				// The last row always exists (the add row), so it is measured for the row height:
				// the taller of a checkbox cell and a text cell.
				setRowHeight(Math.max(getCellRenderer(lastRow, 0).getTableCellRendererComponent(this, getValueAt(lastRow, 0), false, false, lastRow, 0).getPreferredSize().height, getCellRenderer(lastRow, 2).getTableCellRendererComponent(this, getValueAt(lastRow, 2), false, false, lastRow, 2).getPreferredSize().height));
			}
		};
		// Swing stops an active edit when focus leaves the table, so a typed value is applied, not
		// lost.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column) {
				Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (component instanceof JLabel) {
					((JLabel)component).setToolTipText(null);
				}				
				component.setEnabled(table.isEnabled());
				// The row of the breakpoint that was hit is painted white on red, except for the
				// add row and rows with errors, which keep their red error text.
				if (row < table.getRowCount() - 1 && BreakpointWindow.getBreakpointAt(debugger, row) == debugger.getBreakpointHit() && ! model.hasError(row)) {
					component.setForeground(Color.WHITE);
					component.setBackground(Color.RED);
				} else {				
					component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
					component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				}
				// The add row's address cell shows its label instead of the null value.
				if (column == 2 && row == table.getRowCount() - 1) {
					if (component instanceof JLabel) {
						((JLabel)component).setText("Add Breakpoint");
					}
				} else if (column >= 3 && model.hasError(row)) {
					// Error text is wrapped in HTML to paint it red, with angle brackets escaped
					// so the message is not read as markup. The tooltip holds the plain text.
					if (component instanceof JLabel && value != null) {
						((JLabel)component).setText("<html><body style=\"white-space:nowrap\"><font color=\"red\">" + value.toString().replace("<", "&lt;").replace(">", "&gt;") + "</font></body></html>");
						((JLabel)component).setToolTipText(value.toString());
					}
				}
				return component;
			}
		});
		((DefaultCellEditor)table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		// Double click = select location 
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Even click counts (2, 4, ...) with the left button select the breakpoint's
				// location in the debugger; the add row gives null and is ignored.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
					Breakpoint breakpoint = getBreakpointAt(debugger, table.getSelectedRow());
					if (breakpoint != null) {
						debugger.setSelection(breakpoint);
					}
				}
			}
		});
		table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
		table.getActionMap().put("delete", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int [] selection = table.getSelectedRows();
				// Rows are removed from the highest down, so each removal leaves the lower
				// selected indexes pointing at the same breakpoints.
				for (int i = selection.length - 1; i >= 0; --i) {
					debugger.removeBreakpoint(getBreakpointAt(debugger, selection [i]));
				}
			}
		});
		return table;
	}

	static JTable createExceptionsTable(final Debugger debugger) {
		// Like the breakpoints model, the exceptions model is created once and shared until
		// close().
		if (exceptionsModel == null) {
			exceptionsModel = new ExceptionsTableModel(debugger);
		}
		return createExceptionsTable(debugger, exceptionsModel);
	}

	private static JTable createExceptionsTable(final Debugger debugger, ExceptionsTableModel model) {
		final JTable table = new JTable(model) {
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				if (e instanceof KeyEvent) {
					int keyCode = ((KeyEvent)e).getKeyCode();
					if (keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F9) {
						return false;
					}
				}
				return super.editCellAt(row, column, e);
			}

			@Override
			public void setFont(Font font) {
				Component c = getEditorComponent();
				if (c == null ) {
					c = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
				}
				c.setFont(this.getFont());
			}

			@Override
			public Color getForeground() {
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground() {
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground() {
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground() {
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Font getFont() {
				return debugger.getFont();
			}

			@Override
			public void updateUI() {
				super.updateUI();
				Component cellComponent = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0);
				int width = cellComponent.getPreferredSize().width;
				TableColumn tableColumn = getColumnModel().getColumn(0);
				// Column 0 is capped at the checkbox width, and column 1 is fixed to its header
				// width plus spacing, as in the breakpoints table.
				tableColumn.setPreferredWidth(width);
				tableColumn.setMaxWidth(width);
				tableColumn = getColumnModel().getColumn(1);
				TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
				if (headerRenderer == null) {
					headerRenderer = getTableHeader().getDefaultRenderer();
				}
				cellComponent = headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, -1, 1);
				width = cellComponent.getPreferredSize().width;		
				tableColumn.setMaxWidth(Integer.MAX_VALUE);
				tableColumn.setMinWidth(width + getIntercellSpacing().width);
				tableColumn.setMaxWidth(width + getIntercellSpacing().width);

				int maxWidth = 0;
				tableColumn = getColumnModel().getColumn(2);				
				// The Description column is sized to the widest description over all rows,
				// including the mapped error codes.
				for (int row = 0; row < getRowCount(); ++row) { 
					maxWidth = Math.max(maxWidth, getCellRenderer(row, 2).getTableCellRendererComponent(this, getValueAt(row, 2), false, false, row, 2).getPreferredSize().width);
				}
				tableColumn.setMaxWidth(maxWidth + getIntercellSpacing().width);
				tableColumn.setPreferredWidth(maxWidth + getIntercellSpacing().width);


				// Row 0 always exists here because of the three fixed rows, so it is measured for
				// the row height.
				setRowHeight(Math.max(getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height, getCellRenderer(0, 2).getTableCellRendererComponent(this, getValueAt(0, 2), false, false, 0, 2).getPreferredSize().height));
			}
		};
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column) {
				Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				component.setEnabled(table.isEnabled());
				return component;
			}
		});
		((DefaultCellEditor)table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		// The mapping must be set before the viewport is sized, so that getRowCount includes the
		// error codes.
		updateErrorBreakpoints(debugger);
		// The viewport shows at most eight rows; with three fixed rows and two error codes it is
		// five row heights tall.
		table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, table.getRowHeight() * Math.min(8, table.getRowCount())));
		return table;
	}

	/**
	 * Builds the row mapping from the codes that have a label. For six codes with labels only on 1
	 * and 4, the mapping is {1, 4}. If no exceptions model exists, the result is dropped.
	 */
	private static void updateErrorBreakpoints(Debugger debugger) {
		// Set up row to breakpoint mapping
		List<Integer> index = new ArrayList<Integer>();
		for (int i = 0; i < debugger.getNumberOfErrorCodes(); ++i) {
			if (debugger.getErrorBreakpointLabel(i) != null) {
				index.add(i);
			}
		}
		int [] errorBreakpoints = new int [index.size()];
		for (int i = 0; i < errorBreakpoints.length; ++i) {
			errorBreakpoints [i] = index.get(i);
		}
		if (exceptionsModel != null) {
			exceptionsModel.setErrorBreakpointMapping(errorBreakpoints);
		}
	}

	static void updateBreakpointProperties(Debugger debugger, JPanel propertyPanel, int row) {	
		// Rebuilds the strip from scratch. Only a watchpoint gets checkboxes, and each one writes
		// its state straight to the debugger. revalidate and repaint are needed after removeAll
		// and add for the change to show.
		final Breakpoint breakpoint = getBreakpointAt(debugger, row);
		propertyPanel.removeAll();
		if (breakpoint instanceof Watchpoint) {
			final Watchpoint watchpoint = (Watchpoint)breakpoint;
			final JCheckBox writeCheck = new JCheckBox("Write", watchpoint.isWrite());
			writeCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					debugger.setWatchpointWrite(watchpoint, writeCheck.isSelected());
				}
			});
			propertyPanel.add(writeCheck);
			final JCheckBox readCheck = new JCheckBox("Read", watchpoint.isRead());
			readCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					debugger.setWatchpointRead(watchpoint, readCheck.isSelected());
				}
			});
			propertyPanel.add(readCheck);
		}

		propertyPanel.revalidate();
		propertyPanel.repaint();
	}

	static Breakpoint getBreakpointAt(Debugger debugger, int row) {
		// Any row outside the list gives null: -1 for no or multiple selection, and the add row,
		// whose index equals the breakpoint count.
		if (row < 0 || row >= debugger.getBreakpoints().size()) {
			return null;
		}
		return debugger.getBreakpoints().get(row);
	}

	// Breakpoint Listener
	@Override
	public void breakpointHit(int pc, String cause) {
		// A non-negative pc puts the CPU address before the cause; a negative pc logs the cause
		// alone.
		if (pc >= 0) {
			console.append(debugger.cpuAddressToString(pc) + ": " + cause + "\n");
		} else {
			console.append(cause + "\n");
		}
		int lines = console.getLineCount();
		if (lines > MAX_LINES) {
			try {
				console.replaceRange("", 0, console.getLineStartOffset(lines - MAX_LINES - 1 + 1000));
			} catch (BadLocationException e) {
				// Don't fail
			}
		}
		// The caret is moved to the end so the log scrolls to the newest line.
		console.setCaretPosition(console.getDocument().getLength());
		// The repaint redraws the red highlight for the newly hit breakpoint.
		table.repaint();
	}
	@Override
	public void breakpointHitCleared() {
		table.repaint();
	}
	@Override
	public void breakpointsCleared() {
	}
	@Override
	public void breakpointAdded(Breakpoint breakpoint) {
	}
	@Override
	public void breakpointChanged(Breakpoint breakpoint) {
	}
	@Override
	public void breakpointRemoved(Breakpoint breakpoint, int index) {
	}

	/**
	 * Matches by identity (==), and the row index follows the debugger's list order, which the
	 * table rows share.
	 */
	private void selectBreakpoint(Breakpoint breakpoint) {
		if (breakpoint == null) {
			table.getSelectionModel().setSelectionInterval(-1, -1);
		} else {
			int index = 0;
			for (Breakpoint b : debugger.getBreakpoints()) {
				if (b == breakpoint) {
					table.getSelectionModel().setSelectionInterval(index, index);
					scrollRowToVisible(index);
					break;
				}
				++index;
			}
		}		
	}

	/**
	 * Scrolls to a rectangle half as tall as the view, starting a quarter of the view above the
	 * row, which brings the row near the middle. With a 200 pixel view the rectangle is 100 high
	 * and starts 50 above the row. Returns true only if the view actually moved.
	 */
	private boolean scrollRowToVisible(int row) {
		Rectangle rectangle = table.getCellRect(row, 0, true);
		Rectangle visibleRectangle = table.getVisibleRect();
		rectangle.x = visibleRectangle.x;
		rectangle.width = visibleRectangle.width;
		rectangle.height = visibleRectangle.height / 2;
		rectangle.y -= rectangle.height / 2;
		table.scrollRectToVisible(rectangle);
		if (table.getVisibleRect().y != visibleRectangle.y) {
			return true;
		}
		return false;
	}

	/**
	 * Only the window and model that exist at the time are added, so this has effect only after
	 * open() or createBreakpointsTable has created them.
	 */
	public static void registerBreakpointListener(SystemDebugger debugger) {
		if (window != null) {
			debugger.addBreakpointListener(window);
		}
		if (model != null) {
			debugger.addBreakpointListener(model);
		}
	}

	/**
	 * Removes the same instances that registerBreakpointListener adds, skipping whichever is null.
	 */
	public static void unregisterBreakpointListener(SystemDebugger debugger) {
		if (window != null) {
			debugger.removeBreakpointListener(window);
		}
		if (model != null) {
			debugger.removeBreakpointListener(model);
		}
	}

	/**
	 * The first call creates and shows the window even when remainInvisible is true; later calls
	 * show it only when remainInvisible is false. Every call selects the given breakpoint, or
	 * nothing for null.
	 */
	public static void open(Debugger debugger, Breakpoint breakpoint, boolean remainInvisible) {
		if (window == null) {
			window = new BreakpointWindow(debugger);
			window.setVisible(true);
		} else if (!remainInvisible) {
			window.setVisible(true);
		}
		window.selectBreakpoint(breakpoint);
	}

	/**
	 * Recomputes the error code rows and resizes the exceptions viewport to at most eight rows.
	 */
	public static void updateModel(Debugger debugger) {
		updateErrorBreakpoints(debugger);
		if (window != null) {
			window.exceptionsTable.setPreferredScrollableViewportSize(new Dimension(window.exceptionsTable.getPreferredSize().width, window.exceptionsTable.getRowHeight() * Math.min(8, window.exceptionsTable.getRowCount())));
		}
	}

	/**
	 * Saves visibility, position and size under the same property keys the constructor reads, then
	 * disposes the window. The static window and both models are cleared, so the next open()
	 * builds new ones.
	 */
	public static void close() {
		if (window != null) {
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", "" + window.isVisible());
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", "" + window.getX());
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", "" + window.getY());
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", "" + window.getWidth());
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", "" + window.getHeight());
			window.dispose();
			window = null;
		}
		model = null;
		exceptionsModel = null;
	}
}
