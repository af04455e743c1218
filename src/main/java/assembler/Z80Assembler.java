package assembler;

import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles single instructions of the Game Boy CPU (SM83) in RGBDS syntax. Memory operands are
 * written {@code [...]} or, Z80 style, as an operand wholly in parentheses. A value that uses an
 * unknown symbol gives -1 for its bytes. A relative jump needs the current address as the symbol
 * {@code @}.
 */
public class Z80Assembler {

	/** Names of the 8-bit registers in their encoding order; 6 stands for [hl]. */
	private static final String[] REGISTERS = { "b", "c", "d", "e", "h", "l", "[hl]", "a" };

	/** Register pairs of ld, inc, dec and add. */
	private static final String[] PAIRS = { "bc", "de", "hl", "sp" };

	/** Memory operands of ld with a in their encoding order, then the aliases of [hl+] and [hl-]. */
	private static final String[] INDIRECT = { "[bc]", "[de]", "[hl+]", "[hl-]", "[hli]", "[hld]" };

	/** Register pairs of push and pop. */
	private static final String[] STACK_PAIRS = { "bc", "de", "hl", "af" };

	/** Condition codes. */
	private static final String[] CONDITIONS = { "nz", "z", "nc", "c" };

	/** Arithmetic and logic mnemonics in their encoding order. */
	private static final String[] ALU = { "add", "adc", "sub", "sbc", "and", "xor", "or", "cp" };

	/** CB-prefixed rotate and shift mnemonics in their encoding order. */
	private static final String[] ROTATIONS = { "rlc", "rrc", "rl", "rr", "sla", "sra", "swap",
			"srl" };

	/** Names that are registers and not values. */
	private static final String[] REGISTER_NAMES = { "a", "b", "c", "d", "e", "h", "l", "af", "bc",
			"de", "hl", "sp" };

	/** Evaluator of operand values. */
	private final ExpressionEvaluator expressionEvaluator;

	public Z80Assembler(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	/**
	 * Assembles one instruction, given without label or comment.
	 */
	public Z80Instruction assemble(String code) throws ParseException {
		// The mnemonic ends at the first character at or below space; the rest is operands.
		String line = code.trim();
		int end = 0;
		while (end < line.length() && line.charAt(end) > ' ')
			end++;
		String mnemonic = line.substring(0, end).toLowerCase();
		String[] ops = splitOperands(line.substring(end));
		String[] norm = new String[ops.length];
		for (int i = 0; i < ops.length; i++)
			norm[i] = normalize(ops[i]);

		// Mnemonics, registers and conditions match in any case; values are read from the original
		// operands, so the case of symbols is kept.
		switch (mnemonic) {
		case "nop":
			return noOperands(ops, 0x00);
		case "stop":
			return noOperands(ops, 0x10, 0x00);
		case "halt":
			return noOperands(ops, 0x76);
		case "di":
			return noOperands(ops, 0xF3);
		case "ei":
			return noOperands(ops, 0xFB);
		case "daa":
			return noOperands(ops, 0x27);
		case "cpl":
			return noOperands(ops, 0x2F);
		case "scf":
			return noOperands(ops, 0x37);
		case "ccf":
			return noOperands(ops, 0x3F);
		case "rlca":
			return noOperands(ops, 0x07);
		case "rrca":
			return noOperands(ops, 0x0F);
		case "rla":
			return noOperands(ops, 0x17);
		case "rra":
			return noOperands(ops, 0x1F);
		case "reti":
			return noOperands(ops, 0xD9);
		case "ret":
			if (ops.length == 0)
				return new Z80Instruction(0xC9);
			if (ops.length == 1 && indexOf(CONDITIONS, norm[0]) >= 0)
				return new Z80Instruction(0xC0 | indexOf(CONDITIONS, norm[0]) << 3);
			break;
		case "ld":
			if (ops.length == 2)
				return assembleLoad(ops, norm);
			break;
		case "ldi":
		case "ldd":
			if (ops.length == 2) {
				int opcode = mnemonic.equals("ldi") ? 0x22 : 0x32;
				// ldi [hl],a = 0x22 and ldd [hl],a = 0x32; the loads into a add 0x08.
				if (norm[0].equals("[hl]") && norm[1].equals("a"))
					return new Z80Instruction(opcode);
				if (norm[0].equals("a") && norm[1].equals("[hl]"))
					return new Z80Instruction(opcode | 0x08);
			}
			break;
		case "ldh":
			if (ops.length == 2) {
				// [c] is tested before the general memory form, which would reject c as a
				// register.
				if (norm[0].equals("a") && isHighC(norm[1]))
					return new Z80Instruction(0xF2);
				if (isHighC(norm[0]) && norm[1].equals("a"))
					return new Z80Instruction(0xE2);
				// Only the low byte is encoded: ldh a,[$FF80] gives F0 80.
				if (norm[0].equals("a") && memory(ops[1]) != null)
					return new Z80Instruction(0xF0, byteOf(value(memory(ops[1]))));
				if (memory(ops[0]) != null && norm[1].equals("a"))
					return new Z80Instruction(0xE0, byteOf(value(memory(ops[0]))));
			}
			break;
		case "ldhl":
			if (ops.length == 2 && norm[0].equals("sp"))
				return new Z80Instruction(0xF8, byteOf(value(ops[1])));
			break;
		case "push":
		case "pop":
			if (ops.length == 1 && indexOf(STACK_PAIRS, norm[0]) >= 0)
				return new Z80Instruction((mnemonic.equals("push") ? 0xC5 : 0xC1)
						| indexOf(STACK_PAIRS, norm[0]) << 4);
			break;
		case "inc":
		case "dec":
			if (ops.length == 1) {
				int dec = mnemonic.equals("dec") ? 1 : 0;
				// The 8-bit form comes first: dec a = 0x04 | 1 | 7 << 3 = 0x3D.
				if (indexOf(REGISTERS, norm[0]) >= 0)
					return new Z80Instruction(0x04 | dec | indexOf(REGISTERS, norm[0]) << 3);
				if (indexOf(PAIRS, norm[0]) >= 0)
					return new Z80Instruction(0x03 | dec << 3 | indexOf(PAIRS, norm[0]) << 4);
			}
			break;
		case "jp":
			// Must come before jump(), which would reject hl as a value.
			if (ops.length == 1 && (norm[0].equals("hl") || norm[0].equals("[hl]")))
				return new Z80Instruction(0xE9);
			return jump(ops, norm, 0xC3, 0xC2);
		case "call":
			return jump(ops, norm, 0xCD, 0xC4);
		case "jr":
			// With two operands, c is the carry condition, not the register.
			if (ops.length == 1 || ops.length == 2 && indexOf(CONDITIONS, norm[0]) >= 0) {
				int opcode = ops.length == 1 ? 0x18 : 0x20 | indexOf(CONDITIONS, norm[0]) << 3;
				Integer target = value(ops[ops.length - 1]);
				Integer address = value("@");
				// The offset counts from the address after the two-byte instruction: @ = $100 and
				// target $FE give $FC.
				return new Z80Instruction(opcode, target == null || address == null ? -1
						: (target - address - 2) & 0xFF);
			}
			break;
		case "rst":
			if (ops.length == 1) {
				Integer vector = value(ops[0]);
				if (vector == null)
					return new Z80Instruction(-1);
				// Only multiples of 8 up to $38 pass: rst $28 = 0xC7 | 0x28 = 0xEF.
				if ((vector & ~0x38) == 0)
					return new Z80Instruction(0xC7 | vector);
			}
			break;
		case "bit":
		case "res":
		case "set":
			if (ops.length == 2 && indexOf(REGISTERS, norm[1]) >= 0) {
				int base = mnemonic.equals("bit") ? 0x40 : mnemonic.equals("res") ? 0x80 : 0xC0;
				Integer bit = value(ops[0]);
				// Bit numbers are 0 to 7; an unknown one leaves the second byte -1.
				if (bit != null && (bit & ~7) != 0)
					throw new ParseException("Bit number out of range: " + code);
				return new Z80Instruction(0xCB, bit == null ? -1
						: base | bit << 3 | indexOf(REGISTERS, norm[1]));
			}
			break;
		default:
			// A known mnemonic with unmatched operands falls through to Invalid operands; only
			// other names are unknown.
			int alu = indexOf(ALU, mnemonic);
			int rotation = indexOf(ROTATIONS, mnemonic);
			if (alu >= 0) {
				if (alu == 0 && ops.length == 2 && norm[0].equals("hl")
						&& indexOf(PAIRS, norm[1]) >= 0)
					return new Z80Instruction(0x09 | indexOf(PAIRS, norm[1]) << 4);
				// add sp,e takes a signed byte: add sp,-2 gives E8 FE.
				if (alu == 0 && ops.length == 2 && norm[0].equals("sp"))
					return new Z80Instruction(0xE8, byteOf(value(ops[1])));
				// Accepts both cp b and cp a,b; the source is always the last operand.
				if (ops.length == 1 || ops.length == 2 && norm[0].equals("a")) {
					int source = ops.length - 1;
					if (indexOf(REGISTERS, norm[source]) >= 0)
						return new Z80Instruction(0x80 | alu << 3 | indexOf(REGISTERS, norm[source]));
					return new Z80Instruction(0xC6 | alu << 3, byteOf(value(ops[source])));
				}
			} else if (rotation >= 0 && ops.length == 1 && indexOf(REGISTERS, norm[0]) >= 0)
				return new Z80Instruction(0xCB, rotation << 3 | indexOf(REGISTERS, norm[0]));
			else if (rotation < 0)
				throw new ParseException("Unknown instruction: " + code);
		}

		throw new ParseException("Invalid operands: " + code);
	}

	/**
	 * Assembles the forms of {@code ld}.
	 */
	private Z80Instruction assembleLoad(String[] ops, String[] norm) throws ParseException {
		int destination = indexOf(REGISTERS, norm[0]);
		int source = indexOf(REGISTERS, norm[1]);

		// [hl],[hl] is excluded because its encoding, 0x76, is halt.
		if (destination >= 0 && source >= 0 && !(destination == 6 && source == 6))
			return new Z80Instruction(0x40 | destination << 3 | source);

		// ld a,[x] and ld [x],a: the store's opcodes are the load's less 8 or 16.
		for (int store = 0; store < 2; store++) {
			// store 0 handles ld a,x and store 1 handles ld x,a.
			if (!norm[store].equals("a"))
				continue;
			int other = 1 - store;
			int pair = indexOf(INDIRECT, norm[other]);
			// [hli] and [hld] (indexes 4 and 5) share the encodings of [hl+] and [hl-]: ld a,[hli]
			// = 0x2A.
			if (pair >= 0)
				return new Z80Instruction(0x0A - store * 8 | (pair < 4 ? pair : pair - 2) << 4);
			// Tested before the memory form, which would reject c as a register: ld a,[c] = F2, ld
			// [c],a = E2.
			if (isHighC(norm[other]))
				return new Z80Instruction(0xF2 - store * 16);
			// ld a,[$C000] gives FA 00 C0; ld [$C000],a gives EA 00 C0.
			if (memory(ops[other]) != null)
				return address(0xFA - store * 16, value(memory(ops[other])));
		}

		if (memory(ops[0]) != null && norm[1].equals("sp"))
			return address(0x08, value(memory(ops[0])));

		// Checked before ld rr,nn, where hl would be rejected as a value.
		if (norm[0].equals("sp") && norm[1].equals("hl"))
			return new Z80Instruction(0xF9);

		if (norm[0].equals("hl") && (norm[1].startsWith("sp+") || norm[1].startsWith("sp-"))) {
			// Drops only the sp and keeps the sign: sp-2 evaluates -2 and gives F8 FE.
			String offset = ops[1].trim().substring(2);
			return new Z80Instruction(0xF8, byteOf(value(offset)));
		}

		if (indexOf(PAIRS, norm[0]) >= 0)
			return address(0x01 | indexOf(PAIRS, norm[0]) << 4, value(ops[1]));

		if (destination >= 0)
			return new Z80Instruction(0x06 | destination << 3, byteOf(value(ops[1])));

		throw new ParseException("Invalid operands: ld " + ops[0] + "," + ops[1]);
	}

	/**
	 * Assembles {@code jp} and {@code call} to an address, with or without condition.
	 */
	private Z80Instruction jump(String[] ops, String[] norm, int opcode, int conditionalOpcode)
			throws ParseException {

		if (ops.length == 1)
			return address(opcode, value(ops[0]));
		if (ops.length == 2 && indexOf(CONDITIONS, norm[0]) >= 0)
			return address(conditionalOpcode | indexOf(CONDITIONS, norm[0]) << 3, value(ops[1]));
		throw new ParseException("Invalid operands: " + String.join(",", ops));
	}

	/**
	 * Returns an instruction without operands, or throws if operands were given.
	 */
	private static Z80Instruction noOperands(String[] ops, int... bytes) throws ParseException {
		if (ops.length != 0)
			throw new ParseException("Unexpected operands: " + String.join(",", ops));
		return new Z80Instruction(bytes);
	}

	/**
	 * Returns an instruction of an opcode and a 16-bit little-endian value.
	 */
	private static Z80Instruction address(int opcode, Integer value) {
		// Both bytes are -1 for an unknown value, so the size stays 3.
		if (value == null)
			return new Z80Instruction(opcode, -1, -1);
		// Little-endian: $1234 gives 34 12.
		return new Z80Instruction(opcode, value & 0xFF, value >> 8 & 0xFF);
	}

	/**
	 * Returns the low byte of a value, or -1 for an unknown value.
	 */
	private static int byteOf(Integer value) {
		return value == null ? -1 : value & 0xFF;
	}

	/**
	 * Evaluates an operand value.
	 *
	 * @return the value, or {@code null} if it uses an unknown symbol
	 * @throws ParseException
	 * 			if the operand is a register, a memory operand or not an expression
	 */
	private Integer value(String operand) throws ParseException {
		// Registers and memory operands are rejected first, so b is never looked up as a symbol.
		if (indexOf(REGISTER_NAMES, normalize(operand)) >= 0 || memory(operand) != null)
			throw new ParseException("A value is expected: " + operand);
		try {
			return expressionEvaluator.evaluate(operand);
		} catch (UnknownIdentifierException e) {
			// An unknown symbol is not an error here; its bytes become -1.
			return null;
		} catch (RuntimeException e) {
			// Syntax errors, division by zero and numbers too long to read become ParseException.
			throw new ParseException(e.getMessage());
		}
	}

	/**
	 * Returns the expression inside a memory operand, or {@code null} if the operand is not
	 * one.
	 */
	private static String memory(String operand) {
		String normalized = normalize(operand);
		if (!normalized.startsWith("[") || !normalized.endsWith("]"))
			return null;
		// The inner text comes from the original operand, keeping the case of symbols: (Label)
		// gives Label.
		String trimmed = operand.trim();
		return trimmed.substring(1, trimmed.length() - 1);
	}

	/**
	 * Returns whether the normalized operand is the I/O port addressed by register C.
	 */
	private static boolean isHighC(String normalized) {
		return normalized.equals("[c]") || normalized.equals("[$ff00+c]");
	}

	/**
	 * Returns the operand in lower case and without blanks, with an operand wholly in parentheses
	 * written in brackets.
	 */
	private static String normalize(String operand) {
		String normalized = operand.replaceAll("\\s", "").toLowerCase();
		if (normalized.startsWith("[") && normalized.endsWith("]"))
			return normalized;
		// Only an operand wholly in parentheses is memory: (x)+(y) stays a value, as its first )
		// closes depth 0 before the end.
		if (!normalized.startsWith("("))
			return normalized;

		int depth = 0;
		for (int i = 0; i < normalized.length(); i++) {
			char ch = normalized.charAt(i);
			if (ch == '(')
				depth++;
			else if (ch == ')' && --depth == 0 && i != normalized.length() - 1)
				return normalized;
		}
		return depth == 0 ? "[" + normalized.substring(1, normalized.length() - 1) + "]"
				: normalized;
	}

	/**
	 * Splits the operands at the commas outside brackets, parentheses and quotes.
	 */
	private static String[] splitOperands(String code) {
		List<String> ops = new ArrayList<>();
		// No operands give an empty array; a trailing comma gives a final empty operand.
		if (code.trim().isEmpty())
			return new String[0];

		int depth = 0;
		int start = 0;
		char quote = 0;
		for (int i = 0; i < code.length(); i++) {
			char ch = code.charAt(i);
			if (quote != 0) {
				// A backslash inside quotes skips the next character, so '\'' does not end the
				// quote.
				if (ch == '\\')
					i++;
				else if (ch == quote)
					quote = 0;
			} else if (ch == '\'' || ch == '"')
				quote = ch;
			else if (ch == '(' || ch == '[')
				depth++;
			else if (ch == ')' || ch == ']')
				depth--;
			else if (ch == ',' && depth == 0) {
				ops.add(code.substring(start, i).trim());
				start = i + 1;
			}
		}
		ops.add(code.substring(start).trim());
		return ops.toArray(new String[ops.size()]);
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name))
				return i;
		}
		return -1;
	}
}
