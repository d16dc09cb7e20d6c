package unnamed;

/**
 * Receives one byte per call.
 */
public interface Drawable {
   void onByte(byte value);
}
