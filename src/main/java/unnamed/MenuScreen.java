/*
 * Play-screen controller with a byte state machine and a five-row pause list: Resume, Restart,
 * Options, Help, Exit. enterPlayState enters statePlaying with the pause softkey on the canvas.
 * beginTimedState enters stateTransition, and onTime moves on to stateTimedOut after timeoutMs and
 * shows screen 2. Softkeys, list selections and key codes all lead to showMenu, confirmExit or app
 * screen switches. menuShown decides whether getDisplayable returns the list or the canvas.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class MenuScreen extends BaseScreen {
    private final byte stateIdle = 0;
    private final byte stateIntro = 1;
    private final byte statePlaying = 4;
    private final byte stateTransition = 7;
    private final byte stateTimedOut = 8;
    private final byte stateDone = 9;

    private final byte actionNone = 0;

    private final int timeoutMs = 3000;
    /**
     * Set in loadResources from width.
     */
    public int fifthWidth;
    public int halfWidth;
    public int fourFifthsWidth;

    public byte pendingAction;
    /**
     * Set when play or a timed state begins; elapsedMillis measures from here.
     */
    private long stateStartTime;

    public Command okCommand;
    public Command cancelCommand;
    public Command pauseCommand;
    public Command selectCommand;

    private DialogScreen menuList;
    private boolean menuShown;
    private final String[] menuItems = new String[5];

    public final boolean isPlaying() {
        return getState() == statePlaying;
    }

    public final boolean isTransitioning() {
        byte current = getState();
        // States 5 through 7 count as transitioning; statePlaying (4) and stateTimedOut (8) fall
        // outside.
        return current > statePlaying && current < stateTransition + 1;
    }

    public final boolean isTimedOut() {
        byte current = getState();
        // Only state 8 passes: values at least 8 and below 9.
        return current >= stateTimedOut && current < stateDone;
    }

    public final int elapsedMillis() {
        return (int)(System.currentTimeMillis() - stateStartTime);
    }

    /**
     * Hook that beginTimedState calls with the requested next state; empty here.
     */
    public void onStateChanged(byte stateToTransition) {
    }

    public final void enterState(byte stateToTransition) {
        beginTimedState(stateToTransition, false);
    }

    public final void showMenu() {
        // The app is paused before the list takes over the display.
        app.pause();
        menuShown = true;
        menuList.selectItem(0);
        // The list is made current directly; menuShown keeps getDisplayable in agreement.
        Display.getDisplay(app.getMidlet()).setCurrent(menuList);
    }

    public final void confirmExit() {
        app.pause();
        // Row 4 is Exit: onEvent takes a confirmation with row 1 (Restart) selected for a restart.
        menuList.selectItem(4);
        settings.showScreen(this, (byte) 2, StringTable.exitTitle, StringTable.exitMessage);
    }

    public final void showHelp() {
        app.pause();
        settings.showHelp(this);
    }

    public final void hideMenu() {
        menuShown = false;
        app.switchScreen((byte) 0, true);
    }

    public Displayable getDisplayable() {
        return menuShown ? (Displayable)menuList : app;
    }

    public void loadResources() throws IOException {
        // Example: width 240 gives 48, 120 and 192.
        fifthWidth = width / 5;
        halfWidth = width / 2;
        fourFifthsWidth = fifthWidth * 4;
        okCommand = new Command(StringTable.okSoftkey, Command.OK, 0);
        cancelCommand = new Command(StringTable.cancelSoftkey, Command.CANCEL, 1);
        pauseCommand = new Command(StringTable.pauseSoftkey, Command.EXIT, 1);
        menuList = new DialogScreen(2, StringTable.pauseTitle);
        menuItems[0] = StringTable.pauseResume;
        menuItems[1] = StringTable.pauseRestart;
        menuItems[2] = StringTable.pauseOption;
        menuItems[3] = StringTable.pauseHelp;
        menuItems[4] = StringTable.pauseExit;
        // The pause list gets no check states (null).
        menuList.setItems(menuItems, null);
        selectCommand = new Command(StringTable.selectSoftkey, Command.SCREEN, 0);
        menuList.addCommand(selectCommand);
        menuList.setCommandListener(this);
        // Canvas commands also reach this listener, so commandAction handles both pauseCommand and
        // list selections.
        app.setCommandListener(this);
    }

    public void start(boolean refresh, long now) {
        if (refresh) {
            app.loadOptions();
            setState(stateIntro);
            app.removeCommand(pauseCommand);
            menuShown = false;
            // enterPlayState calls start(false, ...), so this block does not run twice. The outer
            // call then ends with super.start(true, ...), which resets the timing base.
            enterPlayState(actionNone);
        }
        super.start(refresh, now);
    }

    public void pauseAt(long now) {
        super.pauseAt(now);
    }

    public void update() {
    }

    public void enterPlayState(byte action) {
        setState(statePlaying);
        pendingAction = action;
        // During play, only pauseCommand is on the canvas, and commandAction turns it into the
        // pause menu.
        app.removeCommand(okCommand);
        app.removeCommand(cancelCommand);
        app.addCommand(pauseCommand);
        // The same clock read feeds stateStartTime and the start call.
        stateStartTime = System.currentTimeMillis();
        start(false, stateStartTime);
    }

    public void beginTimedState(byte next, boolean reverse) {
        stateStartTime = System.currentTimeMillis();
        setState(stateTransition);
        // Removing pauseCommand keeps the pause menu from opening while the timed state runs;
        // onTime ends that state after timeoutMs.
        app.removeCommand(pauseCommand);
        onStateChanged(next);
    }

    public void paintOverlay(Graphics g) {
        if (isVisible()) {
            // Fills the area of width by getHeight with the shared background color, only while
            // visible.
            int panelHeight = getHeight();
            g.setClip(0, 0, width, panelHeight);
            g.setColor(BaseScreen.backgroundColor);
            g.fillRect(0, 0, width, panelHeight);
        }
    }

    public void onTime(long now) {
        // Only stateTransition reacts. Once more than timeoutMs has passed (3001 ms after
        // beginTimedState, for example), it moves to stateTimedOut, restarts the timer at now and
        // shows screen 2 without refresh.
        switch (getState()) {
            case stateTransition:
                if (elapsedMillis() > timeoutMs) {
                    setState(stateTimedOut);
                    stateStartTime = now;
                    app.showScreen((byte) 2, false);
                }
                return;
            default:
        }
    }

    /**
     * Action 2 is a confirmation from the prompts opened with settings.showScreen and type 2;
     * action 3 reopens the pause list.
     */
    public void onEvent(byte action) {
        switch (action) {
            case 2:
                menuShown = false;
                // Row 1 of the pause list is Restart, so a confirmed restart shows the screen with
                // true. Any other confirmation switches to the main menu, screen 0.
                if (menuList.getSelectedIndex() == 1) {
                    app.showScreen((byte) 2, true);
                } else {
                    app.switchScreen((byte) 0, true);
                }
                break;
            case 3:
                showMenu();
                break;
            default:
        }
    }

    public void onKey(int key) {
        // key code 23 (either sign) opens the pause menu, 48 ('0') the exit prompt
        if (Math.abs(key) == 23) {
            showMenu();
        }

        if (key == Canvas.KEY_NUM0) {
            confirmExit();
        }

        // Base key handling still runs after these checks.
        super.onKey(key);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == pauseCommand) {
            showMenu();
        }

        // List.SELECT_COMMAND also covers an implicit selection on the list.
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            switch (menuList.getSelectedIndex()) {
                case 0:
                    menuShown = false;
                    // Resume shows screen 2 without refresh.
                    app.showScreen((byte) 2, false);
                    break;
                case 1:
                    // Restart asks first; the confirmation reaches onEvent as action 2 with row 1
                    // still selected.
                    settings.showScreen(this, (byte) 2, StringTable.restartTitle, StringTable.restartMessage);
                    break;
                case 2:
                    app.switchScreen((byte) 1, true);
                    break;
                case 3:
                    showHelp();
                    break;
                case 4:
                    confirmExit();
                    break;
            }
        }
    }

    public boolean isMenuShown() {
        return menuShown;
    }
}
