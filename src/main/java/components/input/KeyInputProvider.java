package components.input;

/**
 * Tells which keys are held down, by key code.
 */
public interface KeyInputProvider {
	boolean isKeyDown(int keyCode);
}
