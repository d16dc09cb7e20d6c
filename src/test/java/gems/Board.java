package gems;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * The game screen (screen 2) and its 8x8 board, as a test sees them: known layouts are planted
 * into the running board, the gems that drop in are scripted, and moves are made with the keys.
 */
final class Board {

    /** A layout with no run and no possible move: (3 * row + column) % 7. */
    static int pattern(int row, int column) {
        // Row 0 reads 0 1 2 3 4 5 6 0. Side neighbours differ by 1 and upper and lower neighbours
        // by 3 (mod 7), so no two neighbours in a line are ever equal.
        return (3 * row + column) % 7;
    }

    final Emulator emulator;
    final Object game;
    final Object board;

    Board(Emulator emulator) throws Exception {
        this.emulator = emulator;
        this.game = emulator.screen(2);
        this.board = Emulator.get(game, "board");
    }

    /** From the main menu, starts the game of menu entry (mode) 0, 1 or 2 and waits until play starts. */
    static Board play(Emulator emulator, int mode) throws Exception {
        // from any entry of the main menu to entry 0, then to the mode's entry
        int[] toFirst = {Canvas.UP, Canvas.UP, Canvas.LEFT, Canvas.LEFT};
        for (int i = 0; i < toFirst.length; i++) {
            emulator.press(toFirst[i]);
        }
        for (int i = 0; i < mode; i++) {
            emulator.press(Canvas.RIGHT);
        }
        emulator.press(Canvas.FIRE);
        Board board = new Board(emulator);
        // State 5 is play. The 8 s covers the ready message, which holds play back for over 3 s.
        board.waitForState(5, 8000);
        return board;
    }

    int state() throws Exception {
        return Emulator.state(board);
    }

    int gameState() throws Exception {
        return Emulator.state(game);
    }

    int score() throws Exception {
        return Emulator.getInt(game, "score");
    }

    /** The first line of the message shown over the board. */
    String message() throws Exception {
        return ((String[]) Emulator.get(game, "lines"))[0];
    }

    /** The bar's percent (GameOptions.levelProgress). */
    int bar() throws Exception {
        return Emulator.getInt(game, "levelProgress");
    }

    Object bar(String field) throws Exception {
        return Emulator.get(Emulator.get(game, "bar"), field);
    }

    void setBar(String field, Object value) throws Exception {
        Emulator.set(Emulator.get(game, "bar"), field, value);
    }

    byte[][] types() throws Exception {
        return (byte[][]) Emulator.get(board, "gemTypes");
    }

    Object cell(int row, int column) throws Exception {
        return ((Object[][]) Emulator.get(board, "cells"))[row][column];
    }

    int cursorRow() throws Exception {
        return Emulator.getInt(board, "cursorRow");
    }

    int cursorColumn() throws Exception {
        return Emulator.getInt(board, "cursorCol");
    }

    void waitForState(final int state, long millis) throws Exception {
        Emulator.waitFor("board state " + state, millis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state;
            }
        });
    }

    void waitForGameState(final int state, long millis) throws Exception {
        Emulator.waitFor("game state " + state, millis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return gameState() == state;
            }
        });
    }

    /** Waits until a move and its cascades are over: play again (5) or no move left (11). */
    void waitForMoveEnd() throws Exception {
        Emulator.waitFor("the end of the move", 15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 15 s leaves room for several cascades, each with its own fall and refill.
                return state() == 5 || state() == 11;
            }
        });
    }

    /** Plants gem types into the board, through the cells' own setState, as the board deals them. */
    void plant(int[][] layout) throws Exception {
        // This is the board's own array, changed in place, so the game reads the planted types.
        byte[][] types = types();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                types[r][c] = (byte) layout[r][c];
                Object cell = cell(r, c);
                Emulator.call(cell, cell.getClass(), "setState", new Class[] {byte.class, byte.class},
                        new Object[] {Byte.valueOf((byte) layout[r][c]), Byte.valueOf((byte) 2)});
            }
        }
    }

    /** The no-move pattern, as a layout to change before planting. */
    static int[][] patternLayout() {
        int[][] layout = new int[8][8];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                layout[r][c] = pattern(r, c);
            }
        }
        return layout;
    }

    /**
     * The pattern with a run of the given length (3 to 5) made in row 0 by swapping (1, 2) up; the
     * scripted refill puts the pattern back. With spare, swapping (6, 2) down stays possible.
     */
    int[][] plantRun(int length, boolean spare) throws Exception {
        int[][] layout = patternLayout();
        for (int c = 0; c < length; c++) {
            layout[0][c] = 0;
        }
        // pattern(1, 2) is 5. Swapping (1, 2) up brings the 0 into row 0 and puts this 5 back at
        // (1, 2), where the pattern has it.
        layout[0][2] = pattern(1, 2);
        layout[1][2] = 0;
        if (spare) {
            // Row 7 of the pattern is 0 1 2 3 4 5 6 0, so it becomes 1 1 2. Swapping (6, 2) down
            // puts its 1 at (7, 2) and makes a run of three.
            layout[7][0] = 1;
            layout[7][1] = 1;
            layout[6][2] = 1;
        }
        plant(layout);
        // One scripted gem for each removed gem, with row 0's pattern values, so after the move
        // the board is the pattern again (plus the spare).
        int[] refill = new int[length];
        for (int c = 0; c < length; c++) {
            refill[c] = pattern(0, c);
        }
        script(refill);
        return layout;
    }

    /**
     * Plants and makes a move whose run of 0 in row 7 lets two gems of 2 fall beside a third: one
     * cascade. The scripted refills make no further run.
     */
    void plantCascade() throws Exception {
        int[][] layout = patternLayout();
        // Row 7 becomes 0 0 2 2. Swapping (6, 2) down makes 0 0 0 there. Once those are gone, (6,
        // 1) and (6, 2), both 2, fall beside the 2 at (7, 3).
        layout[7][0] = 0;
        layout[7][1] = 0;
        layout[6][2] = 0;
        layout[7][2] = 2;
        layout[6][1] = 2;
        layout[7][3] = 2;
        plant(layout);
        // Three gems for each of the two runs.
        script(new int[] {0, 0, 1, 0, 1, 0});
        swap(6, 2, Canvas.DOWN);
    }

    /** The next gems the game draws are these; then it draws at random again. */
    void script(final int[] values) throws Exception {
        Emulator.set(emulator.canvas(), "random", new Random() {
            private int next;

            // Only nextInt() is scripted. Random's bounded nextInt(n) draws through next(bits) and
            // stays random.
            public int nextInt() {
                return next < values.length ? values[next++] : super.nextInt();
            }
        });
    }

    /** Moves the cursor with the arrow keys (no wrapping), picks the gem up and swaps it. */
    void swap(int row, int column, int direction) throws Exception {
        // Each loop moves toward the target, so the cursor never crosses an edge, where it would
        // wrap.
        while (cursorRow() > row) {
            emulator.press(Canvas.UP);
        }
        while (cursorRow() < row) {
            emulator.press(Canvas.DOWN);
        }
        while (cursorColumn() > column) {
            emulator.press(Canvas.LEFT);
        }
        while (cursorColumn() < column) {
            emulator.press(Canvas.RIGHT);
        }
        emulator.press(Canvas.FIRE);
        // 6 is the state of a picked-up gem. The direction key then swaps it.
        assertEquals(6, state());
        emulator.press(direction);
    }

    /** The runs of three or more in a layout. */
    static int runs(byte[][] types) {
        int runs = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // This counts each window of three, so a run of four counts twice. Callers only
                // compare the count with zero.
                if (c < 6 && types[r][c] == types[r][c + 1] && types[r][c] == types[r][c + 2]) {
                    runs++;
                }
                if (r < 6 && types[r][c] == types[r + 1][c] && types[r][c] == types[r + 2][c]) {
                    runs++;
                }
            }
        }
        return runs;
    }

    /** Whether swapping some gem with its right or lower neighbour makes a run. */
    static boolean hasMove(byte[][] types) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Right and lower neighbours together cover every adjacent pair. The result is
                // also true when the layout already holds a run.
                if (c < 7 && runsAfterSwap(types, r, c, r, c + 1) || r < 7 && runsAfterSwap(types, r, c, r + 1, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean runsAfterSwap(byte[][] types, int r1, int c1, int r2, int c2) {
        // Every row is copied, so the layout passed in (often the board's own gemTypes) stays
        // untouched.
        byte[][] copy = new byte[8][];
        for (int r = 0; r < 8; r++) {
            copy[r] = types[r].clone();
        }
        copy[r1][c1] = types[r2][c2];
        copy[r2][c2] = types[r1][c1];
        return runs(copy) > 0;
    }
}
