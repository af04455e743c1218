package common;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a component in a panel that keeps it at its preferred size, left aligned, where a layout
 * would otherwise stretch it.
 */
public class ComponentWrapper {

	private ComponentWrapper() {
	}

	public static JPanel wrapComponent(JComponent component) {
		// Zero gaps, so the wrapper adds no space around the component.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(component);
		return panel;
	}
}
