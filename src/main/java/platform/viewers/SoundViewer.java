/*
 * Shows one dialog with an amplitude plot and a mute checkbox for each channel of the current
 * SoundOutput. The channel names and value ranges are static and taken from the output in
 * setSoundOutput; layoutPlots rebuilds the panels from them. Samples arrive through
 * AMPLITUDE_LISTENER into per-channel ring buffers of 2048 values and are dropped while no visible
 * viewer exists. A timer, 50 ms unless the property says otherwise, calls refresh to repaint the
 * plots. open and close manage the single instance and attach or detach the listener, and close
 * saves the window bounds.
 */
package platform.viewers;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.SoundAmplitudeListener;

import platform.Emulicious;
import platform.SoundOutput;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import util.queue.CyclicIntBuffer;

@SuppressWarnings("serial")
public class SoundViewer extends JDialog {

	static SoundOutput soundOutput;
	/**
	 * Empty until an output is set, so a window opened earlier lays out no plots and never reads
	 * the still-null min and max arrays.
	 */
	private static String[] channelNames = new String[0];
	private static int[] channelMin;
	private static int[] channelMax;
	/**
	 * One ring buffer per channel, replaced with new ones whenever layoutPlots runs.
	 */
	private CyclicIntBuffer[] amplitudes = new CyclicIntBuffer[0];
	private DynamicPlotModel[] models = new DynamicPlotModel[0];
	private Plot[] plots = new Plot[0];
	private static SoundViewer viewer;
	
	final Timer refreshTimer = new Timer(Emulicious.getProperties().getInt(
			"SoundViewerUpdateMillis", 50), new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			SoundViewer.refresh();
		}
	});

	/**
	 * Kept static so that the same object can be attached to and detached from successive outputs.
	 */
	private static final SoundAmplitudeListener AMPLITUDE_LISTENER =
			new SoundAmplitudeListener() {
				@Override
				public void amplitude(int channel, int value) {
					handleAmplitude(channel, value);
				}
			};

	/**
	 * Shows the dialog, then restores the saved size and position, falling back to pack or to
	 * centering on parent when a value cannot be read as a number.
	 */
	private SoundViewer(final JFrame parent) {
		super();
		setTitle(Emulicious.TITLE + " - Sound Viewer");
		setIconImages(parent.getIconImages());

		layoutPlots();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				refreshTimer.stop();
			}
		});

		setVisible(true);

		if (viewer == null || !viewer.isVisible()) {
			try {
				setSize(
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				pack();
			}
			try {
				setLocation(
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				setLocationRelativeTo(parent);
			}
		}
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			setLocationRelativeTo(parent);
	}

	/**
	 * Fills the grid roughly three per row: 4 channels give 2 rows and 2 columns, 5 give 2 rows
	 * and 3 columns, and 0 give 1 row with columns left to the layout.
	 */
	private void layoutPlots() {
		getContentPane().removeAll();
		plots = new Plot[channelNames.length];
		amplitudes = new CyclicIntBuffer[plots.length];
		models = new DynamicPlotModel[plots.length];
		int rows = 1 + (plots.length - 1) / 3;
		int columns = 1 + (plots.length - 1) / rows;
		setLayout(new GridLayout(rows, columns));
		for (int i = 0; i < plots.length; i++) {
			final int index = i;
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createTitledBorder(channelNames[i]));
			// The plot's x range spans the whole buffer, and its y range is the channel's minimum
			// and maximum.
			amplitudes[i] = new CyclicIntBuffer(2048);
			models[i] = new DynamicPlotModel(amplitudes[i], 130);
			plots[i] = new Plot(models[i]);
			plots[i].setMinX(0.);
			plots[i].setMaxX(amplitudes[i].size());
			plots[i].setMinY(channelMin[i]);
			plots[i].setMaxY(channelMax[i]);
			plots[i].setZoomEnabled(false);
			plots[i].setPanEnabled(false);
			panel.add(plots[i], BorderLayout.CENTER);
			final JCheckBox muted = new JCheckBox("Muted");
			muted.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Mutes by the channel index captured for this panel.
					soundOutput.setChannelMuted(index, muted.isSelected());
				}
			});
			panel.add(muted, BorderLayout.SOUTH);
			add(panel);
		}
		validate();
		repaint();
		updatePlots();
	}

	private void updatePlots() {
		// Nothing is fired while the dialog is off screen.
		if (!isShowing())
			return;
		for (DynamicPlotModel model : models) {
			model.firePlotModelChanged();
		}
	}

	/**
	 * Samples are discarded while no window exists or it is hidden.
	 */
	static void handleAmplitude(int channel, int value) {
		if (viewer != null && viewer.isVisible()) {
			viewer.addAmplitude(channel, value);
		}
	}

	private void addAmplitude(int channel, int value) {
		// Channels without a buffer from the last layout are ignored.
		if (channel < amplitudes.length) {
			amplitudes[channel].add(value);
		}
	}

	/**
	 * Detaches the listener from the previous output. A null output leaves the static channel
	 * arrays and the layout unchanged. The listener is attached here only if a window exists;
	 * otherwise open attaches it.
	 */
	public static void setSoundOutput(SoundOutput soundOutput) {
		if (SoundViewer.soundOutput != null)
			SoundViewer.soundOutput.setAmplitudeListener(null);
		SoundViewer.soundOutput = soundOutput;
		if (soundOutput != null) {
			channelNames = soundOutput.getChannelNames();
			channelMin = soundOutput.getChannelMinValues();
			channelMax = soundOutput.getChannelMaxValues();
			if (viewer != null) {
				soundOutput.setAmplitudeListener(AMPLITUDE_LISTENER);
				viewer.layoutPlots();
			}
		}
	}

	public static void open(final JFrame parent, boolean keepHidden) {
		if (viewer == null) {
			viewer = new SoundViewer(parent);
			if (soundOutput != null)
				soundOutput.setAmplitudeListener(AMPLITUDE_LISTENER);
			viewer.setVisible(true);
		} else if (!keepHidden) {
			viewer.setVisible(true);
		}
		// The timer runs only while the window is on screen, but one refresh is always queued.
		if (viewer.isShowing()) {
			viewer.refreshTimer.restart();
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SoundViewer.refresh();
			}
		});
	}

	public static void close() {
		if (viewer != null) {
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Open",
					"" + viewer.isVisible());
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "X",
					viewer.getX() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Y",
					viewer.getY() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Width",
					viewer.getWidth() + "");
			Emulicious.getProperties().setProperty(
					"Window" + viewer.getClass().getSimpleName() + "Height",
					viewer.getHeight() + "");
			viewer.refreshTimer.stop();
			viewer.dispose();
			viewer = null;
			// The listener is detached only after the window is gone, so samples stop being
			// forwarded.
			if (soundOutput != null)
				soundOutput.setAmplitudeListener(null);
		}
	}

	static void refresh() {
		if (viewer != null) {
			viewer.updatePlots();
		}
	}

}
