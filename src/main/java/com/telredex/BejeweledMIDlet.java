/*
 * Fills the canvas's screen slots 0, 1 and 2 and, once the splash wait ends, passes slot 1's
 * getHighScore result to slot 0's setMenuCount.
 */
package com.telredex;

import java.io.IOException;

import unnamed.GameMidlet;
import unnamed.GameOptions;
import unnamed.GameKey;
import unnamed.MenuController2;

/** Bejeweled MIDlet. Registers the menu, game and options screens. */
public final class BejeweledMIDlet extends GameMidlet {

    public void registerScreens() throws IOException {
        super.gameCanvas.setScreen((byte) 0, new MenuController2());
        super.gameCanvas.setScreen((byte) 1, new GameKey());
        super.gameCanvas.setScreen((byte) 2, new GameOptions());
    }

    /**
     * Runs on the loader thread after registerScreens, so both slots are set.
     */
    public void onSplashDone() {
        ((MenuController2) super.gameCanvas.getScreen((byte) 0)).setMenuCount(((GameKey) super.gameCanvas.getScreen((byte) 1)).getHighScore());
    }
}
