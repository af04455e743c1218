package disassembler.dialects;

/**
 * The syntax family of an assembler, as reported by a parse result.
 */
public interface AssemblerDialect {
}
