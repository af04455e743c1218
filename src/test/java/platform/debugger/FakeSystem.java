package platform.debugger;

import components.OutputListener;
import components.cpu.MemoryMap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import system.DebuggableSystem;
import system.SystemEventListener;

/**
 * A tiny stand-in CPU and machine for the debugger tests (used until the MSX takes its place):
 * 64 KB of memory behind whatever memory map setDebugger installs, and a handful of Z80 opcodes
 * (nop, ld a,n, ld (nn),a, ld a,(nn), inc a, out (n),a with port 98h as VRAM data, ld b,b as
 * error code 0, jp nn, call nn, ret, jr e) and an interrupt to 0038 when the interrupt field is set.
 */
class FakeSystem {

	final int[] memory = new int[0x10000];
	final int[] vram = new int[0x4000];
	final List<String> debugEvents = new ArrayList<String>();
	int pc;
	int prevPC;
	int sp = 0xF000;
	int a;
	int b;
	int vramAddress;
	boolean interrupt;
	MemoryMap memoryMap;
	final List<OutputListener> ports = new ArrayList<OutputListener>();
	final List<SystemEventListener> events = new ArrayList<SystemEventListener>();
	final DebuggableSystem system;

	FakeSystem(int... program) {
		for (int i = 0; i < program.length; i++) {
			memory[i] = program[i];
		}
		MemoryMap plain = new MemoryMap() {
			@Override
			public int readByte(int address, int cycles) {
				return memory[address & 0xFFFF];
			}

			@Override
			public void writeByte(int address, int value, int cycles) {
				memory[address & 0xFFFF] = value & 0xFF;
			}
		};
		memoryMap = plain;
		system = (DebuggableSystem)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DebuggableSystem.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "readByte": return plain.readByte((Integer)args[0], 0);
			case "writeByte": plain.writeByte((Integer)args[0], (Integer)args[1], 0); return null;
			case "getByte": return memory[(Integer)args[0] & 0xFFFF];
			case "setDebugger": memoryMap = args[0] != null ? (MemoryMap)args[0] : plain; return null;
			case "addPortListener": ports.add((OutputListener)args[0]); return null;
			case "removePortListener": ports.remove(args[0]); return null;
			case "addSystemEventListener": events.add((SystemEventListener)args[0]); return null;
			case "removeSystemEventListener": events.remove(args[0]); return null;
			case "execute": return execute((Integer)args[0]);
			case "getPC": return pc;
			case "getPrevPC": return prevPC;
			case "getSP": return sp;
			case "indexOfPC": return 2;
			case "getRegisterNames": return new String[] { "AF", "BC", "PC", "SP" };
			case "getRegisterValue": return new int[] { a << 8, b << 8, pc, sp }[(Integer)args[0]];
			case "getFlagNames": return new String[] { "C", "N", "P", "X", "H", "Y", "Z", "S" };
			case "isFlagSet": return (Integer)args[0] == 6 && a == 0;
			case "getAdditionalRegisterName": return null;
			case "getNumberOfAdditionalMemoryLocations": return 1;
			case "getAdditionalMemoryLocationName": return "VDP";
			case "getErrorCodes": return new int[] { 0 };
			case "isInterruptAddress": return (Integer)args[0] == 0x38;
			case "isHalted": return false;
			case "isROMaddress": return false;
			case "isSRAMaddress": return false;
			case "canStepOver": return memory[pc] == 0xCD;
			case "cpuAddressToString": return String.format("%04X", args[0]);
			case "vramAddressToString": return String.format("%04X", args[0]);
			case "addDebugEvent": debugEvents.add(args[0] + ": " + args[1]); return null;
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	private int fetch() {
		int value = memoryMap.readByte(pc, 0);
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int execute(int cycles) {
		do {
			if (interrupt) {
				// accepted as a step of its own: PC is pushed and the handler at 0038 runs next
				interrupt = false;
				sp -= 2;
				memoryMap.writeByte(sp, pc & 0xFF, 0);
				memoryMap.writeByte(sp + 1, pc >> 8, 0);
				pc = 0x38;
				cycles -= 4;
				continue;
			}
			prevPC = pc;
			int op = fetch();
			switch (op) {
			case 0x3E: a = fetch(); break;
			case 0x32: memoryMap.writeByte(fetch() | fetch() << 8, a, 0); break;
			case 0x3A: a = memoryMap.readByte(fetch() | fetch() << 8, 0); break;
			case 0x3C: a = (a + 1) & 0xFF; break;
			case 0x40:
				for (SystemEventListener listener : events) {
					listener.errorOccurred(0, prevPC);
				}
				break;
			case 0xD3:
				int port = fetch();
				for (OutputListener listener : ports) {
					listener.outputAvailable(port, a, 0);
				}
				if (port == 0x98) {
					vram[vramAddress] = a;
					for (SystemEventListener listener : events) {
						listener.vramWrite(vramAddress, a, 0);
					}
					vramAddress++;
				}
				break;
			case 0xC3: pc = fetch() | fetch() << 8; break;
			case 0xCD: {
				int target = fetch() | fetch() << 8;
				sp -= 2;
				memoryMap.writeByte(sp, pc & 0xFF, 0);
				memoryMap.writeByte(sp + 1, pc >> 8, 0);
				pc = target;
				break;
			}
			case 0xC9: pc = memoryMap.readByte(sp, 0) | memoryMap.readByte(sp + 1, 0) << 8; sp += 2; break;
			case 0x18: { int e = (byte)fetch(); pc = (pc + e) & 0xFFFF; break; }
			default: break;
			}
			cycles -= 4;
		} while (cycles > 0);
		return cycles;
	}
}
