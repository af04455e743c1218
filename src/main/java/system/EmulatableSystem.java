package system;

import components.cartridge.Cartridge;
import components.input.InputDevice;

/**
 * A system the program runs: it takes a cartridge and input devices and runs for a number of
 * cycles at a time.
 */
public interface EmulatableSystem {

	interface State extends Cloneable {
		State clone();
	}

	void plugInInputDevice(int plugIn, InputDevice inputDevice);

	void insertCartridge(Cartridge cartridge);

	void ejectCartridge();

	void shutdown();

	void reset();

	/**
	 * Runs at least the given number of cycles.
	 * 
	 * @return the cycles left over, negative when the system ran past the count
	 */
	int execute(int cycles);

	int getCyclesPerSecond();

	int getCyclesPerFrame();

	State getState();

	void setState(State state, boolean restoreRom);
}
