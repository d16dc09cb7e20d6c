/*
 * Play screen that owns a gem board and a sound-player bar, passes time ticks, keys and start or
 * pause times on to them, and draws the score and pop-up messages over them. loadResources must
 * run before enterPlayState, show, ticking or painting, because it creates the fonts, the line
 * array, the board and the bar. enterPlayState resets the counters and queues a ready message.
 * onTime then retires messages, advances the board and bar, and repaints. When the timed end state
 * runs out, onTime submits the score to screen 1. It then either calls hideMenu in demo mode or
 * moves to the finish state, where paintOverlay draws a statistics summary and then calls hide.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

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
   /**
    * State value set by onTime after the timed end state runs out; paintOverlay draws the summary
    * in it and commandAction calls hideMenu from it.
    */
   private final byte finishState = 100;
   private GemBoard board;
   private SoundPlayer bar;
   private String[] lines;
   private AnimatedSprite2 overlay;
   /**
    * Set by setContent and cleared by hideMessage; it gates drawMessage in paintOverlay and the
    * timeout check in onTime.
    */
   private boolean messageShown;
   private int maxLineWidth;
   private int lineCount;
   private long messageTime;
   /**
    * Marks the score number for redrawing; only drawScoreValue clears it, so paints in between
    * leave the old digits on screen untouched.
    */
   private boolean needsRedraw;
   /**
    * Counters reset by enterPlayState; drawHud shows only score, matchCount, cascades and
    * longestRun.
    */
   public int score;
   public int levelProgress;
   public int matchCount;
   public int cascades;
   public int longestRun;
   public int bestCascade;
   public int moveCount;
   public int levelCount;
   public int selectCount;
   private int topY;
   private int boxWidth;
   private int boxHeight;
   private int barY;
   private int scoreWidth;
   private int scoreX;
   private int scoreY;
   private Font scoreFont;
   private Font textFont;
   private int scoreHeight;
   private int lineHeight;
   /**
    * addScore adds one to this value, so zero means points count once.
    */
   private int multiplier;

   /**
    * Example: with multiplier 2, 50 points add 150. The redraw request makes the next paint
    * refresh the score number.
    */
   public void addScore(int points) {
      this.score += points * (this.getMultiplier() + 1);
      this.requestRedraw();
   }

   /**
    * Acts only while isPlaying holds. Demo mode skips the message and the vibration but still
    * enters state 2.
    */
   public void finishScreen() {
      if(this.isPlaying()) {
         if(!app.isDemo()) {
            this.showMessage(StringTable.gameOverText);
            app.vibrate(2000, false);
         }

         this.enterState((byte)2);
      }

   }

   /**
    * Calls show, which during play or transition requests a score redraw, pauses the board and
    * shows the bar again.
    */
   public void hideMessage() {
      this.messageShown = false;
      this.show();
   }

   /**
    * A sprite overlay replaces any text message and runs until the sprite reports it is finished.
    */
   public void showOverlay(AnimatedSprite2 sprite) {
      this.setContent(null, sprite);
   }

   /**
    * The message must not be null, because setContent calls length on it when no sprite is given.
    * An empty string shows a box with no lines.
    */
   public void showMessage(String message) {
      this.setContent(message, null);
   }

   // splits the message into at most four lines and remembers the widest one
   private void setContent(String message, AnimatedSprite2 sprite) {
      // start is the index in the message where the next line begins.
      int start = 0;
      this.maxLineWidth = 0;
      this.lineCount = 0;
      // Clearing the overlay first makes a text message replace a running sprite.
      this.overlay = null;
      if(sprite != null) {
         this.overlay = sprite;
         this.overlay.restart();
      } else if(message.length() > 0) {
         // Text past the fourth line is dropped, because the loop stops at maxLines even when more
         // newlines remain.
         for(int line = 0; line < this.maxLines; ++line) {
            // Example: "AB\nCD" gives newline 2, so lines[0] is "AB" and start becomes 3; the next
            // pass finds -1 and takes "CD" as the last line.
            int newline = message.indexOf('\n', start);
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
            // A negative index means this was the last line.
            if(newline <= 0) {
               break;
            }
         }
      }

      this.messageShown = true;
      // messageTime starts the 2000 ms timeout that onTime checks.
      this.messageTime = System.currentTimeMillis();
      app.repaint();
   }

   private void drawMessage(Graphics graphics) {
      if(this.overlay != null) {
         this.overlay.paint(graphics);
      } else {
         // The box is the widest line plus padding wide and spacing plus one line height per line
         // tall. It is centred horizontally on the screen and vertically within the board area
         // from topY. Example: a widest line of 60 and 2 lines of height 12 give a 76 by 34 box.
         int boxW = this.maxLineWidth + this.padding;
         int centerX = this.width / 2;
         int boxX = centerX - boxW / 2;
         int boxH = this.spacing + this.lineCount * this.lineHeight;
         int boxY = this.topY + (this.boxHeight - boxH) / 2;
         // A black copy offset by 4 pixels is filled first, so it shows as a shadow below and
         // right of the box.
         graphics.setColor(0);
         graphics.fillRect(boxX + 4, boxY + 4, boxW, boxH);
         graphics.setColor(this.grayColor);
         graphics.fillRect(boxX, boxY, boxW, boxH);
         graphics.setColor(this.borderColor2);
         graphics.drawRect(boxX, boxY, boxW, boxH);
         graphics.setColor(this.textColor);
         // The first text line sits 6 pixels below the box top.
         boxY += 6;

         for(int line = 0; line < this.lineCount; ++line) {
            TextPainter.drawText(this.textFont, graphics, this.lines[line], centerX, boxY + line * this.lineHeight, Graphics.HCENTER | Graphics.TOP);
         }

      }
   }

   /**
    * Draws the end-of-game summary over the dialog background: a title centred vertically in the
    * band above getBounds()[1], then four label and value rows. Labels are left-aligned at bounds
    * x plus 2 and values right-aligned 3 pixels inside bounds x plus width.
    */
   private void drawHud(Graphics graphics) {
      app.addCommand(this.okCommand);
      graphics.drawImage(DialogScreen.getBackground(), 0, 0, Graphics.LEFT | Graphics.TOP);
      graphics.setColor(this.whiteColor);
      TextPainter.drawText(GameCanvas.headerFont, graphics, StringTable.scoreTitle, DialogScreen.getBounds()[0] + 2, (DialogScreen.getBounds()[1] - GameCanvas.headerFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      int labelX = DialogScreen.getBounds()[0] + 2;
      int valueX = DialogScreen.getBounds()[0] + DialogScreen.getBounds()[2] - 3;
      int rowY = DialogScreen.getBounds()[1] + 1;
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreText, labelX, rowY, Graphics.LEFT | Graphics.TOP);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.score), valueX, rowY, Graphics.RIGHT | Graphics.TOP);
      rowY += GameCanvas.smallFont.getHeight();
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreMatches, labelX, rowY, Graphics.LEFT | Graphics.TOP);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.matchCount), valueX, rowY, Graphics.RIGHT | Graphics.TOP);
      rowY += GameCanvas.smallFont.getHeight();
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreCascades, labelX, rowY, Graphics.LEFT | Graphics.TOP);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.cascades), valueX, rowY, Graphics.RIGHT | Graphics.TOP);
      rowY += GameCanvas.smallFont.getHeight();
      TextPainter.drawText(GameCanvas.smallFont, graphics, StringTable.scoreLongest, labelX, rowY, Graphics.LEFT | Graphics.TOP);
      TextPainter.drawText(GameCanvas.smallFont, graphics, String.valueOf(this.longestRun), valueX, rowY, Graphics.RIGHT | Graphics.TOP);
      rowY += GameCanvas.smallFont.getHeight();
   }

   /**
    * Everything sized here depends on the gem size, the fonts and this screen's width and height,
    * so it must run after those are available.
    */
   public void loadResources() throws IOException {
      super.loadResources();
      app.loadSounds();
      this.setBounds(0, 0, this.width, this.getHeight());
      this.lines = new String[this.maxLines];
      this.scoreFont = GameCanvas.smallFont;
      this.scoreHeight = this.scoreFont.getHeight();
      // The score area is sized to seven zero digits in the small font.
      this.scoreWidth = this.scoreFont.stringWidth("0000000");
      this.textFont = GameCanvas.boldFont;
      this.lineHeight = this.textFont.getHeight();
      int gemSize = GemSprite.loadGemSize();
      // The board is a square eight gems on each side.
      this.boxWidth = gemSize * 8;
      this.boxHeight = gemSize * 8;
      int boardX = (this.width - this.boxWidth) / 2;
      this.topY = 2;
      int barX = 2;
      // The bar keeps a 2-pixel left margin, and the score starts one pixel after it. Example:
      // width 176 and scoreWidth 42 give barWidth 129 and scoreX 132, so the score ends 2 pixels
      // from the right edge.
      int barWidth = this.width - this.scoreWidth - 5;
      int barHeight = 5;
      this.scoreX = barX + barWidth + 1;
      // the bar and the score share one row, centred in the space below the board
      int boardBottom = this.topY + this.boxHeight;
      int rowHeight = Math.max(this.scoreHeight, 2 + barHeight);
      int rowY = boardBottom + (this.height - boardBottom - rowHeight) / 2;
      this.scoreY = rowY + (rowHeight - this.scoreHeight) / 2;
      this.barY = rowY + (rowHeight - barHeight) / 2;
      this.bar = new SoundPlayer(this);
      this.bar.setBounds(barX, this.barY, barWidth, barHeight);
      this.bar.loadResources();
      // The bar is built first because the board takes it as a constructor argument.
      this.board = new GemBoard(this, this.bar, gemSize);
      this.board.setBounds(boardX, this.topY, this.boxWidth, this.boxHeight);
      this.board.initialize();
   }

   /**
    * Resets all nine public counters before starting the board and bar at the given level and
    * queueing the ready message; the superclass call comes last.
    */
   public void enterPlayState(byte level) {
      this.score = 0;
      this.matchCount = 0;
      this.levelProgress = 0;
      this.cascades = 0;
      this.longestRun = 0;
      this.bestCascade = 0;
      this.moveCount = 0;
      this.levelCount = 0;
      this.selectCount = 0;
      this.board.startLevel(level);
      this.bar.restart(level);
      this.setContent(StringTable.readyText, null);
      super.enterPlayState(level);
   }

   public void beginTimedState(byte state, boolean flag) {
      super.beginTimedState(state, flag);
   }

   public void show() {
      super.show();
      if(this.isPlaying() || this.isTransitioning()) {
         this.requestRedraw();
         this.board.pause();
         this.bar.show();
      }

   }

   /**
    * True only when the clip exactly equals the fixed view rectangle at the origin.
    */
   private boolean isFullClip(Graphics graphics) {
      return graphics.getClipX() == this.viewX() && graphics.getClipY() == this.viewY() && graphics.getClipWidth() == this.viewWidth() && graphics.getClipHeight() == this.viewHeight();
   }

   public void paintOverlay(Graphics graphics) {
      // When the clip is not the full view, the screen is invalidated. During play, the board is
      // also resumed, the bar invalidated and the score flagged, so all three redraw.
      if(!this.isFullClip(graphics)) {
         this.invalidate();
         if(this.isPlaying() || this.isTransitioning()) {
            this.board.resume();
            this.bar.invalidate();
            this.needsRedraw = true;
         }
      }

      if(this.isVisible()) {
         super.paintOverlay(graphics);
      }

      // Outside play and transition, only the finish state draws: the summary is painted if the
      // screen is still visible, then hide is called.
      if(!this.isPlaying() && !this.isTransitioning()) {
         if(this.getState() == this.finishState) {
            if(this.isVisible()) {
               this.drawHud(graphics);
            }

            this.hide();
         }
      } else {
         // The first paint during play while the screen is visible clears everything to black and
         // calls hide. Later paints draw only the flagged score, the board, the bar and any
         // message on top.
         if(this.isVisible()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            this.hide();
         }

         if(this.needsRedraw) {
            this.drawScoreValue(graphics);
         }

         this.board.paint(graphics);
         this.bar.paint(graphics);
         if(this.messageShown) {
            this.drawMessage(graphics);
         }

      }
   }

   /**
    * Blanking the rectangle first stops a shorter number from leaving old digits; the value is
    * right-aligned to the area's right edge.
    */
   private void drawScoreValue(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(this.scoreX, this.scoreY, this.scoreWidth, this.scoreHeight);
      graphics.setColor(this.whiteColor);
      TextPainter.drawText(this.scoreFont, graphics, Integer.toString(this.score), this.scoreX + this.scoreWidth, this.scoreY, Graphics.RIGHT | Graphics.TOP);
      this.needsRedraw = false;
   }

   /**
    * Example: a text message stamped at 1000 hides on the first tick whose time exceeds 3000,
    * while a sprite overlay hides as soon as it reports it is finished.
    */
   public void onTime(long time) {
      super.onTime(time);
      if(this.isPlaying()) {
         if(this.messageShown) {
            if(this.overlay != null) {
               this.overlay.update(time);
               if(this.overlay.isFinished()) {
                  this.hideMessage();
               }
            } else if(time - this.messageTime > this.messageDelay) {
               this.hideMessage();
            }
         }

         this.board.update(time);
         this.bar.onTime(time);
         // Only the view rectangle is repainted each tick during play.
         app.repaint(this.viewX(), this.viewY(), this.viewWidth(), this.viewHeight());
      } else if(this.isTimedOut()) {
         ((GameKey)app.getScreen((byte)1)).submitScore(this.score);
         if(app.isDemo()) {
            this.hideMenu();
         } else {
            this.setState(this.finishState);
            app.repaint();
         }
      }

   }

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
      if(this.isPlaying()) {
         this.board.keyPressed(key);
      }

   }

   /**
    * In the finish state, any command calls hideMenu after the superclass has handled it.
    */
   public void commandAction(Command command, Displayable displayable) {
      super.commandAction(command, displayable);
      if(this.getState() == this.finishState) {
         this.hideMenu();
      }

   }

   /**
    * Start and pause times are passed to the board and bar, so their timers follow this screen.
    */
   public void start(boolean active, long time) {
      super.start(active, time);
      this.board.setActive(active, time);
      this.bar.start(active, time);
   }

   public void pauseAt(long time) {
      super.pauseAt(time);
      this.board.resetTimers(time);
      this.bar.pauseAt(time);
   }

   public int getMultiplier() {
      return this.multiplier;
   }

   public void setMultiplier(int multiplier) {
      this.multiplier = multiplier;
   }

   public void requestRedraw() {
      this.needsRedraw = true;
      app.repaint();
   }
}
