// Stand-in: the Game Gear's link cable (Gear-to-Gear) port, standing for the real link interface
// of a Game Gear emulation; the Game Gear stand-in routes its link ports $01-$05 to it.
package components.communication;

/**
 * The other end of a Game Gear's link cable. cycleOffset is the count of CPU cycles used so far in
 * the current execute call; update adds the cycles of each finished call.
 */
public interface GearToGear {

	int readPort(int port, int cycleOffset);

	void writePort(int port, int value, int cycleOffset);

	void update(int cycles);

	void shutdown();
}
