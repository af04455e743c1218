// Stand-in: the Game Boy, standing for a whole Game Boy emulation. It has no CPU and no picture:
// it holds the register page $FF00-$FFFF as the boot ROM leaves it (the LCD registers shown
// through GBLCDController) and the real GBSoundController, which it runs each frame into a
// GBSoundOutput.
package system;

import components.cartridge.Cartridge;
import components.input.InputDevice;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import output.GBSoundOutput;

/**
 * A Game Boy without CPU: its registers keep their values after the boot ROM, and its sound
 * controller plays what the boot ROM last started.
 */
public class GameBoy implements EmulatableSystem {

	/** 154 lines of 456 cycles. */
	public static final int CYCLES_PER_FRAME = 70224;

	/**
	 * Values of $FF00-$FF4B as the boot ROM leaves them; -1 for the sound registers, which come from
	 * the sound controller. Other I/O registers read $FF, HRAM and IE are 0.
	 */
	private static final int[] POST_BOOT_REGISTERS = {
			0xCF, 0x00, 0x7E, 0xFF, 0xAB, 0x00, 0x00, 0xF8, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xE1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			0x91, 0x85, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xFC, 0xFF, 0xFF, 0x00, 0x00 };

	/** The boot ROM's writes to the sound registers, address and value: power on, the two tones. */
	private static final int[] BOOT_SOUND_WRITES = {
			0xFF26, 0x80, 0xFF11, 0x80, 0xFF12, 0xF3, 0xFF25, 0xF3, 0xFF24, 0x77,
			0xFF13, 0x83, 0xFF14, 0x87, 0xFF13, 0xC1, 0xFF14, 0x87 };

	/** The register page $FF00-$FFFF (I/O registers, HRAM and IE), indexed by the low byte. */
	private final int[] hram = new int[0x100];

	private final GBLCDController lcd = new GBLCDController(hram);

	private final GBSoundController sound = new GBSoundController();

	private final GBSoundOutput soundOutput;

	private final boolean[] channelEnabled = new boolean[4];

	private final State state = new State(hram, lcd.getState(), sound.getState());

	/** Cycles run in the current frame. */
	private int frameCycles;

	public GameBoy(GBSoundOutput soundOutput) {
		this.soundOutput = soundOutput;
		soundOutput.setController(sound);
		reset();
	}

	@Override
	public void plugInInputDevice(int plugIn, InputDevice inputDevice) {
		// no CPU reads the joypad
	}

	@Override
	public void insertCartridge(Cartridge cartridge) {
		// no CPU runs the cartridge
	}

	@Override
	public void ejectCartridge() {
	}

	@Override
	public void shutdown() {
		for (int channel = 0; channel < 4; channel++) {
			soundOutput.channelDisabled(channel);
		}
	}

	/**
	 * Puts the registers in their state after the boot ROM; the sound registers are written through
	 * the sound controller.
	 */
	@Override
	public void reset() {
		for (int i = 0; i < hram.length; i++) {
			hram[i] = i < POST_BOOT_REGISTERS.length && POST_BOOT_REGISTERS[i] >= 0
					? POST_BOOT_REGISTERS[i] : i < 0x80 ? 0xFF : 0x00;
		}
		for (int i = 0; i < BOOT_SOUND_WRITES.length; i += 2) {
			sound.writeByte(BOOT_SOUND_WRITES[i], BOOT_SOUND_WRITES[i + 1]);
		}
		updateSoundRegisters();
	}

	/**
	 * Runs the sound for the given cycles, finishing a frame of sound at each frame's end.
	 */
	@Override
	public int execute(int cycles) {
		while (cycles > 0) {
			final int step = Math.min(cycles, CYCLES_PER_FRAME - frameCycles);
			frameCycles += step;
			cycles -= step;
			soundOutput.updateBuffer(frameCycles);
			if (frameCycles == CYCLES_PER_FRAME) {
				soundOutput.finishFrame();
				frameCycles = 0;
			}
		}
		updateSoundRegisters();
		return cycles;
	}

	/**
	 * Copies the sound registers as read into the register page, and tells the output of channels
	 * that went off.
	 */
	private void updateSoundRegisters() {
		for (int address = 0xFF10; address < 0xFF40; address++) {
			hram[address & 0xFF] = sound.readByte(address);
		}
		for (int channel = 0; channel < 4; channel++) {
			final boolean enabled = sound.isChannelEnabled(channel);
			if (channelEnabled[channel] && !enabled) {
				soundOutput.channelDisabled(channel);
			}
			channelEnabled[channel] = enabled;
		}
	}

	@Override
	public int getCyclesPerSecond() {
		return 4194304;
	}

	@Override
	public int getCyclesPerFrame() {
		return CYCLES_PER_FRAME;
	}

	/**
	 * The live state: the register page and the LCD and sound registers.
	 */
	@Override
	public State getState() {
		return state;
	}

	/**
	 * Puts back the register page of a state; the sound controller keeps running as it is.
	 */
	@Override
	public void setState(EmulatableSystem.State state, boolean restoreRom) {
		if (state instanceof State) {
			System.arraycopy(((State)state).getHRam(), 0, hram, 0, hram.length);
		}
	}

	/**
	 * The register page with the LCD and sound registers; a clone holds a copy of the page, with
	 * the sound registers of the running controller.
	 */
	public static class State implements EmulatableSystem.State {

		private final int[] hram;
		private final GBLCDController.State lcdState;
		private final GBSoundController.State soundState;

		private State(int[] hram, GBLCDController.State lcdState, GBSoundController.State soundState) {
			this.hram = hram;
			this.lcdState = lcdState;
			this.soundState = soundState;
		}

		@Override
		public State clone() {
			final int[] copy = hram.clone();
			return new State(copy, new GBLCDController(copy).getState(), soundState);
		}

		public GBLCDController.State getLCDstate() {
			return lcdState;
		}

		public GBSoundController.State getSoundState() {
			return soundState;
		}

		public int[] getHRam() {
			return hram;
		}
	}
}
