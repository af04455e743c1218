package components.cartridge;

/**
 * A cartridge inserted into a system.
 */
public interface Cartridge {
}
