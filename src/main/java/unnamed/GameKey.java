/*
 * Keeps the high score and on/off option flags in a RecordStore and shows the flags as a checklist
 * dialog. loadResources registers each flag at the next index in flags, stores that index in a
 * static id, and builds the dialog. loadFromStore then creates or reads the store: record 1 holds
 * an int high score, record 2 one byte per flag. Saving copies checkbox states into flags and
 * rewrites both records. If the store fails, resetStore deletes and rebuilds it, and persist shows
 * a message when resetStore asks for one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameKey extends BaseScreen {
    /**
     * RecordStore record ids start at 1, so these are the first two records.
     */
    private final byte headerSlot = 1;
    private final byte flagsSlot = 2;
    /**
     * Stays -1 unless loadResources registers the option; a negative id reads as set and is
     * ignored by setFlag.
     */
    public static byte hintFlag = -1;
    public static byte soundFlag = -1;
    public static byte vibrateFlag = -1;
    public static byte funLightsFlag = -1;

    private RecordStore store;
    /**
     * One Byte per flag, 1 for on and 0 for off, indexed by flag id.
     */
    private Vector flags = new Vector(0, 2);
    private DialogScreen optionsMenu;
    private Command cancelCommand;
    private Command saveCommand;
    private int highScore;

    public boolean isFlagSet(byte flag) {
        if (flag < 0) {
            return true;
        }

        return ((Byte)flags.elementAt(flag)).byteValue() == 1;
    }

    /**
     * Also updates the matching checkbox, so optionsMenu must already exist.
     */
    private void setFlag(byte flag, boolean state) {
        if (flag < 0) {
            return;
        }

        flags.setElementAt(new Byte((byte)(state ? 1 : 0)), flag);
        optionsMenu.setChecked(flag, state);
    }

    private byte addFlag(boolean defaultState) {
        flags.addElement(new Byte((byte)(defaultState ? 1 : 0)));
        // Returns the new element's index: the first flag gets 0, the second 1.
        return (byte)(flags.size() - 1);
    }

    // record 1 holds the high score, record 2 one byte per option flag
    public void loadFromStore() throws RecordStoreException {
        // Opens the store, creating it if absent. setFlag below touches optionsMenu, so
        // loadResources must have run first.
        store = RecordStore.openRecordStore("bejeweled2_rms", true);
        if (store.getNumRecords() == 0) {
            // For a new store, this adds empty records up to the slot before flagsSlot (one
            // record, which becomes record 1), then the default flag bytes as record 2.
            for (int i = 1; i < flagsSlot; i++) {
                store.addRecord(null, 0, 0);
            }

            store.addRecord(flagBytes(), 0, flags.size());
        }

        Thread.yield();
        int size = store.getRecordSize(headerSlot);
        // An empty record 1, as in a new store, means high score 0; otherwise the first four bytes
        // are read as an int.
        if (size > 0) {
            byte[] record = store.getRecord(headerSlot);
            ByteArrayInputStream in = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(in);
            try {
                highScore = data.readInt();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
        } else {
            highScore = 0;
        }

        Thread.yield();
        byte[] flagData = store.getRecord(flagsSlot);
        // The saved byte count must equal the registered flag count; throwing lets callers rebuild
        // the store.
        if (flagData.length != flags.size()) {
            throw new RecordStoreException("Flag count mismatch.");
        }

        for (byte i = 0; i < flagData.length; i++) {
            setFlag(i, flagData[i] == 1);
        }

        Thread.yield();
        store.closeRecordStore();
        store = null;
    }

    private void saveToStore() throws RecordStoreException {
        // Checkbox states become the saved flags only here, on save, before the store is opened:
        // resetStore rebuilds a failed store from these flags.
        for (byte i = 0; i < flags.size(); i++) {
            setFlag(i, optionsMenu.isChecked(i));
        }

        // false means the store is not created; if it is missing, the RecordStoreException reaches
        // persist, which rebuilds it.
        store = RecordStore.openRecordStore("bejeweled2_rms", false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);

        try {
            data.writeInt(highScore);
            byte[] record = out.toByteArray();
            store.setRecord(headerSlot, record, 0, record.length);
        } catch (IOException e) {
            System.out.println(e.toString());
        }

        // Flags are written in index order, one byte each, matching what loadFromStore reads back.
        store.setRecord(flagsSlot, flagBytes(), 0, flags.size());
        store.closeRecordStore();
        store = null;
    }

    /**
     * Returns true when the user should be told: after a rebuild during the initial load, or when
     * a store step fails and defaults are used. A later reset keeps the in-memory score and four
     * flags, rebuilds the store, then saves them back.
     */
    public boolean resetStore(boolean isInitialLoad) {
        boolean tellUser = false;
        try {
            int savedHigh = 0;
            boolean soundOn = true;
            boolean vibrateOn = true;
            boolean funLightsOn = true;
            boolean hintOn = true;

            // Values are captured before loadFromStore overwrites them with the new store's
            // defaults.
            if (!isInitialLoad) {
                savedHigh = highScore;
                soundOn = isFlagSet(soundFlag);
                vibrateOn = isFlagSet(vibrateFlag);
                funLightsOn = isFlagSet(funLightsFlag);
                hintOn = isFlagSet(hintFlag);
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignore) {
                }
            }

            try {
                // A store that does not exist yet is not an error here.
                RecordStore.deleteRecordStore("bejeweled2_rms");
            } catch (RecordStoreNotFoundException ignore) {
            }

            loadFromStore();
            if (isInitialLoad) {
                tellUser = true;
            } else {
                highScore = savedHigh;
                setFlag(soundFlag, soundOn);
                setFlag(vibrateFlag, vibrateOn);
                setFlag(funLightsFlag, funLightsOn);
                setFlag(hintFlag, hintOn);
                saveToStore();
            }
        } catch (RecordStoreException error) {
            // Fallback: defaults live in memory only, and nothing is written to the store.
            highScore = 0;
            setFlag(soundFlag, true);
            setFlag(vibrateFlag, true);
            setFlag(funLightsFlag, true);
            setFlag(hintFlag, true);
            tellUser = true;
        }

        return tellUser;
    }

    private byte[] flagBytes() {
        int size = flags.size();
        byte[] values = new byte[size];
        for (int i = 0; i < size; i++) {
            values[i] = ((Byte)flags.elementAt(i)).byteValue();
        }

        return values;
    }

    public Displayable getDisplayable() {
        return optionsMenu;
    }

    public void loadResources() throws IOException {
        Vector labels = new Vector(0, 2);
        labels.addElement(StringTable.optionSound);
        soundFlag = addFlag(true);
        // Vibrate is registered only outside demo mode; in demo, vibrateFlag stays -1.
        if (!app.isDemo()) {
            labels.addElement(StringTable.optionVibrate);
            vibrateFlag = addFlag(true);
        }

        if (labels.size() == 0) {
            labels.addElement(StringTable.optionHint);
            hintFlag = addFlag(true);
        }

        String[] entries = new String[labels.size()];
        // Labels and flags are added in pairs, so both arrays have the same length.
        boolean[] states = new boolean[flags.size()];
        for (byte i = 0; i < entries.length; i++) {
            entries[i] = (String)labels.elementAt(i);
            states[i] = isFlagSet(i);
        }

        optionsMenu = new DialogScreen(3, StringTable.optionTitle);
        optionsMenu.setItems(entries, states);
        cancelCommand = new Command(StringTable.cancelSoftkey, Command.BACK, 0);
        saveCommand = new Command(StringTable.saveSoftkey, Command.SCREEN, 0);
        optionsMenu.addCommand(saveCommand);
        optionsMenu.addCommand(cancelCommand);
        optionsMenu.setCommandListener(this);
        optionsMenu.setListener(this);
    }

    public void update() {
    }

    public void commandAction(Command command, Displayable displayable) {
        // First return either to the pause list, when it is showing, or to main screen 0; the save
        // or cancel handling follows.
        MenuScreen modal = (GameOptions)app.getScreen((byte)2);
        if (modal.isMenuShown()) {
            app.switchScreen((byte)2, false);
            modal.showMenu();
        } else {
            app.switchScreen((byte)0, true);
        }

        // saveCommand stores the checkboxes; cancelCommand restores them from the saved flags.
        if (command == saveCommand) {
            persist();
            app.loadOptions();
        } else {
            // Cancel discards checkbox edits by reloading them from the saved flags.
            for (byte i = 0; i < flags.size(); i++) {
                optionsMenu.setChecked(i, isFlagSet(i));
            }
        }
    }

    public void onEventValue(byte action, int value) {
        super.onEventValue(action, value);
        // Action 1 carries a flag id: for sound it plays sound 0 and shows an alert, for vibrate
        // it vibrates for 2000.
        if (action == 1) {
            if (value == soundFlag) {
                app.playSound(0, false, true);
                app.showAlert(GameOptions.confirmationType, true);
            } else if (value == vibrateFlag) {
                app.vibrate(2000, true);
            }
        }
    }

    public int getHighScore() {
        return highScore;
    }

    public void submitScore(int score) {
        // Only a higher score replaces the stored one.
        if (score > highScore) {
            setScore(score);
        }
    }

    public void resetScore() {
        setScore(0);
    }

    private void setScore(int value) {
        highScore = value;
        persist();
        ((MenuController2)app.getScreen((byte)0)).setMenuCount(highScore);
    }

    private void persist() {
        try {
            saveToStore();
        } catch (RecordStoreException error) {
            // A message is shown on screen 0 only when resetStore returns true.
            if (resetStore(false)) {
                settings.showMessage(app.getScreen((byte)0), StringTable.rmsFailure);
            }
        }
    }
}
