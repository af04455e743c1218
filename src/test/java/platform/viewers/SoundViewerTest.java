/*
 * Opens the Sound Viewer on a RecordedOutput whose PSG plays a tone on channel A only. It checks
 * that there is a Plot for each channel name, that only channel A's line spans more than half its
 * plot, and that clicking the first check box silences the output while the plot keeps drawing.
 * Helpers walk the viewer's component tree, paint a plot into an image to count the rows its blue
 * line touches, and advance the output frame by frame.
 */
package platform.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import components.sound.AY38910;
import output.MSXSoundOutput;
import plotting.Plot;
import system.MSXSoundTest.RecordedOutput;

public class SoundViewerTest {
	/**
	 * Integer division gives 59659 cycles per 60 Hz frame.
	 */
	private static final int CYCLES_PER_FRAME = 3579545 / 60;

	private final JFrame parent = new JFrame();

	@Before
	public void forgetSavedSize() {
		// Another test may have saved the viewer's size while it had no channels.
		platform.Emulicious.getProperties().remove("WindowSoundViewerWidth");
		platform.Emulicious.getProperties().remove("WindowSoundViewerHeight");
	}

	@After
	public void tearDown() throws Exception {
		// The viewer and its sound output are static, so both are reset after each test.
		SwingUtilities.invokeAndWait(() -> {
			SoundViewer.close();
			SoundViewer.setSoundOutput(null);
			parent.dispose();
		});
	}

	/**
	 * Depth-first, in component order; a matching container is both added and searched further.
	 */
	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				collect((Container) c, type, found);
			}
		}
	}

	/**
	 * Only displayable viewers are searched, which skips windows closed by earlier tests.
	 */
	private static <T> List<T> find(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Window window : Window.getWindows()) {
			if (window instanceof SoundViewer && window.isDisplayable()) {
				collect(window, type, found);
			}
		}
		return found;
	}

	/** Number of pixel rows the plot's line touches. */
	private static int lineHeight(Plot plot) {
		// BufferedImage rejects a width or height of 0, which is why the test waits for the plot
		// to get a positive height first.
		BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		plot.paint(g);
		g.dispose();
		int rows = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// A row counts once, at its first blue pixel, so a flat line gives 1 and a full
				// square wave gives most of the height.
				if (image.getRGB(x, y) == Color.BLUE.getRGB()) {
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	private static void play(MSXSoundOutput output, int frames) {
		for (int i = 0; i < frames; i++) {
			output.updateBuffer(CYCLES_PER_FRAME);
			output.finishFrame();
		}
	}

	@Test
	public void plotsEveryChannelOfTheMsxOutputAndMutesOne() throws Exception {
		AY38910 psg = new AY38910(3579545, 60);
		// Each register is written as its number, then its value: tone period low byte 200 for
		// channel A, mixer register 7, and channel A's volume register 8 at its top value of 15.
		psg.processInput(0, 0, 0);
		psg.processInput(1, 200, 0); // channel A: a tone of about 1.1 kHz
		psg.processInput(0, 7, 0);
		psg.processInput(1, 0x3E, 0);
		psg.processInput(0, 8, 0);
		psg.processInput(1, 15, 0);
		RecordedOutput output = new RecordedOutput();
		output.setPSG(psg);
		SwingUtilities.invokeAndWait(() -> {
			SoundViewer.setSoundOutput(output);
			SoundViewer.open(parent, false);
		});
		play(output, 3);
		SwingUtilities.invokeAndWait(SoundViewer::refresh);

		List<Plot> plots = find(Plot.class);
		assertEquals(output.getChannelNames().length, plots.size());
		// Without a window manager the X server may report the dialog's first, empty size after it
		// was packed, which shrinks it again; the test then packs it once more.
		final Window dialog = SwingUtilities.getWindowAncestor(plots.get(0));
		// Up to 50 tries 20 ms apart, about one second in all.
		for (int i = 0; i < 50 && plots.get(0).getHeight() <= 0; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> {
				if (dialog.getHeight() < dialog.getPreferredSize().height) {
					dialog.pack();
				}
			});
		}
		// Channel A's wave spans more than half the plot, while every silent channel draws a flat
		// line on a single row.
		assertTrue(lineHeight(plots.get(0)) > plots.get(0).getHeight() / 2);
		for (int i = 1; i < plots.size(); i++) {
			assertEquals("channel " + i, 1, lineHeight(plots.get(i)));
		}
		int loudest = 0;
		for (int sample : output.samples) {
			loudest = Math.max(loudest, Math.abs(sample));
		}
		assertTrue(loudest > 4000);

		// The first check box in component order is taken as channel A's mute, the only channel
		// playing.
		JCheckBox muted = find(JCheckBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> muted.doClick(0));
		play(output, 2); // the output's filter settles
		output.samples.clear();
		play(output, 2);
		for (int sample : output.samples) {
			assertTrue(Math.abs(sample) < 100);
		}
		SwingUtilities.invokeAndWait(SoundViewer::refresh);
		// Muting changes the samples only, so channel A's plot still shows its full wave.
		assertTrue(lineHeight(plots.get(0)) > plots.get(0).getHeight() / 2);
	}
}
