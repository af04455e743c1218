package assembler;

/**
 * An assembled instruction: its bytes, where -1 marks a byte whose value is not known (for
 * example because the operand uses an unknown symbol).
 */
public class Z80Instruction {

	private final int[] bytes;

	/**
	 * The array is kept as given; getBytes returns that same array.
	 */
	public Z80Instruction(int... bytes) {
		this.bytes = bytes;
	}

	/**
	 * Unknown bytes marked -1 count toward the size.
	 */
	public int getSize() {
		return bytes.length;
	}

	public int[] getBytes() {
		return bytes;
	}
}
