/*
 * Draws a filled bar inside a one-pixel outline, with the fill proportional to value over max;
 * setValue clamps into 0 to max and repaints the bar's bounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ProgressBar extends Widget {
   private int max;
   private int value;

   public ProgressBar(Canvas canvas, int max, int left, int top, int width, int height) {
      super(canvas, left, top, width, height);
      this.max = max;
      this.repaintBounds();
   }

   public void setValue(int value) {
      this.value = Math.max(0, Math.min(value, this.max));
      this.repaintBounds();
   }

   public void paintContent(Graphics graphics) {
      graphics.setColor(16351709);
      // Example: width 102, value 25 and max 100 fill 25 pixels.
      graphics.fillRect(this.left + 1, this.top + 1, (this.width - 2) * this.value / this.max, this.height - 2);
      graphics.setColor(7798875);
      graphics.drawRect(this.left, this.top, this.width - 1, this.height - 1);
   }
}
