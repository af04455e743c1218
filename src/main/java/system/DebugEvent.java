/*
 * Kinds of debug event passed to DebuggableSystem.addDebugEvent with a message.
 */
package system;

public enum DebugEvent {
	BREAKPOINT, EXCEPTION
}
