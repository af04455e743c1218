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

	/** Number of bytes the line produces. */
	private final int size;

	/** The first bytes of the line's output, as far as known. */
	private final int[] bytes;

	/**
	 * Creates a line that produces no bytes, such as a comment or a directive.
	 *
	 * @param text
	 * 			source text
	 */
	public RGBDSSourceLine(CharSequence text) {
		this(0, -1, null, text, null);
	}

	/**
	 * Creates a line that produces no bytes, read from a file.
	 *
	 * @param lineNumber
	 * 			line number
	 * @param file
	 * 			file, or {@code null}
	 * @param text
	 * 			source text
	 */
	public RGBDSSourceLine(int lineNumber, File file, CharSequence text) {
		this(0, lineNumber, file, text, null);
	}

	/**
	 * Creates a line of the specified size whose bytes are not known.
	 *
	 * @param size
	 * 			number of bytes, or -1 for a line that is not code (size 0)
	 * @param lineNumber
	 * 			line number
	 * @param file
	 * 			file, or {@code null}
	 * @param text
	 * 			source text
	 */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text) {
		this(size, lineNumber, file, text, null);
	}

	/**
	 * Creates a line holding an assembled instruction.
	 *
	 * @param lineNumber
	 * 			line number
	 * @param file
	 * 			file, or {@code null}
	 * @param text
	 * 			source text
	 * @param instruction
	 * 			the assembled instruction
	 */
	public RGBDSSourceLine(int lineNumber, File file, CharSequence text, Z80Instruction instruction) {
		this(instruction.getSize(), lineNumber, file, text, instruction.getBytes());
	}

	/**
	 * Creates a line of the specified size and known first bytes.
	 *
	 * @param size
	 * 			number of bytes
	 * @param lineNumber
	 * 			line number
	 * @param file
	 * 			file, or {@code null}
	 * @param text
	 * 			source text
	 * @param bytes
	 * 			known first bytes, or {@code null}
	 */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence text, int[] bytes) {
		super(lineNumber, file, text);
		this.size = Math.max(0, size);
		this.bytes = bytes != null ? bytes : NO_BYTES;
	}

	/**
	 * Returns a line with the same text standing for this line repeated; its known bytes are
	 * those of the first copy.
	 *
	 * @param count
	 * 			number of repetitions
	 * @return the repeated line
	 */
	public RGBDSSourceLine repeatLine(int count) {
		return new RGBDSSourceLine(size * count, getLineNumber(), getFile(), toString(), bytes);
	}

	public int getSize() {
		return size;
	}

	public int[] getBytes() {
		return bytes;
	}
}
