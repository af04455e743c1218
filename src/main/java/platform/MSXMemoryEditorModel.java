package platform;

import system.MSX;

/**
 * The memory editor's pages for an MSX.
 */
class MSXMemoryEditorModel implements MemoryEditorModel {
	private final MSX msx;
	private final MemoryModel[] memoryModels;
	
	MSXMemoryEditorModel(MSX msx) {
		this.msx = msx;
		// A single page, the VDP registers; it gets this model so it can format traced sources
		// through traceToString.
		memoryModels = new MemoryModel[] { new VDPRegistersMemoryModel(this, msx) };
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
