package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import system.GameGear;

public class StdioGearToGearTest {

	/**
	 * The other end of the link, run as its own process: it logs each request to the file given,
	 * answers reads with 5A and writes with an acknowledgement and, once $5A comes back on port 3,
	 * writes "NMI" on its error stream. With "silent" it only waits; with "exit" it closes its error
	 * stream and exits with code 3 half a second later.
	 */
	public static class Partner {
		/**
		 * "silent" and "exit" modes return or exit before any log file is opened.
		 */
		public static void main(String[] args) throws Exception {
			if (args[0].equals("silent")) {
				Thread.sleep(30000);
				return;
			}
			if (args[0].equals("exit")) {
				// Closing stderr first, then exiting half a second later, lets the test check that
				// the exit is still reported after stderr has already ended.
				System.err.close();
				Thread.sleep(500);
				System.exit(3);
			}
			// Auto-flush puts each line in the file at once. The Game Gear test polls that file.
			PrintWriter log = new PrintWriter(new FileWriter(args[0]), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				log.println(line);
				System.out.print(line.startsWith("r") ? "5A" : "k");
				// Without the flush, the answer could sit in the buffer while the link waits for
				// it.
				System.out.flush();
				if (line.startsWith("w35A"))
					System.err.println("NMI");
			}
		}
	}

	/** The command line that starts the partner with the argument. */
	static String partnerCommand(String argument) {
		// Reuses the running JVM's executable and class path. Callers split on spaces, so a path
		// containing one breaks the command.
		return ProcessHandle.current().info().command().orElse("java") + " -cp "
				+ System.getProperty("java.class.path") + " " + Partner.class.getName() + " " + argument;
	}

	private Process process;

	@After
	public void stopProcess() {
		// Each test starts a process first. Destroying it ends the silent partner, which would
		// otherwise sleep for 30 seconds.
		process.destroy();
	}

	@Test
	public void timesOutOnSilentProcess() throws Exception {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		process = new ProcessBuilder(partnerCommand("silent").split(" ")).start();
		StdioGearToGear link = new StdioGearToGear(new GameGear(), process,
				new PrintStream(errors, true), null);

		long start = System.nanoTime();
		// The silent partner never answers, so the read gives up and returns $FF.
		assertEquals(0xFF, link.readPort(1, 0));
		long readMillis = (System.nanoTime() - start) / 1000000;
		start = System.nanoTime();
		link.writePort(1, 0x42, 0);
		long writeMillis = (System.nanoTime() - start) / 1000000;

		// The link measures with the millisecond clock, which may be a tick off the nanosecond one.
		assertTrue("read waited " + readMillis, readMillis >= 15 && readMillis < 900);
		// A write waits about one second for its acknowledgement before reporting the failure.
		assertTrue("write waited " + writeMillis, writeMillis >= 990 && writeMillis < 3000);
		assertTrue(errors.toString().contains("Expected 2 hex characters but received: \"\""));
		assertTrue(errors.toString().contains("failed to send ACK within 1 second"));
	}

	@Test
	public void reportsExitOfProcessThatClosesStderrFirst() throws Exception {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		process = new ProcessBuilder(partnerCommand("exit").split(" ")).start();
		CountDownLatch exited = new CountDownLatch(1);
		new StdioGearToGear(new GameGear(), process, new PrintStream(errors, true), exited::countDown);

		assertTrue("exit hook did not run", exited.await(10, TimeUnit.SECONDS));
		assertTrue(errors.toString(), errors.toString().contains("GearToGearProcess exited with exit code 3."));
	}
}
