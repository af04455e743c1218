package platform.debugger;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Adds a watchpoint on a range of CPU addresses: start and end (hexadecimal or symbols; an empty
 * end watches one address) and whether reads, writes or both stop.
 */
class AddBreakpointDialog extends JDialog {

	private final Debugger debugger;
	final JTextField start = new JTextField(10);
	final JTextField end = new JTextField(10);
	final JCheckBox read = new JCheckBox("Read");
	/**
	 * Write starts checked, so a plain OK watches writes only.
	 */
	final JCheckBox write = new JCheckBox("Write", true);
	final JLabel status = new JLabel(" ");

	AddBreakpointDialog(BreakpointWindow window, Debugger debugger) {
		// Modal: setVisible at the end of this constructor blocks until the dialog is closed.
		super(window, "Add Watchpoint", true);
		this.debugger = debugger;
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel("Start address"));
		fields.add(start);
		fields.add(new JLabel("End address"));
		fields.add(end);
		fields.add(read);
		fields.add(write);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> add());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.add(fields, BorderLayout.CENTER);
		panel.add(Debugger.statusAndButtons(status, ok, cancel), BorderLayout.SOUTH);
		add(panel);
		getRootPane().setDefaultButton(ok);
		// Escape closes the dialog the same way Cancel does, without adding anything.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		setLocationRelativeTo(window);
		setVisible(true);
	}

	/**
	 * Adds the watchpoint and closes, or shows why the addresses are not valid and stays open.
	 */
	void add() {
		// An IllegalArgumentException from either address goes to the status line, and the dialog
		// stays open for corrections.
		try {
			int startAddress = debugger.engine.resolveAddress(start.getText().trim());
			// An empty end becomes -1, which is never above the start, so Breakpoint.contains
			// matches only the start address.
			int endAddress = end.getText().trim().isEmpty() ? -1 : debugger.engine.resolveAddress(end.getText().trim());
			// Checked after parsing, so address errors are reported before this one.
			if (!read.isSelected() && !write.isSelected()) {
				status.setText("Choose Read, Write or both");
				return;
			}
			debugger.addWatchpoint(startAddress, endAddress, read.isSelected(), write.isSelected());
			dispose();
		} catch (IllegalArgumentException e) {
			status.setText(e.getMessage());
		}
	}
}
