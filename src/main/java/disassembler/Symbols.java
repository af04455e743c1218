package disassembler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The symbols of a program, read from a symbol file with lines of {@code bank:address name}
 * (hexadecimal bank and address). Lines starting with ';' and section headers in brackets are
 * skipped, as are lines of any other form.
 */
public class Symbols {

	/**
	 * Group 1 is the address and group 2 the name up to whitespace or ';'; the bank is matched but
	 * dropped.
	 */
	private static final Pattern LINE = Pattern.compile("\\s*[0-9A-Fa-f]+:([0-9A-Fa-f]+)\\s+([^\\s;]+).*");

	public static class Symbol {

		private final int address;
		private final String name;

		Symbol(int address, String name) {
			this.address = address;
			this.name = name;
		}

		public int getAddress() {
			return address;
		}

		public String getName() {
			return name;
		}
	}

	private final Map<String, List<Symbol>> byName = new HashMap<String, List<Symbol>>();
	private final TreeMap<Integer, List<Symbol>> byAddress = new TreeMap<Integer, List<Symbol>>();

	/**
	 * Reads the symbol file beside the given program file: the same name with the extension
	 * replaced by ".sym". Without such a file the symbols are empty.
	 */
	public static Symbols load(File programFile) throws IOException {
		Symbols symbols = new Symbols();
		if (programFile == null) {
			return symbols;
		}
		String name = programFile.getName();
		int dot = name.lastIndexOf('.');
		// "game.gb" gives "game.sym"; a name starting with its only dot, like ".rom", keeps it
		// whole and gives ".rom.sym".
		File file = new File(programFile.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".sym");
		if (!file.isFile()) {
			return symbols;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = LINE.matcher(line);
				if (matcher.matches()) {
					// An address longer than int can hold throws NumberFormatException out of
					// load.
					symbols.add(new Symbol(Integer.parseInt(matcher.group(1), 16), matcher.group(2)));
				}
			}
		}
		return symbols;
	}

	private void add(Symbol symbol) {
		byName.computeIfAbsent(symbol.getName(), k -> new ArrayList<Symbol>()).add(symbol);
		// Keyed by the low 16 bits, so the same address in different banks shares one list.
		byAddress.computeIfAbsent(symbol.getAddress() & 0xFFFF, k -> new ArrayList<Symbol>()).add(symbol);
	}

	/**
	 * @return the symbols of that name in file order, or null when there is none
	 */
	public List<Symbol> get(String name) {
		return byName.get(name);
	}

	/**
	 * @return the symbols at that 16-bit address, empty when there is none
	 */
	public List<Symbol> getAt(int address) {
		List<Symbol> list = byAddress.get(address);
		return list != null ? list : Collections.<Symbol>emptyList();
	}

	/**
	 * @return the 16-bit addresses that have symbols, in order
	 */
	public Iterable<Integer> getAddresses() {
		return byAddress.keySet();
	}
}
