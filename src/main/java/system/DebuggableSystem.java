/*
 * Declares what a debugger asks of a system on top of EmulatableSystem and MemoryMap: reading and
 * writing memory by address and by region arrays, registers and flags by index, address mapping
 * per bank, address formatting and initialization checks per address space, and listeners for
 * system events and port output. It holds no code or state itself; implementations keep the state
 * these getters and setters share.
 */
package system;

import components.OutputListener;
import components.cpu.MemoryMap;

import events.EventModel;

/**
 * A system a debugger can look into and control: its memory, registers, address spaces and events.
 * A debugger set with setDebugger sees the CPU's memory accesses first.
 */
public interface DebuggableSystem extends EmulatableSystem, MemoryMap {

	int getMemoryLength();

	boolean isCartridgeEnabled();

	boolean isBiosEnabled();

	void uninitializeMemory(int value);

	int[] getRAM();

	int[] getSRAM();

	int[] getVRAM();

	int getNumberOfPaletteBytes();

	int getNumberOfPaletteEntries();

	/**
	 * The palette is read and written byte by byte through one index.
	 */
	int getPaletteByte(int index);

	void setPaletteByte(int index, int value);

	String getPaletteName(int index);

	void setAddress(int adr, int bank);

	int getPrevPC();

	int getPC();

	int getSP();

	int getReturnAddress();

	int getVirtualAddress();

	int getROMsize();

	int getByte(int ad);

	void setByte(int ad, int value);

	String getMemoryName(int ad);

	void setMemoryAt(int ad, int[] values);

	String[] getRegisterNames();

	int indexOfPC();

	/**
	 * Registers are read here and written with setRegValue, both through the same index.
	 */
	int getRegisterValue(int index);

	int getVRAMaddress();

	/**
	 * The additional-register methods, with setAdditionalRegValue, also take a register index.
	 */
	boolean isAdditionalRegister(int index);

	String getAdditionalRegisterName(int index);

	int getAdditionalRegisterValue(int index);

	int getAdditionalRegisterSize(int index);

	boolean hasSRAM();

	boolean isROMaddress(int ad);

	boolean isROMaddress(int ad, boolean lowMemory);

	boolean isRAMaddress(int ad);

	boolean isSRAMaddress(int ad);

	boolean isVRAMaddress(int ad);

	/**
	 * Three overloads take the address alone, with a bank, or with a bank and the lowMemory flag;
	 * isROMaddress likewise has one overload with lowMemory and one without.
	 */
	int mapAddress(int ad);

	int mapAddress(int ad, int bank);

	int mapAddress(int ad, int bank, boolean lowMemory);

	void setRegValue(int index, int value);

	void setAdditionalRegValue(int index, int value);

	String getAdditionalRegisterDescription(int index);

	String[] getFlagNames();

	boolean isFlagSet(int index);

	void setFlagSet(int index, boolean value);

	int getNumberOfPorts();

	int getPortExtension();

	int getRAMlength();

	int getStackStart();

	int getStackLength();

	int getRAMvalue(int ad);

	int getBank0();

	int getBank1();

	int getBank2();

	boolean isSRAMenabled();

	int getSRAMbank();

	int getScanline();

	boolean isHalted();

	boolean isVBlank();

	boolean isInterruptsEnabled();

	boolean isInterruptAddress(int ad);

	boolean isConditionMet(int index);

	boolean canStepOver();

	RamRomMap getRamRomMap();

	int[] getErrorCodes();

	int getNumberOfAdditionalMemoryLocations();

	String getAdditionalMemoryLocationName(int index);

	String getAdditionalMemoryLocationAt(int index);

	boolean isAdditionalMemoryLocationMemoryMapped(String name);

	/**
	 * There is one formatter per address space, each taking an address in its own space, as its
	 * parameter name shows.
	 */
	String cpuAddressToString(int cpuAddress);

	String virtualAddressToString(int virtualAddress);

	String romAddressToString(int romAddress);

	String ramAddressToString(int ramAddress);

	String vramAddressToString(int vramAddress);

	String sramAddressToString(int sramAddress);

	String palAddressToString(int palAddress);

	/**
	 * There is one initialization check per address space; palettes are checked by position.
	 */
	boolean isRamInitialized(int ramAddress);

	boolean isVramInitialized(int vramAddress);

	boolean isSramInitialized(int sramAddress);

	boolean isCpuMemoryInitialized(int cpuAddress);

	boolean isPaletteInitialized(int position);

	EventModel createEventModel();

	void addDebugEvent(DebugEvent debugEvent, String message);

	/**
	 * The debugger passed in has this same interface type.
	 */
	void setDebugger(DebuggableSystem debugger);

	/**
	 * Listeners are added and removed in pairs, for system events and for port output.
	 */
	void addSystemEventListener(SystemEventListener listener);

	void removeSystemEventListener(SystemEventListener listener);

	void addPortListener(OutputListener listener);

	void removePortListener(OutputListener listener);

}
