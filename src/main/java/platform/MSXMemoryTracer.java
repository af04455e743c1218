package platform;

import java.util.Arrays;

import system.MSX;
import system.SystemEventListener;

/**
 * Records where the last write to each VDP register of the running MSX came from.
 */
public class MSXMemoryTracer implements SystemEventListener {
	/**
	 * Static, so all tracers share it; 64 slots, one per register number, and writes to higher
	 * numbers are not recorded.
	 */
	private static final int[] vdpSources = new int[64];
	private static MSXMemoryTracer tracer;
	
	private final MSX msx;
	
	private MSXMemoryTracer(MSX msx) {
		this.msx = msx;
	}
	
	/**
	 * Starts tracing the given MSX, forgetting what was traced before.
	 */
	public static synchronized void trace(MSX msx) {
		// Detach the previous tracer so only one MSX feeds the shared array.
		if (tracer != null)
			tracer.msx.removeSystemEventListener(tracer);
		// Reset to -1 so registers not written since this call report no source.
		Arrays.fill(vdpSources, -1);
		tracer = new MSXMemoryTracer(msx);
		msx.addSystemEventListener(tracer);
	}
	
	/**
	 * Returns the virtual address of the code that last wrote the register, or -1.
	 */
	public static int getVDPsource(int reg) {
		// reg must be 0 to 63, or the array access throws.
		return vdpSources[reg];
	}
	
	@Override
	public void memoryLocationWrite(String name, int address, int oldValue, int newValue) {
		// Only the exact lowercase name "vdp" counts.
		if ("vdp".equals(name) && address >= 0 && address < vdpSources.length)
			vdpSources[address] = msx.getVirtualAddress();
	}
	
	@Override
	public void messageSent(String message) {
	}
	
	@Override
	public void memoryChanged(int address) {
	}
	
	@Override
	public void errorOccurred(int type, int pc) {
	}
	
	@Override
	public void vramRead(int address, int value) {
	}
	
	@Override
	public void vramWrite(int address, int value, int screenIndex) {
	}
	
	@Override
	public void vramAddressWritten() {
	}
}
