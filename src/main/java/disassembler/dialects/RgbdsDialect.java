package disassembler.dialects;

/**
 * The dialect of the RGBDS Game Boy assembler.
 */
public final class RgbdsDialect implements AssemblerDialect {

	/**
	 * The private constructor keeps this the only instance.
	 */
	private static final RgbdsDialect INSTANCE = new RgbdsDialect();

	private RgbdsDialect() {
	}

	public static RgbdsDialect getInstance() {
		return INSTANCE;
	}
}
