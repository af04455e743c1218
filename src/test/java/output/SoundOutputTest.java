package output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import components.sound.AY38910;
import components.sound.GBSoundController;
import components.sound.MSXAudioMixer;
import components.sound.SCC;
import components.sound.SN76489;
import components.sound.YM2413;

import org.junit.Test;

public class SoundOutputTest {

	private int calls, nonZero;
	private final int[] last = new int[21];

	private final SoundAmplitudeListener listener = (channel, value) -> {
		calls++;
		nonZero += value != 0 ? 1 : 0;
		last[channel] = value;
	};

	@Test
	public void msxChipsAreMixedSampleBySampleAndAFrameEndsWhereThePsgSays() {
		final MSXSoundOutput output = new MSXSoundOutput("MSX", 44100, 4096);
		final AY38910 psg = new AY38910(3579545, 60);
		final SN76489 sn = new SN76489(3579545, 60, 0);
		final YM2413 fm = new YM2413(3579545, 60);
		final SCC scc = new SCC(3579545, 60);
		output.setPSGay(psg);
		output.setSCC(scc);
		output.setAudioMixer(new MSXAudioMixer(sn, fm));
		assertEquals(21, output.getChannelNames().length);
		// wired the way the MSX wires them: a negative PSG timing ends the frame
		psg.addOutputListener((type, value, dot) -> {
			if (type == 0x44007F) {
				if (value < 0) {
					output.finishFrame();
				}
				else {
					output.updateBuffer(value);
				}
			}
		});
		sn.addOutputListener((type, value, dot) -> {
			if (type == 0x22007F && value >= 0) {
				output.updateBuffer(value);
			}
		});
		output.setAmplitudeListener(listener);
		psg.processInput(0, 8, 0);
		psg.processInput(1, 15, 0);
		psg.processInput(0, 7, 0);
		psg.processInput(1, 0x3F, 0);
		sn.processInput(1, 0x8F, 0);
		sn.processInput(1, 0x3F, 0); // the longest tone
		sn.processInput(1, 0x90, 0);
		for (int i = 0; i < 3579545 / 60 / 200 + 1; i++) {
			psg.update(200);
			sn.update(200);
		}
		// one frame of 1/60 s at 44100 Hz, and a little of the next
		assertEquals(735, calls / 21, 1);
		assertEquals(4095, last[0]);
		assertEquals(4095, Math.abs(last[8]));
		output.setAmplitudeListener(null); // must not break the next samples
		output.setChannelMuted(0, true);
		output.updateBuffer(10000);
		assertEquals(735, calls / 21, 1);
	}

	@Test
	public void gameBoyOutputGivesSamplesOfAKeyedOnChannelWithoutASoundDevice() {
		final GBSoundOutput output = new GBSoundOutput("Game Boy", 44100, 4096);
		final GBSoundController controller = new GBSoundController();
		output.setController(controller);
		output.setAmplitudeListener(null);
		output.updateBuffer(1000); // a null listener is replaced by one that does nothing
		output.setAmplitudeListener(listener);
		controller.writeByte(0xFF24, 0x77);
		controller.writeByte(0xFF25, 0x11); // channel 1 to both terminals
		controller.writeByte(0xFF11, 0x80); // 50 % duty
		controller.writeByte(0xFF12, 0xF0); // full volume
		controller.writeByte(0xFF13, 0x80);
		controller.writeByte(0xFF14, 0x87); // trigger, frequency 0x780: 1024 Hz
		calls = nonZero = 0;
		int high = 0, low = 0;
		for (int i = 0; i < 80; i++) {
			output.updateBuffer(2000 + i * 96);
			high += last[0] == -15 ? 1 : 0;
			low += last[0] == 15 ? 1 : 0;
		}
		assertTrue(high > 30 && low > 30);
		output.finishFrame();
		controller.writeByte(0xFF26, 0x00); // power off
		assertFalse(controller.isChannelEnabled(0));
	}
}
