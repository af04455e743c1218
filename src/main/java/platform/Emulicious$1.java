package platform;

import system.MSX;

/**
 * The memory editor's pages for an MSX.
 */
class Emulicious$1 implements MemoryEditorModel {
	private final MSX msx;
	private final MemoryModel[] memoryModels;
	
	Emulicious$1(MSX msx) {
		this.msx = msx;
		memoryModels = new MemoryModel[] { new Emulicious$1$5(this, msx) };
	}
	
	@Override
	public MemoryModel[] getMemoryModels() {
		return memoryModels;
	}
	
	/**
	 * Turns a traced source (a virtual address, or -1 when nothing was traced) into text.
	 */
	String traceToString(int source) {
		return source >= 0 ? msx.virtualAddressToString(source) : "";
	}
}
