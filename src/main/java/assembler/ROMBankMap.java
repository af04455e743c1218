package assembler;

/**
 * The layout of the ROM banks a parse result's sections are placed in.
 */
public interface ROMBankMap {
}
