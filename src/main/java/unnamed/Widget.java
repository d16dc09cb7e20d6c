/*
 * Base for a rectangle drawn on a canvas: subclasses supply paintContent, and paintClipped draws
 * it only when it overlaps the given clip.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   public Canvas canvas;
   public int left;
   public int top;
   public int width;
   public int height;

   public Widget(Canvas canvas, int left, int top, int width, int height) {
      this.canvas = canvas;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
   }

   public abstract void paintContent(Graphics graphics);

   public void paintClipped(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
      if(this.overlaps(clipX, clipY, clipWidth, clipHeight)) {
         graphics.clipRect(this.left, this.top, this.width, this.height);
         this.paintContent(graphics);
         // clipRect only intersects, so the caller's clip is restored here; otherwise later
         // drawing would stay confined to this widget.
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   public void repaintBounds() {
      this.canvas.repaint(this.left, this.top, this.width, this.height);
   }

   public boolean overlaps(int x, int y, int w, int h) {
      return rectsOverlap(x, y, w, h, this.left, this.top, this.width, this.height);
   }

   // two rectangles overlap when their combined span is shorter than both sizes added together
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Example: x 0 width 10 and x 10 width 5 give span 15, which is not below 15, so rectangles
      // that only touch edges do not overlap.
      int spanX = Math.max(x1 + w1, x2 + w2) - Math.min(x1, x2);
      int spanY = Math.max(y1 + h1, y2 + h2) - Math.min(y1, y2);
      return spanX < w1 + w2 && spanY < h1 + h2;
   }
}
