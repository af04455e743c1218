/*
 * Holds a macro's name and collects its body lines in the order addLine is called; getLines
 * returns the live list, not a copy.
 */
package assembler;

import java.util.ArrayList;
import java.util.List;

/**
 * A macro definition: its name and body lines.
 */
public class Macro {

	private final CharSequence name;

	private final List<Z80SourceLine> lines = new ArrayList<>();

	public Macro(CharSequence name, CharSequence[] parameters) {
		this.name = name;
	}

	public CharSequence getName() {
		return name;
	}

	public void addLine(Z80SourceLine line) {
		lines.add(line);
	}

	public List<Z80SourceLine> getLines() {
		return lines;
	}
}
