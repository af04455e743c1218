package assembler.rgbds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import assembler.Section;
import assembler.Z80Assembler;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RGBDSParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Map<String, Integer> symbols = new HashMap<>();

	private final ExpressionEvaluator evaluator = new ExpressionEvaluator(symbols);

	private RGBDSParser.ParseResult parse(String code) throws IOException {
		return RGBDSParser.readLines(code, 8, new Z80Assembler(evaluator), evaluator);
	}

	/** Returns "text: bytes" for each line producing bytes; ?? marks an unknown byte. */
	private static List<String> code(RGBDSParser.ParseResult result) {
		List<String> code = new ArrayList<>();
		for (Z80SourceLine line : result.getLines()) {
			RGBDSSourceLine l = (RGBDSSourceLine) line;
			if (l.getSize() == 0)
				continue;
			StringBuilder sb = new StringBuilder(l.toString().trim()).append(":");
			for (int b : l.getBytes())
				sb.append(b < 0 ? " ??" : String.format(" %02X", b));
			if (l.getBytes().length < l.getSize())
				sb.append(" +").append(l.getSize() - l.getBytes().length);
			code.add(sb.toString());
		}
		return code;
	}

	private static String lines(String... lines) {
		return String.join("\n", lines) + "\n";
	}

	@Test
	public void parsesSectionsLabelsInstructionsAndData() throws IOException {
		symbols.put("@", 0x150);
		symbols.put("Start", 0x150);
		RGBDSParser.ParseResult result = parse(lines(
				"SECTION \"Header\", ROM0[$0100]",
				"\tnop",
				"\tjp Start",
				"SECTION \"Main\", ROMX",
				"Start:",
				"\tld sp, $FFFE",
				".loop: ld a, [hl+]",
				"\tjr nz, Start",
				"\tld a, (2+3)*2",
				"\tdb $12, \"\\n\", 'A'",
				"\tdw $1234, 5",
				"\tds 2, 7"));

		assertEquals(0, result.getExceptions().size());
		assertEquals(List.of("nop: 00", "jp Start: C3 50 01", "ld sp, $FFFE: 31 FE FF",
				".loop: ld a, [hl+]: 2A", "jr nz, Start: 20 FE", "ld a, (2+3)*2: 3E 0A",
				"db $12, \"\\n\", 'A': 12 0A 41",
				"dw $1234, 5: 34 12 05 00", "ds 2, 7: 07 07"), code(result));

		List<Section> sections = result.getSections();
		assertEquals(2, sections.size());
		assertEquals("Header", sections.get(0).getName().toString());
		assertEquals(0x100, sections.get(0).getOrg());
		assertEquals(4, sections.get(0).getSize());
		assertEquals("Main", sections.get(1).getName().toString());
		assertEquals(17, sections.get(1).getSize());
		assertEquals(result.getLines().size(), sections.get(1).getEnd());
	}

	@Test
	public void expandsMacrosAndRepeats() throws IOException {
		RGBDSParser.ParseResult result = parse(lines(
				"MACRO pair",
				"\tdb \\1, \\2, _NARG, \\@",
				"ENDM",
				"SECTION \"S\", ROM0",
				"\tpair 4, 5",
				"\tpair 6, 7",
				"\tREPT 2",
				"\tinc a",
				"\tdec b",
				"\tENDR",
				"\tREPT 3",
				"\tnop",
				"\tENDR",
				"FOR V, 1, 7, 3",
				"\tdb V",
				"ENDR",
				"REPT 2",
				"\tdb \\@ * 2",
				"ENDR"));

		assertEquals(List.of("db 4, 5, 2, 0: 04 05 02 00", "db 6, 7, 2, 1: 06 07 02 01",
				"inc a: 3C", "dec b: 05", "inc a: 3C", "dec b: 05",
				"nop: 00", "nop: 00", "nop: 00",
				"db V: 01", "db V: 04", "db 0 * 2: 00", "db 1 * 2: 02"), code(result));

		// A single repeated line over 1000 times becomes one line of the whole size.
		result = parse(lines("SECTION \"S\", ROM0", "REPT 1500", "\tld a, 1", "ENDR"));
		assertEquals(List.of("ld a, 1: 3E 01 +2998"), code(result));
		assertEquals(3000, result.getSections().get(0).getSize());

		// A block of unknown count is read once; a name starting with REPT starts no block.
		result = parse(lines("SECTION \"S\", ROM0", "REPT Count", "\tnop", "\tinc a", "ENDR",
				"REPT 2", "REPTS EQU 3", "\tdb REPTS", "ENDR"));
		assertEquals(List.of("nop: 00", "inc a: 3C", "db REPTS: 03", "db REPTS: 03"), code(result));
	}

	@Test
	public void followsConditionals() throws IOException {
		RGBDSParser.ParseResult result = parse(lines(
				"N EQU 2",
				"SECTION \"S\", ROM0",
				"IF N == 1",
				"\tdb 1",
				"ELIF N == 0",
				"\tdb 2",
				"ELSE",
				"\tdb 3",
				"ENDC",
				"IF 0",
				"\tdb 4",
				"elif N == 2",
				"\tdb 5",
				"ENDC",
				"IF 0",
				"IF 1",
				"\tdb 6",
				"ENDC",
				"ENDC",
				"IF DEF(N)",
				"\tdb 7",
				"ENDC",
				"IF 1",
				"\tdb 9",
				"ELIF 1",
				"\tdb 10",
				"ELIF 1",
				"\tdb 11",
				"ELSE",
				"\tdb 12",
				"ENDC",
				"\tdb 8"));

		assertEquals(List.of("db 3: 03", "db 5: 05", "db 7: 07", "db 9: 09", "db 8: 08"),
				code(result));
	}

	@Test
	public void restoresPushedSections() throws IOException {
		RGBDSParser.ParseResult result = parse(lines(
				"PUSHS",
				"SECTION \"Outer\", ROM0",
				"\tnop",
				"PUSHS",
				"SECTION \"Inner\", ROM0",
				"\tdb 1, 2, 3",
				"POPS",
				"\tnop",
				"POPS"));

		assertEquals(0, result.getExceptions().size());
		List<Section> sections = result.getSections();
		assertEquals(2, sections.size());
		assertEquals("Inner", sections.get(0).getName().toString());
		assertEquals(3, sections.get(0).getSize());
		assertEquals("Outer", sections.get(1).getName().toString());
		assertEquals(2, sections.get(1).getSize());
	}

	@Test
	public void definesSymbolsAndCounters() throws IOException {
		RGBDSParser.ParseResult result = parse(lines(
				"DB_SIZE EQU 3",
				"TEXT EQUS \"ld a, 9\"",
				"x = 5",
				"x SET x * 2",
				"redef x = x + 1",
				"DEF y EQU $10",
				"\tRSSET 4",
				"A_B RB 2",
				"C_D RW 3",
				"E_F RB 1",
				"SECTION \"S\", ROM0",
				"\tdb DB_SIZE, x, y",
				"\tTEXT",
				"\tdb A_B, C_D, E_F",
				"\tds DB_SIZE",
				"\tRSRESET",
				"G_H RL 1",
				"I_J RB 1",
				"\tdb G_H, I_J",
				// Names starting with a directive's keyword.
				"SECTION_N EQU 1",
				"MACRO_N EQU 2",
				"DEFAULT_N = 3",
				"WARNING EQU 4",
				"INCLUDED EQU 5",
				"\tdb SECTION_N, MACRO_N, DEFAULT_N, WARNING, INCLUDED"));

		assertEquals(List.of("db DB_SIZE, x, y: 03 0B 10", "TEXT: 3E 09", "db A_B, C_D, E_F: 04 06 0C",
				"ds DB_SIZE: +3", "db G_H, I_J: 00 04",
				"db SECTION_N, MACRO_N, DEFAULT_N, WARNING, INCLUDED: 01 02 03 04 05"), code(result));
		assertEquals(3 + 2 + 3 + 3 + 2 + 5, result.getSections().get(0).getSize());
	}

	@Test
	public void keepsSizesOfUnknownSymbolsAndReportsErrors() throws IOException {
		RGBDSParser.ParseResult result = parse(lines(
				"SECTION \"S\", ROM0",
				"\tjp nz, Missing",
				"\tld a, Missing + 1",
				"\tdw Missing, 2",
				"\tdjnz Missing",
				"\tld a, sp"));

		assertEquals(List.of("jp nz, Missing: C2 ?? ??", "ld a, Missing + 1: 3E ??",
				"dw Missing, 2: ?? ?? 02 00"), code(result));
		assertEquals(2, result.getExceptions().size());
		assertEquals(9, result.getSections().get(0).getSize());
	}

	@Test
	public void readsIncludesAndBinaries() throws IOException {
		File code = folder.newFolder("project", "asm");
		File include = folder.newFolder("project", "include");
		File project = code.getParentFile();
		write(new File(include, "first.inc"), "\tdb 1\n\tINCLUDE \"second.inc\"\n");
		write(new File(include, "second.inc"), "\tdb 2\n");
		// A file of the same name next to the include folder must not be taken.
		write(new File(project, "second.inc"), "\tdb 99\n");
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i + 1);
		Files.write(new File(code, "data.bin").toPath(), data);
		File main = new File(code, "main.asm");
		write(main, lines(
				"SECTION \"S\", ROM0",
				"\tINCLUDE \"first.inc\"",
				"\tINCBIN \"data.bin\"",
				"\tINCBIN \"data.bin\", 38",
				"\tINCBIN \"data.bin\", 2, 3",
				"\tINCLUDE \"second.inc\""));

		RGBDSParser.ParseResult result = RGBDSParser.readLines(main,
				new Z80Assembler(evaluator), evaluator);

		assertEquals(List.of("db 1: 01", "db 2: 02", "INCBIN \"data.bin\": 01 02 03 04 +36",
				"INCBIN \"data.bin\", 38: 27 28", "INCBIN \"data.bin\", 2, 3: 03 04 05",
				"db 2: 02"), code(result));
		assertEquals(1 + 1 + 40 + 2 + 3 + 1, result.getSections().get(0).getSize());
	}

	@Test
	public void scansProjectFolderPastUnreadableFolders() throws IOException {
		File src = folder.newFolder("game", "src");
		File locked = folder.newFolder("game", "locked");
		File project = src.getParentFile();
		write(new File(src, "main.asm"), "SECTION \"Main\", ROM0\n\tnop\n");
		write(new File(project, "other.asm"), "SECTION \"Other\", ROM0\n\tdb 1, 2\n");
		// Unlistable for a user other than root: listFiles gives null for it.
		locked.setReadable(false);
		try {
			RGBDSParser.ParseResult result = RGBDSParser.readLines(new File(src, "main.asm"),
					new Z80Assembler(evaluator), evaluator);

			assertEquals(List.of("nop: 00", "db 1, 2: 01 02"), code(result));
			assertEquals(2, result.getSections().size());
			assertFalse(result.getExceptions().stream().anyMatch(e -> e instanceof NullPointerException));
		} finally {
			locked.setReadable(true);
		}
	}

	@Test
	public void readsRootFileGivenByBareName() throws IOException {
		RGBDSParser.ParseResult result = RGBDSParser.readLines(new StringReader(lines(
				"SECTION \"S\", ROM0", "\tnop")), new File("main.asm"), 8,
				new Z80Assembler(evaluator), evaluator);

		assertEquals(List.of("nop: 00"), code(result));
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
