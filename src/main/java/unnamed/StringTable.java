/*
 * Loads a key-to-text table of localized strings once and answers lookups from it. The table comes
 * from the first resource found among a locale-prefixed and a plain "strings.txt". The file is
 * read as single-byte characters. Each entry is a key up to '=' and a value up to '\n', both
 * trimmed, and in values '_' becomes a space and '|' a line break. load() creates the shared
 * instance lazily and getString calls it, so the first lookup does the parsing; here that is the
 * constant initializers during class initialization. GameCanvas.readRecord also uses openStream
 * and readChar to read other resource text.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The constants run getString in textual order during class initialization; the instance field
 * below has no initializer, so the table built by the first of them is not reset afterwards.
 */
public class StringTable
{
   // constants
   public static final String readyText= StringTable.getString("READY");
   public static final String noMovesText= StringTable.getString("NO_MOVES");
   public static final String gameOverText= StringTable.getString("GAME_OVER");
   public static final String scoreTitle= StringTable.getString("SCORE_TITLE");
   public static final String scoreText= StringTable.getString("SCORE_TEXT");
   public static final String scoreMatches= StringTable.getString("SCORE_MATCHES");
   public static final String scoreCascades= StringTable.getString("SCORE_CASCADES");
   public static final String scoreLongest= StringTable.getString("SCORE_LONGEST");
   public static final String errorTitle= StringTable.getString("ERROR_TITLE");
   public static final String waitTitle= StringTable.getString("WAIT_TITLE");
   public static final String supportTitle= StringTable.getString("SUPPORT_TITLE");
   public static final String loadingText= StringTable.getString("LOADING");
   public static final String rmsFailure= StringTable.getString("RMS_FAILURE");
   public static final String versionPrefix= StringTable.getString("VERSION_PREFIX");
   public static final String libraryPrefix= StringTable.getString("LIBRARY_PREFIX");

   public static final String okSoftkey= StringTable.getString("OK_SOFTKEY");
   public static final String cancelSoftkey= StringTable.getString("CANCEL_SOFTKEY");
   public static final String yesSoftkey= StringTable.getString("YES_SOFTKEY");
   public static final String noSoftkey= StringTable.getString("NO_SOFTKEY");
   public static final String selectSoftkey= StringTable.getString("SELECT_SOFTKEY");
   public static final String backSoftkey= StringTable.getString("BACK_SOFTKEY");
   public static final String helpSoftkey= StringTable.getString("HELP_SOFTKEY");
   public static final String exitSoftkey= StringTable.getString("EXIT_SOFTKEY");
   public static final String buySoftkey= StringTable.getString("BUY_SOFTKEY");
   public static final String saveSoftkey= StringTable.getString("SAVE_SOFTKEY");
   public static final String resetSoftkey= StringTable.getString("RESET_SOFTKEY");
   public static final String moreSoftkey= StringTable.getString("MORE_SOFTKEY");
   public static final String resetMessage= StringTable.getString("RESET_MESSAGE");

   public static final String helpTitle= StringTable.getString("HELP_TITLE");
   public static final String startFailure= StringTable.getString("START_FAILURE");
   public static final String exitTitle= StringTable.getString("EXIT_TITLE");
   public static final String exitMessage= StringTable.getString("EXIT_MESSAGE");
   public static final String creditsTitle= StringTable.getString("CREDITS_TITLE");
   public static final String demoOver= StringTable.getString("DEMO_OVER");
   public static final String optionHint= StringTable.getString("OPTION_HINT");
   public static final String optionSound= StringTable.getString("OPTION_SOUND");
   public static final String optionVibrate= StringTable.getString("OPTION_VIBRATE");
   public static final String optionFunlights= StringTable.getString("OPTION_FUNLIGHTS");
   public static final String optionTitle= StringTable.getString("OPTION_TITLE");

   public static final String pauseResume= StringTable.getString("PAUSE_RESUME");
   public static final String pauseRestart= StringTable.getString("PAUSE_RESTART");
   public static final String pauseOption= StringTable.getString("PAUSE_OPTION");
   public static final String pauseHelp= StringTable.getString("PAUSE_HELP");
   public static final String pauseExit= StringTable.getString("PAUSE_EXIT");
   public static final String pauseTitle= StringTable.getString("PAUSE_TITLE");
   public static final String pauseSoftkey= StringTable.getString("PAUSE_SOFTKEY");
   public static final String restartTitle= StringTable.getString("RESTART_TITLE");
   public static final String restartMessage= StringTable.getString("RESTART_MESSAGE");

   // instance
   private static StringTable instance;

   // table of string assets
   private final Hashtable entries = new Hashtable();
     
   private StringTable(String aFileName)
   {
      // parse the properties file, load it into memory and cache
      DataInputStream dis = null;
      String key = null;
      String val = null;
      boolean more= true;
      
      try 
      {  
         dis = new DataInputStream(StringTable.openStream(aFileName, true));
         // Reading stops only when a read hits end of stream, so a final value not followed by
         // '\n' is discarded together with its key.
         while (more)
         {
            try 
            {
               // try to read the next string key and value
               key = readValue(dis,'=',false);
               // Example: the line HELP_TITLE=How_to|play gives the key "HELP_TITLE" and the value
               // "How to", a newline, then "play".
               val = readValue(dis,'\n',true); 
               // A repeated key replaces the earlier value.
               entries.put(key,val);
               Thread.yield();
            }
            catch (java.io.EOFException e) {
               more= false;
            }
         }
         dis.close();
      }
      catch (java.io.IOException ex) {
         ex.printStackTrace();
      }
   }

   public static InputStream openStream(String aFileName, boolean aLocalize)
   {
      InputStream is= null;
      if (aLocalize)
         is= aFileName.getClass().getResourceAsStream("/"+localePrefix()+aFileName);
      if (is==null)
         is = aFileName.getClass().getResourceAsStream("/"+aFileName);
      return is;
   }

   public static String localePrefix()
   {
      String res= "";
      try
      {
         // A missing property, or one shorter than two characters, throws and leaves the prefix
         // empty, just as English does.
         String locale= System.getProperty("microedition.locale").substring(0,2);
         res= (locale.equals("en") ? "" : locale+"-");
      }
      catch (Exception e) {}
      return res;
   }
   
   public static void load()
   {
      if (instance==null)
         instance= new StringTable("strings.txt"); 
   }

   public static String getString(String aKey)
   {
      load();
      // Yields null for a key absent from the file.
      return (String)instance.entries.get(aKey);
   }

   private String readValue(DataInput aStream, char aDelimiter, boolean aExpandMetas) throws java.io.IOException
   {
      StringBuffer sb = new StringBuffer();
      // The delimiter is consumed but not appended; end of stream throws EOFException out of this
      // loop to the caller.
      for (char c= readChar(aStream); c != aDelimiter; c= readChar(aStream))
         sb.append(c);
      String s = sb.toString();
      // Trimming also drops a '\r' left before '\n' in files with CRLF line endings.
      if (s != null) s = s.trim();
      
      if ((aExpandMetas) && (s!=null))
         return s.replace('_',' ').replace('|','\n');
      else
         return s;
   }

   public static char readChar(DataInput aStream) throws java.io.IOException
   {
      int res= aStream.readByte();
      // readByte is signed, so bytes 0x80..0xFF arrive as -128..-1 and are shifted to 128..255,
      // for example -1 becomes 255.
      if (res<0) res+= 256;
      return (char) res;
   }
}
