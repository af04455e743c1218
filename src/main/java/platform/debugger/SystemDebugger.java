package platform.debugger;

import components.OutputListener;

import disassembler.Symbols;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import system.DebugEvent;
import system.DebuggableSystem;
import system.SystemEventListener;

/**
 * The debugging engine for one system. Once attached it sees the CPU's memory accesses first (the
 * system's setDebugger), the port accesses and the system's events, and it runs the system one
 * instruction at a time while anything is to be checked before or after an instruction. A hit
 * that suspends makes execute return early and calls the suspend handler.
 */
public class SystemDebugger implements SystemEventListener, OutputListener {

	/**
	 * Listeners are notified on the Swing thread; see fire.
	 */
	public interface BreakpointListener {
		/**
		 * @param pc the CPU address of the instruction that hit, or -1
		 */
		void breakpointHit(int pc, String cause);

		void breakpointHitCleared();

		void breakpointsCleared();

		void breakpointAdded(Breakpoint breakpoint);

		void breakpointChanged(Breakpoint breakpoint);

		void breakpointRemoved(Breakpoint breakpoint, int index);
	}

	/** The labels of the system's error codes, indexed by code (MSX: ld b,b and the VDP). */
	private static final String[] ERROR_LABELS = { "Break on software breakpoint (ld b,b)", "Break on invalid VDP access" };

	private final DebuggableSystem system;
	/**
	 * Handed to the system in place of itself. readByte(address, cycles) and writeByte(address,
	 * value, cycles) pass through this engine; every other method goes straight to the system.
	 */
	private final DebuggableSystem memoryHook;
	private Symbols symbols = new Symbols();
	/**
	 * Copy-on-write, because the emulation thread iterates while the Swing thread adds and
	 * removes.
	 */
	private final List<Breakpoint> breakpoints = new CopyOnWriteArrayList<Breakpoint>();
	private final List<BreakpointListener> listeners = new CopyOnWriteArrayList<BreakpointListener>();
	private final ButtonModel skipBreakpoints = new JToggleButton.ToggleButtonModel();
	private final ButtonModel skipExceptions = new JToggleButton.ToggleButtonModel();
	private final Breakpoint interruptException = newException();
	private final Breakpoint uninitializedException = newException();
	private final Breakpoint dataExecutionException = newException();
	/**
	 * Indexed by error code; each code the system reports must be below ERROR_LABELS.length.
	 */
	private final Breakpoint[] errorExceptions = new Breakpoint[ERROR_LABELS.length];
	/**
	 * One flag per CPU address: set when the address was accessed as data since it was last
	 * executed.
	 */
	private final boolean[] dataAccessed = new boolean[0x10000];
	/**
	 * One entry per interrupt being handled, innermost on top: the compared registers, then the
	 * pushed return address, then the SP before the interrupt.
	 */
	private final Deque<int[]> interruptStates = new ArrayDeque<int[]>();
	private final int[] comparedRegisters;
	/**
	 * Written on the emulation thread and read on the Swing thread.
	 */
	private volatile Breakpoint breakpointHit;
	private volatile boolean stopRequested;
	private volatile boolean hasMemoryWatchpoints;
	private volatile boolean attached;
	/**
	 * -1 means none, as for stepOverTarget.
	 */
	private int resumePC = -1;
	private int stepOverTarget = -1;
	private int stepOverSP;
	/**
	 * The instruction whose bytes count as code, cached so its length is decoded once per
	 * instruction, not once per access.
	 */
	private int codeStart = -1;
	private int codeLength;
	private Runnable suspendHandler;

	public SystemDebugger(final DebuggableSystem system) {
		this.system = system;
		// All error exceptions start off; only the codes this system reports are turned on.
		for (int i = 0; i < errorExceptions.length; i++) {
			errorExceptions[i] = newException();
			errorExceptions[i].setEnabled(false);
		}
		for (int code : system.getErrorCodes()) {
			errorExceptions[code].setEnabled(true);
		}
		interruptException.setEnabled(false);
		uninitializedException.setEnabled(false);
		dataExecutionException.setEnabled(false);
		// The registers an interrupt handler must give back: all but PC, SP and the refresh counter.
		String[] names = system.getRegisterNames();
		int[] compared = new int[names.length];
		int n = 0;
		for (int i = 0; i < names.length; i++) {
			if (i != system.indexOfPC() && !names[i].equalsIgnoreCase("SP") && !names[i].equalsIgnoreCase("R")) {
				compared[n++] = i;
			}
		}
		comparedRegisters = Arrays.copyOf(compared, n);
		memoryHook = (DebuggableSystem)Proxy.newProxyInstance(DebuggableSystem.class.getClassLoader(), new Class<?>[] { DebuggableSystem.class }, (proxy, method, args) -> {
			// Matched by name and argument count; the arguments arrive boxed.
			if (args != null && args.length == 2 && method.getName().equals("readByte")) {
				return readByte((Integer)args[0], (Integer)args[1]);
			}
			if (args != null && args.length == 3 && method.getName().equals("writeByte")) {
				writeByte((Integer)args[0], (Integer)args[1], (Integer)args[2]);
				return null;
			}
			return invoke(method, args);
		});
	}

	private Object invoke(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(system, args);
		} catch (InvocationTargetException e) {
			// Rethrows what the system threw instead of the reflection wrapper.
			throw e.getCause();
		}
	}

	private static Breakpoint newException() {
		return new Breakpoint(Breakpoint.Space.EXCEPTION, null, -1, -1, "", "");
	}

	/**
	 * Puts the debugger between the CPU and its memory and listens to the ports and the system's
	 * events.
	 */
	public void attach() {
		// Set first, so the first access through the hook is already checked.
		attached = true;
		system.setDebugger(memoryHook);
		system.addPortListener(this);
		system.addSystemEventListener(this);
	}

	public void detach() {
		// Cleared first, so accesses still in flight through the hook are no longer checked.
		attached = false;
		system.setDebugger(null);
		system.removePortListener(this);
		system.removeSystemEventListener(this);
	}

	/**
	 * @param handler run on the emulation thread when a hit or a step over suspends execution
	 */
	public void setSuspendHandler(Runnable handler) {
		this.suspendHandler = handler;
	}

	Symbols getSymbols() {
		return symbols;
	}

	void setSymbols(Symbols symbols) {
		this.symbols = symbols;
	}

	// run control

	/**
	 * Runs the system for the given cycles, as its execute does, but stops right after an
	 * instruction that hit a suspending breakpoint, and before an instruction at an execution
	 * breakpoint.
	 *
	 * @return the cycles left over: positive when stopped early
	 */
	public synchronized int execute(int cycles) {
		// Reset on each call, because a stop belongs to the call that requested it.
		stopRequested = false;
		if (!attached) {
			return system.execute(cycles);
		}
		// When nothing needs checking between instructions, the whole slice runs in one call.
		if (!needsInstructionChecks()) {
			cycles = system.execute(cycles);
		} else {
			while (cycles > 0) {
				int pc = system.getPC();
				boolean halted = system.isHalted();
				// A suspending hit before the instruction stops without running it; the unspent
				// cycles are returned.
				if (beforeInstruction(pc, halted)) {
					break;
				}
				// May overshoot: an instruction longer than the cycles left makes the result
				// negative.
				cycles -= executeInstruction(pc, halted);
				if (stopRequested) {
					break;
				}
			}
		}
		if (stopRequested) {
			stopRequested = false;
			// Any stop ends a step over, including a breakpoint hit inside the called code.
			stepOverTarget = -1;
			// Called without a null check, so the handler must be set before the first stop.
			suspendHandler.run();
		}
		return cycles;
	}

	/**
	 * Executes the one instruction at PC, while execution is paused.
	 */
	public synchronized void stepInto() {
		clearHit();
		executeInstruction(system.getPC(), system.isHalted());
		// A hit during the step is marked but does not call the suspend handler, as execution is
		// already paused.
		resumePC = -1;
		stopRequested = false;
	}

	/**
	 * Prepares running to the instruction after the one at PC, when the system says stepping
	 * over applies to it (calls, restarts, loops); else executes the one instruction.
	 *
	 * @return whether execution has to be resumed to reach the next instruction
	 */
	public synchronized boolean stepOver() {
		if (!system.canStepOver()) {
			stepInto();
			return false;
		}
		// The address after the instruction, with wrap: a 3-byte CALL at FFFE gives 0001.
		stepOverTarget = (system.getPC() + instructionLength(system, system.getPC())) & 0xFFFF;
		// Compared on arrival, so reaching the target deeper in the stack, as in recursion, does
		// not stop execution.
		stepOverSP = system.getSP();
		prepareResume();
		return true;
	}

	/**
	 * Clears the hit and lets the breakpoint at the current PC be passed once.
	 */
	public synchronized void prepareResume() {
		clearHit();
		resumePC = system.getPC();
	}

	private void clearHit() {
		if (breakpointHit != null) {
			breakpointHit = null;
			fire(l -> l.breakpointHitCleared());
		}
	}

	private boolean needsInstructionChecks() {
		// A step over has to watch every instruction for the target.
		if (stepOverTarget >= 0) {
			return true;
		}
		if (!skipBreakpoints.isSelected()) {
			for (Breakpoint breakpoint : breakpoints) {
				if (breakpoint.isEnabled()) {
					return true;
				}
			}
		}
		if (!skipExceptions.isSelected()) {
			for (Breakpoint exception : errorExceptions) {
				if (exception.isEnabled()) {
					return true;
				}
			}
			return interruptException.isEnabled() || uninitializedException.isEnabled() || dataExecutionException.isEnabled();
		}
		return false;
	}

	private boolean beforeInstruction(int pc, boolean halted) {
		// Only the first instruction after a resume may pass; the mark is cleared either way.
		boolean passOnce = pc == resumePC;
		resumePC = -1;
		// A halted CPU does not execute the instruction at PC yet.
		if (passOnce || halted) {
			return false;
		}
		if (!skipBreakpoints.isSelected()) {
			for (Breakpoint breakpoint : breakpoints) {
				if (!breakpoint.isEnabled() || breakpoint instanceof Watchpoint || breakpoint instanceof InvalidBreakpoint) {
					continue;
				}
				// ROM breakpoints hold mapped addresses: they are compared after mapAddress, and
				// only where the PC is in ROM.
				if (breakpoint.space == Breakpoint.Space.CPU && breakpoint.contains(pc)
						|| breakpoint.space == Breakpoint.Space.ROM && system.isROMaddress(pc) && breakpoint.contains(system.mapAddress(pc))) {
					// Every covering breakpoint hits, not just the first.
					hit(breakpoint, pc, "Breakpoint", DebugEvent.BREAKPOINT);
				}
			}
		}
		if (dataAccessed[pc & 0xFFFF] && dataExecutionException.isEnabled()) {
			// Reported once: executed, the byte counts as code until it is accessed as data again.
			dataAccessed[pc & 0xFFFF] = false;
			hit(dataExecutionException, pc, "Execution of data at " + system.cpuAddressToString(pc), DebugEvent.EXCEPTION);
		}
		// True only if some hit suspended.
		return stopRequested;
	}

	/**
	 * Executes the one instruction at PC, then checks what it did.
	 *
	 * @param pc the PC before it
	 * @param halted whether the CPU was halted before it
	 * @return the cycles it took
	 */
	private int executeInstruction(int pc, boolean halted) {
		int sp = system.getSP();
		// Registers are read only while the interrupt exception is on, as this costs a read per
		// register on every instruction.
		int[] registers = interruptException.isEnabled() ? readRegisters() : null;
		// execute returns the cycles left, which is zero or less after a whole instruction. An
		// 11-cycle instruction returns -10, so used is 11.
		int used = 1 - system.execute(1);
		afterInstruction(pc, sp, halted, registers);
		return used;
	}

	private void afterInstruction(int pc, int sp, boolean halted, int[] registers) {
		int newPC = system.getPC();
		int newSP = system.getSP();
		if (registers != null) {
			// An accepted interrupt pushes the address of the instruction it interrupted (past a
			// HALT it was waiting in) and jumps to the handler.
			int pushed = system.getByte(newSP) | system.getByte((newSP + 1) & 0xFFFF) << 8;
			if (system.isInterruptAddress(newPC) && newSP == ((sp - 2) & 0xFFFF)
					&& (pushed == pc || halted && pushed == ((pc + 1) & 0xFFFF))) {
				// Layout: the compared registers, then the return address, then the SP before the
				// interrupt.
				int[] state = Arrays.copyOf(registers, registers.length + 2);
				state[registers.length] = pushed;
				state[registers.length + 1] = sp;
				interruptStates.push(state);
			} else if (!interruptStates.isEmpty()) {
				int[] state = interruptStates.peek();
				int n = state.length - 2;
				// The handler has returned when the PC is back at the pushed address and the SP is
				// back where it was.
				if (newPC == state[n] && newSP == state[n + 1]) {
					interruptStates.pop();
					int[] now = readRegisters();
					StringBuilder changed = new StringBuilder();
					String[] names = system.getRegisterNames();
					for (int i = 0; i < n; i++) {
						// state and now both follow the order of comparedRegisters.
						if (now[i] != state[i]) {
							changed.append(changed.length() > 0 ? ", " : "").append(names[comparedRegisters[i]]);
						}
					}
					if (changed.length() > 0) {
						hit(interruptException, pc, "Interrupt handler changed " + changed, DebugEvent.EXCEPTION);
					}
				} else if (newSP > state[n + 1]) {
					// The handler left by another way than returning.
					interruptStates.pop();
				}
			}
		}
		// The SP is at or above its level at the step, so the called code has returned. E.g. with
		// SP DFF0 at a CALL, the SP is DFEE inside it.
		if (stepOverTarget >= 0 && newPC == stepOverTarget && newSP >= stepOverSP) {
			stopRequested = true;
		}
	}

	private int[] readRegisters() {
		int[] values = new int[comparedRegisters.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = system.getRegisterValue(comparedRegisters[i]);
		}
		return values;
	}

	/**
	 * @return the length in bytes of the Z80 instruction at the address
	 */
	static int instructionLength(DebuggableSystem system, int address) {
		// Computes Z80 lengths from the opcode bytes alone, read with getByte.
		int op = system.getByte(address & 0xFFFF);
		if (op == 0xED) {
			// ED 43/4B/53/5B/63/6B/73/7B take a 16-bit address. E.g. 4B & C7 = 43 gives 4 bytes.
			return (system.getByte((address + 1) & 0xFFFF) & 0xC7) == 0x43 ? 4 : 2;
		}
		if (op == 0xDD || op == 0xFD) {
			int op2 = system.getByte((address + 1) & 0xFFFF);
			if (op2 == 0xCB) {
				// DD CB d op and FD CB d op are four bytes.
				return 4;
			}
			if (op2 == 0xDD || op2 == 0xFD || op2 == 0xED) {
				// A prefix followed by another prefix counts alone, so the next row starts at the
				// second prefix.
				return 1;
			}
			// Instructions on (HL) take a displacement byte for (IX+d).
			boolean indexed = op2 == 0x34 || op2 == 0x35 || op2 == 0x36
					|| op2 >= 0x40 && op2 < 0xC0 && op2 != 0x76 && ((op2 & 0x07) == 0x06 || (op2 & 0xF8) == 0x70);
			// E.g. DD 7E d is 1 + 1 + 1 = 3 bytes, and DD 36 d n is 1 + 2 + 1 = 4.
			return 1 + baseLength(op2) + (indexed ? 1 : 0);
		}
		return baseLength(op);
	}

	private static int baseLength(int op) {
		// Two bytes: CB xx, LD r,n, an ALU op with n, DJNZ, JR, JR cc, OUT (n),A and IN A,(n).
		if (op == 0xCB || (op & 0xC7) == 0x06 || (op & 0xC7) == 0xC6 || op == 0x10 || op == 0x18 || (op & 0xE7) == 0x20 || op == 0xD3 || op == 0xDB) {
			return 2;
		}
		// Three bytes: LD rr,nn, the 16-bit address loads 22/2A/32/3A, JP cc, JP, CALL cc and
		// CALL.
		if ((op & 0xCF) == 0x01 || (op & 0xE7) == 0x22 || (op & 0xC7) == 0xC2 || op == 0xC3 || (op & 0xC7) == 0xC4 || op == 0xCD) {
			return 3;
		}
		return 1;
	}

	// hits

	private void hit(Breakpoint breakpoint, int pc, String cause, DebugEvent type) {
		// When skipped by its switch or disabled, there is no event and no stop.
		if ((type == DebugEvent.EXCEPTION ? skipExceptions : skipBreakpoints).isSelected() || !breakpoint.isEnabled()) {
			return;
		}
		Expression condition = breakpoint.compiledCondition;
		// A condition of 0 means no hit; a breakpoint without a condition always hits.
		if (condition != null && condition.evaluate() == 0) {
			return;
		}
		Expression.Template message = breakpoint.compiledMessage;
		// The message template, if it parsed, replaces the default cause.
		String text = message != null ? message.format() : cause;
		system.addDebugEvent(type, text);
		fire(l -> l.breakpointHit(pc, text));
		// Every hit is logged and reported; only a suspending one stops.
		if (breakpoint.isSuspend()) {
			breakpointHit = breakpoint;
			stopRequested = true;
		}
	}

	private int readByte(int address, int cycles) {
		// The system's read comes first, so the value returned is its own and the check sees a
		// completed access.
		int value = system.readByte(address, cycles);
		if (attached) {
			memoryAccessed(address, true);
		}
		return value;
	}

	private void writeByte(int address, int value, int cycles) {
		system.writeByte(address, value, cycles);
		if (attached) {
			memoryAccessed(address, false);
		}
	}

	private void memoryAccessed(int address, boolean read) {
		address &= 0xFFFF;
		// The bytes of the instruction being executed are code; any other access is data. They
		// are recorded while the exception is off too, so it applies to earlier accesses.
		int pc = system.getPrevPC();
		if (pc != codeStart) {
			codeStart = pc;
			codeLength = instructionLength(system, pc);
		}
		// Writes are always data. A read is code only within the instruction's bytes, with wrap:
		// for a 3-byte instruction at FFFE, address 0000 gives 2, still code.
		if (!read || ((address - codeStart) & 0xFFFF) >= codeLength) {
			dataAccessed[address] = true;
		}
		// Skips the loop on every access unless a CPU or SRAM watchpoint exists.
		if (!hasMemoryWatchpoints || skipBreakpoints.isSelected()) {
			return;
		}
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint instanceof Watchpoint && (read ? ((Watchpoint)breakpoint).isRead() : ((Watchpoint)breakpoint).isWrite())) {
				if (breakpoint.space == Breakpoint.Space.CPU && breakpoint.contains(address)) {
					hit(breakpoint, pc, (read ? "Read from " : "Write to ") + system.cpuAddressToString(address), DebugEvent.BREAKPOINT);
				} else if (breakpoint.space == Breakpoint.Space.SRAM && system.isSRAMaddress(address) && breakpoint.contains(system.mapAddress(address))) {
					hit(breakpoint, pc, (read ? "Read from SRAM " : "Write to SRAM ") + system.sramAddressToString(system.mapAddress(address)), DebugEvent.BREAKPOINT);
				}
			}
		}
	}

	/**
	 * @param cause made only for a watchpoint that covers the access: ports, VRAM and registers are
	 *        accessed all the time
	 */
	private void watch(Breakpoint.Space space, String location, int address, boolean read, Supplier<String> cause) {
		if (skipBreakpoints.isSelected()) {
			return;
		}
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint instanceof Watchpoint && breakpoint.space == space && (read ? ((Watchpoint)breakpoint).isRead() : ((Watchpoint)breakpoint).isWrite())
					&& (location == null || location.equalsIgnoreCase(breakpoint.location)) && breakpoint.contains(address)) {
				hit(breakpoint, system.getPrevPC(), cause.get(), DebugEvent.BREAKPOINT);
			}
		}
	}

	@Override
	public void outputAvailable(int port, int value, int cycles) {
		// Bit 31 of the value marks a read.
		boolean read = (value & 0x80000000) != 0;
		// The low byte is the value.
		watch(Breakpoint.Space.PORT, null, port, read, () -> String.format(read ? "Read %02X from port %02X" : "Write %02X to port %02X", value & 0xFF, port));
	}

	@Override
	public void vramRead(int address, int value) {
		watch(Breakpoint.Space.VRAM, null, address, true, () -> "Read from VRAM " + system.vramAddressToString(address));
	}

	@Override
	public void vramWrite(int address, int value, int screenIndex) {
		watch(Breakpoint.Space.VRAM, null, address, false, () -> "Write to VRAM " + system.vramAddressToString(address));
	}

	@Override
	public void memoryLocationWrite(String name, int address, int oldValue, int newValue) {
		watch(Breakpoint.Space.LOCATION, name, address, false, () -> String.format("Write %02X to %s register %d", newValue, name.toUpperCase(), address));
	}

	@Override
	public void errorOccurred(int type, int pc) {
		// -1 is a read of uninitialized memory; other types index errorExceptions and
		// ERROR_LABELS.
		if (type == -1) {
			hit(uninitializedException, system.getPrevPC(), "Read of uninitialized memory at " + system.cpuAddressToString(pc & 0xFFFF), DebugEvent.EXCEPTION);
		} else {
			hit(errorExceptions[type], system.getPrevPC(), ERROR_LABELS[type].replace("Break on ", ""), DebugEvent.EXCEPTION);
		}
	}

	@Override
	public void messageSent(String message) {
		String text = message.trim();
		int pc = system.getPrevPC();
		// Reported like a hit, but without an event and without stopping.
		fire(l -> l.breakpointHit(pc, text));
	}

	@Override
	public void memoryChanged(int address) {
	}

	@Override
	public void vramAddressWritten() {
	}

	// listeners

	private interface Notification {
		void send(BreakpointListener listener);
	}

	/**
	 * Tells the listeners on the Swing thread, as they are windows and table models.
	 */
	private void fire(Notification notification) {
		Runnable runnable = () -> {
			for (BreakpointListener listener : listeners) {
				notification.send(listener);
			}
		};
		// Runs at once on the Swing thread and is queued in order from any other thread.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	public void addBreakpointListener(BreakpointListener listener) {
		// Each listener is kept only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeBreakpointListener(BreakpointListener listener) {
		listeners.remove(listener);
	}

	// breakpoints

	List<Breakpoint> getBreakpoints() {
		return breakpoints;
	}

	Breakpoint getBreakpointHit() {
		return breakpointHit;
	}

	ButtonModel getSkipBreakpointsModel() {
		return skipBreakpoints;
	}

	ButtonModel getSkipExceptionsModel() {
		return skipExceptions;
	}

	private void changed() {
		boolean memory = false;
		for (Breakpoint breakpoint : breakpoints) {
			// Only CPU and SRAM watchpoints need the check in memoryAccessed; the other spaces are
			// checked in watch.
			memory |= breakpoint instanceof Watchpoint && (breakpoint.space == Breakpoint.Space.CPU || breakpoint.space == Breakpoint.Space.SRAM);
		}
		hasMemoryWatchpoints = memory;
	}

	/** New breakpoints are appended: the breakpoint table's selection relies on it. */
	Breakpoint add(Breakpoint breakpoint) {
		breakpoints.add(breakpoint);
		changed();
		fire(l -> l.breakpointAdded(breakpoint));
		return breakpoint;
	}

	void replace(Breakpoint old, Breakpoint breakpoint) {
		// old must be in the list, since set with -1 throws. The new breakpoint takes its index.
		int index = breakpoints.indexOf(old);
		breakpoint.setEnabled(old.isEnabled());
		breakpoint.setSuspend(old.isSuspend());
		breakpoint.setCondition(old.getCondition(), old.compiledCondition);
		breakpoint.setMessage(old.getMessage(), old.compiledMessage);
		breakpoints.set(index, breakpoint);
		changed();
		fire(l -> l.breakpointChanged(breakpoint));
	}

	void remove(Breakpoint breakpoint) {
		int index = breakpoints.indexOf(breakpoint);
		if (index >= 0) {
			breakpoints.remove(index);
			changed();
			// The old index goes along so a table can drop that row.
			fire(l -> l.breakpointRemoved(breakpoint, index));
		}
	}

	void changed(Breakpoint breakpoint) {
		changed();
		fire(l -> l.breakpointChanged(breakpoint));
	}

	/**
	 * Makes a breakpoint from address texts: a hexadecimal number, a symbol, or a memory location
	 * with a register number ("VDP:7"). The end is "-1" when there is none.
	 */
	Breakpoint resolve(String start, String end) {
		try {
			// "-1" means no end. Any resolving failure is an IllegalArgumentException and gives an
			// invalid breakpoint.
			int endAddress = end.equals("-1") ? -1 : resolveAddress(end);
			int colon = start.indexOf(':');
			// A colon after at least one character names a memory location. The part after it
			// resolves like an address, so "VDP:10" is register 16.
			if (colon > 0) {
				String location = start.substring(0, colon);
				for (int i = 0; i < system.getNumberOfAdditionalMemoryLocations(); i++) {
					if (system.getAdditionalMemoryLocationName(i).equalsIgnoreCase(location)) {
						// Only writes to memory locations are reported (memoryLocationWrite), so
						// these watch writes only.
						return new Watchpoint(Breakpoint.Space.LOCATION, system.getAdditionalMemoryLocationName(i), resolveAddress(start.substring(colon + 1)), endAddress, start, end, false, true);
					}
				}
				throw new IllegalArgumentException("Unknown memory location: " + location);
			}
			return new Breakpoint(Breakpoint.Space.CPU, null, resolveAddress(start), endAddress, start, end);
		} catch (IllegalArgumentException e) {
			return new InvalidBreakpoint(start, end, e);
		}
	}

	int resolveAddress(String text) {
		// A symbol wins over a hexadecimal number of the same text; if several symbols share the
		// name, the first is used.
		List<Symbols.Symbol> list = symbols.get(text);
		if (list != null) {
			return list.get(0).getAddress() & 0xFFFF;
		}
		try {
			return Integer.parseInt(text, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Unknown symbol: " + text);
		}
	}

	// conditions and messages

	void setCondition(Breakpoint breakpoint, String text) throws ParseException, UnknownVariableException, IsConstantException {
		// A blank condition clears it, so the breakpoint hits unconditionally.
		if (text.trim().isEmpty()) {
			breakpoint.setCondition("", null);
			return;
		}
		try {
			Expression condition = Expression.parse(text, resolver);
			// A condition naming nothing that changes is refused.
			if (condition.isConstant()) {
				throw new IsConstantException(text);
			}
			breakpoint.setCondition(text, condition);
		} catch (ParseException | UnknownVariableException | IsConstantException e) {
			// The text is kept for correcting it; the breakpoint does not fire until it parses.
			breakpoint.setCondition(text, Expression.constant(0));
			throw e;
		}
	}

	void setMessage(Breakpoint breakpoint, String text) throws ParseException, UnknownVariableException {
		// Only the empty message clears it; a message of blanks is parsed as a template.
		if (text.isEmpty()) {
			breakpoint.setMessage("", null);
			return;
		}
		try {
			breakpoint.setMessage(text, Expression.Template.parse(text, resolver));
		} catch (ParseException | UnknownVariableException e) {
			// The text is kept without a template, so hits show the default cause.
			breakpoint.setMessage(text, null);
			throw e;
		}
	}

	Breakpoint getInterruptException() {
		return interruptException;
	}

	Breakpoint getUninitializedMemoryException() {
		return uninitializedException;
	}

	Breakpoint getDataExecutionException() {
		return dataExecutionException;
	}

	int getNumberOfErrorCodes() {
		return errorExceptions.length;
	}

	String getErrorLabel(int code) {
		return ERROR_LABELS[code];
	}

	Breakpoint getErrorException(int code) {
		return errorExceptions[code];
	}

	/**
	 * Sets an exception's condition or message; a text that does not parse is reported in the
	 * log, and the exception does not fire until it is corrected.
	 */
	void setExceptionText(Breakpoint exception, String text, boolean condition) {
		try {
			if (condition) {
				setCondition(exception, text);
			} else {
				setMessage(exception, text);
			}
		} catch (ParseException | UnknownVariableException | IsConstantException e) {
			// A pc of -1 means no instruction is involved.
			fire(l -> l.breakpointHit(-1, e.getMessage()));
		}
	}

	/**
	 * Names in expressions: the CPU's registers, the 8-bit halves of AF, BC, DE, HL, IX and IY,
	 * the additional registers, the flags (by name without '/', or with "F" appended, e.g. ZF, CF,
	 * PVF), in that order and ignoring case, then the symbols as constants.
	 */
	private final Expression.Resolver resolver = new Expression.Resolver() {
		@Override
		public Expression resolve(String name) throws UnknownVariableException {
			// Registers come first, so a register name shadows a symbol of the same name.
			String[] names = system.getRegisterNames();
			for (int i = 0; i < names.length; i++) {
				final int index = i;
				if (names[i].equalsIgnoreCase(name)) {
					return Expression.variable(() -> system.getRegisterValue(index));
				}
				// For AF, BC, DE and HL, the first letter names the high byte and the second the
				// low byte; e.g. H is bits 8-15 of HL.
				if (names[i].matches("(?i)AF|BC|DE|HL")) {
					if (name.equalsIgnoreCase(names[i].substring(0, 1))) {
						return Expression.variable(() -> system.getRegisterValue(index) >> 8 & 0xFF);
					}
					if (name.equalsIgnoreCase(names[i].substring(1, 2))) {
						return Expression.variable(() -> system.getRegisterValue(index) & 0xFF);
					}
				}
				if (names[i].matches("(?i)IX|IY")) {
					if (name.equalsIgnoreCase(names[i] + "H")) {
						return Expression.variable(() -> system.getRegisterValue(index) >> 8 & 0xFF);
					}
					if (name.equalsIgnoreCase(names[i] + "L")) {
						return Expression.variable(() -> system.getRegisterValue(index) & 0xFF);
					}
				}
			}
			String additional;
			// At most 64 additional registers; the first null name ends them.
			for (int i = 0; i < 64 && (additional = system.getAdditionalRegisterName(i)) != null; i++) {
				final int index = i;
				if (additional.equalsIgnoreCase(name)) {
					return Expression.variable(() -> system.getAdditionalRegisterValue(index));
				}
			}
			String[] flags = system.getFlagNames();
			for (int i = 0; i < flags.length; i++) {
				final int index = i;
				// Non-letters are dropped, so "P/V" is matched as PV or PVF.
				String flag = flags[i] != null ? flags[i].replaceAll("[^A-Za-z]", "") : "";
				if (!flag.isEmpty() && (flag.equalsIgnoreCase(name) || (flag + "F").equalsIgnoreCase(name))) {
					return Expression.variable(() -> system.isFlagSet(index) ? 1 : 0);
				}
			}
			List<Symbols.Symbol> list = symbols.get(name);
			if (list != null) {
				// Symbols are constants: their address, masked to 16 bits.
				return Expression.constant(list.get(0).getAddress() & 0xFFFF);
			}
			throw new UnknownVariableException(name);
		}

		@Override
		public int readByte(int address) {
			return system.getByte(address);
		}
	};
}
