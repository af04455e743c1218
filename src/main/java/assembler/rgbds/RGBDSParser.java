package assembler.rgbds;

import assembler.AbstractZ80ParseResult;
import assembler.Macro;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.string.StringUtilities;
import util.string.SubCharSequence;

/**
 * This utility class implements a parser for RGBDS Game Boy assembler source
 * files. It does not implement the full syntax of RGBDS assembler files.
 */
public final class RGBDSParser {

	/** Name of the symbol holding the number of macro arguments. */
	private static final SubCharSequence NARGS = SubCharSequence.from("_NARG");

	/** Operator characters. */
	private static final String OPERATORS = "|&^<>+-!=%~*/";

	/** Operator characters and other characters that may be part of an operand. */
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = OPERATORS + "[]:?#.@";

	/** Maximum length for the {@code CharSequence} returned by {@link #inlineDefinitions} */
	private static final int MAX_CONCAT_LENGTH = 1000;

	/** Returned from {@link #evaluateExpression} on error. */
	private static final int EVALUATION_FAILED = Integer.MIN_VALUE >> 1;

	/**
	 * Static utility class; it is never instantiated.
	 */
	private RGBDSParser() {
	}

	/**
	 * Reads a root RGBDS source file and any files it reads recursively through
	 * {@code INCLUDE}.
	 *
	 * @param path
	 * 			root source file to read
	 * @param assembler
	 * 			the Z80 assembler capable of assembling individual lines
	 * @param expressionEvaluator
	 * 			an expression evaluator capable of evaluating definitions and
	 * 			potentially labels defined in this file
	 * @return the parsed source file
	 * @throws IOException
	 * 			I/O exception if reading failed
	 */
	public static ParseResult readLines(File path, Z80Assembler assembler,
			ExpressionEvaluator expressionEvaluator) throws IOException {

		// The root file is made absolute, since the project scan and the include search need its
		// parent folder, which a bare file name lacks.
		path = path.getAbsoluteFile();
		return readLines(path, new ParsingState(path, assembler, expressionEvaluator,
				4), 1);
	}

	/**
	 * Reads source code from a string.
	 *
	 * @param code
	 * 			code to parse
	 * @param maxBytePrefixLength
	 * 			maximum length of a byte prefix
	 * @param assembler
	 * 			the Z80 assembler capable of assembling individual lines
	 * @param expressionEvaluator
	 * 			an expression evaluator capable of evaluating definitions and
	 * 			potentially labels defined in this file
	 * @return the parsed sequence of lines
	 *
	 * @throws IOException
	 * 			never thrown
	 */
	public static ParseResult readLines(String code, int maxBytePrefixLength,
			Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {

		return readLines(new StringReader(code), null, maxBytePrefixLength,
				assembler, expressionEvaluator);
	}

	/**
	 * Reads the contents of the specified {@code Reader} as RGBDS source code.
	 *
	 * @param r
	 * 			reader of the code to parse
	 * @param file
	 * 			file from which the code was loaded, if available;
	 * 			this is used when reporting errors.
	 * @param maxBytePrefixLength
	 * 			maximum length of a byte prefix
	 * @param assembler
	 * 			the Z80 assembler capable of assembling individual lines
	 * @param expressionEvaluator
	 * 			an expression evaluator capable of evaluating definitions and
	 * 			potentially labels defined in this file
	 * @return the parsed sequence of lines
	 *
	 * @throws IOException
	 * 			rarely thrown (unless the reader encounters one)
	 */
	public static ParseResult readLines(Reader r, File file, int maxBytePrefixLength,
			Z80Assembler assembler, ExpressionEvaluator expressionEvaluator)
					throws IOException {

		// As for a root file read by name, the file is made absolute for its parent folder.
		file = file != null ? file.getAbsoluteFile() : null;
		return readLines(r, file, new ParsingState(file, assembler, expressionEvaluator,
				maxBytePrefixLength), 1);
	}

	/**
	 * Reads the specified file as an RGBDS source file.
	 *
	 * @param file
	 * 			file to read
	 * @param state
	 * 			parsing state to update
	 * @param recursionDepth
	 * 			include recursion depth
	 * @return the parsed sequence of lines
	 *
	 * @throws IOException
	 * 			if the file could not be read
	 */
	private static ParseResult readLines(File file, ParsingState state, int recursionDepth)
			throws IOException {
		return readLines(new FileInputStream(file), file, state, recursionDepth);
	}

	/**
	 * Reads the contents of the specified stream as RGBDS source code.
	 *
	 * @param inputStream
	 * 			stream of the code to parse
	 * @param file
	 * 			file from which the code was loaded, if available;
	 * 			this is used when reporting errors.
	 * @param state
	 * 			parsing state
	 * @param recursionDepth
	 * 			include recursion depth
	 * @return the parsed sequence of lines
	 *
	 * @throws IOException
	 * 			if the file could not be read or doesn't use UTF-8
	 */
	private static ParseResult readLines(InputStream inputStream, File file,
			ParsingState state, int recursionDepth) throws IOException {

		return readLines(new InputStreamReader(inputStream, "UTF-8"), file, state, recursionDepth);
	}

	/**
	 * Reads the contents of the specified {@code Reader} as RGBDS source code.
	 *
	 * @param r
	 * 			reader of the code to parse
	 * @param file
	 * 			file from which the code was loaded, if available;
	 * 			this is used when reporting errors.
	 * @param state
	 * 			parsing state
	 * @param recursionDepth
	 * 			include recursion depth
	 * @return the parsed sequence of lines
	 *
	 * @throws IOException
	 * 			rarely thrown (unless the reader encounters one)
	 */
	private static ParseResult readLines(Reader r, File file, ParsingState state,
			int recursionDepth) throws IOException {

		List<Z80SourceLine> lineBuffer = new ArrayList<>();

		BufferedReader br;
		if (r instanceof BufferedReader)
			br = (BufferedReader) r;
		else
			br = new BufferedReader(r);

		// The file banner is added only for top-level files; included files get their own markers
		// from the INCLUDE handler.
		if (file != null && recursionDepth == 1)
			state.lines.add(new RGBDSSourceLine(";* BEGINNING OF " + file.getName()));

		int lineCounter = 0;
		for (String line = br.readLine(); line != null; line = br.readLine()) {

			// Each line starts one level deeper than the reader, so the depth limit in readLine
			// also bounds include nesting.
			readLine(state, lineCounter++, file, line, lineBuffer, null, recursionDepth + 1);
		}

		r.close();

		state.addParsedFile(file);
		// Identity comparison means the project-wide scan runs only once, after the root file
		// itself has been read, and not for files it includes.
		if (file != null && file == state.rootFile) {
			File codeDir = file.getParentFile();
			String workingDirName = codeDir.getName();

			// Read all files with the root file's extension in the project directory.
			final boolean guessSearch = new File(codeDir.getParentFile(), ".vscode").isDirectory()
					&& !new File(new File(codeDir.getParentFile(), ".vscode"), "extensions").isDirectory();

			if (guessSearch || "src".equalsIgnoreCase(workingDirName) || "srcs".equalsIgnoreCase(workingDirName)
					|| "source".equalsIgnoreCase(workingDirName) || "code".equalsIgnoreCase(workingDirName)) {

				String fileName = file.getName();
				int extensionIndex = fileName.lastIndexOf('.');
				if (extensionIndex >= 0) {
					// The scan starts at the parent of the code directory, falling back to the
					// code directory itself. Files already parsed are skipped.
					readFilesWithExtension(codeDir.getParentFile() != null ? codeDir.getParentFile() : codeDir,
							fileName.substring(extensionIndex), state);
				}
			}

			File homeFile = new File(codeDir, "home.asm");
			// home.asm next to the root file is read if no include or scan has already read it.
			if (homeFile.exists() && !state.isParsed(homeFile))
				readLines(homeFile, state, 1);
		}

		// Completing the state closes the section that was still open at the end of the root
		// input, whether it was read from a file or not.
		if (file == state.rootFile)
			state.complete();

		return new ParseResult(state);
	}

	/**
	 * Reads the specified file as an RGBDS source file, or if the file is a
	 * directory, all files in the directory of the specified extension.
	 *
	 * @param file
	 * 			file to read
	 * @param extension
	 * 			file extension to use as a filter
	 * @param state
	 * 			parsing state to update
	 * @throws IOException
	 * 			reading failed
	 */
	private static void readFilesWithExtension(File file, String extension,
			ParsingState state) throws IOException {

		if (file.isDirectory()) {
			File[] children = file.listFiles(new FileFilter() {
				// Accept only directories and the specified extension.

				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() || pathname.getName().endsWith(extension))
						return true;

					return false;
				}
			});

			// listFiles returns null when the directory cannot be listed; it is skipped.
			for (File child : children != null ? children : new File[0]) {
				readFilesWithExtension(child, extension, state);
			}
		}
		else if (!state.isParsed(file))
			readLines(file, state, 1);
	}

	/**
	 * Reads a single line of RGBDS source code.
	 *
	 * @param state
	 * 			parsing state
	 * @param lineCounter
	 * 			number of lines read so far; this determines the line number of
	 * 			lines read from the reader
	 * @param file
	 * 			the file from which the line is read if available, otherwise
	 * 			{@code null}
	 * @param rawRawLine
	 * 			the line to read
	 * @param lineBuffer
	 * 			buffered unprocessed lines; only set for repeated lines
	 * @param macroArgs
	 * 			macro arguments
	 * @param recursionDepth
	 * 			macro recursion depth
	 *
	 * @throws IOException
	 * 			rarely thrown (unless the reader encounters one)
	 */
	private static void readLine(ParsingState state, final int lineCounter, File file,
			final CharSequence rawRawLine, List<Z80SourceLine> lineBuffer,
			MacroArgs macroArgs, int recursionDepth) throws IOException {

		// Beyond 32 nested macro, repeat or include levels, the line is dropped silently and not
		// added to the output.
		if (recursionDepth >= 32)
			return;

		List<Z80SourceLine> lines = state.lines;
		List<Section> sections = state.sections;
		Deque<Section> sectionStack = state.sectionStack;
		Map<SubCharSequence, Macro> macros = state.macros;
		Map<SubCharSequence, Integer> macroCalls = state.macroCalls;
		Map<SubCharSequence, CharSequence> definitions = state.definitions;
		Map<SubCharSequence, CharSequence> equs = state.equs;
		Z80Assembler assembler = state.assembler;
		ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;

		// Outside a repeat block, macro arguments are inlined into the raw line. Inside one, the
		// raw line is kept as written so the buffered copy still holds its \1 and \@ tokens until
		// the block is expanded.
		final CharSequence rawLine = !lineBuffer.isEmpty() ? rawRawLine
				: inlineMacroArgs(rawRawLine, macroArgs);

		// Inside a repeat block only the working copy receives the macro arguments; the raw line
		// stays unexpanded for buffering.
		CharSequence line = !lineBuffer.isEmpty()
				? inlineMacroArgs(rawLine, macroArgs)
				: rawLine;

		try {
			// Ignore block comments.
			int blockCommentEnd = StringUtilities.indexOf(line, "*/");
			if (state.blockComment && blockCommentEnd >= 0) {
				line = StringUtilities.subSequence(line, blockCommentEnd + "*/".length());
				state.blockComment = false;
			}

			if (state.blockComment) {
				lines.add(new RGBDSSourceLine(-1, lineCounter, file, "; " + rawLine));
				return;
			}

			// Find start of comment.
			int semicolon = (StringUtilities.indexOf(line, '"')
					& Integer.MAX_VALUE) < StringUtilities.indexOf(line, ';')
							? StringUtilities.indexOf(line, ';',
									StringUtilities.lastIndexOf(line, '"') + 1)
							: StringUtilities.indexOf(line, ';');

			// The comment search above masks the first quote index with Integer.MAX_VALUE, so a
			// missing quote (-1) becomes a huge value and the plain semicolon search is used. Only
			// when a quote comes before the first semicolon does the search restart after the last
			// quote, so in db "a;b" ; note the cut falls at the second semicolon.
			final CharSequence safeLine = StringUtilities.trim(semicolon >= 0
					? StringUtilities.subSequence(line, 0, semicolon) : line);

			// Ignore empty lines.
			if (StringUtilities.isEmpty(safeLine)) {
				if (!lineBuffer.isEmpty())
					lineBuffer.add(new RGBDSSourceLine(rawLine));
				else
					lines.add(new RGBDSSourceLine(rawLine));
				return;
			}

			int startBlockCommentIndex = StringUtilities.indexOf(safeLine, "/*");
			line = startBlockCommentIndex >= 0
					? StringUtilities.trim(StringUtilities.subSequence(safeLine, 0,
							startBlockCommentIndex))
							: safeLine;
			state.blockComment = startBlockCommentIndex >= 0 && blockCommentEnd < 0;

			// Ignore empty lines.
			if (StringUtilities.isEmpty(line)) {
				lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
				return;
			}

			// Handle macro definitions.
			if (!state.skipToNextIfPart) {
				if (StringUtilities.equalsIgnoreCase(line, "ENDM")) {
					if (state.currentMacro != null)
						macros.put(SubCharSequence.from(state.currentMacro.getName()),
								state.currentMacro);
					else
						System.err.println("ENDM encountered before encountering a MACRO head");

					state.currentMacro = null;

					lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
					return;
				} else if (StringUtilities.startsWithIgnoreCase(line, "MACRO")
						&& (line.length() == 5 || line.charAt(5) <= ' ')) {
					int index = "MACRO".length();
					while (index < line.length() && line.charAt(index) <= ' ')
						index++;

					int macroIndex = index;
					while (index < line.length() && line.charAt(index) > ' ') {
						index++;
					}

					CharSequence name = StringUtilities.subSequence(line,
							macroIndex, index);

					state.currentMacro = new Macro(name, new CharSequence[0]);

					lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
					return;
				}
			}

			Macro currentMacro = state.currentMacro;

			if (currentMacro != null) {
				// We are in a macro definition; add all lines to the macro.
				Z80SourceLine sourceLine = new RGBDSSourceLine(-1, lineCounter, file, rawLine);
				lines.add(sourceLine);
				currentMacro.addLine(sourceLine);
				return;
			}

			int repeatCount = -1;

			if (!state.skipToNextIfPart && !lineBuffer.isEmpty()) {
				if (StringUtilities.equalsIgnoreCase(line, "ENDR")) {
					// The counter starts at -1, gains one for each buffered REPT or FOR and loses
					// one for each buffered ENDR. The buffer's first line is always the outer REPT
					// or FOR, so the result reaches 0 only when this ENDR closes the outermost
					// block. Any positive value means a nested block is still open.
					for (Z80SourceLine lb : lineBuffer) {
						CharSequence l = StringUtilities.trim(lb.toString());
						if (!StringUtilities.isEmpty(l)) {
							// Empty lines in the buffer are ignored when counting.
							if (StringUtilities.equalsIgnoreCase(l, "ENDR"))
								repeatCount--;
							else if (StringUtilities.startsWithIgnoreCase(l, "REPT")
									&& l.length() > 4 && l.charAt(4) <= ' '
									|| StringUtilities.startsWithIgnoreCase(l, "FOR")
											&& l.length() > 4 && l.charAt(3) <= ' ')
								repeatCount++;
						}
					}

					if (repeatCount <= 0) {
						// End of the outermost repeat block; expand the buffered lines.
						line = StringUtilities.trim(lineBuffer.remove(0).toString());

						boolean isRept = StringUtilities.startsWithIgnoreCase(line, "REPT");

						// FOR names a loop variable as its first operand; REPT has none.
						int varCharCount = isRept ? 0 : 1;

						CharSequence[] repeatDef = splitOperands(SubCharSequence
								.from(line, isRept ? "REPT".length() : "FOR".length(),
										line.length()));

						// A step that fails to evaluate falls back to 1.
						int step = repeatDef.length == 4
								? evaluateExpression(expressionEvaluator, repeatDef[3])
								: 1;
						if (step == EVALUATION_FAILED)
							step = 1;
						// A negative or unknown start value is clamped to 0.
						int start = Math.max(0, repeatDef.length >= 3
								? evaluateExpression(expressionEvaluator, repeatDef[1])
								: 0);

						int stop = evaluateExpression(expressionEvaluator,
								repeatDef[repeatDef.length == 4 ? 2 : repeatDef.length - 1]);

						// Iteration count of the loop, rounded up. For FOR V, 0, 10, 3 this is (10
						// - 0 - 1) / 3 + 1 = 4, giving V = 0, 3, 6, 9. For REPT 5, start is 0,
						// stop is 5 and step is 1, giving 5. A negative step counts down using
						// start - stop.
						repeatCount = step >= 0
								? ((stop - start - 1) / step + 1)
								: (((start - stop - 1) / -step + 1));

						// A negative count means no expansion happens, so the REPT or FOR line
						// stays as code rather than becoming a comment.
						if (repeatCount < 0)
							lines.add(new RGBDSSourceLine(line));
						else
							lines.add(new RGBDSSourceLine("; " + line));

						List<Z80SourceLine> innerLines = new ArrayList<>();

						if (lineBuffer.size() == 1 && isRept
								&& !lineBuffer.get(0).toString().contains("\\@")) {
							// Optimization for repeating a single line multiple times; a FOR
							// line or a line using \@ differs per pass and takes the loop below.

							Z80SourceLine repeatLine = lineBuffer.remove(0);
							if (repeatCount != 0) {
								readLine(state, repeatLine.getLineNumber(), repeatLine.getFile(),
										repeatLine.toString(), innerLines, macroArgs, recursionDepth + 1);
							}

							RGBDSSourceLine lastLine = (RGBDSSourceLine) lines.get(lines.size() - 1);

							// Very large single-line repeats are not expanded line by line. The
							// REPT comment two lines back and the one expanded line are replaced
							// by a single aggregated line. This relies on the single readLine
							// above having added exactly one line.
							if (repeatCount > 1000) {
								// Condense multiple repeated instructions into one
								// RGBDSSourceLine line with aggregated code.

								lines.set(lines.size() - 2, new RGBDSSourceLine(line));
								lines.set(lines.size() - 1, lastLine.repeatLine(repeatCount));
								// One copy was already counted when the line was read once, so
								// only repeatCount - 1 more copies are added. For example, a
								// 2-byte line repeated 2000 times adds 2 * 1999 bytes here.
								state.sectionSize += lastLine.getSize() * (repeatCount - 1);

								// Preserve ENDR in the lines.
								lines.add(new RGBDSSourceLine(rawLine));
								return;
							}

							for (int i = 1; i < repeatCount; i++) {
								readLine(state, repeatLine.getLineNumber(), repeatLine.getFile(),
										repeatLine.toString(), innerLines, macroArgs, recursionDepth + 1);

							}

							if (repeatCount < 0) {
								// Preserve ENDR in the lines.
								lines.add(new RGBDSSourceLine(rawLine));
								return;
							}

							// We are now after the ENDR. Just add it as a comment to the lines.
							lines.add(new RGBDSSourceLine("; " + rawLine));
							return;
						}

						CharSequence var = varCharCount != 0 ? repeatDef[0] : null;

						// A block whose count cannot be evaluated is read once, as a single line
						// is, and its ENDR stays as code like its REPT or FOR line.
						boolean unknownCount = repeatCount < 0 && stop == EVALUATION_FAILED;
						if (unknownCount)
							repeatCount = 1;

						int repValue = start;
						while (repeatCount-- > 0) {
							if (var != null) {
								// The loop variable is redefined on each pass, and \@ in the
								// buffered lines is replaced by its current value.
								addDefinition(var, Integer.toString(repValue), definitions);
							}

							for (Z80SourceLine lb : lineBuffer) {
								readLine(state, lb.getLineNumber(), lb.getFile(), lb.toString()
										.replace("\\@", Integer.toString(repValue)),
										innerLines, macroArgs, recursionDepth + 1);
							}

							repValue += step;
						}

						// The loop variable is removed after the loop, so it is not visible
						// outside the block.
						definitions.remove(var);

						lineBuffer.clear();

						// We are now after the ENDR. Just add it as a comment to the lines, unless
						// the block was not expanded.
						lines.add(new RGBDSSourceLine(unknownCount ? rawLine : "; " + rawLine));
						return;
					}
				}

				// We are in a repeat block; add the line to the buffer.
				lineBuffer.add(new RGBDSSourceLine(lineCounter, file, rawLine));
				return;
			}

			// Handle conditional blocks.
			if (StringUtilities.equalsIgnoreCase(line, "ENDC")) {
				// When nested conditionals are open inside a skipped part, this only decrements
				// the nesting count. The post-decrement compares the old value, which is nonzero
				// at this point, so skipping continues. Skipping stops only at the ENDC that
				// matches the outermost conditional.
				if (state.nestedIfs == 0 || state.nestedIfs-- == 0)
					state.skipToNextIfPart = state.ifPartTaken = false;

				lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
				return;
			} else if (StringUtilities.equalsIgnoreCase(line, "ELSE")) {
				// ELSE toggles skipping only at the outermost level; an ELSE inside a skipped
				// nested conditional, or after an ELIF that ended a taken part, is ignored.
				if (state.nestedIfs == 0 && !state.ifPartTaken)
					state.skipToNextIfPart = !state.skipToNextIfPart;

				lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
				return;
			} else if (line.length() > 2 && (StringUtilities.startsWithIgnoreCase(line, "IF")
					&& line.charAt(2) <= ' '
					|| StringUtilities.startsWithIgnoreCase(line, "ELIF"))) {

				if (Character.toUpperCase(line.charAt(0)) == 'E') {
					// ELIF
					if (state.skipToNextIfPart && state.nestedIfs <= 0 && !state.ifPartTaken)
						// Evaluate condition for conditional at the same level.
						state.skipToNextIfPart = false;
					else {
						// An ELIF after a taken part skips the rest of the conditional.
						if (!state.skipToNextIfPart)
							state.skipToNextIfPart = state.ifPartTaken = true;
						lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
						return;
					}
				}

				// While skipping, an IF is not evaluated; it only raises the nesting count so that
				// its ENDC is matched correctly.
				if (state.skipToNextIfPart) {
					// If currently skipping, we must find the next IF, ELIF or
					// END and evaluate the condition. Count nested ifs.
					state.nestedIfs++;
				} else {
					// The condition follows "IF" or "ELIF".
					int index = Character.toUpperCase(line.charAt(0)) == 'E' ? 4 : 2;
					while (index < line.length() && line.charAt(index) <= ' ')
						index++;

					CharSequence condition = line.subSequence(index, line.length());
					CharSequence[] part = splitOperands(condition);

					if (StringUtilities.startsWithIgnoreCase(part[0], "DEF")
							|| StringUtilities.startsWithIgnoreCase(part[0], "!DEF")) {
						int defIndex = StringUtilities.indexOf(part[0], '(') + 1;
						// For DEF(name), the name lies between the opening parenthesis and the
						// last character. XOR with the leading '!' inverts the test, so an
						// undefined name skips for DEF and a defined name skips for !DEF.
						if (defIndex > 0)
							state.skipToNextIfPart = definitions.containsKey(SubCharSequence
									.from(part[0].subSequence(defIndex, part[0].length() - 1)))
									^ condition.charAt(0) != '!';

						lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
						return;
					}

					CharSequence inlinedCondition = inlineDefinitions(condition, definitions,
							definitions);
					inlinedCondition = inlineFunctionCalls(inlinedCondition, expressionEvaluator);
					part = splitOperands(inlinedCondition);

					if (StringUtilities.startsWithIgnoreCase(part[0], "ISCONST")) {
						index = StringUtilities.indexOf(part[0], '(') + 1;
						if (index >= 0) {
							int end = StringUtilities.indexOf(part[0], ')', index);
							if (end >= 0) {
								CharSequence value = StringUtilities
										.trim(inlinedCondition.subSequence(index, end));
								try {
									Integer.parseInt(value.toString());
									state.skipToNextIfPart = false;
								} catch (NumberFormatException e) {
									state.skipToNextIfPart = true;
								}

								lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
								return;
							}
						}
					}

					// The block is skipped only when the condition evaluates to exactly 0.
					state.skipToNextIfPart = evaluateExpression(expressionEvaluator, part[0]) == 0;
				}

				lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
				return;
			} else if (state.skipToNextIfPart) {
				lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
				return;
			}

			if (StringUtilities.equalsIgnoreCase(line, "POPS")) {
				// End current section and restore a previous one from the stack.
				if (state.currentSection != null) {
					Section oldSection = state.currentSection;
					CharSequence name = oldSection.getName();
					// A section ends at the current line count, and its size is the accumulated
					// sectionSize.
					sections.add(new Section(name, oldSection.getMode(), state.sectionSize,
							oldSection.getOrg(), oldSection.getBank(),
							oldSection.getBegin(), lines.size()));
				}

				// Popping an empty stack throws, and the exception is recorded by the outer
				// handler. The restored section goes on with the size it had when pushed.
				state.currentSection = sectionStack.pop();
				state.sectionSize = state.sectionSizeStack.pop();
				lines.add(new RGBDSSourceLine(rawLine));
				return;
			}

			if (StringUtilities.equalsIgnoreCase(line, "PUSHS")) {
				// Push the current section, null outside a ROM section, and its size on stacks
				// to be restored later with POPS.
				sectionStack.push(state.currentSection);
				state.sectionSizeStack.push(state.sectionSize);
				state.currentSection = null;

				lines.add(new RGBDSSourceLine(rawLine));
				return;
			}

			// Handle directives. A directive is taken only when whitespace or the line's end
			// follows its keyword, so a name starting with one, as in SECTION_SIZE EQU 4, is none.
			if (StringUtilities.startsWithIgnoreCase(line, "SECTION")
					&& (line.length() == 7 || line.charAt(7) <= ' ')) {
				state.ramSectionDefinition = false;

				if (state.currentSection != null) {
					Section oldSection = state.currentSection;
					CharSequence name = oldSection.getName();
					state.currentSection = null;
					sections.add(new Section(name, oldSection.getMode(), state.sectionSize,
							oldSection.getOrg(), oldSection.getBank(),
							oldSection.getBegin(), lines.size()));
				}

				CharSequence section = inlineDefinitions(line, definitions, definitions);
				CharSequence[] param = splitOperands(section);
				// An optional FRAGMENT keyword moves the name one operand further.
				int index = param.length > 1 && StringUtilities
						.equalsIgnoreCase(param[1], "FRAGMENT") ? 2 : 1;

				if (param.length > index + 1) {
					// Any section type other than ROM turns on RAM mode, in which following lines
					// are scanned only for definitions.
					if (!StringUtilities.startsWithIgnoreCase(param[index + 1], "ROM")) {
						state.ramSectionDefinition = true;
						lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
						return;
					}

					CharSequence name = param[index].charAt(0) == '"' ? param[index]
							.subSequence(1, param[index].length() - 1) : param[index];

					int org = -1;
					if (param.length > index + 2
							&& !StringUtilities.equalsIgnoreCase(param[index + 2], "BANK")
							&& !StringUtilities.equalsIgnoreCase(param[index + 2], "ALIGN")) {
						try {
							// The address is read from inside the brackets, so ROM0[$0100]
							// evaluates $0100.
							org = evaluateExpression(expressionEvaluator, param[index + 2]
									.subSequence(StringUtilities.indexOf(param[index + 2], '[') + 1,
											param[index + 2].length() - 1));
						} catch (Exception e) {}
					}

					int bank = 0;
					Section.Mode mode = null;
					for (int i = index + 2; i < param.length; i++) {
						if (StringUtilities.equalsIgnoreCase(param[i], "BANK")
								&& i + 1 < param.length) {
							try {
								bank = evaluateExpression(expressionEvaluator, param[i + 1]);
								mode = Section.Mode.FREE;
							} catch (Exception e) {}
						}
					}

					// An explicit address always selects SUPERFREE, even if a bank was given;
					// without one the org defaults to 0.
					if (org >= 0)
						mode = Section.Mode.SUPERFREE;
					else
						org = 0;

					if (mode == null)
						mode = Section.Mode.SUPERFREE;

					state.currentSection = new Section(name, mode, 0, org, bank,
							lines.size(), lines.size());
					state.sectionSize = 0;
				}

				lines.add(new RGBDSSourceLine(rawLine));
				return;
			} else if (StringUtilities.startsWithIgnoreCase(line, "DEF")
					&& (line.length() == 3 || line.charAt(3) <= ' ')
					|| StringUtilities.startsWithIgnoreCase(line, "REDEF")
							&& (line.length() == 5 || line.charAt(5) <= ' ')) {

				if (StringUtilities.indexOf(line, '=') >= 0) {
					// Definition with an assignment operator.
					if (parseDefinitions(state, lineCounter, file, rawLine,
							SubCharSequence.from(line, Character.toUpperCase(line.charAt(0)) == 'R' ? 6 : 3, line.length()),
							false, recursionDepth))
						return;
				}

				CharSequence[] part = splitOperands(line);

				if (StringUtilities.equalsIgnoreCase(part[0], "DEF")
						|| StringUtilities.equalsIgnoreCase(part[0], "REDEF")) {

					parseDefinition(Arrays.copyOfRange(part, 1, part.length), definitions,
							equs, expressionEvaluator);
					lines.add(new RGBDSSourceLine(rawLine));
					return;
				}
			} else if (StringUtilities.startsWithIgnoreCase(line, "PURGE")
					&& (line.length() == 5 || line.charAt(5) <= ' ')) {
				CharSequence[] part = splitOperands(line);
				for (int i = 1; i < part.length; i++) {
					definitions.remove(part[i]);
					equs.remove(part[i]);
				}
				lines.add(new RGBDSSourceLine(rawLine));
				return;
			} else if (StringUtilities.startsWithIgnoreCase(line, "CHARMAP")
					&& (line.length() == 7 || line.charAt(7) <= ' ')) {
				// Character maps are kept as-is.
				lines.add(new RGBDSSourceLine(rawLine));
				return;
			}

			// Handle labels at the start of the line; a series of labels is
			// stripped one label at a time.
			do {
				// A label without a colon counts only when the raw line starts in the first
				// column.
				CharSequence l = parseLabel(line, rawLine.charAt(0) > ' ');
				int labelLength = l.length();
				while (labelLength < line.length() && line.charAt(labelLength) <= ' ')
					labelLength++;

				boolean blockLabel = line.charAt(0) == '.'
						|| labelLength != line.length() && line.charAt(labelLength) == ':';

				CharSequence label = blockLabel ? l : "";

				// A word that is not followed by a colon, or that names a known macro, is treated
				// as code rather than as a label.
				if (!blockLabel && (label.length() == 0
						|| macros.containsKey(SubCharSequence.from(line)))) {
					// We are not dealing with a label.
					break;
				}

				labelLength = label.length();
				while (labelLength < line.length()
						&& ": \t".indexOf(line.charAt(labelLength)) >= 0)
					labelLength++;

				line = StringUtilities.subSequence(line, labelLength);

				if (StringUtilities.equalsIgnoreCase(line, "MACRO")) {
					// Start of new macro definition.
					state.currentMacro = new Macro(label, new CharSequence[0]);

					lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
					return;
				}
			} while (StringUtilities.indexOf(line, ':') >= 0 && Character
					.isJavaIdentifierPart(line.charAt(StringUtilities.indexOf(line, ':') - 1)));

			// After the labels are removed, a line of at most one character is kept as-is without
			// assembling.
			if (line.length() <= 1) {
				lines.add(new RGBDSSourceLine(rawLine));
				return;
			}

			// Since && binds tighter than ||, REPT and FOR each need more than four characters and
			// whitespace right after the keyword, so a name starting with either is no block.
			if (StringUtilities.startsWithIgnoreCase(line, "REPT")
					&& line.length() > 4 && line.charAt(4) <= ' '
					|| StringUtilities.startsWithIgnoreCase(line, "FOR")
							&& line.length() > 4 && line.charAt(3) <= ' ') {
				CharSequence note = inlineDefinitions(rawLine, definitions, equs);
				note = inlineFunctionCalls(note, expressionEvaluator);
				// The REPT or FOR line is buffered with definitions and string functions already
				// inlined, so its count and bounds can be evaluated when ENDR arrives.
				lineBuffer.add(new RGBDSSourceLine(note));
				return;
			} else if ((StringUtilities.startsWithIgnoreCase(line, "ASSERT")
					|| StringUtilities.startsWithIgnoreCase(line, "EXPORT"))
					&& (line.length() == 6 || line.charAt(6) <= ' ')
					|| (StringUtilities.startsWithIgnoreCase(line, "FAIL")
							|| StringUtilities.startsWithIgnoreCase(line, "WARN"))
							&& (line.length() == 4 || line.charAt(4) <= ' ')) {
				// Add to lines as-is.
				lines.add(new RGBDSSourceLine(rawLine));
				return;
			}

			CharSequence code = inlineDefinitions(line, definitions, equs, state);

			// Handle macro calls; the macro name may contain '#'.
			int endOfId = 0;
			while (endOfId < code.length() && (Character.isJavaIdentifierPart(code.charAt(endOfId))
					|| code.charAt(endOfId) == '#'))
				endOfId++;

			Macro macro = macros.get(SubCharSequence.from(code, 0, endOfId));

			if (macro != null) {
				Integer cnt = macroCalls.get(SubCharSequence.from(macro.getName()));
				// The first call of a macro gets call count 0, which is the value of \@ in its
				// body.
				int callCount = cnt == null ? 0 : cnt + 1;
				macroCalls.put(SubCharSequence.from(macro.getName()), callCount);

				// Split the original line to recreate the call in the disassembly
				// and use the name of the macro in the formatted code.
				int colon = 0;
				while (colon < rawLine.length()
						&& (rawLine.charAt(colon) > ' ' && rawLine.charAt(colon) != ':')) {
					colon++;
				}

				// Only a label ending in a colon before the first whitespace is split from the
				// call.
				colon = colon >= rawLine.length() || rawLine.charAt(colon) != ':' ? -1 : colon;

				CharSequence codeAfterLabel = StringUtilities.subSequence(rawLine, colon + 1,
						rawLine.length());

				int leading = 0;
				while (leading < codeAfterLabel.length() && codeAfterLabel.charAt(leading) <= ' ') {
					leading++;
				}

				// Ensure that full indentation is present for lines that contains
				// for example "LABEL: MACRO_CALL ...".
				StringBuilder sb = new StringBuilder(
						StringUtilities.subSequence(codeAfterLabel, 0, leading));
				// The indentation is padded to the label width plus its colon, so expanded lines
				// line up. For "LBL: CALLM", colon is 3 and leading is 1, so the indent is 5 wide.
				while (sb.length() < leading + colon + 1)
					sb.append(' ');

				String indent = sb.toString();

				CharSequence title;
				if (colon >= 0)
					title = StringUtilities.concat(StringUtilities.subSequence(rawLine, 0, colon + 1),
							";");
				else
					title = ";";
				// One leading blank is dropped because the ';' takes its place.
				title = StringUtilities.concat(title,
						leading > 0 ? StringUtilities.subSequence(codeAfterLabel, 1) : codeAfterLabel);

				lines.add(new RGBDSSourceLine(title));

				MacroArgs args = new MacroArgs(
						splitOperands(StringUtilities.subSequence(code, endOfId)), callCount);

				for (Z80SourceLine l : macro.getLines()) {
					readLine(state, l.getLineNumber(), l.getFile(),
							StringUtilities.concat(indent, l.toString()), lineBuffer,
							args, recursionDepth + 1);
				}

				lines.add(new RGBDSSourceLine(";" + (!StringUtilities.isEmpty(indent)
						? indent.substring(1) : indent) + "END OF " + macro.getName()));
				return;
			}

			if (state.newLineEncountered) {
				// Definitions expanded to multiple lines.
				state.newLineEncountered = false;
				lines.add(new RGBDSSourceLine(";" + rawLine));
				// Each line produced by a multi-line definition is processed as its own line, with
				// the original line number.
				for (String l : code.toString().split("\n")) {
					readLine(state, lineCounter, file, l, lineBuffer, macroArgs, recursionDepth + 1);
				}
				int leading = 0;
				while (leading < rawLine.length() && rawLine.charAt(leading) <= ' ') {
					leading++;
				}

				StringBuilder sb = new StringBuilder(
						StringUtilities.subSequence(rawLine, 0, leading));
				while (sb.length() < leading)
					sb.append(' ');

				String indent = sb.toString();
				lines.add(new RGBDSSourceLine(";" + (!StringUtilities.isEmpty(indent) ? indent
						.substring(1) : indent) + "END OF " + rawLine));
				return;
			}

			code = inlineFunctionCalls(code, expressionEvaluator);

			if (parseIncludeDirective(code, lineCounter, file, rawLine, state,
					expressionEvaluator, recursionDepth))
				return;

			if (StringUtilities.startsWithIgnoreCase(code, "RS")) {
				if (StringUtilities.equalsIgnoreCase(code, "RSRESET")) {
					addDefinition("_RS", "0", definitions);
					lines.add(new RGBDSSourceLine(rawLine));
					return;
				} else if (StringUtilities.startsWithIgnoreCase(code, "RSSET")) {
					CharSequence[] part = splitOperands(code);
					if (part.length == 2) {
						addDefinition("_RS", part[1], definitions);
						lines.add(new RGBDSSourceLine(rawLine));
						return;
					}
				}
			} else if (StringUtilities.startsWithIgnoreCase(code, "SHIFT")) {
				CharSequence[] part = splitOperands(code);
				if (StringUtilities.equalsIgnoreCase(part[0], "SHIFT")) {
					macroArgs.shiftBy(part.length > 1
							? evaluateExpression(expressionEvaluator, part[1])
							: 1);
					lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));
					return;
				}
			}

			if (state.ramSectionDefinition) {
				// Lines in RAM sections are only parsed for definitions.
				if (!parseDefinitions(state, lineCounter, file, rawLine, code, false,
						recursionDepth))
					lines.add(new RGBDSSourceLine(-1, lineCounter, file, rawLine));

				return;
			}

			// Handle data directives.
			if (parseDataDirective(code, lineCounter, file, rawLine, state))
				return;

			if ((StringUtilities.indexOf(code, "EQU") >= 0
					|| StringUtilities.indexOf(code, "SET") >= 0
					|| StringUtilities.indexOf(code, "RB") >= 0
					|| StringUtilities.indexOf(code, '=') >= 0)
					&& parseDefinitions(state, lineCounter, file, rawLine, code,
							false, recursionDepth)) {
				return;
			}

			// Attempt to assemble this as an instruction.
			try {
				Z80Instruction instruction = assembler.assemble(
						code.toString().replaceAll("([ ,])\\(", "$10+\\("));

				lines.add(new RGBDSSourceLine(lineCounter, file, rawLine, instruction));
				state.sectionSize += instruction.getSize();
				return;
			} catch (ParseException e) {
				// If the instruction had errors and there are multiple random
				// commands typed on the same line, still accept them and create
				// a source line with these commands.
				if (parseDefinitions(state, lineCounter, file, rawLine, code,
						true, recursionDepth))
					return;

				state.addException(e);
			} catch (Exception e) {
				// Just add exceptions thrown from errors in the file to the
				// result.
				state.addException(e);
			}
		} catch (RuntimeException e) {
			state.addException(e);
		}

		// Just add the source line as is if an error had occurred.
		lines.add(new RGBDSSourceLine(rawLine));
	}

	/**
	 * Attempts to parse a line as one or multiple definitions.
	 *
	 * @param state
	 * 			parsing state
	 * @param lineCounter
	 * 			line number
	 * @param file
	 * 			current file
	 * @param rawLine
	 * 			whole line as read in the file
	 * @param line
	 * 			line of RGBDS code with comments removed
	 * @param mustBeInstruction
	 * 			set to {@code true} if only an instruction can be parsed
	 * @param recursionDepth
	 * 			macro includes recursion depth
	 * @return {@code true} if the line was successfully parsed as one or multiple
	 * 			definitions (or an instruction if {@code mustBeInstruction} is
	 * 			{@code true})
	 */
	private static boolean parseDefinitions(ParsingState state, int lineCounter, File file,
			CharSequence rawLine, CharSequence line,
			boolean mustBeInstruction, int recursionDepth) {

		List<Z80SourceLine> lines = state.lines;
		Map<SubCharSequence, CharSequence> definitions = state.definitions;
		Map<SubCharSequence, CharSequence> equs = state.equs;
		Z80Assembler assembler = state.assembler;
		ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;

		try {
			CharSequence[] part = splitOperands(line);
			// A single operand such as "X=5" is split into name, operator and value.
			if (part.length == 1) {
				int assignOperatorIndex = StringUtilities.indexOf(part[0], '=');
				if (assignOperatorIndex > 0) {
					CharSequence l = part[0];
					part = new CharSequence[3];
					part[0] = l.subSequence(0, assignOperatorIndex);
					part[1] = l.subSequence(assignOperatorIndex, assignOperatorIndex + 1);
					part[2] = l.subSequence(assignOperatorIndex + 1, l.length());

					parseDefinition(part, definitions, equs, expressionEvaluator);
					lines.add(new RGBDSSourceLine(rawLine));
					return true;
				}
			}

			if (part.length >= 3 &&
					(StringUtilities.equalsIgnoreCase(part[1], "SET")
							|| StringUtilities.equalsIgnoreCase(part[1], "EQU")
							|| StringUtilities.equalsIgnoreCase(part[1], "EQUS")
							|| StringUtilities.equalsIgnoreCase(part[1], "RB")
							|| StringUtilities.equalsIgnoreCase(part[1], "RW")
							|| StringUtilities.equalsIgnoreCase(part[1], "RL"))) {

				parseDefinition(part, definitions, equs, expressionEvaluator);
				lines.add(new RGBDSSourceLine(rawLine));
				return true;
			}

			// Unless an instruction is required, only the definition forms above are accepted.
			if (!mustBeInstruction || part.length <= 1)
				return false;

			line = StringUtilities.trim(StringUtilities.subSequence(line, part[0].length()));
			// Here the first token is dropped and the rest of the line is assembled. Every
			// parenthesis gets the "0+" prefix, not only those after a space or comma.
			Z80Instruction instruction = assembler.assemble(line.toString().replace("(", "0+("));

			lines.add(new RGBDSSourceLine(lineCounter, file, rawLine, instruction));
			state.sectionSize += instruction.getSize();
			return true;
		} catch (ParseException e) {
			// When assembly fails, the line is still tried as an INCLUDE, INCBIN or data
			// directive.
			if (parseIncludeDirective(line, lineCounter, file, rawLine, state,
					expressionEvaluator, recursionDepth))
				return true;
			if (parseDataDirective(line, lineCounter, file, rawLine, state))
				return true;

			return false;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Returns the label at the start of the specified code, or an empty
	 * sequence if there is none. The label is returned without a colon.
	 *
	 * @param code
	 * 			character sequence to check
	 * @param start
	 * 			whether labels that are not followed by a colon are accepted
	 * @return the label text
	 */
	public static CharSequence parseLabel(CharSequence code, boolean start) {
		int length = code.length();
		int index = 0;

		while (index < length && code.charAt(index) <= ' ')
			index++;

		int labelStart = index;

		// The first character must be a valid label start.
		if (index >= length || !isLabelStart(code.charAt(index++)))
			return "";

		while (index < length && isLabelPart(code.charAt(index)))
			index++;

		int labelEnd = index;

		// A label without a colon is accepted only when start is set, it begins with '.', or it
		// runs to the end of the code.
		if (labelEnd > labelStart &&
				(start || code.charAt(labelStart) == '.'
						|| labelEnd >= code.length() || code.charAt(labelEnd) == ':'))
			return SubCharSequence.from(code, labelStart, labelEnd);

		// No valid label found.
		return "";
	}

	/**
	 * Returns whether the specified character may start a label.
	 *
	 * @param ch
	 * 			character to check
	 * @return whether the specified character may start a label.
	 */
	private static boolean isLabelStart(char ch) {
		if (!Character.isJavaIdentifierStart(ch) && ch != '.')
			return false;

		return true;
	}

	/**
	 * Returns whether the specified character may be part of a label.
	 *
	 * @param ch
	 * 			character to check
	 * @return whether the specified character may be part of a label.
	 */
	private static boolean isLabelPart(char ch) {
		if (!Character.isJavaIdentifierPart(ch) && ch != '#' && ch != '@')
			return false;

		return true;
	}

	/**
	 * Splits the instruction operands.
	 *
	 * @param code
	 * 			character sequence to split
	 * @return a list of operands.
	 */
	private static CharSequence[] splitOperands(CharSequence code) {
		List<CharSequence> parts = new ArrayList<>();

		int start = 0;
		boolean lastComma = false;
		for (int i = 0; i < code.length(); i++) {
			char ch = code.charAt(i);
			if (ch == ';') {
				addOperandToList(code, start, i, lastComma, parts);
				start = code.length();
				i = code.length();
			} else if (ch == '\'') {
				addOperandToList(code, start, i, lastComma, parts);
				// A character literal such as 'a' or '\n' becomes its own operand, provided the
				// closing quote is found.
				int s = i++;
				if (i < code.length() && code.charAt(i) == '\\')
					i++;
				i++;
				if (i < code.length() && code.charAt(i) == '\'')
					addOperandToList(code, s, i + 1, false, parts);
				start = i + 1;
				lastComma = false;
			} else if (ch == '"' && (i <= 0 || code.charAt(i - 1) != '\\')) {
				addOperandToList(code, start, i, lastComma, parts);
				int s = i++;
				while (i < code.length() && (code.charAt(i) != '"' || code.charAt(i - 1) == '\\'))
					i++;
				// An unterminated double-quoted string throws, and readLine records the exception.
				if (i >= code.length())
					throw new IllegalArgumentException("Missing closing quotation mark in " + code);

				addOperandToList(code, s, i + 1, false, parts);
				start = i + 1;
			} else if (ch == '(') {
				// A parenthesis that directly follows an identifier character stays in the same
				// operand, so HIGH(x) or a macro call remains one piece. The loop then consumes
				// the whole balanced group, skipping quoted text.
				if (i >= 1 && Character.isJavaIdentifierPart(code.charAt(i - 1))) {
					// Probably expression evaluation or macro arguments. Parse
					// them all.
				} else {
					addOperandToList(code, start, i, lastComma, parts);
					start = i;
				}

				int depth = 0;
				for (; i < code.length(); i++) {
					char pCh = code.charAt(i);
					if (pCh == '"') {
						i++;
						while (i < code.length()
								&& (code.charAt(i) != '"' || code.charAt(i - 1) == '\\'))
							i++;
					} else if (pCh == '(')
						depth++;
					else if (pCh == ')') {
						depth--;
						if (depth <= 0)
							break;
					}
				}

				lastComma = false;
				addOperandToList(code, start, Math.min(code.length(), i + 1), lastComma, parts);
				start = i + 1;
			} else if ((Character.isJavaIdentifierPart(ch)
					|| OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(ch) >= 0)
					&& (ch != '$' || start == i)) {
				// Valid character.
			} else {
				if (addOperandToList(code, start, i, lastComma, parts))
					lastComma = false;

				if (ch > ' ')
					lastComma = ch == ',';

				start = ch == '$' ? i : i + 1;
			}
		}

		addOperandToList(code, start, code.length(), lastComma, parts);
		return parts.toArray(new CharSequence[parts.size()]);
	}

	/**
	 * Adds characters from start to end to the list and returns {@code true} if
	 * any code was added to the list.
	 *
	 * @param code
	 * 			character sequence
	 * @param start
	 * 			inclusive index to start inclusion from
	 * @param end
	 * 			exclusive index to stop inclusion at
	 * @param lastComma
	 * 			whether the last component ends in a comma
	 * @param parts
	 * 			operand list
	 * @return {@code true} if any code was added to the list.
	 */
	private static boolean addOperandToList(CharSequence code, int start, int end,
			boolean lastComma, List<CharSequence> parts) {

		if (end > start) {
			CharSequence part = StringUtilities.subSequence(code, start, end);
			CharSequence lastCode = parts.isEmpty() ? null : parts.get(parts.size() - 1);
			// A piece starts a new operand when it is the first piece, follows a comma, or has no
			// operator on either side. It also starts one for %binary literals and for the value
			// after EQU. Otherwise it is appended to the previous operand, so "1 + 2" stays a
			// single operand. After a trailing '%', a space is kept between the parts.
			if (parts.isEmpty() || lastComma
					|| !(OPERATORS.indexOf(code.charAt(start)) >= 0
					|| lastCode != null && OPERATORS.indexOf(
							lastCode.charAt(lastCode.length() - 1)) >= 0)
					|| part.length() > 1 && part.charAt(0) == '%'
					|| StringUtilities.equalsIgnoreCase(lastCode, "EQU"))
				parts.add(part);
			else if (lastCode != null && lastCode.charAt(lastCode.length() - 1) == '%')
				parts.set(parts.size() - 1, StringUtilities.concat(parts.get(parts.size() - 1),
						StringUtilities.concat(" ", part)));
			else {
				parts.set(parts.size() - 1, StringUtilities.concat(parts.get(parts.size() - 1),
						part));
			}
			return true;
		}

		return false;
	}

	/**
	 * Adds a definition to the specified map.
	 *
	 * @param name
	 * 			symbol name
	 * @param value
	 * 			new value
	 * @param definitions
	 * 			map of definitions
	 */
	private static void addDefinition(CharSequence name, CharSequence value,
			Map<SubCharSequence, CharSequence> definitions) {

		definitions.put(SubCharSequence.from(name), value);
	}

	/**
	 * Inlines definitions in a character sequence.
	 *
	 * @param line
	 * 			code
	 * @param localDefinitions
	 * 			definitions used for all tokens but the first
	 * @param definitions
	 * 			definitions used for the first token
	 * @return the line
	 */
	private static CharSequence inlineDefinitions(CharSequence line,
			Map<SubCharSequence, CharSequence> localDefinitions,
			Map<SubCharSequence, CharSequence> definitions) {

		return inlineDefinitions(line, localDefinitions, definitions, null);
	}

	/**
	 * Inlines definitions in a character sequence.
	 *
	 * @param line
	 * 			code
	 * @param localDefinitions
	 * 			definitions used for all tokens but the first
	 * @param definitions
	 * 			definitions used for the first token
	 * @param state
	 * 			parsing state or {@code null} if results don't need to be tracked
	 * @return the line
	 */
	private static CharSequence inlineDefinitions(CharSequence line,
			Map<SubCharSequence, CharSequence> localDefinitions,
			Map<SubCharSequence, CharSequence> definitions,
			ParsingState state) {

		// When no definitions exist, the line is returned unchanged, including any {symbol} it
		// contains.
		if (localDefinitions.isEmpty())
			return line;

		// Token positions refer to the original line, while the line grows or shrinks with each
		// replacement. diff holds that shift.
		int diff = 0;
		List<SubCharSequence> tokens = splitTokens(line);

		Map<SubCharSequence, CharSequence> currentDefinitions = definitions;
		for (SubCharSequence token : tokens) {
			if (!StringUtilities.isEmpty(token)) {
				CharSequence value = null;
				if (token.charAt(0) == '{') {
					// Expand a symbol of the form {symbol} or {format:symbol}; the
					// format is ignored.
					if (token.length() > 2 && token.charAt(2) == ':') {
						value = currentDefinitions.get(token.subSequence(3, token.length() - 1));
					} else if (token.length() > 1 && token.charAt(1) == '{') {
						value = currentDefinitions.get(inlineDefinitions(token.subSequence(1,
								token.length() - 1), localDefinitions, definitions));
					} else {
						value = currentDefinitions.get(token.subSequence(1, token.length() - 1));
					}
				} else if (token.charAt(0) == '"') {
					// A double-quoted string becomes a single-quoted one.
					value = "'" + token.subSequence(1, token.length() - 1) + "'";
				} else if (token.length() == 2 && token.charAt(0) == '\\'
						&& token.charAt(1) == 'n')
					value = "\n";
				else
					value = currentDefinitions.get(token);

				if (value != null) {
					CharSequence begin = line.subSequence(0, diff
							+ token.getBeginIndex());
					CharSequence end = line.subSequence(diff + token.getEndIndex(), line.length());
					// A replacement that would bring the line to MAX_CONCAT_LENGTH characters or
					// more is skipped, and the token is left unchanged. This bounds growth from
					// recursive definitions.
					if (begin.length() + value.length() + end.length() < MAX_CONCAT_LENGTH) {
						line = StringUtilities.concat(StringUtilities.concat(begin, value), end);

						diff += value.length() - (token.getEndIndex() - token.getBeginIndex());

						// Only a first-token expansion containing a newline marks the line for the
						// multi-line reprocessing in readLine.
						if (currentDefinitions == definitions && state != null
								&& StringUtilities.indexOf(value, '\n') >= 0)
							state.newLineEncountered = true;
					}
				}
			}

			// Only the first token uses the definitions map; every later token uses
			// localDefinitions.
			currentDefinitions = localDefinitions;
		}

		return line;
	}

	/**
	 * Inlines macro arguments.
	 *
	 * @param line
	 * 			line
	 * @param macroArgs
	 * 			macros argument
	 * @return the line
	 */
	private static CharSequence inlineMacroArgs(CharSequence line, MacroArgs macroArgs) {
		if (macroArgs == null)
			return line;

		int diff = 0;
		List<SubCharSequence> tokens = splitTokens(line);

		for (SubCharSequence token : tokens) {
			if (!StringUtilities.isEmpty(token)) {
				CharSequence value = null;
				if (NARGS.equals(token))
					value = Integer.toString(macroArgs.getNumberOfArgs());
				else if (token.length() >= 2 && token.charAt(0) == '\\') {
					if (token.charAt(1) == '@')
						value = Integer.toString(macroArgs.getCallCount());
					else if (token.charAt(1) == '#') {
						value = macroArgs.getAllArgs();
					} else if (Character.isDigit(token.charAt(1))) {
						try {
							value = macroArgs.getArg(Integer.parseInt(token
									.substring(1).toString()));
						} catch (NumberFormatException e) {
						}
					}
				}

				if (value != null) {
					CharSequence begin = line.subSequence(0, diff
							+ token.getBeginIndex());
					CharSequence end = line.subSequence(diff + token.getEndIndex(),
							line.length());
					line = StringUtilities.concat(StringUtilities.concat(begin, value), end);

					diff += value.length() - (token.getEndIndex() - token.getBeginIndex());
				}
			}
		}

		return line;
	}

	/**
	 * Expands built-in functions like {@code STRLEN}, {@code STRCAT} and
	 * {@code HIGH}.
	 *
	 * @param line
	 * 			line
	 * @param expressionEvaluator
	 * 			expression evaluator
	 * @return the line
	 */
	private static CharSequence inlineFunctionCalls(CharSequence line,
			ExpressionEvaluator expressionEvaluator) {

		// The search starts from the last "STR" so that inner, later calls are expanded before the
		// calls that contain them. After each replacement it restarts from the end of the new
		// line.
		int index = StringUtilities.lastIndexOfIgnoreCase(line, "STR");
		while (index >= 0) {
			int indexOfParen = StringUtilities.indexOf(line, '(', index);
			if (indexOfParen < 0) {
				index = StringUtilities.lastIndexOfIgnoreCase(line, "STR", index - 1);
				continue;
			}

			int indexOfClosingParen = indexOfClosingParenthesis(line, indexOfParen);
			CharSequence[] parts = splitOperands(line.subSequence(indexOfParen + 1,
					indexOfClosingParen));
			if (parts.length <= 0)
				break;

			CharSequence begin = line.subSequence(0, index);
			CharSequence end = line.subSequence(indexOfClosingParen + 1,
					line.length());
			CharSequence output = null;

			if (StringUtilities.startsWithIgnoreCase(line, "STRLEN", index)) {
				// STRLEN subtracts the two quotes and the escape characters, so STRLEN("ab") gives
				// 2.
				output = Integer.toString(parts[0].length()
						- StringUtilities.countEscapedChars(parts[0]) - 2);
			} else if (StringUtilities.startsWithIgnoreCase(line, "STRUPR", index)) {
				output = parts[0].toString().toUpperCase();
			} else if (StringUtilities.startsWithIgnoreCase(line, "STRLWR", index)) {
				output = parts[0].toString().toLowerCase();
			} else {
				if (parts.length <= 1)
					break;

				if (StringUtilities.startsWithIgnoreCase(line, "STRCAT", index)) {
					output = StringUtilities.concat(
							parts[0].subSequence(1, parts[0].length() - 1),
							parts[1].subSequence(1, parts[1].length() - 1));
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRCMP", index)) {
					// STRCMP compares the operands with their quotes included, using Java's
					// ordering.
					output = Integer.toString(parts[0].toString().compareTo(parts[1].toString()));
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRIN", index)) {
					// STRIN is 1-based and yields 0 when the substring is absent, because indexOf
					// returns -1.
					output = Integer.toString(1 + StringUtilities.indexOf(
							parts[0].subSequence(1, parts[0].length() - 1),
							parts[1].subSequence(1, parts[1].length() - 1)));
				} else if (parts.length == 3
						&& StringUtilities.startsWithIgnoreCase(line, "STRSUB", index)) {
					// Position 1 of the quoted operand is the first character after the opening
					// quote, so positions stay 1-based. STRSUB("hello", 2, 3) takes indices 2 to 5
					// and gives "ell". A one-character result uses single quotes.
					int suffixBegin = Math.max(1, evaluateExpression(expressionEvaluator,
							parts[1]));
					int suffixLength = evaluateExpression(expressionEvaluator, parts[2]);
					CharSequence suffix = parts[0].subSequence(suffixBegin,
							suffixBegin + suffixLength + StringUtilities
									.countEscapedChars(parts[0], suffixBegin, suffixBegin
											+ suffixLength));

					String delimiter = (suffixLength == 1 ? "'" : "\"");
					output = StringUtilities.concat(StringUtilities.concat(delimiter, suffix),
							delimiter);
				} else {
					break;
				}
			}

			if (output != null) {
				line = StringUtilities.concat(StringUtilities.concat(begin, output), end);
				index = line.length();
			}

			index = StringUtilities.lastIndexOfIgnoreCase(line, "STR", index - 1);
		}

		index = StringUtilities.lastIndexOfIgnoreCase(line, "LOW");
		while (index >= 0) {
			int indexOfParen = StringUtilities.indexOf(line, '(', index);
			if (indexOfParen < 0)
				break;

			int indexOfClosingParen = indexOfClosingParenthesis(line, indexOfParen);
			CharSequence[] parts = splitOperands(line.subSequence(indexOfParen + 1,
					indexOfClosingParen));

			if (parts.length != 1)
				break;

			CharSequence begin = line.subSequence(0, index);
			CharSequence end = line.subSequence(indexOfClosingParen + 1,
					line.length());

			// LOW of a register pair becomes its low register, so LOW(BC) gives C. Only the first
			// LOW in the line is replaced, because the method returns here.
			if (parts[0].length() == 2
					&& (StringUtilities.equalsIgnoreCase(parts[0], "BC")
							|| StringUtilities.equalsIgnoreCase(parts[0], "DE")
							|| StringUtilities.equalsIgnoreCase(parts[0], "HL")))
				return StringUtilities.concat(StringUtilities.concat(begin, parts[0].subSequence(1,
						2)), end);

			int value = evaluateExpression(expressionEvaluator, parts[0]);
			if (value != EVALUATION_FAILED) {
				// LOW keeps bits 0 to 7, so $1234 gives $34. Returning here skips the HIGH pass
				// for this line.
				return StringUtilities.concat(StringUtilities.concat(begin,
						Integer.toString(value & 0xFF)), end);
			}

			break;
		}

		index = StringUtilities.lastIndexOfIgnoreCase(line, "HIGH");
		while (index >= 0) {
			int indexOfParen = StringUtilities.indexOf(line, '(', index);
			if (indexOfParen < 0)
				break;

			int indexOfClosingParen = indexOfClosingParenthesis(line, indexOfParen);
			CharSequence[] parts = splitOperands(line.subSequence(indexOfParen + 1,
					indexOfClosingParen));

			if (parts.length != 1)
				break;

			CharSequence begin = line.subSequence(0, index);
			CharSequence end = line.subSequence(indexOfClosingParen + 1,
					line.length());

			if (parts[0].length() == 2
					&& (StringUtilities.equalsIgnoreCase(parts[0], "BC")
							|| StringUtilities.equalsIgnoreCase(parts[0], "DE")
							|| StringUtilities.equalsIgnoreCase(parts[0], "HL")))
				return StringUtilities.concat(StringUtilities.concat(begin,
						parts[0].subSequence(0, 1)), end);

			int value = evaluateExpression(expressionEvaluator, parts[0]);
			if (value != EVALUATION_FAILED) {
				// HIGH keeps bits 8 to 15, so $1234 gives $12.
				return StringUtilities.concat(StringUtilities.concat(begin,
						Integer.toString((value >> 8) & 0xFF)), end);
			}

			break;
		}

		return line;
	}

	/**
	 * Returns the index of the closing parenthesis.
	 *
	 * @param charSequence
	 * 			code
	 * @param index
	 * 			index of the opening parenthesis
	 * @return the index of the closing parenthesis, or {@code -1}
	 */
	private static int indexOfClosingParenthesis(CharSequence charSequence, int index) {
		int depth = 0;
		for (int i = index; i < charSequence.length(); i++) {
			char ch = charSequence.charAt(i);
			if (ch == '(')
				depth++;
			else if (ch == ')') {
				depth--;
				// Returns -1 when the parentheses are unbalanced.
				if (depth <= 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Splits a character sequence into tokens. String and character constants,
	 * symbols in braces and escape sequences like {@code \1}, {@code \@},
	 * {@code \#} and {@code \n} are all considered tokens even if they are not
	 * separated by white space.
	 *
	 * @param charSequence
	 * 			code
	 * @return a list of tokens
	 */
	private static List<SubCharSequence> splitTokens(CharSequence charSequence) {
		List<SubCharSequence> tokens = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < charSequence.length(); i++) {
			char ch = charSequence.charAt(i);
			if (ch == ';') {
				// Tokens that begin with '$' are never added, so hexadecimal literals are never
				// looked up as definitions.
				if (i > start && charSequence.charAt(start) != '$')
					tokens.add(SubCharSequence.from(charSequence, start, i));
				start = charSequence.length();
				i = charSequence.length();
			} else if (ch == '"') {
				int startString = ++i;
				while (i < charSequence.length()
						&& (charSequence.charAt(i) != '"' || charSequence.charAt(i - 1) == '\\')) {
					i++;
				}

				// A string holding one character, or a short non-numeric escape such as "\n",
				// stays one token including its quotes. Other strings add only the braced symbols
				// and escapes found inside them.
				if (i - startString != 1
						&& !(i - startString == 2 && charSequence.charAt(startString) == '\\'
								&& !Character.isDigit(charSequence.charAt(startString + 1)))) {
					// Split string and add symbols and escape sequences.
					for (SubCharSequence token : splitTokens(charSequence.subSequence(startString,
							i))) {
						if (!StringUtilities.isEmpty(token)
								&& (token.charAt(0) == '{' || token.charAt(0) == '\\'))
							tokens.add(SubCharSequence.from(charSequence,
									startString + token.getBeginIndex(),
									startString + token.getEndIndex()));
					}
				} else {
					// Keep single characters and short escape sequences as one token.
					tokens.add(SubCharSequence.from(charSequence, startString - 1, i + 1));
				}
				start = i + 1;
			} else if (ch == '\\') {
				if (i > start && charSequence.charAt(start) != '$')
					tokens.add(SubCharSequence.from(charSequence, start, i));

				int escapeStart = i++;
				if (i < charSequence.length()
						&& (charSequence.charAt(i) == '@' || charSequence.charAt(i) == '#'))
					i++;
				else if (i < charSequence.length() && charSequence.charAt(i) == 'n')
					i++;
				else {
					while (i < charSequence.length()
							&& Character.isDigit(charSequence.charAt(i)))
						i++;
				}

				if (i > escapeStart + 1 && charSequence.charAt(escapeStart) != '$')
					tokens.add(SubCharSequence.from(charSequence, escapeStart, i));
				start = i + 1;
			} else if (ch == '{') {
				if (i > start)
					tokens.add(SubCharSequence.from(charSequence, start, i));

				int startSymbol = i++;

				int depth = 1;
				while (i < charSequence.length()) {
					if (charSequence.charAt(i) == '{')
						depth++;
					if (charSequence.charAt(i) == '}') {
						depth--;
						if (depth <= 0) {
							i++;
							break;
						}
					}
					i++;
				}

				// Add the whole symbol expression.
				if (i > startSymbol)
					tokens.add(SubCharSequence.from(charSequence, startSymbol, i));
				start = i + 1;
			} else {
				boolean isTokenCharacter = (i == start
						? Character.isLetter(ch)
						: Character.isLetterOrDigit(ch)) || ch == '?' || ch == '.'
								|| ch == '_' || ch == '$';

				if (!isTokenCharacter) {
					if (i > start && charSequence.charAt(start) != '$')
						tokens.add(SubCharSequence.from(charSequence, start, i));
					start = i + 1;
				}
			}
		}

		if (charSequence.length() > start && charSequence.charAt(start) != '$')
			tokens.add(SubCharSequence.from(charSequence, start, charSequence.length()));
		return tokens;
	}

	/**
	 * Parses an RGBDS DEF statement.
	 *
	 * @param part
	 * 			code of the definition
	 * @param definitions
	 * 			collection of definitions
	 * @param equs
	 * 			EQUs
	 * @param expressionEvaluator
	 * 			expression evaluator
	 */
	private static void parseDefinition(CharSequence[] part, Map<SubCharSequence, CharSequence> definitions,
			Map<SubCharSequence, CharSequence> equs, ExpressionEvaluator expressionEvaluator) {

		if (part.length >= 3) {
			// A name that is empty or does not start with a Java identifier character is rejected
			// with a message.
			if (StringUtilities.isEmpty(part[0]) || !Character.isJavaIdentifierStart(part[0].charAt(0))) {
				System.err.println("A definition must be a valid identifier: " + part[0]);
				return;
			}

			part[2] = inlineDefinitions(part[2], definitions, definitions);

			if (StringUtilities.equalsIgnoreCase(part[1], "EQUS")) {
				// The surrounding quotes are removed from an EQUS value. It is stored in both
				// maps, so it is inlined wherever definitions are inlined.
				CharSequence value = part[2].length() > 0 && part[2].charAt(0) == '"'
						? part[2].subSequence(1, part[2].length() - 1)
						: part[2];
				addDefinition(part[0], value, definitions);
				addDefinition(part[0], value, equs);
			} else if (part[1].length() == 2 && Character.toUpperCase(part[1].charAt(0)) == 'R' &&
					(Character.toUpperCase(part[1].charAt(1)) == 'B' ||
							Character.toUpperCase(part[1].charAt(1)) == 'W' ||
							Character.toUpperCase(part[1].charAt(1)) == 'L')) {

				char rxType = Character.toUpperCase(part[1].charAt(1));

				try {
					// RB, RW and RL reserve 1, 2 or 4 bytes per unit. The symbol receives the
					// current _RS value, and _RS advances by count * size. For example, with _RS =
					// 4, "X RW 3" sets X to 4 and _RS to 10.
					int reservedSize = rxType == 'L' ? 4 : rxType == 'W' ? 2 : 1;
					int size = expressionEvaluator.evaluate(part[2]);
					SubCharSequence rsVarName = SubCharSequence.from("_RS");
					CharSequence startOffset = definitions.get(rsVarName);
					addDefinition(part[0], startOffset, definitions);
					int rsOffset = expressionEvaluator.evaluate(startOffset.toString())
							+ size * reservedSize;
					addDefinition(rsVarName, Integer.toString(rsOffset), definitions);

				} catch (RuntimeException e) {
				} catch (UnknownIdentifierException e) {
					// A count or offset that refers to a still-unknown identifier still gives the
					// symbol the current _RS, and _RS advances by the count as text, so it can be
					// inlined and evaluated later.
					CharSequence startOffset = definitions.get(SubCharSequence.from("_RS"));
					addDefinition(part[0], startOffset, definitions);
					addDefinition("_RS", "(" + startOffset + " + (" + part[2] + ") * "
							+ (rxType == 'L' ? 4 : rxType == 'W' ? 2 : 1) + ")", definitions);
				}
			} else {
				try {
					int value = expressionEvaluator.evaluate(part[2]);
					addDefinition(part[0], Integer.toString(value), definitions);
				} catch (RuntimeException e) {
				} catch (UnknownIdentifierException e) {
					// An unknown identifier keeps the expression text rather than a number.
					addDefinition(part[0], part[2], definitions);
				}
			}
		}
	}

	/**
	 * Parses an RGBDS {@code INCLUDE} or {@code INCBIN} directive.
	 *
	 * @param line
	 * 			code of the instruction
	 * @param lineCounter
	 * 			line number
	 * @param file
	 * 			current file
	 * @param rawLine
	 * 			code of the instruction
	 * @param state
	 * 			parsing state
	 * @param expressionEvaluator
	 * 			expression evaluator
	 * @param recursionDepth
	 * 			macro recursion depth
	 * @return {@code true} if the line was parsed based on a specific assembler
	 * 			directive
	 */
	private static boolean parseIncludeDirective(CharSequence line, int lineCounter,
			File file, CharSequence rawLine, ParsingState state,
			ExpressionEvaluator expressionEvaluator, int recursionDepth) {

		List<Z80SourceLine> lines = state.lines;
		CharSequence[] part = splitOperands(line);

		if (part.length <= 0)
			return false;

		if (StringUtilities.equalsIgnoreCase(part[0], "INCLUDE")) {
			if (part.length > 1) {
				CharSequence extractedFileName = part[1].charAt(0) == '"'
						? part[1].subSequence(1, part[1].length() - 1)
						: part[1];
				File path = getFile(extractedFileName.toString(), file, state);

				try {
					lines.add(new RGBDSSourceLine(";* " + rawLine));
					// The include is read one level deeper, so the nesting limit applies.
					readLines(path, state, recursionDepth + 1);
					lines.add(new RGBDSSourceLine(";* END OF " + rawLine));
				} catch (IOException e) {
					lines.add(new RGBDSSourceLine(";* END OF " + rawLine + ": Failed to read include file: " + e.getMessage()));
				}
			}

			return true;
		} else if (StringUtilities.equalsIgnoreCase(part[0], "INCBIN")) {
			if (part.length > 1) {
				int offset = 0;
				int length = -1;
				if (part.length >= 3) {
					offset = evaluateExpression(expressionEvaluator, part[2]);
					if (part.length >= 4)
						length = evaluateExpression(expressionEvaluator, part[3]);
				}

				CharSequence pth = part[1].charAt(0) == '"'
						? part[1].subSequence(1, part[1].length() - 1)
						: part[1];
				File path = getFile(
						pth.toString(), file, state);

				if (length < 0 && !path.exists()) {
					lines.add(new RGBDSSourceLine(rawLine
							+ " ; File does not exist: " + path.getAbsolutePath()));
					return true;
				}

				// Without an explicit length, the size is the file length minus the offset.
				int size = length >= 0 ? length : (int) path.length() - offset;

				// Also rejects a length that failed to evaluate.
				if (size < 0 || offset < 0 || length == EVALUATION_FAILED) {
					lines.add(new RGBDSSourceLine(rawLine + " ; Failed to determine "
							+ "size"));
					return true;
				}

				try (FileInputStream fileStream = new FileInputStream(path)) {
					fileStream.skip(offset);

					// Include at most the prefix length's first bytes of the file.
					int[] bytes = new int[Math.min(state.maxBytePrefixLength, size)];

					byte[] b = new byte[bytes.length];
					fileStream.read(b);
					for (int j = 0; j < bytes.length; j++) {
						bytes[j] = b[j] & 0xFF;
					}

					lines.add(new RGBDSSourceLine(size, lineCounter, file, rawLine, bytes));
				} catch (IOException e) {
					lines.add(new RGBDSSourceLine(size, lineCounter, file, rawLine));
				}
				state.sectionSize += size;
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns the {@code File} representing the specified path. The path is first
	 * considered relative to the specified file, then to known include
	 * directories and then to the parent directories of the root file and their
	 * {@code include} subdirectories. If none exist a non-existing {@code File}
	 * relative to the parent directory of the root file is returned.
	 *
	 * @param extractedFileName
	 * 			file name
	 * @param file
	 * 			parent file of {@code path}, if available
	 * @param state
	 * 			current parsing state
	 * @return the {@code File} corresponding to the path
	 */
	private static File getFile(String extractedFileName, File file, ParsingState state) {
		File path;

		// Try path relative to the parent first.
		path = new File(file.getParentFile(), extractedFileName);
		if (path.exists())
			return path;

		// Try known include directories.
		path = state.findFile(extractedFileName);
		if (path != null)
			return path;

		// Try the parent directories of the root file.
		File rootFile = state.rootFile;

		// Each ancestor directory is tried, first directly and then in its include subdirectory. A
		// directory where the file is found is remembered for later lookups.
		File parent = rootFile.getParentFile();
		while (parent != null) {
			path = new File(parent, extractedFileName);
			if (path.exists()) {
				state.addIncDir(parent);
				return path;
			}

			File inc = new File(parent, "include");
			if (inc.exists()) {
				path = new File(inc, extractedFileName);
				if (path.exists()) {
					state.addIncDir(inc);
					return path;
				}
			}

			parent = parent.getParentFile();
		}

		// If no candidate exists, a path relative to the root file's directory is returned.
		// Reading it then fails, and the INCLUDE handler reports that.
		path = new File(rootFile.getParentFile(), extractedFileName);
		return path;
	}

	/**
	 * Parses an RGBDS data definition, as per documentation of {@code DB}, {@code DW}
	 * and {@code DL}. This method also parses {@code DS} and displays this as data
	 * if the size of the defined space can be determined.
	 *
	 * @param line
	 * 			line to parse
	 * @param lineCounter
	 * 			line number
	 * @param file
	 * 			current file
	 * @param rawLine
	 * 			the whole line to parse
	 * @param state
	 * 			parsing state
	 * @return {@code true} if the line was parsed based on a data directive
	 */
	private static boolean parseDataDirective(CharSequence line, int lineCounter, File file,
			CharSequence rawLine, ParsingState state) {

		if (line.length() > 2 && Character.toUpperCase(line.charAt(0)) == 'D'
				&& line.charAt(2) <= ' ') {
			final ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
			final List<Z80SourceLine> lines = state.lines;
			final int maxPrefixLength = state.maxBytePrefixLength;

			// Parse data directives.
			char desc = Character.toUpperCase(line.charAt(1));

			// DL has 4 bytes per value, DW 2, and DB and DS 1. Any other second letter means this
			// is not a data directive.
			int listValueSize = desc == 'L' ? 4 : desc == 'W' ? 2 : ((desc == 'B' || desc == 'S') ? 1 : 0);

			if (listValueSize <= 0)
				return false;

			CharSequence[] part = splitOperands(line.subSequence(2, line.length()));

			int numberOfBytes = 0;
			int[] prefix = null;

			if (desc != 'S') {
				// Count the elements defined by each operand; strings count one
				// element per character.
				for (int i = 0; i < part.length; i++) {
					if (StringUtilities.startsWithIgnoreCase(part[i], "__ISO_8601_")) {
						// ISO 8601 date/time string constants.
						numberOfBytes += 20;
					} else if (part[i].charAt(0) == '"') {
						// A string contributes one byte per character, minus its two quotes and
						// the extra backslash characters of escapes.
						numberOfBytes += part[i].length() - StringUtilities.countEscapedChars(part[i])
								- 2;
					} else {
						numberOfBytes += 1;
					}
				}

				// The prefix holds at most maxPrefixLength bytes, even when more data is defined.
				prefix = new int[Math.min(maxPrefixLength, numberOfBytes * listValueSize)];

				for (int i = 0, j = 0; j < prefix.length; i++, j++) {
					try {
						// Every operand yields listValueSize bytes, taken little-endian from bit 8
						// * (i & (size - 1)). DW $1234 gives 0x34 then 0x12. The mask works
						// because the sizes are 1, 2 or 4.
						CharSequence s = part[i / listValueSize];
						if (s.charAt(0) == '"') {
							int k = 1;
							while (k < s.length() - 1 && j < prefix.length) {
								if (s.charAt(k) == '\\') {
									k++;
									switch (s.charAt(k)) {
									case 't':
										prefix[j++] = '\t';
										break;
									case 'n':
										prefix[j++] = '\n';
										break;
									case 'r':
										prefix[j++] = '\r';
										break;
									case '\"':
										// Fall through.
									case '\'':
										// Fall through.
									case '\\':
										prefix[j++] = s.charAt(k);
										break;
									case '0':
										prefix[j++] = '\0';
										break;
									}
								} else {
									// Plain string characters are stored as -1, marking the byte
									// as unknown; only the escapes listed above produce a concrete
									// value.
									prefix[j++] = -1;
								}

								k++;
							}

							// A string writes several bytes and leaves j one past the last one.
							// This step back offsets the loop's own j++.
							j--;
						} else {
							int val = evaluateExpression(expressionEvaluator, s);
							prefix[j] = val == EVALUATION_FAILED
									? -1
									: (val >> 8 * (i & (listValueSize - 1))) & 0xFF;
						}
					} catch (RuntimeException e) {
						prefix[j] = -1;
					}
				}
			} else {
				// DS (Define Space)
				numberOfBytes = evaluateExpression(expressionEvaluator, part[0]);
				// A DS size that is negative or failed to evaluate leaves no prefix and is counted
				// as 0 bytes.
				if (numberOfBytes >= 0) {
					if (part.length == 2) {
						// Fill with the initial value.
						int value = evaluateExpression(expressionEvaluator, part[1]);

						if (value != EVALUATION_FAILED) {
							prefix = new int[Math.min(maxPrefixLength, numberOfBytes)];
							for (int i = 0; i < prefix.length; i++) {
								prefix[i] = (value >> 8 * (i & (listValueSize - 1))) & 0xFF;
							}
						}
					} else if (part.length > 2) {
						int[] values = new int[part.length - 1];
						for (int i = 0; i < values.length; i++) {
							values[i] = evaluateExpression(expressionEvaluator, part[i + 1]);
						}

						int completeRepetitions;
						// At most 4 prefix values are taken from a repeated DS fill pattern. The
						// prefix stops early at the first value that failed to evaluate.
						for (completeRepetitions = 0; completeRepetitions < 4
								&& completeRepetitions < values.length * numberOfBytes
								&& values[completeRepetitions
										% values.length] != EVALUATION_FAILED; completeRepetitions++)
							;

						if (completeRepetitions > 0) {
							prefix = new int[completeRepetitions];

							for (int i = 0; i < prefix.length; i++) {
								prefix[i] = values[i % values.length];
							}
						}
					}
				}
			}

			// Negative counts become zero so the section size never decreases.
			if (numberOfBytes < 0)
				numberOfBytes = 0;

			int size = numberOfBytes * listValueSize;
			if (size > 0)
				lines.add(new RGBDSSourceLine(size, lineCounter, file, rawLine, prefix));
			else {
				lines.add(new RGBDSSourceLine(rawLine));
			}

			state.sectionSize += size;
			return true;
		}

		return false;
	}

	/**
	 * Evaluates an expression using the specified evaluator.
	 *
	 * @param evaluator
	 * 			the evaluator
	 * @param expression
	 * 			expression
	 * @return the result or {@link #EVALUATION_FAILED} if an identifier is unknown
	 */
	private static int evaluateExpression(ExpressionEvaluator evaluator,
			CharSequence expression) {

		try {
			return evaluator.evaluate(expression);
		} catch (UnknownIdentifierException e) {
			// Only unknown identifiers are mapped to EVALUATION_FAILED; other exceptions propagate
			// to the caller.
			return EVALUATION_FAILED;
		}
	}

	/** Arguments of a macro call. */
	private static class MacroArgs {
		/** The macro arguments. */
		private final CharSequence[] args;

		/** The level of shift. */
		private int shift;

		/** The number of times the macro has been called, starting with zero. */
		private final int callCount;

		/**
		 * Class constructor.
		 *
		 * @param args
		 * 			macro arguments
		 * @param callCount
		 * 			number of times the macro has been called, starting with zero
		 */
		public MacroArgs(CharSequence[] args, int callCount) {
			this.args = args;
			this.callCount = callCount;
		}

		/**
		 * Returns the specified argument, taking the shift level into account.
		 *
		 * @param argNum
		 * 			one-based argument number
		 * @return the macro argument or {@code null}
		 */
		public CharSequence getArg(int argNum) {
			// The shift moves the numbering, so after SHIFT 1, \1 returns the second argument.
			// Out-of-range numbers yield null.
			int idx = argNum - 1 + shift;
			return idx < args.length ? args[idx] : null;
		}

		/**
		 * Returns all arguments of the macro.
		 *
		 * @return all arguments of the macro separated by commas
		 */
		public CharSequence getAllArgs() {
			StringBuilder sb = new StringBuilder();
			// Arguments consumed by SHIFT are left out of \#.
			if (args.length > shift)
				sb.append(args[shift]);
			for (int i = shift + 1; i < args.length; i++)
				sb.append(',').append(args[i]);

			return sb.toString();
		}

		/**
		 * Returns the number of arguments.
		 *
		 * @return the number of arguments
		 */
		public int getNumberOfArgs() {
			return args.length - shift;
		}

		/**
		 * Returns the number of times the macro has been called, starting with zero.
		 *
		 * @return the number of times the macro has been called, starting with zero
		 */
		public int getCallCount() {
			return callCount;
		}

		/**
		 * Increases the level of shift.
		 *
		 * @param levels
		 * 			number of levels
		 */
		public void shiftBy(int levels) {
			// The shift stays between 0 and the number of arguments, so _NARG never becomes
			// negative.
			shift = Math.max(0, Math.min(args.length, shift + levels));
		}

		@Override
		public String toString() {
			return getAllArgs().toString();
		}
	}

	/**
	 * Result of parsing RGBDS source code.
	 */
	public static class ParseResult extends AbstractZ80ParseResult {

		/** List of lines. */
		private final List<Z80SourceLine> lines;

		/** List of sections. */
		private final List<Section> sections;

		/** List of exceptions. */
		private final List<Exception> exceptions;

		/** ROM bank map for RGBDS. */
		private final ROMBankMap romBankMap;

		/**
		 * Class constructor.
		 *
		 * @param state
		 * 			the parsing state as produced by the parser
		 */
		public ParseResult(ParsingState state) {
			lines = state.lines;
			sections = state.sections;
			exceptions = state.exceptions;
			// The bank map covers 512 ROM banks.
			romBankMap = new RGBDSROMBankMap(512);
		}

		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}

		@Override
		public List<Section> getSections() {
			return sections;
		}

		@Override
		public List<Exception> getExceptions() {
			return exceptions;
		}

		@Override
		public ROMBankMap getROMBankMap() {
			return romBankMap;
		}

		@Override
		public AssemblerDialect getDialect() {
			return RgbdsDialect.getInstance();
		}
	}

	/**
	 * The current parsing state.
	 */
	private static class ParsingState {
		/** List of lines. */
		final List<Z80SourceLine> lines = new ArrayList<>();

		/** List of sections. */
		final List<Section> sections = new ArrayList<>();

		/** List of exceptions. */
		final List<Exception> exceptions = new ArrayList<>();

		/** Stack of pushed sections available for {@code POPS}; null stands for no section. */
		final Deque<Section> sectionStack = new LinkedList<>();

		/** Sizes of the pushed sections when they were pushed. */
		final Deque<Integer> sectionSizeStack = new ArrayDeque<>();

		/** Root file being parsed. */
		final File rootFile;

		/** Maximum length of a byte prefix. */
		final int maxBytePrefixLength;

		/** Symbol definitions. */
		final Map<SubCharSequence, CharSequence> definitions = new HashMap<>();

		/** String definitions made with {@code EQUS}. */
		final Map<SubCharSequence, CharSequence> equs = new HashMap<>();

		/** Parsed macros. */
		final Map<SubCharSequence, Macro> macros = new HashMap<>();

		/** Call counts of the macros. */
		final Map<SubCharSequence, Integer> macroCalls = new HashMap<>();

		/** The current macro that appended lines are added to. */
		Macro currentMacro;

		/** Whether a block comment is in progress. */
		boolean blockComment;

		/** Whether the current conditional block must be skipped to the next part. */
		boolean skipToNextIfPart;

		/** Whether a part of the skipped conditional was taken, so none of its later parts is. */
		boolean ifPartTaken;

		/** Whether the current section is a RAM section. */
		boolean ramSectionDefinition;

		/** Whether a new line was encountered as part of the last processed line. */
		boolean newLineEncountered;

		/** The current section. */
		Section currentSection;

		/** The size of the current section. */
		int sectionSize;

		/** Number of nested conditionals. */
		int nestedIfs;

		/** Files that have been parsed. */
		private final Set<File> parsedFiles = new HashSet<>();

		/** List of valid include directories. */
		private final List<File> incDirs = new ArrayList<>();

		/** Common assembler instance of the parser. */
		final Z80Assembler assembler;

		/** Common expression evaluator of the parser. */
		final ExpressionEvaluator expressionEvaluator;

		/**
		 * Class constructor.
		 *
		 * @param file
		 * 			the root RGBDS source file
		 * @param assembler
		 * 			assembler instance
		 * @param expressionEvaluator
		 * 			expression evaluator
		 * @param maxBytePrefixLength
		 * 			maximum length of a byte prefix
		 */
		public ParsingState(File file, Z80Assembler assembler,
				ExpressionEvaluator expressionEvaluator, int maxBytePrefixLength) {
			rootFile = file;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxBytePrefixLength = maxBytePrefixLength;

			// _RS starts at 0, as after RSRESET.
			definitions.put(SubCharSequence.from("_RS"), "0");
		}

		/**
		 * Adds specified include directory to the list of include directories.
		 *
		 * @param file
		 * 			include directory
		 */
		public void addIncDir(File file) {
			incDirs.add(file);
		}

		/**
		 * Finds an included file in the include directories.
		 *
		 * @param filePath
		 * 			path of the file
		 * @return the {@code File} object or {@code null} if no file with the
		 * 			specified file path was found
		 */
		public File findFile(String filePath) {
			for (File incDir : incDirs) {
				File file = new File(incDir, filePath);
				if (file.exists())
					return file;
			}

			return null;
		}

		/**
		 * Adds an exception.
		 *
		 * @param e
		 * 			the exception to add
		 */
		public void addException(Exception e) {
			exceptions.add(e);
		}

		/**
		 * Adds the specified file to the set of parsed files.
		 *
		 * @param file
		 * 			file that was parsed
		 */
		public void addParsedFile(File file) {
			parsedFiles.add(file);
		}

		/**
		 * Indicates whether the specified file was parsed.
		 *
		 * @param file
		 * 			file to check
		 * @return whether the specified file was parsed
		 */
		public boolean isParsed(File file) {
			return parsedFiles.contains(file);
		}

		/**
		 * Called when all parsing is completed.
		 */
		public void complete() {
			if (currentSection != null) {
				// Add section if end of file was reached before POPS or new
				// SECTION directive.
				Section oldSection = currentSection;
				CharSequence name = oldSection.getName();
				currentSection = null;
				ramSectionDefinition = false;
				sections.add(new Section(name, oldSection.getMode(), sectionSize,
						oldSection.getOrg(), oldSection.getBank(),
						oldSection.getBegin(), lines.size()));
			}
		}
	}
}
