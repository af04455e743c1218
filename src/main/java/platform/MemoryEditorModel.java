package platform;

import java.util.List;

/**
 * The pages a memory editor shows for a system.
 */
public interface MemoryEditorModel {
	/**
	 * Each model becomes one page of the editor; the MSX editor model returns only its VDP
	 * register page.
	 */
	MemoryModel[] getMemoryModels();
	
	/**
	 * One page: a run of values, each with its labels, where its last write came from and
	 * whether it has been written yet.
	 */
	interface MemoryModel {
		String getName();
		
		int length();
		
		int readByte(int i);
		
		void writeByte(int i, int v);
		
		boolean hasLabel(int i);
		
		List<String> getLabels(int i);
		
		boolean isInitialized(int i);
		
		String getSource(int i);
		
		String addressToString(int address);
	}
}
