/*
 * Runs the main menu screen: loadResources builds the menu canvas and a demo-over info dialog,
 * adds softkeys and makes this object their command listener. commandAction maps the menu
 * selection to starting a game with a multiplier, another screen, help, credits or leaving. The
 * state field picks which of the two displayables getDisplayable returns. In demo mode, starting a
 * game or going back sets the info state, and that dialog's buy and exit softkeys end the app.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuController2 extends BaseScreen {

    /* screen types */
    private final byte typeMain = 0;
    /**
     * Unused by the switches shown, so getDisplayable returns the main menu for this state through
     * its default branch.
     */
    private final byte typeDemo = 1;
    private final byte typeInfo = 2;

    private String appDemoMessage, appDemoBuyUri, appDemoMoreUri;

    private MainMenuCanvas mainMenu;

    private DialogScreen infoDialog;

    private Command selectCommand, resetCommand, demoCommand;
    private Command exitCommand, buyCommand;

    /**
     * Any state other than typeInfo falls to the main menu.
     */
    public Displayable getDisplayable() {
        switch (getState()) {
            case typeInfo:
                return infoDialog;
            case typeMain:
            default:
                return mainMenu;
        }
    }

    /**
     * Reads the demo texts and links from the application properties before building either
     * screen, since the info dialog shows the message at once.
     */
    public void loadResources() throws IOException {
        appDemoMessage = StringTable.getString(app.getAppProperty("Demo-Message"));
        appDemoBuyUri = app.getAppProperty("Demo-Buy-URI");
        appDemoMoreUri = app.getAppProperty("Demo-More-URI");

        mainMenu = new MainMenuCanvas();
        selectCommand = new Command(StringTable.selectSoftkey, Command.SCREEN, 0);
        mainMenu.addCommand(selectCommand);

        resetCommand = new Command(StringTable.resetSoftkey, Command.SCREEN, 0);
        // In the demo, the 'more' softkey replaces 'reset' only if its label exists. Otherwise
        // resetCommand is still created but not added.
        if (app.isDemo() && StringTable.moreSoftkey != null) {
            /* provide 'more' softkey in demo */
            demoCommand = new Command(StringTable.moreSoftkey, Command.SCREEN, 0);
            mainMenu.addCommand(demoCommand);
        }
        else {
            /* otherwise provide 'reset' softkey */
            mainMenu.addCommand(resetCommand);
        }
        mainMenu.setCommandListener(this);

        // Type 0 makes a scrolling text dialog, which is the kind that accepts setText.
        infoDialog = new DialogScreen(0, StringTable.demoOver);
        infoDialog.setText(appDemoMessage);
        buyCommand = new Command(StringTable.buySoftkey, Command.SCREEN, 0);
        infoDialog.addCommand(buyCommand);
        exitCommand = new Command(StringTable.exitSoftkey, Command.CANCEL, 0);
        infoDialog.addCommand(exitCommand);
        infoDialog.setCommandListener(this);
    }

    /**
     * Event 2 (Yes to the reset question) clears the high score and event 4 returns to the main
     * menu type. Screen 0 is shown for every event.
     */
    public void onEvent(byte type) {
        switch (type) {
            case 2:
                app.getOptions().resetScore();
                break;
            case 4:
                setState(typeMain);
                break;
        }
        /* show main menu always */
        app.showScreen((byte) 0, false);
    }

    /**
     * The menu canvas sends List.SELECT_COMMAND when FIRE is pressed, so that path and the select
     * softkey both go through the same selection handling.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand
                || (command == List.SELECT_COMMAND && displayable == mainMenu)) {
            int selection = mainMenu.getSelection();
            GameOptions options;
            // First pass filters: entries 0 to 2 continue to game setup, and every other entry
            // handles itself and returns.
            switch (selection) {
                case 0:
                    break;
                case 1:
                case 2:
                    /* not available in demo */
                    if (app.isDemo()) return;
                    break;
                case 3:
                    app.switchScreen((byte) 1, true);
                    return;
                case 4:
                    settings.showHelp(this);
                    return;
                case 5:
                    settings.startLoading(this, StringTable.creditsTitle, "credits.txt", 0);
                    return;
                case 6:
                    onBack();
                    return;
                default:
                    return;
            }
            // Screen 2 is cast to GameOptions; the chosen entry 0, 1 or 2 becomes its multiplier
            // of the same number.
            options = (GameOptions)app.getScreen((byte) 2);
            switch (selection) {
                case 0:
                    options.setMultiplier(0);
                    break;
                case 1:
                    options.setMultiplier(1);
                    break;
                case 2:
                    options.setMultiplier(2);
                    break;
            }
            app.switchScreen((byte) 2, true);
            // In demo mode the state flips to info, so the next call to getDisplayable returns the
            // demo-over dialog rather than the menu.
            if (app.isDemo()) setState(typeInfo);
        }
        else if (command == resetCommand) {
            settings.showScreen(this, (byte) 2, StringTable.resetSoftkey, StringTable.resetMessage);
        }
        else if (command == demoCommand) {
            try {
                // The link is opened on a best-effort basis: a failure is only printed, and the
                // app exits either way.
                app.getMidlet().platformRequest(appDemoMoreUri);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            app.exit();
        }
        else if (command == buyCommand) {
            try {
                app.getMidlet().platformRequest(appDemoBuyUri);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            app.exit();
        }
        else if (command == exitCommand) {
            app.exit();
        }
    }

    public void setMenuCount(int count) {
        mainMenu.setCount(count);
    }

    /**
     * In demo mode, leaving sets the info state and shows screen 0; the full version exits right
     * away.
     */
    private void onBack() {
        if (app.isDemo()) {
            setState(typeInfo);
            app.showScreen((byte) 0, false);
        }
        else {
            app.exit();
        }
    }

}
