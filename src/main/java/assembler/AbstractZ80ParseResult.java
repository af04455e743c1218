package assembler;

import disassembler.dialects.AssemblerDialect;

import java.util.List;

/**
 * The result of parsing Z80 family assembler source code.
 */
public abstract class AbstractZ80ParseResult {

	/**
	 * Returns the parsed lines.
	 *
	 * @return the parsed lines
	 */
	public abstract List<Z80SourceLine> getLines();

	/**
	 * Returns the sections found, each with its size and the range of lines it spans.
	 *
	 * @return the sections
	 */
	public abstract List<Section> getSections();

	/**
	 * Returns the exceptions met while parsing.
	 *
	 * @return the exceptions
	 */
	public abstract List<Exception> getExceptions();

	/**
	 * Returns the map of ROM banks to file offsets.
	 *
	 * @return the ROM bank map
	 */
	public abstract ROMBankMap getROMBankMap();

	/**
	 * Returns the dialect of the source code.
	 *
	 * @return the assembler dialect
	 */
	public abstract AssemblerDialect getDialect();
}
