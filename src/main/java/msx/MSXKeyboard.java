/*
 * Reports the MSX keyboard matrix from host key states: readData returns the selected row of
 * MATRIX as one byte, where a 0 bit means pressed. Some host keys stand in for MSX key
 * combinations: F6 to F10 press F1 to F5 plus Shift, Page Up and Page Down press Up and Down plus
 * Alt, and plus, less and greater press equals, comma and period plus Shift. setSelectedLine sets
 * the row that later readData calls return.
 */
package msx;

import java.awt.event.KeyEvent;

import components.input.InputDevice;
import components.input.KeyInputProvider;

public class MSXKeyboard implements InputDevice {
    /**
     * Each row lists host key codes from bit 7 down to bit 0; row 0 puts '7' in bit 7 and '0' in
     * bit 0.
     */
    private static final int[][] MATRIX = {
        {'7', '6', '5', '4', '3', '2', '1', '0'},
        {';', ']', '[', '\\', '=', '-', '9', '8'},
        {'B', 'A', KeyEvent.VK_CIRCUMFLEX, '/', '.', ',', KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_QUOTE},
        {'J', 'I', 'H', 'G', 'F', 'E', 'D', 'C'},
        {'R', 'Q', 'P', 'O', 'N', 'M', 'L', 'K'},
        {'Z', 'Y', 'X', 'W', 'V', 'U', 'T', 'S'},
        {KeyEvent.VK_F3, KeyEvent.VK_F2, KeyEvent.VK_F1, KeyEvent.VK_ALT_GRAPH, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_ALT, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT},
        {'\n', KeyEvent.VK_F11, '\b', KeyEvent.VK_F12, '\t', KeyEvent.VK_ESCAPE, KeyEvent.VK_F5, KeyEvent.VK_F4},
        {KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_DELETE, KeyEvent.VK_INSERT, KeyEvent.VK_HOME, ' '},
        {KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD0, KeyEvent.VK_DIVIDE, KeyEvent.VK_ADD, KeyEvent.VK_MULTIPLY},
        {KeyEvent.VK_DECIMAL, KeyEvent.VK_SEPARATOR, KeyEvent.VK_SUBTRACT, KeyEvent.VK_NUMPAD9, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD5}};
    private int line;
    private final KeyInputProvider inputProvider;

    public MSXKeyboard(KeyInputProvider inputProvider) {
        this.inputProvider = inputProvider;
    }

    public void setSelectedLine(int line) {
        this.line = line;
    }

    protected int getSelectedLine() {
        return line;
    }

    private boolean shouldPressShift() {
        // Holding the plus key also forces the shifted state.
        if(inputProvider.isKeyDown(KeyEvent.VK_PLUS)) {
            return true;
        } else if(inputProvider.isKeyDown(KeyEvent.VK_LESS) || inputProvider.isKeyDown(KeyEvent.VK_GREATER)) {
            return true;
        } else {
            // F6..F10 are shifted F1..F5
            for(int k = 0; k < 5; k++) {
                if(inputProvider.isKeyDown(KeyEvent.VK_F6+k)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldPressAlt() {
        if(inputProvider.isKeyDown(KeyEvent.VK_PAGE_UP) || inputProvider.isKeyDown(KeyEvent.VK_PAGE_DOWN)) {
            // When the real Alt is down, readData already sees it directly, so the extra Alt is
            // added only when it is up.
            if(!inputProvider.isKeyDown(KeyEvent.VK_ALT)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int readData(int address) {
        // Rows past the table, such as row 11, read 0xff, meaning no key is pressed.
        if (line >= MATRIX.length) {
            return 0xff;
        }
        int[] keys = MATRIX[line];
        int result = 0;
        for (int index = 0; index < keys.length; index++) {
            // Shifting before each key means the row's first entry ends up in bit 7 after all
            // eight passes.
            result <<= 1;
            // These cases report a matrix key as pressed because a host key stands in for it; the
            // F1 to F5 slots also check F6 to F10, found by adding the fixed distance between the
            // two ranges of codes.
            if ((keys[index] >= KeyEvent.VK_F1 && keys[index] <= KeyEvent.VK_F5) && inputProvider.isKeyDown(keys[index] + KeyEvent.VK_F6 - KeyEvent.VK_F1)
                    || keys[index] == KeyEvent.VK_DOWN && inputProvider.isKeyDown(KeyEvent.VK_PAGE_DOWN)
                    || keys[index] == KeyEvent.VK_UP && inputProvider.isKeyDown(KeyEvent.VK_PAGE_UP)
                    || keys[index] == KeyEvent.VK_EQUALS && inputProvider.isKeyDown(KeyEvent.VK_PLUS)
                    || keys[index] == KeyEvent.VK_PERIOD && inputProvider.isKeyDown(KeyEvent.VK_GREATER)
                    || keys[index] == KeyEvent.VK_COMMA && inputProvider.isKeyDown(KeyEvent.VK_LESS)
                    || keys[index] == KeyEvent.VK_SEPARATOR && inputProvider.isKeyDown(266)) {
                result |= 0;
            } else if (inputProvider.isKeyDown(keys[index])
                    || keys[index] == KeyEvent.VK_SHIFT && shouldPressShift()
                    || keys[index] == KeyEvent.VK_ALT && shouldPressAlt()) {
                result |= 0;
            } else {
                // A 1 bit means released, so a row with no keys down reads 0xff.
                result |= 1;
            }
        }
        return result;
    }
}
