package variables;

import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;

/**
 * Gives the variables of a system, or null for a system that has none.
 */
public final class VariablesFactory {
	private VariablesFactory() {
	}
	
	public static AbstractVariables createVariables(EmulatableSystem system) {
		if (system instanceof MSX)
			return new MSXVariables((MSX) system);
		if (system instanceof GameBoy)
			return new GameBoyVariables((GameBoy) system);
		return null;
	}
}
