package events;

/**
 * One recorded event: its type ID, where it happened on screen, the PC at that time, the old and
 * new value and the position (details data) it concerns.
 */
public class Event {
	private int type;
	private int dot;
	private int scanline;
	private int pc;
	private int oldValue;
	private int newValue;
	private int detailsData;
	private String details;

	/**
	 * Overwrites every field, so one Event can be reused for each record.
	 */
	public void set(int type, int dot, int scanline, int pc, int oldValue, int newValue, int detailsData, String details) {
		this.type = type;
		this.dot = dot;
		this.scanline = scanline;
		this.pc = pc;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.detailsData = detailsData;
		this.details = details;
	}

	public int getType() {
		return type;
	}

	public int getDot() {
		return dot;
	}

	public int getScanline() {
		return scanline;
	}

	public int getPC() {
		return pc;
	}

	public int getOldValue() {
		return oldValue;
	}

	public int getNewValue() {
		return newValue;
	}

	public int getDetailsData() {
		return detailsData;
	}

	public String getDetails() {
		return details;
	}
}
