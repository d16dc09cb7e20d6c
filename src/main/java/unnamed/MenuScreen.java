package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class MenuScreen extends BaseScreen {
    private final byte stateIdle = 0;
    private final byte stateIntro = 1;
    private final byte statePaused = 4;
    private final byte stateTransition = 7;
    private final byte stateTimedOut = 8;
    private final byte stateDone = 9;

    private final byte actionNone = 0;
    private final byte actionStart = 1;
    private final byte actionOpen = 2;
    private final byte actionResume = 3;
    private final byte actionRetry = 4;
    private final byte actionQuit = 5;

    private final int timeoutMs = 3000;
    public int fifthWidth;
    public int halfWidth;
    public int fourFifthsWidth;

    public byte pendingAction;
    private long stateStartTime;

    public Command cancelCommand;
    public Command selectCommand;
    public Command skipCommand;
    public Command listCommand;

    private DialogScreen menuList;
    private boolean menuShown;
    private final String[] menuItems = new String[5];

    public final boolean isPaused() {
        return getState() == statePaused;
    }

    public final boolean isTransitioning() {
        byte current = getState();
        // States 5 through 7 count as transitioning; statePaused (4) and stateTimedOut (8) fall
        // outside.
        return current > statePaused && current < stateTransition + 1;
    }

    public final boolean isTimedOut() {
        byte current = getState();
        // Only stateTimedOut (8) matches; stateDone (9) is excluded.
        return current >= stateTimedOut && current < stateDone;
    }

    public final int elapsedMillis() {
        // The int cast holds for spans under about 24 days. stateStartTime is reset on each pause
        // and each timed state.
        return (int)(System.currentTimeMillis() - stateStartTime);
    }

    public void onStateChanged(byte stateToTransition) {
    }

    public final void enterState(byte stateToTransition) {
        beginTimedState(stateToTransition, false);
    }

    public final void showMenu() {
        // The app is paused before the list goes on screen. Selection always starts at the first
        // row, and menuShown makes getDisplayable return the list.
        app.pause();
        menuShown = true;
        menuList.selectItem(0);
        Display.getDisplay(app.getMidlet()).setCurrent(menuList);
    }

    public final void openOptions() {
        app.pause();
        // Row 4 is Exit: onEvent takes a confirmation with row 1 (Restart) selected for a restart.
        menuList.selectItem(4);
        settings.showScreen(this, actionOpen, StringTable.exitTitle, StringTable.exitMessage);
    }

    public final void exitToMain() {
        app.pause();
        settings.showMenu(this);
    }

    public final void hideMenu() {
        menuShown = false;
        app.switchScreen(actionNone, true);
    }

    /**
     * Which one is current depends only on menuShown, so every path that leaves the list must
     * clear it.
     */
    public Displayable getDisplayable() {
        return menuShown ? (Displayable)menuList : app;
    }

    public void loadResources() throws IOException {
        // Integer division: for width 176, fifthWidth is 35 and fourFifthsWidth is 140, not 140.8.
        fifthWidth = width / 5;
        halfWidth = width / 2;
        fourFifthsWidth = fifthWidth * 4;
        cancelCommand = new Command(StringTable.okSoftkey, Command.OK, 0);
        selectCommand = new Command(StringTable.cancelSoftkey, Command.CANCEL, 1);
        skipCommand = new Command(StringTable.pauseSoftkey, Command.EXIT, 1);
        menuList = new DialogScreen(2, StringTable.pauseTitle);
        menuItems[0] = StringTable.pauseResume;
        menuItems[1] = StringTable.pauseRestart;
        menuItems[2] = StringTable.pauseOption;
        menuItems[3] = StringTable.pauseHelp;
        menuItems[4] = StringTable.pauseExit;
        menuList.setItems(menuItems, null);
        listCommand = new Command(StringTable.selectSoftkey, Command.SCREEN, 0);
        menuList.addCommand(listCommand);
        menuList.setCommandListener(this);
        app.setCommandListener(this);
    }

    public void start(boolean refresh, long now) {
        if (refresh) {
            app.loadOptions();
            setState(stateIntro);
            app.removeCommand(skipCommand);
            menuShown = false;
            // enterPauseState calls start(false, ...), so this block does not run twice. The outer
            // call then ends with super.start(true, ...), which resets the timing base.
            enterPauseState(actionNone);
        }
        super.start(refresh, now);
    }

    public void pauseAt(long now) {
        super.pauseAt(now);
    }

    public void update() {
    }

    public void enterPauseState(byte action) {
        setState(statePaused);
        pendingAction = action;
        // While paused, only skipCommand is on the canvas, and commandAction turns it into the
        // pause menu.
        app.removeCommand(cancelCommand);
        app.removeCommand(selectCommand);
        app.addCommand(skipCommand);
        stateStartTime = System.currentTimeMillis();
        start(false, stateStartTime);
    }

    public void beginTimedState(byte next, boolean reverse) {
        stateStartTime = System.currentTimeMillis();
        setState(stateTransition);
        // Removing skipCommand keeps the pause menu from opening while the timed state runs;
        // onTime ends that state after timeoutMs.
        app.removeCommand(skipCommand);
        onStateChanged(next);
    }

    public void paintOverlay(Graphics canvas) {
        if (isVisible()) {
            int panelHeight = getHeight();
            canvas.setClip(0, 0, width, panelHeight);
            canvas.setColor(BaseScreen.backgroundColor);
            canvas.fillRect(0, 0, width, panelHeight);
        }
    }

    public void onTime(long now) {
        switch (getState()) {
            case stateTransition:
                // elapsedMillis reads the clock itself rather than now. The timed-out state then
                // measures from now.
                if (elapsedMillis() > timeoutMs) {
                    setState(stateTimedOut);
                    stateStartTime = now;
                    app.showScreen(actionOpen, false);
                }
                return;
            default:
        }
    }

    public void onEvent(byte action) {
        switch (action) {
            case actionOpen:
                menuShown = false;
                // Row 1 of the pause list is Restart, so a confirmed restart shows the screen with
                // true. Any other confirmation switches with actionNone.
                if (menuList.getSelectedIndex() == 1) {
                    app.showScreen(actionOpen, true);
                } else {
                    app.switchScreen(actionNone, true);
                }
                break;
            case actionResume:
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

        if (key == 48) {
            openOptions();
        }

        // The base class still receives every key, including 23 and 48.
        super.onKey(key);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == skipCommand) {
            showMenu();
        }

        if (command == listCommand || command == List.SELECT_COMMAND) {
            // Cases follow the order of menuItems filled in loadResources; reordering either one
            // breaks the mapping.
            switch (menuList.getSelectedIndex()) {
                case 0:
                    // The list is dropped before the screen is shown, so getDisplayable returns
                    // the canvas again.
                    menuShown = false;
                    app.showScreen(actionOpen, false);
                    break;
                case 1:
                    settings.showScreen(this, actionOpen, StringTable.restartTitle, StringTable.restartMessage);
                    break;
                case 2:
                    app.switchScreen(actionStart, true);
                    break;
                case 3:
                    exitToMain();
                    break;
                case 4:
                    openOptions();
                    break;
            }
        }
    }

    public boolean isMenuShown() {
        return menuShown;
    }
}
