/*
 * Plays whole games of the full version in the emulator through Board: each test begins from a new
 * record store at the main menu and picks a mode. It then plants known layouts, scripts the gems
 * that drop in, and makes moves with the keys. Score, states, the bar and the game's counters are
 * read back through reflection. The board states used are 5 (waiting for a move), 6 (gem picked
 * up), 7 (swap going back), 11 (no move left) and 12 (bonus). The game states used are 7 (game
 * over) and 100 (summary).
 */
package gems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Playing a game: the three modes, scoring, cascades, the bar, bonus levels and game over. */
public class GameTest {

    @Test
    public void aGameStartsWithTheReadyMessageThenTheCursor() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // FIRE starts mode 0 without waiting, so the Get ready message can still be read before
        // play starts.
        emulator.press(Canvas.FIRE);
        Board board = new Board(emulator);
        assertEquals(0, Emulator.getInt(board.game, "multiplier"));
        assertEquals(0, Board.runs(board.types()));
        assertTrue(Board.hasMove(board.types()));
        assertTrue((Boolean) Emulator.get(board.game, "messageShown"));
        assertEquals("Get ready!", board.message());

        long start = System.currentTimeMillis();
        board.waitForState(5, 8000);
        // The ready message holds the board in its opening state for more than three seconds.
        assertTrue(System.currentTimeMillis() - start > 3000);
        assertEquals(3, board.cursorRow());
        assertEquals(3, board.cursorColumn());
        assertEquals(1, Emulator.getInt(board.cell(3, 3), "highlight"));
        assertNotNull(Emulator.findCommand(emulator.current(), "Pause"));
    }

    @Test
    public void theCursorMovesWrapsAndPicksUpAGem() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        // From column 3, four LEFT presses wrap to the other side: 3, 2, 1, 0, then 7.
        for (int i = 0; i < 4; i++) {
            emulator.press(Canvas.LEFT);
        }
        assertEquals(7, board.cursorColumn());
        // The number keys act as arrows: 6 moves right and wraps column 7 to 0.
        emulator.pressKey(Canvas.KEY_NUM6);
        assertEquals(0, board.cursorColumn());
        emulator.pressKey(Canvas.KEY_NUM8);
        // KEY_NUM8 and DOWN each add one row, taking the cursor from 3 to 5; six presses of
        // KEY_NUM2 then go up 4, 3, 2, 1, 0 and wrap to 7.
        emulator.press(Canvas.DOWN);
        assertEquals(5, board.cursorRow());
        for (int i = 0; i < 6; i++) {
            emulator.pressKey(Canvas.KEY_NUM2);
        }
        assertEquals(7, board.cursorRow());
        assertEquals(1, Emulator.getInt(board.cell(7, 0), "highlight"));

        // KEY_NUM5 picks the gem up like FIRE, giving board state 6 and cell state 3; FIRE then
        // puts it back down and returns to state 5.
        emulator.pressKey(Canvas.KEY_NUM5);
        assertEquals(6, board.state());
        assertEquals(3, Emulator.state(board.cell(7, 0)));
        emulator.press(Canvas.FIRE);
        assertEquals(5, board.state());
    }

    @Test
    public void aRunScoresByItsLengthTimesTheMode() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        // In mode 0, runs of 3, 4 and 5 score 10, 20 and 30.
        int[] points = {10, 20, 30};
        for (int length = 3; length <= 5; length++) {
            // The spare move keeps the game in state 5 between rounds, so each round can plant
            // over the last board.
            board.plantRun(length, true);
            int before = board.score();
            board.swap(1, 2, Canvas.UP);
            assertEquals(points[length - 3], board.score() - before);
            board.waitForMoveEnd();
            assertEquals(5, board.state());
            // The score is already counted at the swap, and the second check shows the scripted
            // refill added nothing while the move ended.
            assertEquals("no cascade and no combo points", points[length - 3], board.score() - before);
        }

        leaveTheGame(emulator);
        // In mode 2 the same run of three scores 30 instead of 10.
        board = Board.play(emulator, 2);
        board.plantRun(3, true);
        board.swap(1, 2, Canvas.UP);
        assertEquals(30, board.score());
    }

    @Test
    public void aRunLongerThanSixScoresAsSixAndTheGameGoesOn() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        // a run of five in row 0, then five gems of 3 drop in beside two more: a run of seven
        int[][] layout = Board.patternLayout();
        for (int c = 0; c < 5; c++) {
            layout[0][c] = 0;
        }
        layout[0][2] = Board.pattern(1, 2);
        layout[1][2] = 0;
        // Two gems of 3 at the end of row 0, with five scripted 3s refilling columns 0 to 4, make
        // seven in a row.
        layout[0][5] = 3;
        layout[0][6] = 3;
        board.plant(layout);
        board.script(new int[] {3, 3, 3, 3, 3});
        board.swap(1, 2, Canvas.UP);
        assertEquals(30, board.score());
        board.waitForMoveEnd();
        // The check is a lower bound because gems drawn at random after the script may make more
        // runs.
        assertTrue("50 for the run of seven and 10 combo points", board.score() >= 30 + 50 + 10);
    }

    @Test
    public void aSwapThatMakesNoRunGoesBackAndPlaysTheInvalidSound() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        int[][] layout = Board.patternLayout();
        board.plant(layout);
        // The pattern has no move, so any swap such as (4,4) to the right is invalid: state 7 and
        // sound 2 playing.
        board.swap(4, 4, Canvas.RIGHT);
        assertEquals(7, board.state());
        assertEquals(0, board.score());
        assertEquals(Player.STARTED, emulator.sound(2).getState());

        board.waitForState(5, 3000);
        assertEquals(0, board.score());
        // After the swap goes back, every row still matches the planted layout.
        for (int r = 0; r < 8; r++) {
            assertArrayEquals(bytes(layout[r]), board.types()[r]);
        }
    }

    @Test
    public void gemsThatFallIntoARunScoreAgainAsACascade() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        board.plantCascade();
        // Only the first run is scored at the swap; the cascade's 10 and the combo come while the
        // move ends.
        assertEquals(10, board.score());

        board.waitForMoveEnd();
        // 10 for each run, and 10 combo points for two runs in one move
        assertEquals(30, board.score());
        assertEquals(2, Emulator.getInt(board.game, "matchCount"));
        assertEquals(1, Emulator.getInt(board.game, "cascades"));
        assertTrue("the combo fills the classic bar", board.bar() > 0);
    }

    @Test
    public void aFullBarBringsABonusLevelThenTheBarStartsAgain() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        // An elapsedOffset of 180000 brings the classic bar to 100, and the sleep lets a frame
        // compute it.
        board.setBar("elapsedOffset", Integer.valueOf(180000));
        Thread.sleep(200);
        assertEquals(100, board.bar());

        board.plantRun(3, true);
        board.swap(1, 2, Canvas.UP);
        // A run made with the bar full enters the bonus, state 12, with an overlay and a message.
        board.waitForState(12, 8000);
        assertNotNull(Emulator.get(board.game, "overlay"));
        assertTrue((Boolean) Emulator.get(board.game, "messageShown"));

        Emulator.waitFor("the bonus to end", 10000, () -> board.state() != 12);
        // ten bonus gems worth 20 at bonus level 2
        assertTrue(board.score() >= 10 + 200);
        assertEquals(false, Emulator.get(board.game, "messageShown"));
        Thread.sleep(200);
        // Soon after the bonus the bar reads below 10, so it was reset rather than left full.
        assertTrue("the bar starts again", board.bar() < 10);
    }

    @Test
    public void theTimeBarDrainsOnlyInPlayTwiceAsFastInModeTwoAndMatchesWinTimeBack() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // RIGHT then FIRE starts mode 1 without waiting, so the bar is read before play, at 60.
        emulator.press(Canvas.RIGHT);
        emulator.press(Canvas.FIRE);
        Board board = new Board(emulator);
        Thread.sleep(200);
        assertEquals(60, board.bar());
        // before play starts the clock holds
        board.setBar("startTime", Long.valueOf((Long) board.bar("startTime") - 18000));
        Thread.sleep(200);
        assertEquals(60, board.bar());
        board.waitForState(5, 8000);
        // Once play starts, the same 18 s taken off startTime drops mode 1's bar from 60 to 50,
        // within 1 for frame timing.
        board.setBar("startTime", Long.valueOf((Long) board.bar("startTime") - 18000));
        Thread.sleep(200);
        assertEquals(50, board.bar(), 1);

        leaveTheGame(emulator);
        board = Board.play(emulator, 2);
        // Mode 2 starts at 40, and 18 s drain it by 20, twice as fast as mode 1.
        assertEquals(40, board.bar(), 1);
        board.setBar("startTime", Long.valueOf((Long) board.bar("startTime") - 18000));
        Thread.sleep(200);
        int drained = board.bar();
        assertEquals(20, drained, 1);

        // startTime is taken after the drain, so the difference counts only the time won back by
        // the cascade's combo.
        long startTime = (Long) board.bar("startTime");
        board.plantCascade();
        board.waitForMoveEnd();
        // a combo of two runs wins 2% of the 90 s back, once and not on every frame of its wait
        assertEquals("time won back", 1800, (Long) board.bar("startTime") - startTime);
    }

    @Test
    public void aPossibleMoveBlinksAfterFifteenSecondsWithoutAMove() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        int[][] layout = Board.patternLayout();
        // Three gems of 1 leave one move, swapping (6,2) down, so the hint can only mark those two
        // cells.
        layout[7][0] = 1;
        layout[7][1] = 1;
        layout[6][2] = 1;
        board.plant(layout);
        // Setting lastUpdate 15 s back makes the idle time due at once; a lastInputTime above 0
        // marks a blinking cell.
        Emulator.set(board.board, "lastUpdate", Long.valueOf(System.currentTimeMillis() - 15000));
        Thread.sleep(300);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                boolean blinks = ((Long) Emulator.get(board.cell(r, c), "lastInputTime")) > 0;
                assertEquals("cell " + r + "," + c, c == 2 && (r == 6 || r == 7), blinks);
            }
        }
    }

    @Test
    public void noMoveLeftEndsTheClassicGameWithASummaryAndANewHighScore() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        // With no spare, the scripted refill brings back the no-move pattern, and the board goes
        // to state 11.
        board.plantRun(3, false);
        board.swap(1, 2, Canvas.UP);
        board.waitForState(11, 8000);
        assertEquals("No more moves!", board.message());

        board.waitForGameState(7, 5000);
        assertEquals("Game over", board.message());
        board.waitForGameState(100, 6000);
        // The score of 10 becomes the high score held by screen 1, from one match of three with no
        // cascade.
        assertEquals(10, Emulator.getInt(emulator.screen(1), "highScore"));
        assertEquals(1, Emulator.getInt(board.game, "matchCount"));
        assertEquals(0, Emulator.getInt(board.game, "cascades"));
        assertEquals(3, Emulator.getInt(board.game, "longestRun"));

        emulator.command("OK");
        emulator.waitForScreen("MainMenuCanvas", 3000);
        // The main menu's count shows the new high score.
        assertEquals(10, Emulator.getInt(emulator.current(), "count"));

        // the high score is in the record store
        emulator = Emulator.restart("gems.jad").waitForMenu();
        // restart keeps HOME, so the 10 shown here comes from the record store and not from
        // memory.
        assertEquals(10, Emulator.getInt(emulator.current(), "count"));
    }

    @Test
    public void noMoveLeftInATimedGameDealsANewBoard() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 1);
        // In mode 1 the dead board is dealt again instead of ending the game, and the run of three
        // scores 20.
        board.plantRun(3, false);
        board.swap(1, 2, Canvas.UP);
        board.waitForState(11, 8000);
        board.waitForState(5, 10000);
        assertEquals(4, board.gameState());
        assertEquals(0, Board.runs(board.types()));
        assertTrue(Board.hasMove(board.types()));
        assertEquals(20, board.score());
    }

    @Test
    public void theGameIsOverWhenTheTimeRunsOut() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 2);
        // Taking 90 s off startTime empties mode 2's bar, so game over follows within two seconds.
        board.setBar("startTime", Long.valueOf((Long) board.bar("startTime") - 90000));
        board.waitForGameState(7, 2000);
        assertEquals("Game over", board.message());
        board.waitForGameState(100, 6000);
        emulator.command("OK");
        emulator.waitForScreen("MainMenuCanvas", 3000);
    }

    @Test
    public void aLowerScoreKeepsTheHighScore() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // A high score of 50 is planted before play; the game's 10 must leave it unchanged.
        Emulator.set(emulator.screen(1), "highScore", Integer.valueOf(50));
        Board board = Board.play(emulator, 0);
        board.plantRun(3, false);
        board.swap(1, 2, Canvas.UP);
        board.waitForGameState(100, 15000);
        assertEquals(10, board.score());
        assertEquals(50, Emulator.getInt(emulator.screen(1), "highScore"));
    }

    @Test
    public void soundsPlayOnlyWithTheSoundOptionOn() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // options: sound off, saved
        emulator.press(Canvas.DOWN);
        // DOWN and FIRE open the options, the second FIRE switches sound off, Save keeps it, and
        // UP returns to entry 0.
        emulator.press(Canvas.FIRE);
        emulator.press(Canvas.FIRE);
        emulator.command("Save");
        emulator.press(Canvas.UP);
        Board board = Board.play(emulator, 0);
        board.plant(Board.patternLayout());
        board.swap(4, 4, Canvas.RIGHT);
        assertEquals(7, board.state());
        // The invalid swap that started sound 2 in the earlier test now leaves all six players
        // stopped.
        for (int i = 0; i < 6; i++) {
            assertTrue(emulator.sound(i).getState() != Player.STARTED);
        }
    }


    /**
     * Narrows a layout row to bytes so it can be compared with the board's gemTypes.
     */
    private static byte[] bytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Pause menu, Exit, Yes: back to the main menu. */
    static void leaveTheGame(Emulator emulator) throws Exception {
        emulator.command("Pause");
        // Four DOWN presses move from the pause menu's first entry to Exit, and Yes confirms
        // leaving.
        for (int i = 0; i < 4; i++) {
            emulator.press(Canvas.DOWN);
        }
        emulator.command("Select");
        emulator.command("Yes");
        emulator.waitForScreen("MainMenuCanvas", 3000);
    }
}
