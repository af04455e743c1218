package assembler;

/**
 * A section of assembled code: where it goes and which parsed lines it spans.
 */
public class Section {

	/** How the linker may place a section. */
	public enum Mode {
		/** Placed anywhere in the given bank. */
		FREE,
		/** Placed anywhere in any bank. */
		SUPERFREE
	}

	private final CharSequence name;
	private final Mode mode;
	private final int size;
	private final int org;
	private final int bank;
	private final int begin;
	private final int end;

	/**
	 * @param begin
	 * 			index of the first line of the section
	 * @param end
	 * 			index after the last line of the section
	 */
	public Section(CharSequence name, Mode mode, int size, int org, int bank, int begin, int end) {
		this.name = name;
		this.mode = mode;
		this.size = size;
		this.org = org;
		this.bank = bank;
		this.begin = begin;
		this.end = end;
	}

	public CharSequence getName() {
		return name;
	}

	public Mode getMode() {
		return mode;
	}

	public int getSize() {
		return size;
	}

	public int getOrg() {
		return org;
	}

	public int getBank() {
		return bank;
	}

	/**
	 * begin and end form a half-open range of line indexes: begin 3 and end 7 span four lines.
	 */
	public int getBegin() {
		return begin;
	}

	/**
	 * Exclusive; an end equal to begin means the section spans no lines.
	 */
	public int getEnd() {
		return end;
	}
}
