package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen: it lays out the board, the bar and the score, keeps the round counters, and shows
 * timed text messages or sprite overlays.
 */
public final class GameOptions extends MenuScreen {
   public static final int[] colors = new int[]{16776960, 14993152, 15962880, 15952384, 16711680};
   public static final AlertType warningType = AlertType.WARNING;
   public static final AlertType confirmationType = AlertType.CONFIRMATION;
   public static final AlertType errorType = AlertType.ERROR;
   public static final AlertType notifyType = AlertType.CONFIRMATION;
   public static final AlertType questionType = AlertType.CONFIRMATION;
   private final int whiteColor = 16777215;
   private final int grayColor = 12632256;
   private final int baseValue = 0;
   private final int borderColor2 = 8913032;
   private final int textColor = 136;
   private final char lineSeparator = '\n';
   private final int messageDelay = 2000;
   private final int maxLines = 4;
   private final int padding = 16;
   private final int spacing = 10;
   private final int maxRows = 4;
   private final byte finishState = 100;
   private GemBoard commandView;
   private SoundPlayer optionList;
   private String[] lines;
   private AnimatedSprite2 overlay;
   private boolean messageShown;
   private int maxLineWidth;
   private int lineCount;
   private long messageTime;
   private boolean needsRedraw;
   public int score;
   public int missCount;
   public int levelCount;
   public int shapeCount;
   public int comboCount;
   public int holdCount;
   public int skipCount;
   public int resetCount;
   public int tickCount;
   private int topY;
   private int boxWidth;
   private int boxHeight;
   private int buttonY;
   private int scoreWidth;
   private int scoreX;
   private int scoreY;
   private Font scoreFont;
   private Font textFont;
   private int scoreHeight;
   private int lineHeight;
   private int multiplier;

   public void addScore(int points) {
      // A multiplier of 0 adds plain points. For example, 2 turns 10 points into 30.
      this.score += points * (this.getMultiplier() + 1);
      this.requestRedraw();
   }

   /**
    * Acts only while isPaused holds. Demo mode skips the message and the vibration but still
    * enters state 2.
    */
   public void finishScreen() {
      if(this.isPaused()) {
         if(!app.isDemo()) {
            this.showMessage(StringTable.gameOverText);
            app.vibrate(2000, false);
         }

         this.enterState((byte)2);
      }

   }

   public void hideMessage() {
      this.messageShown = false;
      this.show();
   }

   public void showOverlay(AnimatedSprite2 sprite) {
      this.setContent(null, sprite);
   }

   public void showMessage(String message) {
      this.setContent(message, null);
   }

   // splits the message into at most four lines and remembers the widest one
   private void setContent(String message, AnimatedSprite2 sprite) {
      int start = 0;
      this.maxLineWidth = 0;
      this.lineCount = 0;
      // Cleared first so that a message replaces an earlier sprite.
      this.overlay = null;
      if(sprite != null) {
         this.overlay = sprite;
         this.overlay.restart();
      } else if(message.length() > 0) {
         for(int line = 0; line < 4; ++line) {
            int newline = message.indexOf('\n', start);
            // A newline at index 0 counts as none. Text after a fourth newline is dropped.
            if(newline > 0) {
               this.lines[line] = message.substring(start, newline);
            } else {
               this.lines[line] = message.substring(start);
            }

            int lineWidth = this.textFont.stringWidth(this.lines[line]);
            if(lineWidth > this.maxLineWidth) {
               this.maxLineWidth = lineWidth;
            }

            start = newline + 1;
            ++this.lineCount;
            if(newline <= 0) {
               break;
            }
         }
      }

      this.messageShown = true;
      this.messageTime = System.currentTimeMillis();
      ((Canvas)app).repaint();
   }

   private void drawMessage(Graphics graphics) {
      if(this.overlay != null) {
         this.overlay.paint(graphics);
      } else {
         // The box is the widest line plus 8 px on each side. The black shadow 4 px down-right is
         // drawn first, so the box covers most of it. For example, two 12 px lines give a box 34
         // high.
         int boxW = this.maxLineWidth + 16;
         int centerX = this.width / 2;
         int boxX = centerX - boxW / 2;
         int boxH = 10 + this.lineCount * this.lineHeight;
         // Centred vertically over the board area.
         int boxY = this.topY + (this.boxHeight - boxH) / 2;
         graphics.setColor(0);
         graphics.fillRect(boxX + 4, boxY + 4, boxW, boxH);
         graphics.setColor(12632256);
         graphics.fillRect(boxX, boxY, boxW, boxH);
         graphics.setColor(8913032);
         graphics.drawRect(boxX, boxY, boxW, boxH);
         graphics.setColor(136);
         boxY += 6;

         for(int line = 0; line < this.lineCount; ++line) {
            TextPainter.drawText(this.textFont, graphics, this.lines[line], centerX, boxY + line * this.lineHeight, 17);
         }

      }
   }

   private void drawHud(Graphics graphics) {
      ((Displayable)app).addCommand(this.cancelCommand);
      graphics.drawImage(DialogScreen.getBackground(), 0, 0, 20);
      graphics.setColor(16777215);
      TextPainter.drawText(GameCanvas.headerFont, graphics, StringTable.scoreTitle, DialogScreen.getBounds()[0] + 2, (DialogScreen.getBounds()[1] - GameCanvas.headerFont.getHeight()) / 2, 20);
      int labelX = DialogScreen.getBounds()[0] + 2;
      int valueX = DialogScreen.getBounds()[0] + DialogScreen.getBounds()[2] - 3;
      int rowY = DialogScreen.getBounds()[1] + 1;
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreText, labelX, rowY, 20);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.score), valueX, rowY, 24);
      rowY += GameCanvas.smallFont.getHeight();
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreMatches, labelX, rowY, 20);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.levelCount), valueX, rowY, 24);
      rowY += GameCanvas.smallFont.getHeight();
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreCascades, labelX, rowY, 20);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.shapeCount), valueX, rowY, 24);
      rowY += GameCanvas.smallFont.getHeight();
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreLongest, labelX, rowY, 20);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.comboCount), valueX, rowY, 24);
      rowY += GameCanvas.smallFont.getHeight();
   }

   public void loadResources() throws IOException {
      super.loadResources();
      app.loadSounds();
      this.setBounds(0, 0, this.width, this.getHeight());
      this.lines = new String[4];
      this.scoreFont = GameCanvas.smallFont;
      this.scoreHeight = this.scoreFont.getHeight();
      // Room is reserved for seven digits of score.
      this.scoreWidth = this.scoreFont.stringWidth("0000000");
      this.textFont = GameCanvas.boldFont;
      this.lineHeight = this.textFont.getHeight();
      int gemSize = GemSprite.loadGemSize();
      // The board is 8 by 8 gems.
      this.boxWidth = gemSize * 8;
      this.boxHeight = gemSize * 8;
      int boardX = (this.width - this.boxWidth) / 2;
      this.topY = 2;
      int barX = 2;
      // 2 px left margin, 1 px gap before the score, 2 px right margin. For example, width 176 and
      // scoreWidth 42 give a bar of 129 px and a score at x 132.
      int barWidth = this.width - this.scoreWidth - 5;
      int barHeight = 5;
      this.scoreX = barX + barWidth + 1;
      // the bar and the score share one row, centred in the space below the board
      int boardBottom = this.topY + this.boxHeight;
      int rowHeight = Math.max(this.scoreHeight, 2 + barHeight);
      // For example, height 208, board bottom 178 and rowHeight max(12, 7) = 12 give rowY 187.
      int rowY = boardBottom + (this.height - boardBottom - rowHeight) / 2;
      this.scoreY = rowY + (rowHeight - this.scoreHeight) / 2;
      this.buttonY = rowY + (rowHeight - barHeight) / 2;
      this.optionList = new SoundPlayer(this);
      this.optionList.setBounds(barX, this.buttonY, barWidth, barHeight);
      this.optionList.loadResources();
      this.commandView = new GemBoard(this, this.optionList, gemSize);
      this.commandView.setBounds(boardX, this.topY, this.boxWidth, this.boxHeight);
      this.commandView.initialize();
   }

   /**
    * Every counter is cleared before the board and bar restart for the level.
    */
   public void enterPauseState(byte level) {
      this.score = 0;
      this.levelCount = 0;
      this.missCount = 0;
      this.shapeCount = 0;
      this.comboCount = 0;
      this.holdCount = 0;
      this.skipCount = 0;
      this.resetCount = 0;
      this.tickCount = 0;
      this.commandView.startLevel(level);
      this.optionList.restart(level);
      this.setContent(StringTable.readyText, null);
      super.enterPauseState(level);
   }

   public void beginTimedState(byte state, boolean flag) {
      super.beginTimedState(state, flag);
   }

   public void show() {
      super.show();
      if(this.isPaused() || this.isTransitioning()) {
         this.requestRedraw();
         this.commandView.pause();
         this.optionList.show();
      }

   }

   private boolean isFullClip(Graphics graphics) {
      return graphics.getClipX() == this.viewX() && graphics.getClipY() == this.viewY() && graphics.getClipWidth() == this.viewWidth() && graphics.getClipHeight() == this.viewHeight();
   }

   public void paintOverlay(Graphics graphics) {
      // A partial clip means only part of the view is being redrawn, so the board, the bar and the
      // score are marked for a full redraw.
      if(!this.isFullClip(graphics)) {
         this.invalidate();
         if(this.isPaused() || this.isTransitioning()) {
            this.commandView.resume();
            this.optionList.invalidate();
            this.needsRedraw = true;
         }
      }

      if(this.isVisible()) {
         super.paintOverlay(graphics);
      }

      if(!this.isPaused() && !this.isTransitioning()) {
         // State 100 draws the summary once and then hides.
         if(this.getState() == 100) {
            if(this.isVisible()) {
               this.drawHud(graphics);
            }

            this.hide();
         }
      } else {
         // The first paint while visible clears the screen to black.
         if(this.isVisible()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            this.hide();
         }

         // The score is redrawn only when flagged, not on every frame.
         if(this.needsRedraw) {
            this.drawScoreValue(graphics);
         }

         this.commandView.paint(graphics);
         this.optionList.paint(graphics);
         if(this.messageShown) {
            this.drawMessage(graphics);
         }

      }
   }

   private void drawScoreValue(Graphics graphics) {
      graphics.setColor(0);
      // The field is cleared first because the new text may be shorter than the old.
      graphics.fillRect(this.scoreX, this.scoreY, this.scoreWidth, this.scoreHeight);
      graphics.setColor(16777215);
      TextPainter.drawText(this.scoreFont, graphics, Integer.toString(this.score), this.scoreX + this.scoreWidth, this.scoreY, 24);
      this.needsRedraw = false;
   }

   public void onTime(long time) {
      super.onTime(time);
      if(this.isPaused()) {
         if(this.messageShown) {
            if(this.overlay != null) {
               this.overlay.update(time);
               if(this.overlay.isFinished()) {
                  this.hideMessage();
               }
            } else if(time - this.messageTime > 2000L) {
               this.hideMessage();
            }
         }

         this.commandView.update(time);
         this.optionList.onTime(time);
         ((Canvas)app).repaint(this.viewX(), this.viewY(), this.viewWidth(), this.viewHeight());
      } else if(this.isTimedOut()) {
         ((GameKey)app.getScreen((byte)1)).submitScore(this.score);
         if(app.isDemo()) {
            this.hideMenu();
         } else {
            this.setState((byte)100);
            ((Canvas)app).repaint();
         }
      }

   }

   /**
    * The view is fixed at 168 by 168 at the origin, whatever the canvas size.
    */
   private int viewX() {
      return 0;
   }

   private int viewY() {
      return 0;
   }

   private int viewWidth() {
      return 168;
   }

   private int viewHeight() {
      return 177;
   }

   public void onKey(int key) {
      super.onKey(key);
      if(this.isPaused()) {
         this.commandView.keyPressed(key);
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      super.commandAction(command, displayable);
      // In state 100 any command leaves the menu.
      if(this.getState() == 100) {
         this.hideMenu();
      }

   }

   public void start(boolean active, long time) {
      super.start(active, time);
      this.commandView.setActive(active, time);
      this.optionList.start(active, time);
   }

   public void pauseAt(long time) {
      super.pauseAt(time);
      this.commandView.resetTimers(time);
      this.optionList.pauseAt(time);
   }

   public int getMultiplier() {
      return this.multiplier;
   }

   public void setMultiplier(int multiplier) {
      this.multiplier = multiplier;
   }

   public void requestRedraw() {
      this.needsRedraw = true;
      ((Canvas)app).repaint();
   }
}
