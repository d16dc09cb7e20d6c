/*
 * Declares a callback that receives a single byte value.
 */
package unnamed;

public interface Drawable {
   void onEvent(byte value);
}
