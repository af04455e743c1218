package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import system.GameGear;

public class StdioGearToGearTest {

	/**
	 * The other end of the link, run as its own process: it logs each request to the file given,
	 * answers reads with 5A and writes with an acknowledgement, writes "hello" and, once $5A comes
	 * back on port 3, "NMI" on its error stream. With "silent" it only waits.
	 */
	public static class Partner {
		public static void main(String[] args) throws Exception {
			if (args[0].equals("silent")) {
				Thread.sleep(30000);
				return;
			}
			PrintWriter log = new PrintWriter(new FileWriter(args[0]), true);
			System.err.println("hello");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				log.println(line);
				System.out.print(line.startsWith("r") ? "5A" : "k");
				System.out.flush();
				if (line.startsWith("w35A"))
					System.err.println("NMI");
			}
		}
	}

	/** The command line that starts the partner with the argument. */
	static String partnerCommand(String argument) {
		return ProcessHandle.current().info().command().orElse("java") + " -cp "
				+ System.getProperty("java.class.path") + " " + Partner.class.getName() + " " + argument;
	}

	/** Waits until the file has the number of lines, at most ten seconds. */
	static List<String> awaitLines(File file, int count) throws Exception {
		for (int i = 0; i < 1000; i++) {
			if (file.exists()) {
				List<String> lines = Files.readAllLines(file.toPath());
				if (lines.size() >= count)
					return lines;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + count + " lines in " + file);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process process;

	private Process start(String argument) throws IOException {
		process = new ProcessBuilder(partnerCommand(argument).split(" ")).start();
		return process;
	}

	@After
	public void stopProcess() {
		if (process != null)
			process.destroy();
	}

	@Test
	public void sendsRequestsWithCycleCountsAndReadsAnswers() throws Exception {
		File log = folder.newFile("requests.log");
		log.delete();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		StdioGearToGear link = new StdioGearToGear(new GameGear(), start(log.getPath()),
				new PrintStream(errors, true), null);
		// Wait for the partner to be up, so that the 16 ms read timeout does not run out.
		while (!log.exists())
			Thread.sleep(10);

		link.update(0x12345);
		link.writePort(3, 0xAB, 5);
		assertEquals(0x5A, link.readPort(1, 0x10));
		link.update(0x10000);
		link.writePort(2, 0x07, 0);

		assertEquals(List.of("w3AB0001234A", "r100012355", "w20700022345"), awaitLines(log, 3));
		assertTrue(errors.toString().contains("hello"));
	}

	@Test
	public void timesOutOnSilentProcess() throws Exception {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		StdioGearToGear link = new StdioGearToGear(new GameGear(), start("silent"),
				new PrintStream(errors, true), null);

		long start = System.nanoTime();
		assertEquals(0xFF, link.readPort(1, 0));
		long readMillis = (System.nanoTime() - start) / 1000000;
		start = System.nanoTime();
		link.writePort(1, 0x42, 0);
		long writeMillis = (System.nanoTime() - start) / 1000000;

		// The link measures with the millisecond clock, which may be a tick off the nanosecond one.
		assertTrue("read waited " + readMillis, readMillis >= 15 && readMillis < 900);
		assertTrue("write waited " + writeMillis, writeMillis >= 990 && writeMillis < 3000);
		assertTrue(errors.toString().contains("Expected 2 hex characters but received: \"\""));
		assertTrue(errors.toString().contains("failed to send ACK within 1 second"));
	}
}
