package assembler;

import java.io.File;

/**
 * A line of assembler source code. {@link #toString()} returns the exact source text.
 */
public class Z80SourceLine {

	/** Zero-based line number in its file, or -1 if the line was generated. */
	private final int lineNumber;

	/** File the line was read from, or {@code null}. */
	private final File file;

	/** Source text. */
	private final CharSequence text;

	/**
	 * lineNumber is zero-based, or -1 for a generated line; file may be null.
	 */
	public Z80SourceLine(int lineNumber, File file, CharSequence text) {
		this.lineNumber = lineNumber;
		this.file = file;
		this.text = text;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		// Returns the text exactly, so the line can be written back unchanged.
		return text.toString();
	}
}
