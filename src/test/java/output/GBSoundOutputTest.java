package output;

import static org.junit.Assert.assertTrue;

import components.sound.GBSoundController;

import org.junit.Test;

public class GBSoundOutputTest {

	private int level;

	@Test
	public void aKeyedOnChannelGivesSamplesWithoutASoundDevice() {
		final GBSoundOutput output = new GBSoundOutput("Game Boy", 44100, 4096);
		final GBSoundController controller = new GBSoundController();
		output.setController(controller);
		output.setAmplitudeListener(null);
		output.updateBuffer(1000); // a null listener is replaced by one that does nothing
		output.setAmplitudeListener((channel, value) -> level = channel == 0 ? value : level);
		controller.writeByte(0xFF24, 0x77);
		controller.writeByte(0xFF25, 0x11); // channel 1 to both terminals
		controller.writeByte(0xFF11, 0x80); // 50 % duty
		controller.writeByte(0xFF12, 0xF0); // full volume
		controller.writeByte(0xFF13, 0x80);
		controller.writeByte(0xFF14, 0x87); // trigger, frequency 0x780: 1024 Hz
		int high = 0, low = 0;
		for (int i = 0; i < 80; i++) {
			output.updateBuffer(2000 + i * 96);
			high += level == -15 ? 1 : 0;
			low += level == 15 ? 1 : 0;
		}
		assertTrue(high > 30 && low > 30);
		output.finishFrame();
	}
}
