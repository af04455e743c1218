/*
 * Runs a debugger window over one DebuggableSystem, delegating breakpoints, stepping and symbol
 * lookup to a SystemDebugger engine. The static field holds the one open instance, and the static
 * execute routes the start's run loop through the engine only while that instance belongs to the
 * system being run. Pausing is the application-wide paused flag: the engine's suspend handler sets
 * it, execute honours it, and refresh reads it to choose between the paused view (rows rebuilt
 * around the PC, registers listed) and the running view. The Breakpoints window, the Add
 * Watchpoint dialog and the Find dialog all act through package methods here, which forward to the
 * engine and repaint the table when the breakpoint marks can change. Construction attaches the
 * engine; close detaches it, unpauses and clears the static field.
 */
package platform.debugger;

import common.HistoryBox;

import disassembler.Symbols;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import platform.Emulicious;

import system.DebuggableSystem;
import system.EmulatableSystem;

/**
 * The debugger window: the code of the CPU's address space one instruction a row, with the
 * address, the bytes and the symbol there; run control (F5 run/pause, F7 step into, F8 step over);
 * Find (Ctrl+F); the Breakpoints window (Ctrl+B).
 */
public class Debugger extends JFrame {

	/** The open debugger, or null. */
	static Debugger debugger;

	/**
	 * The first column has no header; it carries the breakpoint mark and the PC mark.
	 */
	private static final String[] COLUMNS = { "", "Address", "Bytes", "Symbol" };

	private final DebuggableSystem system;
	/**
	 * Package-visible so the Add Watchpoint dialog can resolve address texts through it.
	 */
	final SystemDebugger engine;
	private final CodeModel model = new CodeModel();
	final JTable table;
	/**
	 * Shows the register values while paused and the word "Running" otherwise.
	 */
	private final JLabel registers = new JLabel(" ");
	/**
	 * Created on the first Find and then reused, so its history and options persist; disposed on
	 * close.
	 */
	private FindDialog findDialog;

	/**
	 * The rows of the code view: the start address of each, in order, covering 0000-FFFF.
	 */
	private class CodeModel extends AbstractTableModel {

		/**
		 * Sorted ascending, which getRow's binary search depends on; stays empty until the first
		 * rebuild.
		 */
		private int[] rows = new int[0];

		/**
		 * Cuts the address space into instructions from address 0, but starts a row at the PC and
		 * at each symbol, so those are never inside a row.
		 */
		void rebuild() {
			// Marks every address where a row must begin even if an instruction decoded from an
			// earlier address would cover it.
			boolean[] anchor = new boolean[0x10000];
			// Masking keeps the index inside the 64K array whatever the PC or symbol values hold
			// above bit 15.
			anchor[system.getPC() & 0xFFFF] = true;
			for (int address : engine.getSymbols().getAddresses()) {
				anchor[address & 0xFFFF] = true;
			}
			// Sized for one row per address, the most there can be when every instruction length
			// is at least one.
			int[] starts = new int[0x10000];
			int n = 0;
			int address = 0;
			while (address < 0x10000) {
				starts[n++] = address;
				// An instruction near the top may reach past 0xFFFF; the loop then ends, and
				// getLength cuts the last row at 0x10000.
				int next = address + SystemDebugger.instructionLength(system, address);
				// Shortens the row at the first anchor inside it. Example: an instruction of
				// length 3 at 0x1000 with the PC at 0x1002 yields a row 0x1000 of length 2 and a
				// new row at 0x1002.
				for (int a = address + 1; a < next && a < 0x10000; a++) {
					if (anchor[a]) {
						next = a;
						break;
					}
				}
				address = next;
			}
			rows = Arrays.copyOf(starts, n);
			// A full data change makes the JTable drop its selection, which is why refresh selects
			// the PC again right after rebuilding.
			fireTableDataChanged();
		}

		int getAddress(int row) {
			return rows[row];
		}

		int getLength(int row) {
			// The last row runs to the end of the address space; a last row starting at 0xFFFE has
			// length 2.
			return (row + 1 < rows.length ? rows[row + 1] : 0x10000) - rows[row];
		}

		int getRow(int address) {
			int index = Arrays.binarySearch(rows, address & 0xFFFF);
			// A missing address gives -(insertion point)-1, so -index-2 is the row before the
			// insertion point, the one containing the address. Example: rows 0x0000, 0x0003,
			// 0x0005 and address 0x0004 give -3, hence row 1 (0x0003). On an empty model the
			// result is -1.
			return index >= 0 ? index : -index - 2;
		}

		@Override
		public int getRowCount() {
			return rows.length;
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			int address = rows[row];
			switch (column) {
			case 0:
				// The two-character cell is the breakpoint mark followed by ">" on the PC's row.
				String mark = address == (system.getPC() & 0xFFFF) ? ">" : " ";
				for (Breakpoint breakpoint : engine.getBreakpoints()) {
					// Only plain CPU breakpoints are marked, not watchpoints or invalid ones; the
					// first in the list that covers the row decides "*" (enabled) or "o"
					// (disabled).
					if (breakpoint.space == Breakpoint.Space.CPU && !(breakpoint instanceof Watchpoint) && !(breakpoint instanceof InvalidBreakpoint) && breakpoint.contains(address)) {
						return (breakpoint.isEnabled() ? "*" : "o") + mark;
					}
				}
				return " " + mark;
			case 1:
				return system.cpuAddressToString(address);
			case 2:
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < getLength(row); i++) {
					// Addresses wrap at 0xFFFF, matching the 16-bit space the rows cover.
					sb.append(String.format(i == 0 ? "%02X" : " %02X", system.getByte((address + i) & 0xFFFF)));
				}
				return sb.toString();
			default:
				StringBuilder names = new StringBuilder();
				for (Symbols.Symbol symbol : engine.getSymbols().getAt(address)) {
					// All symbols at the address, joined by a comma and a space.
					names.append(names.length() > 0 ? ", " : "").append(symbol.getName());
				}
				return names.toString();
			}
		}
	}

	private Debugger(DebuggableSystem system, Symbols symbols) {
		super(Emulicious.TITLE + " - Debugger");
		this.system = system;
		this.engine = new SystemDebugger(system);
		engine.setSymbols(symbols);
		// The handler pauses the run loop, and invokeLater runs the refresh on the Swing event
		// thread.
		engine.setSuspendHandler(() -> {
			Emulicious.setPaused(true);
			SwingUtilities.invokeLater(() -> refresh());
		});
		setIconImage(createIcon());
		// Closing goes through close so the size is saved and the engine is detached before the
		// window goes.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		// The table asks the frame for its font on every call, so a change of the code font option
		// applies on the next paint.
		table = new JTable(model) {
			@Override
			public Font getFont() {
				return Debugger.this.getFont();
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.getColumnModel().getColumn(0).setMaxWidth(30);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JButton(runAction));
		buttons.add(new JButton(stepIntoAction));
		buttons.add(new JButton(stepOverAction));
		buttons.add(new JButton(breakpointsAction));
		buttons.add(new JButton(findAction));

		registers.setFont(getFont());
		JPanel south = new JPanel(new BorderLayout());
		south.add(registers, BorderLayout.CENTER);

		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		// Must come after every component is added, because unbindRunKeys only reaches the
		// components present when it runs.
		installRunActions(getRootPane());
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl F"), "find");
		getRootPane().getActionMap().put("find", findAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl B"), "breakpoints");
		getRootPane().getActionMap().put("breakpoints", breakpointsAction);

		try {
			// Falls back to 640x600 when the stored size is missing or cannot be parsed as a
			// number.
			setSize(Emulicious.getProperties().getInt("WindowDebuggerWidth"), Emulicious.getProperties().getInt("WindowDebuggerHeight"));
		} catch (NumberFormatException e) {
			setSize(640, 600);
		}
		setLocationRelativeTo(null);
		// The engine is attached before the first refresh, which reads the PC and the symbols
		// through it.
		engine.attach();
		refresh();
	}

	/**
	 * Draws the 16x16 window icon in code, so no image file is needed.
	 */
	private static Image createIcon() {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x40, 0x40, 0x40));
		g.setStroke(new BasicStroke(1.5f));
		g.drawLine(2, 5, 14, 11);
		g.drawLine(2, 11, 14, 5);
		g.drawLine(1, 8, 15, 8);
		g.setColor(new Color(0xC0, 0x20, 0x20));
		g.fillOval(4, 3, 8, 11);
		g.dispose();
		return image;
	}

	// opening and closing

	/**
	 * Opens the debugger on the system, with the symbols from the ".sym" file beside the program
	 * file, or shows the open one.
	 */
	public static Debugger open(DebuggableSystem system, File programFile) {
		// One debugger exists at a time; one open on another system is closed before a new one is
		// made.
		if (debugger != null && debugger.system != system) {
			debugger.close();
		}
		// Decided before the field is set below, so the Breakpoints window is reopened only for a
		// newly created debugger and only when the saved setting says it was open.
		boolean openBreakpoints = debugger == null && Boolean.parseBoolean(Emulicious.getProperties().getProperty("WindowBreakpointWindowOpen"));
		if (debugger == null) {
			Symbols symbols;
			try {
				symbols = Symbols.load(programFile);
			} catch (IOException e) {
				// Without a readable symbol file the debugger runs with no symbols.
				symbols = new Symbols();
			}
			debugger = new Debugger(system, symbols);
		}
		debugger.setVisible(true);
		debugger.toFront();
		if (openBreakpoints) {
			debugger.openBreakpointWindow(null);
		}
		return debugger;
	}

	/**
	 * Opens the debugger and selects the row of the CPU address of a virtual address (the low 16
	 * bits; the slots above them are the ones mapped at the time).
	 */
	public static void openVirtualAddress(DebuggableSystem system, File programFile, int virtualAddress) {
		// Negative values, such as the -1 the tracer keeps for nothing traced, open nothing.
		if (virtualAddress < 0) {
			return;
		}
		// Only the low 16 bits select the row; a virtual address of 0x3C123 selects the row of
		// 0xC123.
		open(system, programFile).select(virtualAddress & 0xFFFF);
	}

	/**
	 * Closes the open debugger: its Breakpoints window, and the system runs on without it.
	 */
	public static void closeDebugger() {
		if (debugger != null) {
			debugger.close();
		}
	}

	/**
	 * Runs in order: save the size, drop the engine as breakpoint listener, close the windows that
	 * depend on this debugger, detach the engine, then unpause so the run loop carries on calling
	 * the system directly, and finally clear the static field.
	 */
	private void close() {
		Emulicious.getProperties().setProperty("WindowDebuggerWidth", "" + getWidth());
		Emulicious.getProperties().setProperty("WindowDebuggerHeight", "" + getHeight());
		BreakpointWindow.unregisterBreakpointListener(engine);
		BreakpointWindow.close();
		if (findDialog != null) {
			findDialog.dispose();
		}
		engine.detach();
		Emulicious.setPaused(false);
		dispose();
		debugger = null;
	}

	/**
	 * What the start's run loop calls instead of the system's execute: while a debugger is open on
	 * the system it runs through it, stopping at breakpoints (which pauses the run loop), and
	 * nothing runs while paused.
	 *
	 * @return the cycles left over
	 */
	public static int execute(EmulatableSystem system, int cycles) {
		// The field is read once, so the checks and the call below use the same instance even if
		// close clears it meanwhile.
		Debugger open = debugger;
		if (open == null || open.system != system) {
			return system.execute(cycles);
		}
		if (Emulicious.isPaused()) {
			// Paused: no cycles run and none are reported as left over.
			return 0;
		}
		return open.engine.execute(cycles);
	}

	// run control

	public boolean isPaused() {
		return Emulicious.isPaused();
	}

	public void pause() {
		Emulicious.setPaused(true);
		refresh();
	}

	public void resume() {
		// Called before the paused flag is cleared, since execute does not reach the engine while
		// paused and so the engine cannot run before this returns.
		engine.prepareResume();
		Emulicious.setPaused(false);
		refresh();
	}

	public void stepInto() {
		if (isPaused()) {
			// Steps only while paused; refresh then shows the new PC and registers.
			engine.stepInto();
			refresh();
		}
	}

	public void stepOver() {
		if (isPaused()) {
			// When the engine reports true the run loop is unpaused and runs through the engine;
			// the view is refreshed either way.
			if (engine.stepOver()) {
				Emulicious.setPaused(false);
			}
			refresh();
		}
	}

	private final Action runAction = new AbstractAction("Run/Pause (F5)") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// One key toggles: paused resumes, running pauses.
			if (isPaused()) {
				resume();
			} else {
				pause();
			}
		}
	};

	private final Action stepIntoAction = new AbstractAction("Step Into (F7)") {
		@Override
		public void actionPerformed(ActionEvent e) {
			stepInto();
		}
	};

	private final Action stepOverAction = new AbstractAction("Step Over (F8)") {
		@Override
		public void actionPerformed(ActionEvent e) {
			stepOver();
		}
	};

	private final Action breakpointsAction = new AbstractAction("Breakpoints") {
		@Override
		public void actionPerformed(ActionEvent e) {
			openBreakpointWindow(null);
		}
	};

	private final Action findAction = new AbstractAction("Find") {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (findDialog == null) {
				// The first use builds the dialog; later uses show the same one with its history
				// and options.
				findDialog = new FindDialog();
			}
			findDialog.setVisible(true);
			findDialog.find.requestFocusInWindow();
		}
	};

	/**
	 * Binds F5 (run/pause), F7 (step into) and F8 (step over) in the window of the root pane, over
	 * the components' own bindings of these keys (JTable's F8 "focusHeader", JSplitPane's F8
	 * "startResize"), which Swing looks up first.
	 */
	public void installRunActions(JRootPane rootPane) {
		// Bound at window level so the keys work whichever component has the focus; also called
		// for the Find dialog.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "run");
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "stepInto");
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "stepOver");
		rootPane.getActionMap().put("run", runAction);
		rootPane.getActionMap().put("stepInto", stepIntoAction);
		rootPane.getActionMap().put("stepOver", stepOverAction);
		unbindRunKeys(rootPane);
	}

	/**
	 * Walks the JComponent tree and maps F5, F7 and F8 to "none" in each component's ancestor map,
	 * which hides the look and feel's bindings; since "none" names no action, Swing goes on to the
	 * window-level binding. Components that are not JComponents are neither changed nor descended
	 * into.
	 */
	private static void unbindRunKeys(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JComponent) {
				for (int key : new int[] { KeyEvent.VK_F5, KeyEvent.VK_F7, KeyEvent.VK_F8 }) {
					((JComponent)component).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, 0), "none");
				}
				unbindRunKeys((Container)component);
			}
		}
	}

	void openBreakpointWindow(Breakpoint breakpoint) {
		// Shows the Breakpoints window, selecting the given breakpoint if one is passed, and
		// registers the engine as its breakpoint listener.
		BreakpointWindow.open(this, breakpoint, false);
		BreakpointWindow.registerBreakpointListener(engine);
	}

	/**
	 * Shows the state: while paused the code rows are rebuilt around the PC, which is selected,
	 * and the registers are listed.
	 */
	void refresh() {
		if (isPaused()) {
			// Rebuilt on every pause, since the PC, which must start a row, has probably moved.
			model.rebuild();
			select(system.getPC());
			StringBuilder sb = new StringBuilder("<html>");
			String[] names = system.getRegisterNames();
			for (int i = 0; i < names.length; i++) {
				sb.append(String.format("%s=%04X&nbsp; ", names[i], system.getRegisterValue(i)));
				// A line break after every sixth register; with eight registers six go on the
				// first line and two on the second.
				if (i % 6 == 5) {
					sb.append("<br>");
				}
			}
			registers.setText(sb.append("</html>").toString());
		} else {
			if (model.getRowCount() == 0) {
				// While running the rows are built once so the table is not empty; they are not
				// rebuilt until the next pause.
				model.rebuild();
			}
			registers.setText("Running");
		}
		// Repaints for the mark column even when the rows are unchanged.
		table.repaint();
	}

	private void select(int address) {
		int row = model.getRow(address);
		table.getSelectionModel().setSelectionInterval(row, row);
		// The two scrolls make up to four rows above and eight below the selected row visible,
		// clamped to the table's ends.
		table.scrollRectToVisible(table.getCellRect(Math.max(0, row - 4), 0, true));
		table.scrollRectToVisible(table.getCellRect(Math.min(model.getRowCount() - 1, row + 8), 0, true));
	}

	/**
	 * Selects the code row of a breakpoint's address.
	 */
	void setSelection(Breakpoint breakpoint) {
		// Only CPU breakpoints have a code row; a negative address has none to select.
		if (breakpoint.space == Breakpoint.Space.CPU && breakpoint.getAddress() >= 0) {
			select(breakpoint.getAddress());
		}
	}

	/**
	 * @return the row of the address as shown: its address and its symbols
	 */
	String getLine(int address) {
		int row = model.getRow(address);
		String symbol = (String)model.getValueAt(row, 3);
		// The address text, then the symbols after a space when there are any.
		return model.getValueAt(row, 1) + (symbol.isEmpty() ? "" : " " + symbol);
	}

	@Override
	public Font getFont() {
		// The code font chosen in the options, else a monospaced one of the table font's size.
		Font font = UIManager.getFont("Table.font");
		// When CodeFont is set the table font is returned as it is; otherwise only its size is
		// kept, for a monospaced font.
		return Emulicious.getProperties().getProperty("CodeFont") != null ? font : new Font(Font.MONOSPACED, Font.PLAIN, font.getSize());
	}

	Color getTableForeground() {
		// The table colours are read from the look and feel on each call, so they follow a change
		// of it.
		return UIManager.getColor("Table.foreground");
	}

	Color getTableSelectionForeground() {
		return UIManager.getColor("Table.selectionForeground");
	}

	Color getTableBackground() {
		return UIManager.getColor("Table.background");
	}

	Color getTableSelectionBackground() {
		return UIManager.getColor("Table.selectionBackground");
	}

	// find

	/**
	 * Finds the next row after the selected one whose text matches.
	 *
	 * @return the status: empty when found in the rows after the selection, else whether it was
	 *         found after wrapping, not found, or why the regular expression is wrong
	 */
	static String find(Debugger debugger, String text, boolean caseSensitive, boolean wrap, boolean wholeWord, boolean regex) {
		// Offset 1 begins at the row after the selection, so repeating Find moves on to the next
		// hit.
		return debugger.search(text, caseSensitive, wrap, wholeWord, regex, 1, 1);
	}

	/**
	 * Finds with a direction: forward (true) starts at the selected row itself, so the hit stays
	 * while more of its text is typed; backward (false) starts at the row before the selected one.
	 */
	static String findInDirection(Debugger debugger, String text, boolean caseSensitive, boolean wrap, boolean wholeWord, boolean regex, boolean forward) {
		// Forward uses offset 0 and direction 1; backward uses offset -1 and direction -1.
		return forward ? debugger.search(text, caseSensitive, wrap, wholeWord, regex, 0, 1) : debugger.search(text, caseSensitive, wrap, wholeWord, regex, -1, -1);
	}

	private String search(String text, boolean caseSensitive, boolean wrap, boolean wholeWord, boolean regex, int offset, int direction) {
		if (text.isEmpty()) {
			// Empty text selects nothing and reports nothing.
			return "";
		}
		Pattern pattern;
		try {
			// Plain text is quoted so its characters match literally; whole word then wraps it in
			// \b, so "Loop" does not match the symbol "LoopStart".
			String expression = regex ? text : Pattern.quote(text);
			if (wholeWord) {
				expression = "\\b" + expression + "\\b";
			}
			// UNICODE_CASE extends case-insensitive matching beyond ASCII.
			pattern = Pattern.compile(expression, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} catch (PatternSyntaxException e) {
			return "Invalid regular expression: " + e.getDescription();
		}
		int rows = model.getRowCount();
		int selected = table.getSelectedRow();
		if (selected < 0) {
			// With no selection the search starts at the first row going forward (selected -1 plus
			// offset 1 gives 0) and at the last row going backward.
			selected = direction > 0 ? -offset : rows;
		}
		// One matcher is made and reset for each row instead of one per row.
		Matcher matcher = pattern.matcher("");
		int row = selected + offset;
		// At most rows steps are taken, so each row is looked at once; row stays between -rows and
		// 2*rows-1.
		for (int i = 0; i < rows; i++, row += direction) {
			// A row outside 0..rows-1 means the search has passed an end; without wrap it stops
			// there.
			boolean wrapped = row < 0 || row >= rows;
			if (wrapped && !wrap) {
				break;
			}
			// Adding rows keeps the remainder non-negative: with 100 rows, row 100 becomes 0 and
			// row -1 becomes 99.
			int r = (row + rows) % rows;
			// The text searched is what columns 1 to 3 show, joined by spaces, without the mark
			// column.
			String line = model.getValueAt(r, 1) + " " + model.getValueAt(r, 2) + " " + model.getValueAt(r, 3);
			if (matcher.reset(line).find()) {
				table.getSelectionModel().setSelectionInterval(r, r);
				table.scrollRectToVisible(table.getCellRect(r, 0, true));
				return wrapped ? "Found after wrapping around" : "";
			}
		}
		return "Not found";
	}

	/**
	 * The find dialog: the text with its history, the options and the status of the last search.
	 */
	class FindDialog extends JDialog {

		/**
		 * Package-visible so the Find action can give it the focus.
		 */
		final HistoryBox find = new HistoryBox();

		FindDialog() {
			super(Debugger.this, "Find");
			JLabel status = new JLabel(" ");
			JCheckBox caseSensitive = new JCheckBox("Case sensitive");
			JCheckBox wrapSearch = new JCheckBox("Wrap search", true);
			JCheckBox wholeWord = new JCheckBox("Whole word");
			JCheckBox regularExpression = new JCheckBox("Regular expression");
			JCheckBox searchWhileTyping = new JCheckBox("Search while typing", true);
			FindAction findForward = new FindAction(this, "Find", status, find, caseSensitive, wrapSearch, wholeWord, regularExpression);
			FindBackwardAction findBackward = new FindBackwardAction(this, "Find Backward", status, find, caseSensitive, wrapSearch, wholeWord, regularExpression);
			// The cast requires the history box's editor component to be a JTextField.
			JTextField editor = (JTextField)find.getEditor().getEditorComponent();
			editor.getDocument().addDocumentListener(new SearchWhileTypingListener(this, searchWhileTyping, status, find, caseSensitive, wrapSearch, wholeWord, regularExpression));
			// Enter in the text field finds forward.
			editor.addActionListener(findForward);

			JPanel options = new JPanel(new GridLayout(0, 2));
			options.add(caseSensitive);
			options.add(wrapSearch);
			options.add(wholeWord);
			options.add(regularExpression);
			options.add(searchWhileTyping);
			JPanel panel = new JPanel(new BorderLayout(4, 4));
			panel.add(find, BorderLayout.NORTH);
			panel.add(options, BorderLayout.CENTER);
			panel.add(statusAndButtons(status, new JButton(findBackward), new JButton(findForward)), BorderLayout.SOUTH);
			add(panel);
			// Escape only hides the dialog, so its text, history and options are kept for the next
			// Find.
			getRootPane().registerKeyboardAction(e -> setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			// Run control keys work in the Find dialog too.
			installRunActions(getRootPane());
			pack();
			setLocationRelativeTo(Debugger.this);
		}
	}

	/**
	 * @return the bottom row of a dialog: the status on the left, the buttons on the right
	 */
	static JPanel statusAndButtons(JLabel status, JButton... buttons) {
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons) {
			right.add(button);
		}
		JPanel south = new JPanel(new BorderLayout());
		south.add(status, BorderLayout.CENTER);
		south.add(right, BorderLayout.EAST);
		// The dialog is packed while the status is empty; it widens for a message that does not fit.
		status.addPropertyChangeListener("text", e -> {
			Window window = SwingUtilities.getWindowAncestor(status);
			if (window != null && status.getPreferredSize().width > status.getWidth()) {
				status.invalidate(); // the text is set but not yet laid out
				window.pack();
			}
		});
		return south;
	}

	// symbols

	Symbols getSymbols() {
		return engine.getSymbols();
	}

	int getSymbolAddress(Symbols.Symbol symbol) {
		// Masked to the 16-bit CPU address the code rows use.
		return symbol.getAddress() & 0xFFFF;
	}

	// what the Breakpoints window calls

	String cpuAddressToString(int address) {
		return system.cpuAddressToString(address & 0xFFFF);
	}

	List<Breakpoint> getBreakpoints() {
		return engine.getBreakpoints();
	}

	int getNumberOfBreakpoints() {
		return engine.getBreakpoints().size();
	}

	Breakpoint getBreakpointHit() {
		return engine.getBreakpointHit();
	}

	ButtonModel getSkipBreakpointsModel() {
		return engine.getSkipBreakpointsModel();
	}

	ButtonModel getSkipExceptionsModel() {
		return engine.getSkipExceptionsModel();
	}

	void addBreakpoint(int start, int end) {
		engine.add(newBreakpoint(Breakpoint.Space.CPU, start, end));
		// Repainted because the mark column shows CPU breakpoints.
		table.repaint();
	}

	void addBreakpoint(String start, String end) {
		// The engine resolves the texts and may produce an invalid breakpoint, which is added as
		// it is.
		engine.add(engine.resolve(start, end));
		table.repaint();
	}

	void addPortBreakpoint(int start, int end) {
		// Port, VRAM, SRAM and ROM breakpoints have no mark in the code view, so no repaint
		// follows.
		engine.add(newWatchpoint(Breakpoint.Space.PORT, start, end, "%02X"));
	}

	void addVRAMbreakpoint(int start, int end) {
		engine.add(newWatchpoint(Breakpoint.Space.VRAM, start, end, "%04X"));
	}

	void addSRAMbreakpoint(int start, int end) {
		engine.add(newWatchpoint(Breakpoint.Space.SRAM, start, end, "%04X"));
	}

	void addROMbreakpoint(int start, int end) {
		engine.add(newBreakpoint(Breakpoint.Space.ROM, start, end));
	}

	/**
	 * Adds a watchpoint on a CPU address range (what the Add Watchpoint dialog adds).
	 */
	void addWatchpoint(int start, int end, boolean read, boolean write) {
		// Made with read and write both set, then narrowed to the dialog's choice before it is
		// added.
		Watchpoint watchpoint = newWatchpoint(Breakpoint.Space.CPU, start, end, "%04X");
		watchpoint.setRead(read);
		watchpoint.setWrite(write);
		engine.add(watchpoint);
	}

	private static Breakpoint newBreakpoint(Breakpoint.Space space, int start, int end) {
		// Address texts are four hex digits, so start 0x1A reads "001A"; a negative end is kept as
		// "-1".
		return new Breakpoint(space, null, start, end, String.format("%04X", start), end >= 0 ? String.format("%04X", end) : "-1");
	}

	private static Watchpoint newWatchpoint(Breakpoint.Space space, int start, int end, String format) {
		// The format picks the digit count of the space, two for ports and four for the rest.
		return new Watchpoint(space, null, start, end, String.format(format, start), end >= 0 ? String.format(format, end) : "-1", true, true);
	}

	void removeBreakpoint(Breakpoint breakpoint) {
		engine.remove(breakpoint);
		table.repaint();
	}

	void recreateInvalidBreakpoint(InvalidBreakpoint breakpoint, String start, String end) {
		// The invalid breakpoint is swapped for what the texts now resolve to, which can again be
		// invalid.
		engine.replace(breakpoint, engine.resolve(start, end));
		table.repaint();
	}

	void recreateInvalidBreakpoint(InvalidBreakpoint breakpoint, int start, int end) {
		engine.replace(breakpoint, newBreakpoint(Breakpoint.Space.CPU, start, end));
		table.repaint();
	}

	/**
	 * Moves a breakpoint to the address texts (without their space prefix), keeping its space.
	 * Texts that do not resolve turn it into an invalid breakpoint.
	 */
	void setBreakpointAddress(Breakpoint breakpoint, String start, String end) {
		Breakpoint resolved = engine.resolve(start, end);
		// The text does not resolve, or it resolves into another space while the breakpoint is not
		// a CPU one: a VRAM breakpoint given a CPU address becomes invalid with "Not a vram
		// address: ...".
		if (resolved instanceof InvalidBreakpoint || resolved.space != breakpoint.space && breakpoint.space != Breakpoint.Space.CPU) {
			if (!(resolved instanceof InvalidBreakpoint)) {
				resolved = new InvalidBreakpoint(start, end, new IllegalArgumentException("Not a " + locationToString(breakpoint) + " address: " + start));
			}
			engine.replace(breakpoint, resolved);
		} else if (resolved.space != breakpoint.space || resolved.space == Breakpoint.Space.LOCATION) {
			engine.replace(breakpoint, resolved);
		} else {
			// Same space: the address is changed in place, keeping the texts as typed, and the
			// engine is told.
			breakpoint.setAddress(resolved.getAddress(), resolved.getEnd(), start, end);
			engine.changed(breakpoint);
		}
		table.repaint();
	}

	void setBreakpointCondition(Breakpoint breakpoint, String condition) throws ParseException, UnknownVariableException, IsConstantException {
		try {
			// The finally block tells the engine of the change even when the condition fails to
			// compile.
			engine.setCondition(breakpoint, condition);
		} finally {
			engine.changed(breakpoint);
		}
	}

	void setBreakpointMessage(Breakpoint breakpoint, String message) throws ParseException, UnknownVariableException {
		try {
			// As with conditions, the engine hears of the change even when the message fails to
			// compile.
			engine.setMessage(breakpoint, message);
		} finally {
			engine.changed(breakpoint);
		}
	}

	void setBreakpointEnabled(Breakpoint breakpoint, boolean enabled) {
		breakpoint.setEnabled(enabled);
		engine.changed(breakpoint);
		// Repainted because the enabled state decides between the "*" and "o" marks.
		table.repaint();
	}

	void setBreakpointSuspend(Breakpoint breakpoint, boolean suspend) {
		breakpoint.setSuspend(suspend);
		engine.changed(breakpoint);
	}

	void setWatchpointRead(Watchpoint watchpoint, boolean read) {
		watchpoint.setRead(read);
		engine.changed(watchpoint);
	}

	void setWatchpointWrite(Watchpoint watchpoint, boolean write) {
		watchpoint.setWrite(write);
		engine.changed(watchpoint);
	}

	boolean isPortBreakpoint(Breakpoint breakpoint) {
		return breakpoint.space == Breakpoint.Space.PORT;
	}

	boolean isROMbreakpoint(Breakpoint breakpoint) {
		return breakpoint.space == Breakpoint.Space.ROM;
	}

	boolean isVRAMbreakpoint(Breakpoint breakpoint) {
		return breakpoint.space == Breakpoint.Space.VRAM;
	}

	boolean isSRAMbreakpoint(Breakpoint breakpoint) {
		return breakpoint.space == Breakpoint.Space.SRAM;
	}

	boolean isMemoryLocationBreakpoint(Breakpoint breakpoint) {
		return breakpoint.space == Breakpoint.Space.LOCATION;
	}

	/**
	 * @return the name of the breakpoint's address space: "cpu", "rom", "port", "vram", "sram" or
	 *         the memory location's name
	 */
	String locationToString(Breakpoint breakpoint) {
		// Location breakpoints show their location's name; the others show the lowercased space,
		// so SRAM gives "sram".
		return breakpoint.space == Breakpoint.Space.LOCATION ? breakpoint.location : breakpoint.space.name().toLowerCase();
	}

	// exceptions

	boolean isInterruptBreakpointEnabled() {
		// The interrupt, uninitialized memory, data execution and error exceptions are each one
		// breakpoint kept by the engine; the flags below are set on them directly.
		return engine.getInterruptException().isEnabled();
	}

	void setInterruptBreakpointEnabled(boolean enabled) {
		engine.getInterruptException().setEnabled(enabled);
	}

	boolean isInterruptBreakpointSuspend() {
		return engine.getInterruptException().isSuspend();
	}

	void setInterruptBreakpointSuspend(boolean suspend) {
		engine.getInterruptException().setSuspend(suspend);
	}

	String getInterruptBreakpointCondition() {
		return engine.getInterruptException().getCondition();
	}

	void setInterruptBreakpointCondition(String condition) {
		// For each exception, conditions go through setExceptionText with true and messages with
		// false.
		engine.setExceptionText(engine.getInterruptException(), condition, true);
	}

	String getInterruptBreakpointMessage() {
		return engine.getInterruptException().getMessage();
	}

	void setInterruptBreakpointMessage(String message) {
		engine.setExceptionText(engine.getInterruptException(), message, false);
	}

	boolean isUninitializedMemoryBreakpointEnabled() {
		return engine.getUninitializedMemoryException().isEnabled();
	}

	void setUninitializedMemoryBreakpointEnabled(boolean enabled) {
		engine.getUninitializedMemoryException().setEnabled(enabled);
	}

	boolean isUninitializedMemoryBreakpointSuspend() {
		return engine.getUninitializedMemoryException().isSuspend();
	}

	void setUninitializedMemoryBreakpointSuspend(boolean suspend) {
		engine.getUninitializedMemoryException().setSuspend(suspend);
	}

	String getUninitializedMemoryBreakpointCondition() {
		return engine.getUninitializedMemoryException().getCondition();
	}

	void setUninitializedMemoryBreakpointCondition(String condition) {
		engine.setExceptionText(engine.getUninitializedMemoryException(), condition, true);
	}

	String getUninitializedMemoryBreakpointMessage() {
		return engine.getUninitializedMemoryException().getMessage();
	}

	void setUninitializedMemoryBreakpointMessage(String message) {
		engine.setExceptionText(engine.getUninitializedMemoryException(), message, false);
	}

	boolean isDataExecutionBreakpointEnabled() {
		return engine.getDataExecutionException().isEnabled();
	}

	void setDataExecutionBreakpointEnabled(boolean enabled) {
		engine.getDataExecutionException().setEnabled(enabled);
	}

	boolean isDataExecutionBreakpointSuspend() {
		return engine.getDataExecutionException().isSuspend();
	}

	void setDataExecutionBreakpointSuspend(boolean suspend) {
		engine.getDataExecutionException().setSuspend(suspend);
	}

	String getDataExecutionBreakpointCondition() {
		return engine.getDataExecutionException().getCondition();
	}

	void setDataExecutionBreakpointCondition(String condition) {
		engine.setExceptionText(engine.getDataExecutionException(), condition, true);
	}

	String getDataExecutionBreakpointMessage() {
		return engine.getDataExecutionException().getMessage();
	}

	void setDataExecutionBreakpointMessage(String message) {
		engine.setExceptionText(engine.getDataExecutionException(), message, false);
	}

	/**
	 * Error codes run from 0 up to this count, each with its own exception and label.
	 */
	int getNumberOfErrorCodes() {
		return engine.getNumberOfErrorCodes();
	}

	String getErrorBreakpointLabel(int code) {
		return engine.getErrorLabel(code);
	}

	boolean isErrorBreakpointEnabled(int code) {
		return engine.getErrorException(code).isEnabled();
	}

	void setErrorBreakpointEnabled(int code, boolean enabled) {
		engine.getErrorException(code).setEnabled(enabled);
	}

	boolean isErrorBreakpointSuspend(int code) {
		return engine.getErrorException(code).isSuspend();
	}

	void setErrorBreakpointSuspend(int code, boolean suspend) {
		engine.getErrorException(code).setSuspend(suspend);
	}

	String getErrorBreakpointCondition(int code) {
		return engine.getErrorException(code).getCondition();
	}

	void setErrorBreakpointCondition(int code, String condition) {
		engine.setExceptionText(engine.getErrorException(code), condition, true);
	}

	String getErrorBreakpointMessage(int code) {
		return engine.getErrorException(code).getMessage();
	}

	void setErrorBreakpointMessage(int code, String message) {
		engine.setExceptionText(engine.getErrorException(code), message, false);
	}
}
