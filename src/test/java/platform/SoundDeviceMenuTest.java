/*
 * Checks the Sound Device menu and the sound output when no audio device is found. The menu shows
 * one disabled placeholder item. An output whose stored device name matches nothing is still
 * installed but stays silent.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

import output.MSXSoundOutput;

public class SoundDeviceMenuTest {

	/**
	 * Removes the installed output and the stored device name, so later tests start without them.
	 */
	@After
	public void tearDown() {
		Emulicious.useSoundOutput(null);
		Emulicious.properties.clear();
	}

	@Test
	public void withoutSoundDevicesTheMenuSaysSoAndAStoredDeviceLeavesTheOutputSilent() {
		final JMenu menu = new JMenu("Sound Device");
		menu.addMenuListener(new SoundDeviceMenuListener(menu));
		menu.getMenuListeners()[0].menuSelected(null);
		assertEquals(1, menu.getMenuComponentCount());
		final JMenuItem item = (JMenuItem)menu.getMenuComponent(0);
		assertEquals("No Sound Devices", item.getText());
		assertFalse(item.isEnabled());

		// No device has this name, so useSoundOutput installs the output but leaves soundEnabled
		// false.
		Emulicious.properties.setProperty("SoundDevice", "Missing Device");
		final MSXSoundOutput output = new MSXSoundOutput("MSX", 44100, 4096);
		Emulicious.useSoundOutput(output);
		assertSame(output, Emulicious.sound);
		assertFalse(output.soundEnabled);
		assertFalse(output.setDevice(null));
		output.finishFrame(); // nothing to play into, and no failure
	}
}
