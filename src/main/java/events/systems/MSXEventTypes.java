/*
 * Lists the kinds of MSX event, each tagged with a group name that getGroup returns. The enum's
 * own ordinal() fulfils EventType's ordinal. The list holds 47 VDP register entries, then four
 * memory, two CPU and two debugger entries.
 */
package events.systems;

import events.EventType;

/**
 * The events an MSX reports. The VDP register writes come first, in register order, so that the
 * register number is the ordinal.
 */
public enum MSXEventTypes implements EventType {
	VDP0("VDP"),
	VDP1("VDP"),
	VDP2("VDP"),
	VDP3("VDP"),
	VDP4("VDP"),
	VDP5("VDP"),
	VDP6("VDP"),
	VDP7("VDP"),
	VDP8("VDP"),
	VDP9("VDP"),
	VDP10("VDP"),
	VDP11("VDP"),
	VDP12("VDP"),
	VDP13("VDP"),
	VDP14("VDP"),
	VDP15("VDP"),
	VDP16("VDP"),
	VDP17("VDP"),
	VDP18("VDP"),
	VDP19("VDP"),
	VDP20("VDP"),
	VDP21("VDP"),
	VDP22("VDP"),
	VDP23("VDP"),
	VDP24("VDP"),
	VDP25("VDP"),
	VDP26("VDP"),
	VDP27("VDP"),
	VDP28("VDP"),
	VDP29("VDP"),
	VDP30("VDP"),
	VDP31("VDP"),
	VDP32("VDP"),
	VDP33("VDP"),
	VDP34("VDP"),
	VDP35("VDP"),
	VDP36("VDP"),
	VDP37("VDP"),
	VDP38("VDP"),
	VDP39("VDP"),
	VDP40("VDP"),
	VDP41("VDP"),
	VDP42("VDP"),
	VDP43("VDP"),
	VDP44("VDP"),
	VDP45("VDP"),
	VDP46("VDP"),
	/**
	 * The memory entries follow the registers, so RAM's ordinal is 47, one past VDP46.
	 */
	RAM("Memory"),
	SRAM("Memory"),
	VRAM("Memory"),
	CRAM("Memory"),
	HALT("CPU"),
	IRQ("CPU"),
	BREAKPOINT("Debugger"),
	EXCEPTION("Debugger");

	private final String group;

	private MSXEventTypes(String group) {
		this.group = group;
	}

	@Override
	public String getGroup() {
		return group;
	}
}
