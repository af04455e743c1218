package assembler.rgbds;

import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import java.io.File;

/**
 * A line of RGBDS source code with the number of bytes it produces and the known first bytes
 * (-1 for a byte whose value is not known).
 */
public class RGBDSSourceLine extends Z80SourceLine {

	private static final int[] NO_BYTES = new int[0];

	private final int size;

	private final int[] bytes;

	/** A line that produces no bytes, such as a comment or a directive. */
	public RGBDSSourceLine(CharSequence text) {
		// No file, line number -1 and size 0.
		this(0, -1, null, text, null);
	}

	public RGBDSSourceLine(int lineNumber, File file, CharSequence text) {
		this(0, lineNumber, file, text, null);
	}

	/** A line whose bytes are not known; a size of -1 stands for a line that is not code. */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text) {
		this(size, lineNumber, file, text, null);
	}

	public RGBDSSourceLine(int lineNumber, File file, CharSequence text, Z80Instruction instruction) {
		// The size is the byte count, including bytes of -1.
		this(instruction.getSize(), lineNumber, file, text, instruction.getBytes());
	}

	/** A line of the size with its known first bytes, which may be null. */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text, int[] bytes) {
		super(lineNumber, file, text);
		// Negative sizes, such as -1 for a line that is not code, are stored as 0.
		this.size = Math.max(0, size);
		// A null array becomes one shared empty array.
		this.bytes = bytes != null ? bytes : NO_BYTES;
	}

	/**
	 * Returns the line standing for itself repeated; its known bytes are those of the first copy.
	 */
	public RGBDSSourceLine repeatLine(int count) {
		// A 2-byte line repeated 3 times has size 6 but keeps only its 2 bytes.
		return new RGBDSSourceLine(size * count, getLineNumber(), getFile(), toString(), bytes);
	}

	public int getSize() {
		return size;
	}

	public int[] getBytes() {
		return bytes;
	}
}
