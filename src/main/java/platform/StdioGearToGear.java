package platform;

import components.communication.GearToGear;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import system.GameGear;

public class StdioGearToGear implements GearToGear {
  /**
   * Lookup tables of uppercase hex text: 4 digits for every 16-bit value, and 2 digits for every
   * byte taken from the low end.
   */
  private static final String[] HEX_STRINGS = new String[(1 << 16)];
  private static final String[] HEX_STRINGS2 = new String[(1 << 8)];

  static {
    for (int i = 0; i < HEX_STRINGS.length; i++)
      HEX_STRINGS[i] = String.format("%04X", i);
    for (int i = 0; i < HEX_STRINGS2.length; i++)
      HEX_STRINGS2[i] = HEX_STRINGS[i].substring(2);
  }

  private final Process process;
  private final PrintStream out;
  private final InputStream in;
  final PrintStream errorStream;
  private final byte[] byteBuffer = new byte[2];
  private int cycleCount;

  /**
   * A null errorStream falls back to System.err; exitHook may be null and runs once the process's
   * stderr has closed and the process has ended.
   */
  public StdioGearToGear(final GameGear gg, final Process process,
                         PrintStream errorStream, final Runnable exitHook) {
    this.process = process;
    this.out = new PrintStream(process.getOutputStream(), true);
    this.in = process.getInputStream();
    if (errorStream == null)
      errorStream = System.err;
    this.errorStream = errorStream;
    // The process signals NMI requests on its stderr; all other lines are passed through
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
          String s = reader.readLine();
          while (s != null) {
            if ("NMI".equals(s)) {
              gg.assertNmi();
              try {
                // Brief pause after an NMI before the next stderr line is read.
                Thread.sleep(8);
              }
              catch (InterruptedException e) {
              }
            }
            else
              StdioGearToGear.this.errorStream.println(s);
            s = reader.readLine();
          }
          // readLine returned null, so stderr is closed; the process may still be running or not
          // yet reaped, so this waits for it to end before reporting its exit code.
          StdioGearToGear.this.errorStream.println("GearToGearProcess exited with exit code " + process.waitFor() + ".");
          if (exitHook != null)
            exitHook.run();
        }
        catch (IOException | InterruptedException e) {
          e.printStackTrace();
        } 
      }
    }, "GearToGearProcess stderr reader").start();
  }

  @Override
  public int readPort(int port, int offset) {
    // The cycle count is sent as two 4-digit halves, e.g. 0x12345 becomes "0001" + "2345".
    int cycles = offset + cycleCount;
    // Request: "r", port, 8 hex digits of the cycle count
    out.print("r" + port + HEX_STRINGS[cycles >>> 16] + HEX_STRINGS[cycles & 0xFFFF] + "\n");
    try {
      return readByte();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // A failed read answers 0xFF, the same value readByte gives when the reply is missing or not
    // valid hex.
    return 0xFF;
  }

  @Override
  public void writePort(int port, int value, int offset) {
    // value is what is sent as 2 hex digits, so it must be in 0..255.
    int cycles = offset + cycleCount;
    // Request: "w", port, 2 hex digits, 8 hex digits of the cycle count
    out.print("w" + port + HEX_STRINGS2[value] + HEX_STRINGS[cycles >>> 16] + HEX_STRINGS[cycles & 0xFFFF] + "\n");
    try {
      readAck();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void update(int cycles) {
    // Cycle offsets for later reads and writes are added to this running total, which may wrap
    // past 32 bits.
    cycleCount += cycles;
  }

  @Override
  public void shutdown() {
    process.destroy();
  }

  private void readAck() throws IOException {
    long startTime = System.currentTimeMillis();
    // Waits up to one second for any reply byte; only its arrival matters, so its value is
    // discarded.
    while (in.available() <= 0 && System.currentTimeMillis() - startTime < 1000)
      Thread.yield();

    if (in.available() > 0)
      in.read();
    else
      errorStream.println("GearToGearProcess failed to send ACK within 1 second after write request.");
  }

  // Reads a byte sent as 2 hex characters, waiting at most 16 ms
  private int readByte() throws IOException {
    long startTime = System.currentTimeMillis();
    int count = 0;
    // Stops after 16 ms, when both hex characters have arrived, or when read returns -1 at end of
    // stream and makes count negative.
    while (System.currentTimeMillis() - startTime < 16 && count >= 0 && count < byteBuffer.length) {
      count += in.available() > 0 ? in.read(byteBuffer, count, byteBuffer.length - count) : 0;
      Thread.yield();
    }
    if (count < 0)
      return 0xFF;
    // Only the first count characters are used, so a short reply shows exactly what arrived in the
    // error message.
    String hex = Character.toString((char) byteBuffer[0]) + (char) byteBuffer[1];
    hex = hex.substring(0, count);
    try {
      if (count != 2)
        throw new NumberFormatException();
      return Integer.parseInt(hex, 16);
    }
    catch (NumberFormatException e) {
      errorStream.println("GearToGearProcess failed to send requested byte. Expected 2 hex characters but received: \"" + hex + "\"");
    }
    return 0xFF;
  }
}
