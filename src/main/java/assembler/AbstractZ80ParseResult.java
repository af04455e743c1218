package assembler;

import disassembler.dialects.AssemblerDialect;

import java.util.List;

/**
 * The result of parsing Z80 family assembler source code.
 */
public abstract class AbstractZ80ParseResult {

	/**
	 * All parsed lines; Section begin and end indexes point into this list.
	 */
	public abstract List<Z80SourceLine> getLines();

	/** The sections found, each with its size and the range of lines it spans. */
	public abstract List<Section> getSections();

	/** The exceptions met while parsing. */
	public abstract List<Exception> getExceptions();

	public abstract ROMBankMap getROMBankMap();

	public abstract AssemblerDialect getDialect();
}
