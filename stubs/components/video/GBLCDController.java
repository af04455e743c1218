// Stand-in: the Game Boy's LCD controller (PPU), standing for the real one that draws the picture.
// It draws nothing; it only shows the LCD registers $FF40-$FF4B of the Game Boy stand-in's
// register page.
package components.video;

/**
 * The LCD registers of a Game Boy, read live from its $FF00-$FFFF register page.
 */
public class GBLCDController {

	/** The $FF00-$FFFF register page, indexed by the address's low byte. */
	private final int[] registers;

	private final State state = new State();

	public GBLCDController(int[] registers) {
		this.registers = registers;
	}

	public State getState() {
		return state;
	}

	/**
	 * The LCD registers, live.
	 */
	public class State {

		public int getRegLCDC() {
			return registers[0x40];
		}

		public int getRegSTAT() {
			return registers[0x41];
		}

		public int getRegSCY() {
			return registers[0x42];
		}

		public int getRegSCX() {
			return registers[0x43];
		}

		public int getRegLY() {
			return registers[0x44];
		}

		public int getRegLYC() {
			return registers[0x45];
		}

		public int getRegBGP() {
			return registers[0x47];
		}

		public int getRegOBP0() {
			return registers[0x48];
		}

		public int getRegOBP1() {
			return registers[0x49];
		}

		public int getRegWY() {
			return registers[0x4A];
		}

		public int getRegWX() {
			return registers[0x4B];
		}
	}
}
