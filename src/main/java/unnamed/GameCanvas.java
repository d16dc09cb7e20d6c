package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton canvas that owns the screens, sounds, fonts and the callSerially-driven frame loop.
 */
public final class GameCanvas extends BaseCanvas implements Runnable
{
   // constants
   public static String version;
   /**
    * Unused.
    */
   private final byte frameDivisor= 3;
   
   // fonts
   public static Font smallFont;
   public static Font boldFont;
   public static Font underlinedFont;
   public static Font headerFont;
   public static int fontHeight;

   // console keys
   public static int keyLeft= 0;
   public static int keyRight= 0;
   public static int keyUp= 0;
   public static int keyDown= 0;
   public static int keyFire= 0;
   public static int keyGameA= 0;
   public static int keyGameB= 0;
   public static int keyGameC= 0;
   public static int keyGameD= 0;

   // common alert types
   public static final AlertType alarmType = AlertType.ALARM;
   public static final AlertType confirmationType = AlertType.CONFIRMATION;
   public static final AlertType errorType = AlertType.ERROR;
   public static final AlertType infoType = AlertType.INFO;
   public static final AlertType warningType = AlertType.WARNING;
   
   // others
   private final int bufferSize= 2048;
   private final char recordSeparator= '~';
   private final char listSeparator= ',';
   
   // this instance
   private static GameCanvas instance;

   // MIDlet and display objects
   private MIDlet midlet;
   private Display display;
   private Random random;

   // internal state
   private boolean demoMode;
   private int frameDelay;
   
   // other screens
   private BaseScreen[] screens;
   private byte currentScreen;
   
   // retain width/height
   private int width;   
   private int height;

   // paused state
   private boolean paused;
   
   // backbuffer
   private Image backBuffer;
   private Graphics backGraphics;
   private boolean doubleBuffered;
   
   // internal buffers
   private char[] textBuffer;
   
   // sounds
   private Player[] sounds; 
     
   // indicate sounds/vibrations state
   public boolean soundEnabled;   
   public boolean vibrateEnabled; 
   public boolean funLights;
   
   /*
    Constructor
   */
   private GameCanvas()
   {
      super();
   }
   
   // static instance of this object
   public static GameCanvas getInstance()
   {
      if (instance==null)
         instance= new GameCanvas();
      return instance;
   }
   
   public MIDlet getMidlet()
   {
      return midlet;
   }
   
   /*
    Get the specified application property.
    */
   public String getAppProperty(String name) {
      return midlet.getAppProperty(name);
   }

   /*
    Same as getAppProperty, but converts the property value to a boolean.
    */
   public boolean getBooleanProperty(String name) {
      // Throws NullPointerException if the property is absent from the descriptor.
      String value = getAppProperty(name).toLowerCase();
      return value.equals("true")
         || value.equals("yes")
         || value.equals(String.valueOf(true).toLowerCase());
   }
   
   /*
    Same as getAppProperty, but converts the property value to an int.
    */
   public int getIntProperty(String name) {
      return Integer.parseInt(getAppProperty(name));
   }
   
   /*
    Same as getAppProperty, but converts the property value to an array.
    */
   public String[] getArrayProperty(String name)
   {
      // Format is "count,item,item,...": "2,a,b" yields {"a","b"}. The count must be present and
      // precede the first comma.
      String s= getAppProperty(name);
      int pos= 0;
      int separator= s.indexOf(listSeparator);
      int len= Integer.parseInt(s.substring(pos,separator));
      pos= separator+1;
      
      String[] array= new String[len];
      String item;
      for (int idx= 0; idx<len; idx++)
      {
         separator= s.indexOf(listSeparator,pos);
         // When no further comma is found, the item runs to the end of the string. Fewer items
         // than the count makes substring throw.
         int endPos= (separator>0 ? separator : s.length());
         item= s.substring(pos,endPos);
         array[idx]= item;
         pos= endPos+1;
      }
      return array;
   }

   /*
    Reads the specified record from a r/o file of strings, 
    records are separated by recordSeparator
   */
   public String readRecord(String aRecordName, int aRecordNo)
   {
      // Returns null on any failure, including a missing resource.
      String res= null;
      DataInputStream dis= null;
      try 
      {
         dis = new DataInputStream(StringTable.openStream(aRecordName, true));

         // Skips aRecordNo+1 separators, so record 0 is the text after the first '~'; the part
         // before it is never returned.
         int recNo= 0;
         while (recNo<aRecordNo+1)
         {
            // read until end-of-record
            char ch;
            do
            {
               ch= readCharSkipCr(dis);
            }
            while ((ch!=-1) && (ch!=recordSeparator));
            recNo++;
         }
         
         // The buffer must be zeroed because the whole 2048-char array becomes the String. Trim
         // then drops the trailing zero chars.
         int i= 0;
         // cleanup text buffer
         for (int idx= 0; idx<bufferSize; idx++)
            textBuffer[idx]= 0;
         // we are positioned at the record now, read until the other recordSeparator
         boolean more= true;
         while (more)
         {
            try 
            {
               // try to read the next char
               char ch= readCharSkipCr(dis);
               switch (ch)
               {
                  case recordSeparator: more= false; break;
                  // Records longer than bufferSize overflow the array; the exception is swallowed
                  // and the method returns null.
                  default: textBuffer[i++]= ch;
               }
            }
            catch (EOFException e) 
            {
               more= false;
            }
         }
         res= new String(textBuffer); res= res.trim();
            
         int pos= res.indexOf('\u00a7');
         while (pos!=-1)
         {
            res= res.substring(0,pos)+instance.getAppProperty("MIDlet-Version")+res.substring(pos+1);
            pos= res.indexOf('\u00a7');
         }

         pos= res.indexOf('\u00a4');
         while (pos!=-1)
         {
            res= res.substring(0,pos)+version+res.substring(pos+1);
            pos= res.indexOf('\u00a4');
         }
      }
      catch (Exception e) {}
      finally
      {
         // closed on every path, also when the record is missing or overflows the buffer
         try
         {
            dis.close();
         }
         catch (Exception e) {}
      }
      
      return res;
   }
   
   /**
    * Drops '\r' so CRLF files read the same as LF files.
    */
   private char readCharSkipCr(DataInputStream aIs) throws java.io.IOException
   {
      char ch;
      do
         ch= StringTable.readChar(aIs);
      while (ch=='\r');
      return ch;
   }
   
   /*
    Get the demo mode.
    */
   public boolean isDemo()
   {
      return demoMode;
   }
   
   /*
    Get the specified screen.
   */
   public BaseScreen getScreen(byte aIndex)
   {
      return screens[aIndex];
   }
   
   /*
    Get the options object.
   */
   public GameKey getOptions()
   {
      // Slot 1 must hold a GameKey, or this cast throws.
      return (GameKey) screens[1];
   }
   
   /*
    Switch to and activate screen.
   */
   public void switchScreen(byte aNewScreen, boolean aReset)
   {
      // The old screen is paused and the new one activated with the same timestamp, so both see a
      // consistent time.
      long runTicks= System.currentTimeMillis();
      MenuController menu= MenuController.getInstance();
      screens[currentScreen].pauseAt(runTicks);
      menu.clearCommands();
      
      currentScreen= aNewScreen;
      screens[currentScreen].start(aReset,runTicks);
      // While the menu controller owns the display, the screen is switched only logically and is
      // not shown.
      if (!menu.isReady())
         display.setCurrent(screens[currentScreen].getDisplayable());
   }

   /*
    Show specified screen.
   */
   public void showScreen(byte aScreen, boolean aReset)
   {
      MenuController.getInstance().clearCommands();
      display.setCurrent(screens[aScreen].getDisplayable());
      screens[aScreen].start(aReset, System.currentTimeMillis());
   }
   
   /**
    * The screen is sized and shown before it is stored, so a failing onShow leaves the slot
    * unchanged.
    */
   public void setScreen(byte idx, BaseScreen screen) throws IOException
   {
      screen.setBounds(0, 0, width, height);
      screen.setBackgroundColor(BaseScreen.backgroundColor);
      screen.loadResources();
      screens[idx] = screen;
   }
   
   /*
    Compute a random number in the interval 0..aMax-1.
   */
   public int nextRandom(int aMax)
   {
      // The result lies in 0..aMax-1. aMax of 0 throws ArithmeticException.
      return Math.abs(random.nextInt() % aMax);
   }

   public void showAlert(AlertType aType, boolean aForce)
   {
      // play only if enabled, or forced
      if (!soundEnabled && !aForce)
         return;
      aType.playSound(display);
   }
   
   /*
    Prefetch the specified sound.
   */
   private void prefetchSound(int aSoundId)
   {
      // try up to 5 times
      int tries= 0; 
      // Up to five attempts, 10 ms apart. If all fail, the error is silent and start() is still
      // tried.
      while (tries<5)
      {
         try
         {
            sounds[aSoundId].prefetch();
            break;
         }
         catch (MediaException ex)
         {
            // wait 10ms
            try { Thread.sleep(10); }
            catch (InterruptedException ex2)
            { ex2.printStackTrace(); }
         }
         tries++;
      }
   }
   
   /*
    Load the sound resources.
   */
   public void loadSounds()
   {
      // Expects resources snd0.mid through snd5.mid. The first failure stops loading and leaves
      // the later slots null.
      int count= 6;
      sounds= new Player[count];
      try
      {
         for (int id= 0; id<count; id++)
         {
            InputStream is= getClass().getResourceAsStream("/snd" + id + ".mid");
            sounds[id]= Manager.createPlayer(is, "audio/midi");
         }
      }
      catch (Exception ex) { }
   }
   
   /*
    Plays the specified sound.
   */
   public void playSound(int aSoundId, boolean aOverlapSame, boolean aForce)
   {
      // play only if enabled, or forced
      if (!soundEnabled && !aForce)
         return;
      
      try
      {
         // Stops every player and keeps only this one allocated, so sounds never overlap.
         // aOverlapSame is not used.
         stopSoundsExcept(aSoundId);
         
         prefetchSound(aSoundId);
         sounds[aSoundId].start();
      }
      catch (Exception e) {}
   }
   
   /*
    Stops all sounds which are currently playing.
   */
   public void stopSounds()
   {
      stopSoundsExcept(-1);
   }
   
   /*
    Stops all sounds and releases all except the specified one.
   */
   public void stopSoundsExcept(int aSoundId)
   {
      // A null slot (a sound that failed to load) throws here and is skipped like a failed stop.
      for (int id= 0; id<sounds.length; id++)
      {
         try
         {
            sounds[id].stop();
            if (id!=aSoundId)
               sounds[id].deallocate();
         }
         catch (Exception ex) {}
      }
   }
   
   /*
    Triggers phone vibration.
   */
   public void vibrate(int duration, boolean force)
   {
      // vibrate only if enabled, or forced
      if (!instance.vibrateEnabled && !force)
         return;
      // Sound is stopped first so the vibration is not combined with audio.
      stopSounds();
      display.vibrate(duration);
   }

   /*
    Loads an image, localized if possible.
   */
   public Image loadImage(String aImageName, boolean aLocalize) throws IOException
   {
      // let other threads run
      Thread.yield();
      
      Image res= null;
      if (aLocalize)
      {
         try
         {
            res= Image.createImage("/" + StringTable.localePrefix() + aImageName);
         }
         catch (IOException e)
         {
            // resource not found, may exist as non-localized
            res= null;
         }
      }
      if (res==null)
         res= Image.createImage("/" + aImageName);
      return res;
   }
   
   /**
    * Draws the w×h region of img starting at (xSrc,ySrc) onto (x,y), by offsetting the image and
    * clipping to the target rectangle.
    */
   public void drawImageClipped(Graphics gc, Image img, int x, int y, int w, int h, int xSrc, int ySrc)
   {
      // remember old clip
      int oldX= gc.getClipX();
      int oldY= gc.getClipY();
      int oldW= gc.getClipWidth();
      int oldH= gc.getClipHeight();
        
      // clip
      gc.setClip(x, y, w, h);

      // draw image
      gc.drawImage(img, x - xSrc, y - ySrc, Graphics.LEFT | Graphics.TOP);
      
      // restore clip
      gc.setClip(oldX, oldY, oldW, oldH);
   }

   /*
    Exit method, releases the resources and notifies midlet
   */
   public void exit() 
   {   
      // release own resources ...
      try
      {
         releaseScreens();
      }
      catch (Exception e) {}
      
      // signal to destroy
      midlet.notifyDestroyed();
   }

   /*
    Start method, sets up keys, fonts, buffers and loads the resources.
   */
   public void init(MIDlet aMidlet) throws IOException
   {
      // store midlet reference
      midlet= aMidlet;
         
      // check if demo mode
      demoMode= instance.getBooleanProperty("Demo");
      
      // get the current version and build number
      String build= "00008";
      // Keeps the last four digits: "00008" becomes "0008", so version reads "1.1.0.0008".
      build= build.substring(build.length() - "0000".length());
      version= "1.1.0." + build;
      
      // setup random number generator
      random= new Random();
      
      // cache console keys
      keyLeft= getKeyCode(LEFT);
      keyRight= getKeyCode(RIGHT);
      keyUp= getKeyCode(UP);
      keyDown= getKeyCode(DOWN);
      keyFire= getKeyCode(FIRE);
      keyGameA= getKeyCode(GAME_A);
      keyGameB= getKeyCode(GAME_B);
      keyGameC= getKeyCode(GAME_C);
      keyGameD= getKeyCode(GAME_D);

      // setup fonts
      smallFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      boldFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      underlinedFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
      headerFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      fontHeight= smallFont.getHeight();
      
      // check if double-buffered
      doubleBuffered= isDoubleBuffered();
      // An off-screen image is needed only when the platform does not buffer; paint then blits it
      // in one go.
      if (!doubleBuffered)
      {
         // create backbuffer
         backBuffer= Image.createImage(this.getWidth(), this.getHeight());
         backGraphics= backBuffer.getGraphics();
      }
      
      // get frame rate
      int frameRate= instance.getIntProperty("Frame-Rate");
      // For example, 20 fps gives a 50 ms delay; 0 or a negative rate means no sleep, only a
      // yield.
      frameDelay= frameRate > 0 ? 1000 / frameRate : 0;

      // a buffers for Strings
      textBuffer= new char[bufferSize];
      
      // remember width and height
      width= this.getWidth();
      height= this.getHeight();
      
      // Exactly three screen slots; releaseScreens assumes all three are filled.
      screens= new BaseScreen[3];
      currentScreen= 0;
      MainMenuCanvas.loadImages();
      DialogScreen.loadImages();
   }

   /*
    Activates the current screen and optionally shows it.
    */
   public void activate(boolean aStart, boolean aShow)
   {
      if (aStart)
      {
         // get display when starting
         display= Display.getDisplay(midlet);
         MenuController.getInstance().setDisplay(display);
      }
      
      // activate screen
      screens[currentScreen].start(aStart, System.currentTimeMillis());
      screens[currentScreen].reset();
      if (aShow)
      {
         if (MenuController.getInstance().isReady())
         {
            display.setCurrent(MenuController.getInstance().currentScreen());
         }
         else
         {
            display.setCurrent(screens[currentScreen].getDisplayable());
         }
      }
      
      // pause state
      paused= false;               
   }
   
   /*
    Notify screens that we are about to go into the paused state.
    */
   public void pause()
   {
      paused= true;
      screens[currentScreen].pauseAt(System.currentTimeMillis());
      stopSounds();
   }
   
   /*
    Release resources of the screens.
    */
   public void releaseScreens()
   {
      if (screens!=null)
      {
         // release images
         for (int idx= 0; idx<3; idx++)
            screens[idx].release();
      }
   }
   
   /*
    Handle the applications "show" state.
    */
   public void showNotify()
   {
      activate(false, false);
      repaint();
      // Restarts the frame loop; run re-queues itself until paused.
      display.callSerially(this);
   }

   /*
    Handle the applications "hide" state.
    */
   public void hideNotify()
   {
      // MicroEmulator also sends hideNotify to a canvas that setCurrent leaves current (as on
      // resume); that one must not stop the frame loop that showNotify has just restarted.
      if (!isShown())
         pause();
   }
   
   /*
    Paint the graphics
   */
   public void paint(Graphics g) 
   {
      // use the backbuffer or draw directly
      if (doubleBuffered)
      {
         screens[currentScreen].paintOverlay(g);
      }
      else
      {
         screens[currentScreen].paintOverlay(backGraphics);
         // render the entire backbuffer to the actual screen
         g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      }
   }

   /*
    Map key to "official" key code.<br>
    Some phones report their own key codes which may be different from the
   	official ones stored as console commands (LEFT, RIGHT, UP, DOWN, FIRE)
   	which are defined in the base class.<br>
   	The mapping is directly done on the lowest level, that is for key
   	presses and key releases.<br>
   	This approach is necessary because we need to handle only one key code
   	per buttom, for game play and menu navigation.<br>
   */
   public int mapKeyCode(int aKeyCode)
   {
      // check action events first
      switch (aKeyCode)
      {
         // Keypad digits map to the directional and fire codes, so screens only need to handle one
         // code per action.
         case KEY_NUM4: return getKeyCode(LEFT);    
         case KEY_NUM6: return getKeyCode(RIGHT);
         case KEY_NUM2: return getKeyCode(UP);     
         case KEY_NUM8: return getKeyCode(DOWN);
         case KEY_NUM5: return getKeyCode(FIRE);
      }
      
      // no mapping applies to this key
      return aKeyCode;
   }
   
   /*
    Notify screen of a key press.
   */
   public void keyPressed(int aKey)
   {
      // get the mapped key code
      int key= mapKeyCode(aKey);
      
      // ignore key code 0
      if (key==0)
         return;
      
      // notify active screen
      screens[currentScreen].onKey(key);
   }
   
   /*
    Notify screen of a key release.
   */
   public void keyReleased(int aKey)
   {
      // notify active screen, with the key mapped as for a press
      screens[currentScreen].keyReleased(mapKeyCode(aKey));
   }
   
   /*
    Execute Runnable.
    */
   public void run()
   {
      // Returning without re-queuing ends the loop; showNotify restarts it.
      if (paused)
         return;

      // wait for the frame delay, then call serially again
      if (frameDelay > 0)
      {
         try
         {
            Thread.sleep(frameDelay);
         }
         catch (Exception e) { }
      }
      else
         Thread.yield();

      try
      {
         // update the game state
         long curTicks= System.currentTimeMillis();
         screens[currentScreen].onTime(curTicks);
      
         // Re-queued only after a successful update; an exception in update stops the loop until
         // the next showNotify.
         display.callSerially(this);
      }
      catch (Exception ex)
      {
      }
      Thread.yield();
   }
   
   /*
    Reads the sound, vibration and fun-light options.
    */
   public void loadOptions()
   {
      soundEnabled= getOptions().isFlagSet(GameKey.soundFlag);
      vibrateEnabled= getOptions().isFlagSet(GameKey.vibrateFlag);
      funLights= getOptions().isFlagSet(GameKey.funLightsFlag);
   }
}
