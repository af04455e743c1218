package msx;

import components.cartridge.MSXCartridge;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import platform.Emulicious;

import system.MSX;

/**
 * A disk image (.dsk) in an MSX drive. Its sectors are read from the image and written back to the
 * image file; its boot sector's BIOS parameter block tells the sector size and the drive parameter
 * block.
 */
public class MSXDisk extends MSXCartridge {

	private final File file;
	private RandomAccessFile out;
	/** a disk just inserted reports itself changed once */
	private boolean changed = true;

	public MSXDisk(final File file) throws IOException {
		super(file);
		this.file = file;
	}

	/**
	 * @return the sector size the boot sector gives, or 512 if it gives none
	 */
	public int getBytesPerLogicalSector() {
		// Offset 11 of the boot sector holds the bytes-per-sector word, low byte first.
		final int size = readWord(11);
		// Any other value, including 0 on an unformatted image, falls back to 512.
		if (size == 128 || size == 256 || size == 512 || size == 1024) {
			return size;
		}
		return 512;
	}

	public int readFilesystem(final int position) {
		return rom[position];
	}

	public void writeFilesystem(final int position, final int value) throws IOException {
		// The copy in memory changes first, so later reads see the byte even if the file write
		// throws.
		rom[position] = value & 0xFF;
		if (out == null) {
			// The file is opened only on the first write and stays open until eject.
			out = new RandomAccessFile(file, "rw");
		}
		out.seek(position);
		// RandomAccessFile.write writes only the low 8 bits of value.
		out.write(value);
	}

	/**
	 * Reads the image, not a slot: disks are reached through the disk ROM.
	 */
	@Override
	public int readByte(final int position, final int cycles) {
		return rom[position];
	}

	/**
	 * @return -1 the first time it is asked after the disk was inserted (changed), then 1 (not
	 *         changed)
	 */
	public int handleDSKCHG(final int drive, final int b, final int c, final int hl, final int cycles) {
		if (changed) {
			changed = false;
			return -1;
		}
		return 1;
	}

	/**
	 * Writes the drive parameter block of this disk, made from its boot sector, to HL+1 in the MSX's
	 * memory.
	 */
	public void handleGETDPB(final MSX msx, final int drive, final int b, final int c, final int hl, final int cycles) throws IOException {
		final int sectorSize = readWord(11);
		final int sectorsPerCluster = rom[13];
		final int reservedSectors = readWord(14);
		final int numberOfFATs = rom[16];
		final int rootEntries = readWord(17);
		final int totalSectors = readWord(19);
		final int media = rom[21];
		final int sectorsPerFAT = readWord(22);
		// The drive parameter block stores these two values as masks and shifts, so both must be
		// powers of two. A sector under 32 bytes would hold no directory entry.
		if (sectorSize < 32 || Integer.bitCount(sectorSize) != 1 || sectorsPerCluster == 0 || Integer.bitCount(sectorsPerCluster) != 1) {
			throw new IOException("No BIOS parameter block in the boot sector of " + file);
		}
		// Directory entries are 32 bytes each, so a 512-byte sector holds 16.
		final int entriesPerSector = sectorSize / 32;
		// For example, 1 reserved sector and 2 FATs of 3 sectors each put the directory at sector
		// 7.
		final int firstDirectorySector = reservedSectors + numberOfFATs * sectorsPerFAT;
		// Rounds up: 112 root entries at 16 per sector take 7 sectors, so data starts at sector
		// 14.
		final int firstDataSector = firstDirectorySector + (rootEntries + entriesPerSector - 1) / entriesPerSector;
		// Two-byte values go in low byte first. With 1440 sectors, 2 per cluster and data from
		// sector 14, the cluster field is 1426 / 2 + 1 = 714.
		final int[] dpb = {
			media,
			sectorSize & 0xFF, sectorSize >> 8,
			entriesPerSector - 1,
			Integer.numberOfTrailingZeros(entriesPerSector),
			sectorsPerCluster - 1,
			Integer.numberOfTrailingZeros(sectorsPerCluster) + 1,
			reservedSectors & 0xFF, reservedSectors >> 8,
			numberOfFATs,
			rootEntries & 0xFF,
			firstDataSector & 0xFF, firstDataSector >> 8,
			((totalSectors - firstDataSector) / sectorsPerCluster + 1) & 0xFF, ((totalSectors - firstDataSector) / sectorsPerCluster + 1) >> 8,
			sectorsPerFAT,
			firstDirectorySector & 0xFF, firstDirectorySector >> 8
		};
		for (int i = 0; i < dpb.length; i++) {
			// The block starts one byte past the address in HL.
			msx.setByte(hl + 1 + i, dpb[i]);
		}
	}

	/**
	 * @return the folder holding MSX2.ROM to run this disk with: the disk's own folder, else the
	 *         program's MSX folder; null if neither has one
	 */
	public File getMSX2parent() {
		// getAbsoluteFile gives even a bare file name a parent folder.
		final File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && new File(folder, "MSX2.ROM").exists()) {
			return folder;
		}
		final File msxFolder = new File(Emulicious.getHomeDirectory(), "MSX");
		if (new File(msxFolder, "MSX2.ROM").exists()) {
			return msxFolder;
		}
		return null;
	}

	@Override
	public void eject() {
		if (out != null) {
			try {
				out.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared so that a write after eject opens the file again.
			out = null;
		}
	}

	private int readWord(final int position) {
		// Low byte first: bytes 0x00, 0x02 give 512.
		return rom[position] | rom[position + 1] << 8;
	}
}
