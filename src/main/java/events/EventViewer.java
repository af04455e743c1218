package events;

import common.IntPixelBuffer;
import common.PixelBuffer;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JPanel;

/**
 * The <code>EventViewer</code> is a component that displays all events 
 * and screen data of a video frame. 
 */
public class EventViewer extends JPanel implements EventFilterListener, EventSelectionListener {

	/** Padding of the event viewer component */
	private static final Insets INSETS = new Insets(0, 0, 0, 0);
	
	
	/** The cursor to use over an event */
	final static Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	
	/** The default cursor */
	final static Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	

	/* The display image */
	private BufferedImage displayImage;
	
	/** The event icons image */
	private BufferedImage eventsImage;
	
	/** The raster to draw the pixels of {@link #displayImage} */
	private PixelBuffer pixelBuffer;
	
	
	/** The event model */
	private EventModel model;
	
	/** The filter model */
	private EventFilterModel filterModel;
	
	/** The model that assigns colors to events */
	private EventColorModel eventColorModel;
	
	/** The model that decides which events are selected */
	private EventSelectionModel selectionModel;
	
	/** The model that returns the color to use for each pixel */
	private EventScreenPixelModel pixelModel;
	

	/** x position of the mouse cursor on the display image */
	int cursorX = -1;
	
	/** y position of the mouse cursor on the display image */
	int cursorY = -1;
	
	/** index of the event at the cursor position, or -1 if there is none */
	int eventAtCursor = -1;

	
	/** x position where dragging started */
	private int dragStartX;
	
	/** y position where dragging started */
	private int dragStartY;
	
	/** The position of the selection */
	private int selectionX,  selectionY, selectionW, selectionH;
	
	/** The applied scaling */
	private float scale = 1;
	
	/** If true, only integer scaling values are used */
	private boolean integerScaling;
	
	
	/**
	 * Create a new instance.
	 */
	public EventViewer(EventModel model, EventFilterModel filterModel, EventScreenPixelModel pixelModel, EventColorModel eventColorModel) {
		super(new BorderLayout());
		
		this.pixelModel = pixelModel;
		
		this.selectionModel = new SingleEventSelectionModel();
		this.selectionModel.addEventSelectionListener(this);
		
		// Mouse listener 
		addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
				updateCursor(e);
				
				if (selectionW > 0 && selectionH > 0) {
					int	shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
					// With Shift or the menu shortcut key held, the rubber band adds to the
					// existing selection instead of replacing it.
					if (!e.isShiftDown() && (e.getModifiers() & shortcutMask) == 0)
						getSelectionModel().clearSelection();

					final int frame = getFrame();
					final int numberOfEvents = getModel().getNumberOfEvents(frame);
					for (int i=0; i<numberOfEvents; i++) {
						if (!getFilterModel().isEventTypeFilterEnabled(getModel().getEventType(frame,  i)))
							continue;
						
						// Ensure that even a small event (one pixel) is selectable.
						final int y = getModel().getScanline(frame, i);
						final int x = getModel().getDot(frame, i);
						// An event counts as inside when it lies within one pixel of the
						// rectangle; for selectionY = 10 and selectionH = 5, scanlines 9 to 15 are
						// accepted.
						if (y + 1 < selectionY || y - 1 >= selectionY + selectionH || x + 1 < selectionX || x - 1 >= selectionX + selectionW)
							continue;
						
						// This event has been within the selection area
						getSelectionModel().setEventSelected(i, true);
					}
				}
				
				// Resetting the size hides the rubber band, so the next plain click draws no
				// leftover rectangle.
				selectionW = selectionH = 0;
				dragStartX = dragStartY = -1;
			}
			
			public void mousePressed(MouseEvent e) {
				updateCursor(e);
				
				EventSelectionModel	model = getSelectionModel();
				// Read the event hit by updateCursor just above, so the press acts on the current
				// mouse position.
				int event = eventAtCursor;
				if (e.isShiftDown()) {
					// Select a range of events
					if (event >= 0) {
						// Search for the borders of the range until either a 
						// selected or an unselected event is found
						final int numberOfEvents = getModel().getNumberOfEvents(getFrame());
						boolean selectionFound = false;
						// Walk backwards from the clicked event to the nearest selected event,
						// then on to the start of that selected run; min ends one below the run
						// and is raised by one afterwards.
						int min = event - 1;
						for (; min>=0; min--) {
							if (!selectionFound) {
								if (model.isEventSelected(min))
									selectionFound = true;
							} else if (!model.isEventSelected(min)) {
								break;
							}
						}
						min++;
						int max = event;
						if (!selectionFound) {
							// Nothing selected before the event: search after it
							min = event;
							// Only when nothing before the event is selected, search forward
							// instead: max stops at the first unselected event after the nearest
							// selected run, so the range is [event, max) and reaches over that
							// run.
							for (max++; max<numberOfEvents; max++) {
								if (!selectionFound) {
									if (model.isEventSelected(max))
										selectionFound = true;
								} else if (max == numberOfEvents || !model.isEventSelected(max)) {
									break;
								}
							}
						}
						
						// Without the menu shortcut key: clear the selection
						int	shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
						// The selection is cleared only after the range search, because the search
						// reads the current selection state to find the range borders.
						if ((e.getModifiers() & shortcutMask) == 0)
							model.clearSelection();
						
						// If the cursor is outside of an existing selection, simply select one event
						if (selectionFound) {
							// Range ends are exclusive of max, and events whose type is filtered
							// out stay unselected even inside the range.
							for (int i=min; i<max; i++) 
								if (getFilterModel().isEventTypeFilterEnabled(getModel().getEventType(getFrame(), i)))
									model.setEventSelected(i, true);
						}
						// The clicked event is always selected, whether or not a range was found.
						model.setEventSelected(event, true);
					} 
				} else {
					// Without the menu shortcut key: clear the selection
					int	shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
					if ((e.getModifiers() & shortcutMask) == 0)
						model.clearSelection();
		
					// Reverse the existing selection state
					if (event >= 0)
						model.setEventSelected(event, !model.isEventSelected(event));
				}
				
				// Start dragging
				dragStartX = toScreenX(e.getX());
				dragStartY = toScreenY(e.getY());
			}
			
			public void mouseExited(MouseEvent e) {
				// Leaving the component drops the cursor position, the hovered event and any
				// rubber band.
				cursorX = cursorY = eventAtCursor = -1;
				selectionW = selectionH = 0;
				setCursor(DEFAULT_CURSOR);
			}
			
			public void mouseEntered(MouseEvent e) {
				updateCursor(e);
			}
			
			public void mouseClicked(MouseEvent e) {
				updateCursor(e);
			}
		});
		
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				updateCursor(e);
			}
			
			public void mouseDragged(MouseEvent e) {
				updateCursor(e);
				final int x = toScreenX(e.getX());
				final int y = toScreenY(e.getY());
				// The rectangle is kept in image coordinates with a non-negative size, whichever
				// way the mouse is dragged.
				selectionX = Math.min(x, dragStartX);
				selectionW = Math.abs(x - dragStartX);
				selectionY = Math.min(y, dragStartY);
				selectionH = Math.abs(y - dragStartY);
				repaint();

			}
		});
		
		// This must come after the selection and pixel models are set, because updateImage and
		// updateEvents read both.
		setModel(model, filterModel, eventColorModel);
	}

	
	/**
	 * Update the position of the cursor and the event at the cursor from a 
	 * mouse event.
	 */
	void updateCursor(MouseEvent e) {
		cursorX = toScreenX(e.getX());
		cursorY = toScreenY(e.getY());
		updateEventAtCursor();
	}
	
	/**
	 * Update the {@link #eventAtCursor} variable based on the current state of 
	 * {@link #cursorX} and {@link #cursorY}.
	 */
	void updateEventAtCursor() {
		// Check whether there is an event at this location
		final int event = getEventAt(cursorY, cursorX);
		eventAtCursor = event;
		setCursor(event >= 0 ? HAND_CURSOR : DEFAULT_CURSOR);
				
		// Set tool tip to show event / position
		if (cursorX < 0 || cursorY < 0 || cursorX >= pixelModel.getDotsPerLine() || cursorY >= pixelModel.getNumScanlines())
			setToolTipText(null);
		else {
			final int frame = getFrame();
			if (event >= 0) {
				// An event at this position
				final int type = getModel().getEventType(frame, event);
				final int scanline = getModel().getScanline(frame, event);
				final int dot = getModel().getDot(frame, event);
				final int oldValue = getModel().getOldValue(frame, event);
				final int newValue = getModel().getNewValue(frame, event);
				final String descriptionString = pixelModel.getPixelDescription(scanline, dot); 
				setToolTipText(
						"<html><table>"
						+"<tr><td><b>Scanline</b>:</td><td>"+scanline+"</td></tr>"
						+"<tr><td><b>Dot</b>:</td><td>"+dot+"</td></tr>"
						+"<tr><td><b>Mode</b>:</td><td>"+pixelModel.getMode(scanline, dot)+"</td></tr>"
						+(descriptionString != null ? "<tr><td><b>Pixel</b>:</td><td>"+descriptionString+"</td></tr>" : "") 
						+"<tr><td><b>Event</b>:</td><td><font color='white' bgcolor=#" 
							+String.format("%06x", getEventColorModel().getColor(type).getRGB() & 0xffffff)+">"
								+getModel().getEventName(frame, event)
							+"</font></td></tr>"
						+(oldValue >= 0 ? "<tr><td><b>Old Value</b>:</td><td>"+String.format("%02X", getModel().getOldValue(frame, event))+"</td></tr>" : "")
						+(newValue >= 0 ? "<tr><td><b>New Value</b>:</td><td>"+String.format("%02X", getModel().getNewValue(frame, event))+"</td></tr>" : "")
						+"<tr><td><b>PC</b>:</td><td>"+getModel().getPCasString(frame, event)+"</td></tr>"
						+"</table></html>");
			} else {
				// No event at this position
				final String descriptionString = pixelModel.getPixelDescription(cursorY, cursorX); 
				setToolTipText(
						"<html><table>"
						+"<tr><td><b>Scanline</b>:</td><td>"+cursorY+"</td></tr>"
						+"<tr><td><b>Dot</b>:</td><td>"+cursorX+"</td></tr>"
						+"<tr><td><b>Mode</b>:</td><td>"+pixelModel.getMode(cursorY, cursorX)+"</td></tr>"
						+(descriptionString != null ? "<tr><td><b>Pixel</b>:</td><td>"+descriptionString+"</td></tr>" : "")
						+"</table></html>");
			}	
		}
	}
	
	/**
	 * Update the {@link #displayImage} and the {@link #eventsImage} images.
	 */
	public void updateImage() {
		final int dotsPerLine = pixelModel.getDotsPerLine();
		final int numScanlines = pixelModel.getNumScanlines();
		if (displayImage == null || displayImage.getHeight() != numScanlines || displayImage.getWidth() != dotsPerLine) {
			// The image is rebuilt only when the screen size changes; revalidate is needed because
			// the minimum and preferred sizes derive from it.
			displayImage = new BufferedImage(pixelModel.getDotsPerLine(), pixelModel.getNumScanlines(), BufferedImage.TYPE_INT_RGB);
			eventsImage = new BufferedImage(displayImage.getWidth(), displayImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// The pixel buffer wraps the raster's own int array, so setPixel writes straight into
			// displayImage; this cast holds because the image is TYPE_INT_RGB.
			pixelBuffer = new IntPixelBuffer((DataBufferInt) (displayImage.getRaster().getDataBuffer())); 
			revalidate();
		}
		// Pixels are written row by row, so index i = y * width + x matches the raster layout.
		int i = 0;
		for (int y=0; y<displayImage.getHeight(); y++) 
			for (int x=0; x<displayImage.getWidth(); x++)
				pixelBuffer.setPixel(i++, pixelModel.getScreenPixel(y, x));
		updateEvents();
	}
	
	/**
	 * Update (or create) the events layer.
	 */
	private void updateEvents() {
		// Clear events
		Graphics2D	g = eventsImage.createGraphics();
		Composite	composite = g.getComposite();
		// The Clear composite resets every pixel to fully transparent; a plain fill would paint an
		// opaque color over the screen image.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, eventsImage.getWidth(), eventsImage.getHeight());
		g.setComposite(composite);
		
		// Draw all events first, then the markers of the selected events later,
		// so that they appear on top of all other events in the viewer.
		final int frame = getFrame();
		final int numberOfEvents = model.getNumberOfEvents(frame); 
		int selectedCount = 0;
		for (int i=0; i<numberOfEvents; i++) {
			final int eventType = model.getEventType(frame, i);
			if (!filterModel.isEventTypeFilterEnabled(eventType))
				continue;
			
			// Actually draw the event icon
			g.setColor(eventColorModel.getColor(eventType));
			// drawRect covers width + 1 pixels, so this outline spans dot-1 to dot+2: a 4 by 4
			// marker around the event.
			g.drawRect(model.getDot(frame, i)-1, model.getScanline(frame, i)-1, 3, 3);
			
			// Count selected events (in case we can omit the second pass later)
			if (selectionModel.isEventSelected(i))
				selectedCount++;
		}
		
		// Draw selected events
		for (int i=0; i<numberOfEvents && selectedCount > 0; i++) {
			final int eventType = model.getEventType(frame, i);
			if (!filterModel.isEventTypeFilterEnabled(eventType))
				continue;
			
			final int x = model.getDot(frame, i);
			final int y = model.getScanline(frame, i);
			
			if (selectionModel.isEventSelected(i)) {
				g.setColor(Color.WHITE);
				// The white outline spans x-2 to x+3 and the gray one x-3 to x+4, framing the
				// normal 4 by 4 marker.
				g.drawRect(x - 2, y - 2, 5, 5);
				g.setColor(Color.GRAY);
				g.drawRect(x - 3, y - 3, 7, 7);

				selectedCount--;
			}
		}	

		// A filter or selection change can add or remove the event under a still mouse, so the
		// cursor and tool tip are refreshed.
		updateEventAtCursor();

		g.dispose();
		
		repaint();
	}

	
	
	/**
	 * Get the index of the event at a specified position.
	 * @return the index of the event at this position or -1
	 * if there is no such event.
	 */
	private int getEventAt(int y, int x) {
		// First, check for an event at the exact location
		final int frame = getFrame();
		final int numberOfEvents = model.getNumberOfEvents(frame);
		int nearEvent = -1;
		for (int i=0; i<numberOfEvents; i++) {
			final int type = model.getEventType(frame, i);
			if (!filterModel.isEventTypeFilterEnabled(type))
				continue;
			
			final int xe = model.getDot(frame, i);
			final int ye = model.getScanline(frame, i);
			// An exact hit always wins, even over a near event found earlier in the list.
			if (ye == y && xe == x)
				return i;
			// Otherwise the first visible event within 2 pixels on both axes, a 5 by 5 box, is
			// used.
			if (nearEvent < 0 && Math.abs(ye-y) <= 2 && Math.abs(xe-x) <= 2) {
				nearEvent = i;
			}
		}
		
		return nearEvent;
	}
	
	
	/**
	 * Set the event model to display.
	 */
	public void setModel(EventModel model, EventFilterModel filterModel, EventColorModel eventColorModel) {
		this.model = model;
		
		// Add to the event filter model
		if (this.filterModel != null)
			this.filterModel.removeEventFilterListener(this);
		this.filterModel = filterModel;
		this.filterModel.addEventFilterListener(this);
		
		this.eventColorModel = eventColorModel;

		updateImage();
	}
	
	/**
	 * Get the event model of this viewer.
	 */
	public EventModel getModel() {
		return model;
	}

	
	/**
	 * Set the selection model.
	 */
	public void setSelectionModel(EventSelectionModel selectionModel) {
		if (this.selectionModel != null)
			this.selectionModel.removeEventSelectionListener(this);
		this.selectionModel = selectionModel;
		this.selectionModel.addEventSelectionListener(this);
	}
	
	/**
	 * Get the selection model of the viewer.
	 */
	public EventSelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Get the event type filter model used in the viewer.
	 */
	public EventFilterModel getFilterModel() {
		return filterModel;
	}

	/**
	 * Returns the event color model.
	 */
	public EventColorModel getEventColorModel() {
		return eventColorModel;
	}
	
	/**
	 * Get the currently displayed frame.
	 * The default implementation returns 0.
	 */
	public int getFrame() {
		return 0;
	}
	

	protected Color getSelectionForeground() {
		return null;
	}
	
	protected Color getSelectionBackground() {
		return null;
	}
	

	// ************************************************************************
	// Zooming
	// ************************************************************************

	/** 
	 * Set the image scaling.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	/**
	 * Get the image scaling.
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * If set to true, only integer scaling values are used.
	 */
	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
	}
	
	/**
	 * Returns whether this viewer only uses integer scaling values
	 */
	public boolean isIntegerScaling() {
		return integerScaling;
	}
	
	
	/**
	 * Returns the scaling in the x direction to fill the whole component width.
	 */
	private float getScaleX() {
		return (getContentWidth() / (float) displayImage.getWidth());
	}
	
	/**
	 * Returns the scaling in the y direction to fill the whole component height.
	 */
	private float getScaleY() {
		return (getContentHeight() / (float) displayImage.getHeight());
	}
	
	/**
	 * Returns the width where to display any potential content.
	 */
	private int getContentWidth() {
		Insets	in = getInsets(INSETS);
		return (getWidth() - in.left - in.right);
	}
	
	/**
	 * Returns the height where to display any potential content.
	 */
	private int getContentHeight() {
		Insets	in = getInsets(INSETS);
		return (getHeight() - in.top - in.bottom);
	}

	/**
	 * Convert an x-coordinate of the component to an x-coordinate on the screen.
	 */
	public int toScreenX(int x) {
		if (displayImage == null)
			return 0;
		Insets	in = getInsets(INSETS);
		
		// Center horizontally if image width is smaller than width area
		int	totalWidth = (int) (displayImage.getWidth() * getScale());
		// Subtract the centering margin that paintComponent adds when the scaled image is narrower
		// than the content area.
		x -= Math.max(0, getContentWidth() - totalWidth) / 2;
		x = x - in.left;
		// Step negative offsets back by one scale unit so the int cast rounds toward minus
		// infinity, not toward zero; with scale 2, x = -1 becomes -3 and maps to pixel -1 instead
		// of 0, so points left of the image never land on column 0.
		if (x < 0)
			x -= getScale();
		return (int) (x / getScale());
	}

	/**
	 * Convert a y-coordinate of the component to a y-coordinate on the screen.
	 */
	public int toScreenY(int y) {
		if (displayImage == null)
			return 0;
		Insets	in = getInsets(INSETS);
		
		// Center vertically if image height is smaller than height area
		int	totalHeight = (int) (displayImage.getHeight() * getScale());
		y -= Math.max(0, getContentHeight() - totalHeight) / 2;
		
		y = y - in.top;
		// Same rounding as in toScreenX: a point just above the image maps to scanline -1, not 0.
		if (y < 0)
			y -= getScale();
		return (int) (y / getScale());
	}
	
	/**
	 * Convert an x-coordinate on the screen to an x-coordinate on the component.
	 */
	public int toWindowX(int x) {
		if (displayImage == null)
			return 0;
		Insets	in = getInsets(INSETS);
		
		// Center horizontally if image width is smaller than width area
		int	totalWidth = (int) (displayImage.getWidth() * getScale());
		// Inverse of toScreenX, without the negative rounding step.
		int	centerX = Math.max(0, getContentWidth() - totalWidth) / 2;
		return in.left + centerX + (int) (x * getScale());
	}

	/**
	 * Convert a y-coordinate on the screen to a y-coordinate on the component.
	 */
	public int toWindowY(int y) {
		if (displayImage == null)
			return 0;
		Insets	in = getInsets(INSETS);
		
		// Center vertically if image height is smaller than height area
		int	totalHeight = (int) (displayImage.getHeight() * getScale());
		int	centerY = Math.max(0, getContentHeight() - totalHeight) / 2;
		return in.top + centerY + (int) (y * getScale());
	}
	
	
	/**
	 * Paint the viewer.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// Determine scale to use. We will always use the maximum available space
		scale = Math.min(getScaleX(), getScaleY());
		if (integerScaling)
			scale = Math.max(1, (int) (scale));
		
		// Center image if it is smaller than the available space
		Insets	in = getInsets(INSETS);
		int w = (int) (displayImage.getWidth() * scale);
		int h = (int) (displayImage.getHeight() * scale);
		int x = in.left  + (getContentWidth() - w) / 2;
		int y = in.top  + (getContentHeight() - h) / 2;
		
		// Draw image
		g.drawImage(displayImage, x, y, x + w, y + h, 0, 0, displayImage.getWidth(), displayImage.getHeight(), null);
		
		// Draw events
		g.drawImage(eventsImage, x, y, x + w, y + h, 0, 0, eventsImage.getWidth(), eventsImage.getHeight(), null);
		
		// Draw current selection area
		if (selectionW > 0 && selectionH > 0) {
			// XOR keeps the rubber band visible over any pixel colors; paint mode must be restored
			// for later drawing.
			g.setXORMode(Color.WHITE);
			g.drawRect(x + (int) (selectionX * scale), y + (int) (selectionY * scale), 
					(int) (selectionW * scale), (int) (selectionH * scale));
			g.setPaintMode();
		}
	}
	
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(displayImage.getWidth(), displayImage.getHeight());
	}
	

	@Override
	public Dimension getPreferredSize() {
		// Uses the scale of the last paint, so the preferred size follows the current zoom.
		return new Dimension((int) (displayImage.getWidth() * scale), (int) (displayImage.getHeight() * scale));
	}
	

	// ************************************************************************
	// Event listeners
	// ************************************************************************
	
	/**
	 * Called when an event filtering changed.
	 */
	public void eventFilterChanged(int eventType, boolean newState) {
		updateEvents();
	}
	
	/**
	 * Called when the selection changed.
	 */
	public void selectionChanged(int event, boolean newState) {
		updateEvents();
	}
}
