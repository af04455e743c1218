package components.input;

/**
 * An input device that is told when a frame has finished.
 */
public interface FrameInputDevice extends InputDevice {
	void frameFinished();
}
