/*
 * Singleton that shows modal dialogs on a Display set through setDisplay. Types 0 to 2 are a
 * message screen with OK, OK and Cancel, or Yes and No; type 3 is a progress screen with Cancel;
 * type 4 is a help topic list taken from the Menu-Help property. A command press is cleared,
 * mapped to a result code and passed to the Drawable given to showScreen through onEvent. Choosing
 * a help topic loads its text from help.txt on a separate thread and shows it with this controller
 * as listener. A background thread animates the progress ticker and reports timeouts.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class MenuController implements CommandListener, Drawable, Runnable {

    private GameCanvas engine;
    /**
     * Receives the result code of the dialog currently shown; every showScreen call replaces it.
     */
    private Drawable listener;
    private Display display;
    private byte screenType;
    private DialogScreen messageScreen;
    private DialogScreen progressScreen;
    private DialogScreen helpList;
    /**
     * The caller that opened the help list, kept so that after a topic is closed, Back still
     * reports to it.
     */
    private Drawable returnTo;
    private String[] helpTopics;
    private static MenuController instance;
    private boolean ready;
    private Thread animThread;
    private boolean running;
    /**
     * Set under the animThread lock by wakeTicker and cleared by clearCommands; the ticker thread
     * waits while it is false.
     */
    private boolean wakeFlag;
    private int frame;
    private long timeoutStart;
    /**
     * A value of zero or less disables the timeout.
     */
    private int timeoutMs;
    private Thread loadThread;
    private String title;
    private String fileName;
    private int recordNo;
    private Command okCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command cancelCommand;
    private Command selectCommand;
    private Command backCommand;
    private static final String EMPTY = new String();

    /**
     * Any result from a shown help topic, including its OK, reopens the help list for the original
     * caller.
     */
    public void onEvent(byte result) {
        showHelp(returnTo);
    }

    /**
     * The load runs on its own thread so reading help text does not block the UI; the record
     * number is passed through as given.
     */
    public void startLoading(final Drawable target, final String heading, final String fileName, final int recordNo) {
        title = heading;
        this.fileName = fileName;
        this.recordNo = recordNo;
        loadThread = new Thread() {
            public void run() {
                // A zero timeout means the ticker never reports result 5 during loading.
                showTimed(target, StringTable.loadingText, 0);
                // Parameters are read back from the fields, so a second call before this runs
                // replaces them.
                String data = engine.readRecord(MenuController.this.fileName, MenuController.this.recordNo);
                showScreen(target, (byte) 0, title, data);
            }
        };
        loadThread.start();
    }

    private MenuController() {
        okCommand = new Command(StringTable.okSoftkey, Command.OK, 0);
        yesCommand = new Command(StringTable.yesSoftkey, Command.OK, 0);
        noCommand = new Command(StringTable.noSoftkey, Command.CANCEL, 0);
        cancelCommand = new Command(StringTable.cancelSoftkey, Command.CANCEL, 0);
        messageScreen = new DialogScreen(0, null);
        messageScreen.setCommandListener(this);
        progressScreen = new DialogScreen(1, null);
        progressScreen.addCommand(cancelCommand);
        progressScreen.setCommandListener(this);
        engine = GameCanvas.getInstance();
        helpTopics = engine.getArrayProperty("Menu-Help");

        // Menu-Help entries are keys, replaced in place by their StringTable strings.
        for (int i = 0; i < helpTopics.length; ++i) {
            helpTopics[i] = StringTable.getString(helpTopics[i]);
        }

        helpList = new DialogScreen(2, StringTable.helpTitle);
        helpList.setItems(helpTopics, null);
        selectCommand = new Command(StringTable.selectSoftkey, Command.SCREEN, 0);
        helpList.addCommand(selectCommand);
        backCommand = new Command(StringTable.backSoftkey, Command.BACK, 0);
        helpList.addCommand(backCommand);
        helpList.setCommandListener(this);
        running = true;
        wakeFlag = false;
        // The ticker thread starts now but waits until a progress screen wakes it.
        animThread = new Thread(this);
        animThread.start();
    }

    public static MenuController getInstance() {
        // The first call builds the commands and screens and starts the ticker thread.
        if (instance == null) instance = new MenuController();
        return instance;
    }

    public Displayable currentScreen() {
        switch (screenType) {
            case 3:
                return progressScreen;

            case 4:
                return helpList;

            default:
                return messageScreen;
        }
    }

    public boolean isReady() {
        return ready;
    }

    private void wakeTicker() {
        // Setting the flag and notifying under the same lock that run waits on keeps a wake from
        // being lost between its check and its wait.
        synchronized (animThread) {
            wakeFlag = true;
            animThread.notifyAll();
        }
    }

    /** Wraps text at spaces and newlines so that each line fits the given pixel width. */
    public static String wrapText(String text, Font font, int width) {
        StringBuffer result = new StringBuffer();
        int lastBreak = 0;
        int breakIndex = 0;

        // Example with 6-pixel characters and width 30: "ab cde fghij" gives "ab\ncde\nfghij\n".
        // Each pass moves breakIndex to the next space or newline; a word that fits advances
        // lastBreak, and an overflow or a newline emits the text up to lastBreak. Every emitted
        // line ends with a newline, and empty input returns an empty string.
        while (text.length() > 0) {
            char breakChar = '\n';
            int totalLength = text.length();
            if (breakIndex != totalLength) {
                int spaceIndex = text.indexOf(' ', breakIndex);
                int newlineIndex = text.indexOf('\n', breakIndex);
                int firstSpace = spaceIndex < 0 ? totalLength : spaceIndex;
                int firstNewline = newlineIndex < 0 ? totalLength : newlineIndex;
                breakIndex = Math.min(firstSpace, firstNewline);
            }

            if (breakIndex != totalLength) {
                breakChar = text.charAt(breakIndex);
            }

            boolean forceBreak = false;
            // A newline or the end of the text forces a break. The segment up to it becomes
            // lastBreak only if it fits; otherwise the text wraps at the earlier lastBreak.
            if (breakChar == '\n') {
                forceBreak = true;
                if (font.substringWidth(text, 0, breakIndex) <= width) {
                    lastBreak = breakIndex;
                }
            }

            boolean fitsInWidth = font.substringWidth(text, 0, breakIndex) <= width;
            if (fitsInWidth && !forceBreak) {
                lastBreak = breakIndex;
                ++breakIndex;
            } else {
                // A first word wider than the line stands on a line of its own.
                if (lastBreak == 0) {
                    lastBreak = breakIndex;
                }
                result.append(text.substring(0, lastBreak));
                result.append('\n');

                if (lastBreak != totalLength) {
                    // Skips the space or newline that sits at lastBreak.
                    text = text.substring(lastBreak + 1);
                } else {
                    text = EMPTY;
                }

                breakIndex = 0;
                lastBreak = 0;
            }
        }

        return result.toString();
    }

    public void showScreen(Drawable target, byte type, String heading, String message) {
        try {
            clearCommands();
            listener = target;
            screenType = type;
            String body = null;
            // The body starts with a newline, '|' becomes a line break and '_' becomes a space, so
            // "Game_over|Retry" shows as two lines.
            if (message != null) {
                body = "\n" + message;
                if (body.indexOf('|') >= 0) body = body.replace('|', '\n');
                if (body.indexOf('_') >= 0) body = body.replace('_', ' ');
            }

            if (screenType == 3) {
                // Only the progress screen wakes the ticker thread.
                progressScreen.setTitle(" " + heading);
                progressScreen.setText(body);
                progressScreen.setProgress(0);
                wakeTicker();
                display.setCurrent(progressScreen);
            } else if (screenType == 4) {
                returnTo = listener;
                display.setCurrent(helpList);
            } else {
                // A new message screen is made on each call, so no commands from an earlier
                // message remain.
                messageScreen = new DialogScreen(0, null);
                messageScreen.setCommandListener(this);
                messageScreen.setTitle(" " + heading);
                messageScreen.setText(body);

                switch (screenType) {
                    case 0:
                        messageScreen.addCommand(okCommand);
                        break;

                    case 1:
                        messageScreen.addCommand(okCommand);
                        messageScreen.addCommand(cancelCommand);
                        break;

                    case 2:
                        messageScreen.addCommand(yesCommand);
                        messageScreen.addCommand(noCommand);
                        break;
                }

                display.setCurrent(messageScreen);
            }

            // Set only after the screen is current; if anything throws, ready stays false from
            // clearCommands.
            ready = true;
        } catch (Exception e) {
        }
    }

    public void showMessage(Drawable target, String message) {
        showScreen(target, (byte) 0, StringTable.errorTitle, message);
    }

    public void showTimed(Drawable target, String message, int milliseconds) {
        timeoutMs = milliseconds;
        // The timeout is set before showScreen, which wakes the ticker that checks it.
        timeoutStart = System.currentTimeMillis();
        showScreen(target, (byte) 3, StringTable.waitTitle, message);
    }

    public void showHelp(Drawable target) {
        showScreen(target, (byte) 4, null, null);
    }

    public void clearCommands() {
        // Also sends the ticker back to waiting after its current pass and restarts the progress
        // at step 0.
        ready = false;
        wakeFlag = false;
        frame = 0;
        messageScreen.removeCommand(okCommand);
        messageScreen.removeCommand(yesCommand);
        messageScreen.removeCommand(noCommand);
        messageScreen.removeCommand(cancelCommand);
    }

    public void setDisplay(Display d) {
        display = d;
    }

    public void commandAction(Command cmd, Displayable currentScreen) {
        // Results: OK 1, Yes 2, No 3, Cancel 4, Back 3, and any other command 0; the ticker sends
        // 5 on timeout.
        byte result = 0;

        if (cmd == okCommand) {
            result = 1;
        } else if (cmd == yesCommand) {
            result = 2;
        } else if (cmd == noCommand) {
            result = 3;
        } else if (cmd == cancelCommand) {
            result = 4;
        } else if (cmd != selectCommand && (cmd != List.SELECT_COMMAND || currentScreen != helpList)) {
            if (cmd == backCommand) {
                result = 3;
            }
        } else {
            int selectedIndex = helpList.getSelectedIndex();
            startLoading(this, helpTopics[selectedIndex], "help.txt", selectedIndex);
            // The loading thread shows the topic; notifying the listener here would race it.
            return;
        }

        // Cleared before the listener runs, so a dialog the listener opens is not cleared
        // afterwards.
        clearCommands();
        listener.onEvent(result);
    }

    public void run() {
        try {
            while (running) {
                synchronized (animThread) {
                    if (!wakeFlag) {
                        try {
                            animThread.wait();
                        } catch (Exception ex) {
                        }
                    }
                }

                // Once the timeout passes, result 5 is sent, and clearCommands stops further ticks
                // until the next wake.
                if (timeoutMs > 0 && System.currentTimeMillis() - timeoutStart > timeoutMs) {
                    clearCommands();
                    listener.onEvent((byte) 5);
                }

                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }

                // Each 200 ms pass advances the ticker by one of 11 steps, 0 to 10.
                frame = (frame + 1) % 11;
                progressScreen.setProgress(frame);
            }
        } catch (Exception e) {
        }
    }
}
