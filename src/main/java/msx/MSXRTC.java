package msx;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;

/**
 * The MSX clock chip (RP5C01), reached through two ports: port 0 selects a register, port 1 reads
 * or writes its 4 bits. Registers 0-12 are a block chosen by the mode register 13: block 0 is the
 * clock, which runs with the current time (the time set by software is kept as an offset to it),
 * block 1 the alarm and the 12/24 hour and leap year registers, blocks 2 and 3 are memory.
 */
public class MSXRTC {
	private static final int MODE = 13;

	private int selectedRegister;
	private int mode;
	private final int[][] blocks = new int[4][13];
	private Duration offset = Duration.ZERO;

	public MSXRTC() {
		blocks[1][10] = 1; // 24 hour clock
	}

	public int readByte(final int port) {
		if (port == 0) {
			// The register select port is write-only and reads as 0xFF.
			return 0xFF;
		}
		// Registers are 4 bits wide, so the upper nibble reads as ones.
		return 0xF0 | readRegister(selectedRegister);
	}

	public void writeByte(final int port, final int value) {
		if (port == 0) {
			// Only 16 registers exist, so the low 4 bits select one.
			selectedRegister = value & 0x0F;
		}
		else {
			writeRegister(selectedRegister, value & 0x0F);
		}
	}

	private int readRegister(final int register) {
		if (register == MODE) {
			return mode;
		}
		if (register > MODE) {
			return 0x0F; // test and reset registers are write-only
		}
		// The low two bits of the mode register choose the block. The whole mode value still reads
		// back.
		final int block = mode & 3;
		if (block == 0) {
			// Block 0 is worked out from the current time on every read, so the clock always runs.
			return toRegisters(now())[register];
		}
		if (block == 1 && register == 11) {
			// For example, 2024 is 44 years past 1980 and 44 & 3 = 0, a leap year.
			return (now().getYear() - 1980) & 3; // leap year counter
		}
		return blocks[block][register];
	}

	private void writeRegister(final int register, final int value) {
		if (register == MODE) {
			mode = value;
			return;
		}
		if (register > MODE) {
			return;
		}
		final int block = mode & 3;
		if (block == 0) {
			// Each write changes one digit of the current time, so setting the clock takes several
			// writes, and each valid one moves the offset.
			final int[] time = toRegisters(now());
			time[register] = value;
			try {
				// Only the difference to the host clock is kept, so the clock runs on from the
				// time that was set.
				offset = Duration.between(LocalDateTime.now(), toTime(time));
			}
			catch (DateTimeException e) {
				// not a valid time (yet): the clock keeps its time
			}
		}
		else {
			blocks[block][register] = value;
		}
	}

	private LocalDateTime now() {
		return LocalDateTime.now().plus(offset);
	}

	/**
	 * The clock registers: seconds, minutes, hours, day of month, month and years since 1980, each as
	 * units then tens, with the day of week (0-6) after the hours.
	 */
	private static int[] toRegisters(final LocalDateTime time) {
		final int year = time.getYear() - 1980;
		// getDayOfWeek gives 1 for Monday to 7 for Sunday, so % 7 turns Sunday into 0.
		return new int[] {
			time.getSecond() % 10, time.getSecond() / 10,
			time.getMinute() % 10, time.getMinute() / 10,
			time.getHour() % 10, time.getHour() / 10,
			time.getDayOfWeek().getValue() % 7,
			time.getDayOfMonth() % 10, time.getDayOfMonth() / 10,
			time.getMonthValue() % 10, time.getMonthValue() / 10,
			year % 10, (year / 10) % 10
		};
	}

	private LocalDateTime toTime(final int[] r) {
		final LocalDateTime now = now();
		// The registers hold only two year digits, so the century is taken from the clock's
		// current time. In 2030 the century is 0, so digits 4 and 5 give 1980 + 45 = 2025.
		final int century = now.getYear() - 1980 - (now.getYear() - 1980) % 100;
		// The day of week r[6] is not used. An invalid date throws DateTimeException, which
		// writeRegister catches.
		return LocalDateTime.of(1980 + century + r[12] * 10 + r[11], r[10] * 10 + r[9], r[8] * 10 + r[7],
				r[5] * 10 + r[4], r[3] * 10 + r[2], r[1] * 10 + r[0], now.getNano());
	}
}
