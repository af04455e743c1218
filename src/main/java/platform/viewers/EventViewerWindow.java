/*
 * Shows a single event-viewer dialog that places a graphical event view above an event table in a
 * vertical split, both fed by one EventModel and sharing one filter model and one color model. The
 * static open, setModel, close and refresh methods all act on the one instance held in viewer.
 * open builds it on first use, loads the saved filters and starts a 17 ms Swing timer that calls
 * refresh. Each refresh compares the pixel provider's frame and timestamp with the previous tick
 * to decide whether emulation looks paused, redraws the image, and rebuilds the table every fifth
 * tick. close writes bounds, divider and filters to the properties before disposing, and
 * setPixelProvider must run before the first refresh because refresh reads pixelProvider without a
 * null check.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import events.AbstractEventSelectionModel;
import events.DefaultEventFilterModel;
import events.EventColorModel;
import events.EventFilterModel;
import events.EventModel;
import events.EventScreenPixelModel;
import events.EventViewer;
import events.EventViewerTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import output.PixelProvider;

import platform.Emulicious;

@SuppressWarnings("serial")
public class EventViewerWindow extends JDialog {

	/**
	 * Shared by every instance; the pixel model built in the constructor reads it on each call, so
	 * replacing it takes effect without rebuilding the window.
	 */
	static PixelProvider pixelProvider;

	/**
	 * The one window, or null after close; each static method checks it before use.
	 */
	private static EventViewerWindow viewer;

	final EventViewerTable eventViewerTable;
	final EventViewer eventViewer;
	private final JSplitPane splitPane;

	/**
	 * Starts at -1 before the first tick; refresh overwrites it with the provider's timestamp on
	 * every tick.
	 */
	private int prevTimestamp = -1;
	private int prevFrame = -1;
	/**
	 * True when the previous tick also saw an unchanged timestamp; two unchanged ticks in a row
	 * set paused.
	 */
	private boolean wasSameTimestamp;
	/**
	 * Key under which filters are saved; it is built by loadFilters, which open calls before any
	 * saveFilters can run.
	 */
	private String eventFiltersProperty;
	/**
	 * Counts down once per refresh; when it drops below zero the table is rebuilt and the counter
	 * reset to 4, so the table updates on every fifth tick.
	 */
	private int refreshTableCounter;
	
	/**
	 * While false, the table's getFrame reports -1, and the viewer follows it through its own
	 * getFrame.
	 */
	boolean paused = false;
	
	/**
	 * A failed refresh is printed and counted, and any successful tick resets the count; a second
	 * failure in a row is rethrown on the event thread.
	 */
	private final Timer refreshTimer = new Timer(17, new ActionListener() {

		private int exceptionCounter;

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				refresh();
				exceptionCounter = 0;
			} catch (RuntimeException e2) {
				exceptionCounter++;
				if (exceptionCounter < 2) {
					e2.printStackTrace();
				} else
					throw e2;
			}
		}

	});

	/**
	 * Builds the table, selection model, pixel model and viewer and wires them together, then
	 * sizes and places the dialog; parent supplies the icons and the fallback location.
	 */
	private EventViewerWindow(Window parent, final EventModel model) {
		super();
		setTitle(Emulicious.TITLE + " - Event Viewer");
		setIconImages(parent.getIconImages());
		setLayout(new BorderLayout());

		// While running, getFrame returns -1; only while paused does the table expose its own
		// frame.
		eventViewerTable = new EventViewerTable(model) {
			@Override
			public int getFrame() {
				if (!EventViewerWindow.this.paused)
					return -1;
				return super.getFrame();
			}
			
			@Override
			protected JPopupMenu getPopupMenu() {
				// A new popup is built on each request; its item opens the program counter of the
				// selected event in the current frame.
				JPopupMenu popup = new JPopupMenu();
				JMenuItem miDebug = new JMenuItem("Open PC In Debugger");
				popup.add(miDebug);
				miDebug.addActionListener(new ActionListener() {
					@SuppressWarnings("synthetic-access")
					@Override
					public void actionPerformed(ActionEvent e) {
						EventViewerTable table = EventViewerWindow.this.eventViewerTable;
						int frame = getFrame();
						int event = table.getSelectedEvent();
						Emulicious
								.openVirtualAddress(table.getModel().getPC(frame, event));
					}
				});
				return popup;
			}
		};

		// Scrolling is throttled to once every 10 ms or more: selections arriving 3 ms apart
		// scroll only on the first one and then on one arriving at least 11 ms later. Listeners
		// are still notified for every change.
		AbstractEventSelectionModel selectionModel = new AbstractEventSelectionModel() {
			private long lastScrollMillis;
			@Override
			public void setEventSelected(int event, boolean value) {
				eventViewerTable.setEventSelected(event, value);
				if (value) {
					long now = System.currentTimeMillis();
					if (now - lastScrollMillis > 10) {
						eventViewerTable.scrollEventToVisible(event);
						lastScrollMillis = now;
					}
				}
				fireEventSelectionChanged(event, value);
			}
			
			@Override
			public boolean isEventSelected(int event) {
				return eventViewerTable.isEventSelected(event);
			}
			
			@Override
			public void clearSelection() {
				eventViewerTable.clearSelection();
			}
		};

		EventScreenPixelModel pixelModel = new EventScreenPixelModel() {
			@Override
			public int getScreenPixel(int x, int y) {
				return pixelProvider.getPixel(x, y);
			}

			@Override
			public String getPixelDescription(int x, int y) {
				return pixelProvider.getPixelDescription(x, y);
			}

			@Override
			public int getNumScanlines() {
				return pixelProvider.getNumScanlines();
			}

			@Override
			public int getDotsPerLine() {
				return pixelProvider.getDotsPerLine();
			}

			@Override
			public String getMode(int line, int dot) {
				return pixelProvider.getMode(line, dot);
			}
		};

		// The viewer gets the table's filter model, so both show the same filtered events.
		eventViewer = new EventViewer(model, eventViewerTable.getFilterModel(),
				pixelModel, createColorModel(model)) {
			@Override
			public int getFrame() {
				// use the frame shown in the table
				return eventViewerTable != null ? eventViewerTable.getFrame()
						: super.getFrame();
			}
		};
		// A missing property parses as false.
		eventViewer.setIntegerScaling(Boolean.parseBoolean(Emulicious
				.getProperties().getProperty("EventViewerIntegerScaling")));
		eventViewer.setSelectionModel(selectionModel);
		// The table takes the viewer's color model so that each event id has the same color in
		// both views.
		eventViewerTable.setEventColorModel(eventViewer.getEventColorModel());

		// The tooltip delay is shared application-wide, so it is set to zero only while the
		// pointer is over the viewer and restored on exit or when the dialog loses focus.
		final int defaultInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
		eventViewer.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setInitialDelay(defaultInitialDelay);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				ToolTipManager.sharedInstance().setInitialDelay(0);
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				ToolTipManager.sharedInstance().setInitialDelay(defaultInitialDelay);
			}
		});

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, eventViewer,
				eventViewerTable);
		add(splitPane, BorderLayout.CENTER);

		// Closing through the window only stops the timer; the instance stays in viewer, so isOpen
		// reports false and open can show it again.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
			}
		});

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		menuBar.add(makeMenuView());
		
		// Packing at scale 1 makes the smallest layout the minimum size; scale 2 is then used for
		// display.
		eventViewer.setScale(1);
		pack();
		setMinimumSize(getSize());
		eventViewer.setScale(2);

		// The saved divider is used only if it lies below the packed position; a missing key
		// yields -1, which keeps the packed position.
		splitPane.setDividerLocation(Math.max(splitPane.getDividerLocation(),
				Emulicious.getProperties().getInt(
						"Window" + getClass().getSimpleName() + "Divider", -1)));

		// Saved size and location are restored here; if a value cannot be read as a number the
		// dialog is packed or centered on parent instead.
		if (viewer == null || !viewer.isVisible()) {
			try {
				setSize(
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt(
								"Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				eventViewer.setScale(2);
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
		// If the restored position lies on no screen, the dialog is recentered on parent.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			setLocationRelativeTo(parent);
	}


	private JMenu makeMenuView() {
		JMenu menuView = new JMenu("View");
		menuView.setMnemonic('v');
		final CheckBoxMenuItem cbmiIntegerScaling = new CheckBoxMenuItem(
				"Always Scale to Integer Multiples", eventViewer.isIntegerScaling());
		cbmiIntegerScaling.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setIntegerScaling(cbmiIntegerScaling.isSelected());
			}
		});
		menuView.add(cbmiIntegerScaling);
		return menuView;
	}

	/**
	 * Allocates one slot per event type across all groups plus a last slot, which gets dark
	 * yellow. The others get colors from their index: slot 3 gives (201, 235, 87). The breakpoint
	 * and exception ids are then overwritten with red and yellow, and getColor indexes the array
	 * directly, so event ids must be below the slot count.
	 */
	private static EventColorModel createColorModel(EventModel model) {
		return new EventColorModel() {
			private final Color[] colors;
			{
				int numColors = 1;
				for (int i = 0; i < model.getNumberOfEventGroups(); i++) {
					numColors += model.getEventTypes(i).length;
				}
				colors = new Color[numColors]; 
				colors[colors.length - 1] = Color.YELLOW.darker();
				for (int i = 0; i < colors.length - 1; i++) {
					colors[i] = new Color(i * 67 % 256, (i + 2) * 47 % 256,
							i * 29 % 256);
				}
				colors[model.getBreakpointEventId()] = Color.RED;
				colors[model.getExceptionEventId()] = Color.YELLOW;
			}

			@Override
			public Color getColor(int eventId) {
				return colors[eventId];
			}
		};
	}

	/**
	 * Filters are saved under the old key before loadFilters rebuilds the key. The table gets the
	 * new model first so the loaded filters are parsed against it; then the viewer gets the model,
	 * the filter model and a fresh color model, which the table is relinked to. A null model
	 * closes the window, and nothing happens while no window exists.
	 */
	public static void setModel(EventModel model) {
		if (viewer != null) {
			viewer.saveFilters();
			if (model != null) {
				viewer.eventViewerTable.setModel(model);
				viewer.loadFilters();
				viewer.eventViewer.setModel(model,
						viewer.eventViewerTable.getFilterModel(),
						createColorModel(model));
				viewer.eventViewerTable.setEventColorModel(viewer.eventViewer
						.getEventColorModel());
				viewer.revalidate();
			} else {
				EventViewerWindow.close();
			}
		}
	}

	/**
	 * Only a DefaultEventFilterModel can be serialized; it is written as a string relative to the
	 * table's current model.
	 */
	private void saveFilters() {
		EventFilterModel model = eventViewerTable.getFilterModel();
		if (model instanceof DefaultEventFilterModel) {
			Emulicious.getProperties().setProperty(eventFiltersProperty,
					((DefaultEventFilterModel) model)
							.toString(eventViewerTable.getModel()));
		}
	}

	private void loadFilters() {
		eventFiltersProperty = "EventViewer" + Emulicious.getEventFiltersProperty();
		EventFilterModel model = eventViewerTable.getFilterModel();
		if (model instanceof DefaultEventFilterModel) {
			((DefaultEventFilterModel) model).updateFromString(
					Emulicious.getProperties().getProperty(eventFiltersProperty),
					eventViewerTable.getModel());
		}
	}

	/**
	 * The setting is stored only while a window exists.
	 */
	static void setIntegerScaling(boolean value) {
		if (EventViewerWindow.viewer != null) {
			viewer.eventViewer.setIntegerScaling(value);
			Emulicious.getProperties().setProperty("EventViewerIntegerScaling",
					Boolean.toString(value));
		}
	}

	public static boolean isOpen() {
		return viewer != null && viewer.isVisible();
	}

	/**
	 * The first call creates and shows the window regardless of keepHidden; later calls show it
	 * only when keepHidden is false. The timer restarts only if the window is on screen, but a
	 * refresh is always queued, so a hidden window still gets one update.
	 */
	public static void open(final Window parent, EventModel model, boolean keepHidden) {
		if (EventViewerWindow.viewer == null) {
			EventViewerWindow.viewer = new EventViewerWindow(parent, model);
			EventViewerWindow.viewer.loadFilters();
			EventViewerWindow.viewer.setVisible(true);
		} else if (!keepHidden) {
			EventViewerWindow.viewer.setVisible(true);
		}
		if (EventViewerWindow.viewer.isShowing()) {
			EventViewerWindow.viewer.refreshTimer.restart();
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				EventViewerWindow.refresh();
			}
		});
	}

	public static void setPixelProvider(PixelProvider pixelProvider) {
		EventViewerWindow.pixelProvider = pixelProvider;
	}

	/**
	 * Saves visibility, bounds, divider and filters, then stops the timer and disposes before
	 * clearing viewer, so the next open builds a new window.
	 */
	public static void close() {
		if (EventViewerWindow.viewer != null) {
			Emulicious.getProperties().setProperty(
					"Window" + EventViewerWindow.viewer.getClass().getSimpleName() + "Open",
					"" + EventViewerWindow.viewer.isVisible());
			Emulicious.getProperties().setProperty(
					"Window" + EventViewerWindow.viewer.getClass().getSimpleName() + "X",
					EventViewerWindow.viewer.getX() + "");
			Emulicious.getProperties().setProperty(
					"Window" + EventViewerWindow.viewer.getClass().getSimpleName() + "Y",
					EventViewerWindow.viewer.getY() + "");
			Emulicious.getProperties().setProperty(
					"Window" + EventViewerWindow.viewer.getClass().getSimpleName()
							+ "Width", EventViewerWindow.viewer.getWidth() + "");
			Emulicious.getProperties().setProperty(
					"Window" + EventViewerWindow.viewer.getClass().getSimpleName()
							+ "Height", EventViewerWindow.viewer.getHeight() + "");
			Emulicious.getProperties().setProperty(
					"Window" + EventViewerWindow.viewer.getClass().getSimpleName()
							+ "Divider",
							EventViewerWindow.viewer.splitPane.getDividerLocation() + "");
			EventViewerWindow.viewer.saveFilters();
			EventViewerWindow.viewer.refreshTimer.stop();
			EventViewerWindow.viewer.dispose();
			EventViewerWindow.viewer = null;
		}
	}

	/**
	 * Worked case with timestamps 100, 100, 100 on an unchanged frame: the second tick sees one
	 * repeat and stays unpaused, the third sees two and pauses. Afterwards paused holds while the
	 * frame stays the same, even if the timestamp moves.
	 */
	static void refresh() {
		if (viewer != null) {
			int frame = pixelProvider.getFrame();
			int oldTimestamp = viewer.prevTimestamp;
			viewer.prevTimestamp = pixelProvider.getTimestamp();
			boolean isSameTimestamp = oldTimestamp == viewer.prevTimestamp;
			
			// Stay paused while the frame doesn't change;
			// pause when the timestamp stayed the same twice in a row
			viewer.paused = (viewer.paused && (frame == viewer.prevFrame)) ||
					(isSameTimestamp && viewer.wasSameTimestamp);
			viewer.wasSameTimestamp = isSameTimestamp;
			viewer.prevFrame = frame;
			
			// If the viewer has been squeezed below its minimum height, a negative divider
			// location makes the split pane lay out from preferred sizes again.
			if (viewer.eventViewer.getHeight() < viewer.eventViewer.getMinimumSize().height) {
				viewer.splitPane.setDividerLocation(-1);
			}
			viewer.eventViewer.updateImage();
			
			viewer.refreshTableCounter--;
			if (viewer.refreshTableCounter < 0) {
				viewer.eventViewerTable.updateTable();
				viewer.refreshTableCounter = 4;
			}
		}
	}

}
