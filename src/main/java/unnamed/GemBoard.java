package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game board (8x8 grid) of gems (GemSprite objects).
 *
 */
public final class GemBoard extends AnimatedSprite {
    // match score by run length
    private static final byte[] matchPoints = {
            0, 0, 10, 20, 30, 50                                                    // 1-6 gems in a row
    };

    // combo scores
    private static final int[] comboPoints = {
            0, 10, 20, 30, 50, 70, 100, 150, 200                        // 1-9+ combos
    };

    // combo values passed to the bar
    private static final byte[] comboBonus = {
            0, 2, 3, 5
    };

    public static int lightColor; // square color
    public static int darkColor;

    // global references
    private GameOptions game;         // game screen
    private SoundPlayer bar;                                          // level / time bar

    // grid geometry
    private int cellSize;                                                // cell size
    private int cursorRow, cursorCol;                    // cursor row/column
    private int originRow, originCol;                    // origin row/column

    // cells
    private GemSprite[][] cells;                            // grid cells
    private GemSprite selectedCell;                        // selected cell

    // matrix of cell states
    private byte[][] gemTypes;                            // gem value, 127 = empty
    private byte[][] matchMask;                           // matched gem value, 127 = unmatched
    private boolean swapped;

    // column fill information
    private byte[] columnHeights;                // number of emptied cells per column
    private int maxColumnHeight;
    private boolean needsRefill;

    // match information
    private byte comboCount;                                        // combo count for row(s)
    private byte cascadeCount;
    private boolean comboAdvanced;                                  // the bar has advanced in this state 10

    // level bonus
    private static Image bonusImage;
    private static AnimatedSprite2[] bonusAnims; // bonus animations
    private byte bonusTurns;
    private byte bonusLevel;                                        // bonus level (1-4)

    // timing
    private boolean refillPending;

    public GemBoard(GameOptions game, SoundPlayer bar, int cellSize) {
        this.game = game;
        this.bar = bar;
        this.cellSize = cellSize;
    }

    private void setCellState(byte state) {
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                cells[r][c].setAnimState(state);
            }
    }

    private void startPlay() // start play with the cursor near the board center
    {
        setState((byte) 5);

        // reset cursor
        cursorRow = cursorCol = 3;
        selectedCell = cells[cursorRow][cursorCol];
        selectedCell.setHighlight(true);
        bar.revealSkull();
    }

    private byte randomGem() {
        byte gemValue = (byte) (AnimatedSprite.app.nextRandom(GemSprite.typeCount));
        return gemValue;
    }

    private void finishLevel() {
        // level finished or no moves left
        setState((byte) 11);
        setCellState((byte) 8);
        if (selectedCell != null) {
            selectedCell.setHighlight(false);
        }
    }

    private void fillBoard() // fill game board
    {
        setState((byte) 1);

        // fill grid until there are no matches and at least one possible move
        do {
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < 8; c++) {
                    byte gemValue = randomGem();
                    cells[r][c].setState(gemValue, (byte) 0);
                    gemTypes[r][c] = gemValue;
                }
            }
        }
        while (scanMatches(false) > 0 || findPossibleMove()[0] == 0);
        setState((byte) 2);
    }

    private boolean checkRun(int r, int c, boolean down, boolean matchUp)
    // check for matches in vertical (down=true) or horizontal (down=false) direction.
    {
        int count = 1;
        byte gemValue = gemTypes[r][c];
        if (gemValue == 127) {
            return false; // no gem
        }

        boolean foundMatch = false;
        // The scan only runs forward (down or right) from the start cell, so a run is counted
        // once, from its first gem; cells before it are never looked at.
        for (int i = (down ? r : c) + 1; i < 8; i++) {
            int x = down ? i : r;
            int y = down ? c : i;

            // break on other gem type or on a cell already in the same match
            if (gemTypes[x][y] != gemValue || (matchMask[r][c] != 127 && matchMask[r][c] == matchMask[x][y])) {
                break;
            }

            count++;
        }

        if (count >= 3) {
            foundMatch = true;
            if (matchUp) {
                for (int i = 0; i < count; i++) {
                    int x = down ? r + i : r;
                    int y = down ? c : c + i;
                    matchMask[x][y] = gemValue;
                }

                // matchPoints is indexed by run length minus one, clamped like the combo tables: a
                // run longer than six gems scores as six.
                game.addScore(matchPoints[Math.min(count, matchPoints.length) - 1]);

                if (count > game.longestRun) {
                    game.longestRun = (byte) count;
                }
            }
        }

        return foundMatch;
    }

    private int scanMatches(boolean matchUp) // scan grid for matches
    {
        clearMask(matchMask);
        int rowCount = 0;

        // check each grid cell for matching gems
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                boolean horzMatch = checkRun(r, c, false, matchUp);
                boolean vertMatch = checkRun(r, c, true, matchUp);
                if (horzMatch || vertMatch) {
                    rowCount++;
                }
            }
        }

        if (matchUp) {
            comboCount += rowCount;
            game.matchCount += rowCount;
        }

        return rowCount;
    }

    private void trySwap() // attempt swap
    {
        setState((byte) 7);

        game.moveCount++;
        comboCount = 0;
        cascadeCount = 0;
        needsRefill = true;
        // The cursor has already been moved one step from the origin, so it can sit off the grid
        // here; this bounds check is the only guard before indexing cells.
        if (cursorRow < 0 || cursorRow >= 8 || cursorCol < 0 || cursorCol >= 8 || cells[cursorRow][cursorCol].isGone()) {
            // invalid move
            cursorRow = originRow;
            cursorCol = originCol;
            selectCursorCell();
        } else {
            // swap cells: start animation, swap gems, swap types, and scan board for matches
            swapValues(gemTypes, originRow, originCol, cursorRow, cursorCol);
            swapped = scanMatches(true) > 0;
            cells[originRow][originCol].beginDrag(swapped, cursorRow, cursorCol);
            cells[cursorRow][cursorCol].beginDrag(swapped, originRow, originCol);

            // revert if no match
            if (!swapped) {
                swapValues(gemTypes, cursorRow, cursorCol, originRow, originCol);
                if (!bar.shouldAlert()) {
                    AnimatedSprite.app.playSound(2, false, false);
                    AnimatedSprite.app.showAlert(GameOptions.errorType, false);
                }
            }
        }
    }

    private void selectCursorCell() // back to play with the cursor cell selected
    {
        setState((byte) 5);
        cells[cursorRow][cursorCol].setAnimState((byte) 2);
        selectedCell.setAnimState((byte) 2);
        selectedCell.setHighlight(true);
        game.selectCount++;
    }

    private void placeBonusGem() // place bonus gem
    {
        setState((byte) 12);

        // select random available grid cell (linear random search with wrap check)
        int startR = AnimatedSprite.app.nextRandom(8);
        int startC = AnimatedSprite.app.nextRandom(8);
        int r = startR;
        int c = startC;

        // The scan walks down each column and wraps to the next column, then back to 0, until it
        // either finds an unmatched cell or returns to where it started.
        while (matchMask[r][c] != 127) {
            r++;
            if (r >= 8) {
                r = 0;
                c++;
                if (c >= 8) {
                    c = 0;
                }
            }
            if (r == startR && c == startC) {
                break;
            }
        }
        // The check is repeated because the loop also stops when every cell is already matched; in
        // that case nothing is placed but a bonus turn is still used.
        if (matchMask[r][c] == 127) {
            matchMask[r][c] = gemTypes[r][c];
            cells[r][c].setAnimState((byte) 6);
            // The bonus gem is worth ten points per bonus level, for example 30 at level 3.
            game.addScore(bonusLevel * 10);
        }

        bonusTurns--;
    }

    private void finishSwap(boolean keepDrag) // complete swap
    {
        setState((byte) 8);

        // start match animations
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (matchMask[r][c] != 127) {
                    cells[r][c].setAnimState((byte) 6);
                }
            }
        }

        cascadeCount++;
        if (!keepDrag) {
            if (cascadeCount > game.bestCascade) {
                game.bestCascade = cascadeCount;
            }
            game.cascades++;
        }

        // play sounds
        if (swapped && !bar.shouldAlert()) // drag animation swapped
        {
            AnimatedSprite.app.playSound(0, false, false);
            AnimatedSprite.app.showAlert(GameOptions.confirmationType, false);
        }
    }

    private void dropGems() // drop remaining gems into the gaps
    {
        setState((byte) 9);
        // 127 marks an empty or unmatched cell in both gemTypes and matchMask, the same value
        // clearMask writes.
        final int empty = 127, max = 8;
        maxColumnHeight = 0;

        // drop remaining grid cells per column
        for (int c = 0; c < 8; c++) {
            int r = max - 1;
            byte holes = 0;
            // From the bottom up, each group of matched cells adds to the column's hole count, and
            // each unmatched gem above it falls by the holes counted so far; for example one match
            // at row 6 moves the gem at row 5 down to row 6.
            while (r >= 0) {
                // skip unmatched gems
                while (r >= 0 && matchMask[r][c] == empty) {
                    r--;
                }

                // calculate holes
                while (r >= 0 && matchMask[r][c] != empty) {
                    holes++;
                    r--;
                }

                // drop balls for hole depth for no conflict during fill stage (don't set source gem)
                while (r >= 0 && matchMask[r][c] == empty) {
                    // Only the destination is written; the source cell keeps its old type until it
                    // is refilled or overwritten, which works because the scan goes upward.
                    int r_dest = r + holes;
                    byte ballType = gemTypes[r][c];
                    cells[r_dest][c].startFall(holes, ballType);
                    gemTypes[r_dest][c] = ballType;
                    r--;
                }
            }

            // fill holes from top (fill stage drops balls from top of grid)
            for (int i = 0; i < holes; i++) {
                cells[i][c].setState((byte) empty, (byte) 7);
                gemTypes[i][c] = empty;
            }
            // The hole count per column sets the fall distance of new gems, and the largest one
            // sets how long states 9 and 10 wait.
            columnHeights[c] = holes;
            if (holes > maxColumnHeight) {
                maxColumnHeight = holes;
            }
        }
        needsRefill = false;
    }

    private void refillColumns() // refill empty cells at the top of each column
    {
        setState((byte) 10);
        comboAdvanced = false;

        // drop new gems for open grid cells
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < columnHeights[c]; r++) {
                byte gemValue = randomGem();
                cells[r][c].startFall(columnHeights[c], gemValue);
                gemTypes[r][c] = gemValue;
            }
        }
    }

    private boolean canSwapAt(boolean down, int r, int c)
    // checks the board by mimicking a swap with the adjacent bottom/right gem to see if a match is found.
    {
        // check for adjacent cell (avoids wrapping around board border to check next row/column)
        boolean canSwap = false;
        int r_check = down ? r + 1 : r;
        int c_check = down ? c : c + 1;

        // A swap past the right or bottom edge is skipped rather than wrapped to the next row or
        // column.
        if (r_check < 8 && c_check < 8) {
            int range = 2;
            int r_max = 7, c_max = 7;

            // temporarily swap values to check for potential match
            swapValues(gemTypes, r, c, r_check, c_check);

            // vertical runs near the swapped gems
            int top_bound = Math.max(r - range, 0);
            // Vertical runs can begin up to two rows above and end below the moved gems; the
            // window is widened by one in the swap direction to cover both cells.
            int bottom_bound = Math.min(r + (down ? 3 : range), r_max);
            int right_bound = Math.min(c + (down ? 1 : 2), c_max);
            for (int r_pos = top_bound; r_pos <= bottom_bound; r_pos++) {
                for (int c_pos = c; c_pos <= right_bound; c_pos++) {
                    if (checkRun(r_pos, c_pos, true, false)) {
                        canSwap = true;
                        // This break only leaves the inner loop; the outer loop keeps going but
                        // has no effect once canSwap is set.
                        break;
                    }
                }
            }

            // horizontal runs near the swapped gems
            if (!canSwap) {
                int left_bound = Math.max(c - range, 0);
                right_bound = Math.min(c + (down ? range : 3), c_max);
                bottom_bound = Math.min(r + (down ? 2 : 1), r_max);

                for (int r_pos = r; r_pos <= bottom_bound; r_pos++) {
                    for (int c_pos = left_bound; c_pos <= right_bound; c_pos++) {
                        if (checkRun(r_pos, c_pos, false, false)) {
                            canSwap = true;
                            break;
                        }
                    }
                }
            }

            // restore swapped gem values to check next position
            swapValues(gemTypes, r_check, c_check, r, c);
        }

        return canSwap;
    }

    private int[] findPossibleMove() // find the first possible move
    {
        // checkRun reads matchMask, so it is cleared first to keep leftover match marks from
        // cutting runs short.
        clearMask(matchMask);                                // clear test buffer
        int[] move = new int[3]; // swap direction, row, and column
        move[0] = 0;

        // move[1] and move[2] serve as the loop counters, so on success they already hold the cell
        // found; the direction is 2 for below and 1 for right, and it stays 0 when no move exists.
        for (move[1] = 0; move[1] < 8; move[1]++) {
            for (move[2] = 0; move[2] < 8; move[2]++) {
                // swap with next cell below or to the right to search for match
                if (canSwapAt(true, move[1], move[2])) {
                    move[0] = 2;
                    break;
                } else if (canSwapAt(false, move[1], move[2])) {
                    move[0] = 1;
                    break;
                }
            }

            if (move[0] != 0) {
                break;               // move found
            }
        }

        return move;
    }

    private void swapValues(byte[][] v, int src_r, int src_c, int dest_r, int dest_c) // swap two grid cell values
    {
        byte value = v[src_r][src_c];
        v[src_r][src_c] = v[dest_r][dest_c];
        v[dest_r][dest_c] = value;
    }

    private void clearMask(byte[][] v) // set all cells to 127 (empty)
    {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                v[r][c] = 127;
            }
        }
    }

    private void drawSquare(Graphics g, int r, int c) {
        // A square is light when the row and column have the same parity, the same checkerboard
        // that initialize sets up.
        boolean lightSquare = ((r % 2 == 0) ? 1 : 0) == ((c % 2 == 0) ? 1 : 0);
        int x = super.x + (cellSize * c);
        int y = super.y + (cellSize * r);

        g.setColor(lightSquare ? lightColor : darkColor);
        g.fillRect(x, y, cellSize, cellSize);
    }

    public void initialize() throws IOException {
        lightColor = 0x765E46;
        darkColor = 0x393129;

        // create grid cells
        cells = new GemSprite[8][8];

        byte parity;
        for (byte r = 0; r < 8; r++) {
            // Even rows start with the light color, and the color then alternates along the row.
            parity = ((r % 2 == 0) ? 1 : 0) == 1 ? (byte) (1) : (byte) (0); // alternate row parity
            for (byte c = 0; c < 8; c++) {
                GemSprite cell = new GemSprite(this, r, c, y);
                cell.setBounds(x + (cellSize * c), y + (cellSize * r), cellSize, cellSize);
                cell.setBackgroundColor((parity == 1) ? lightColor : darkColor);
                cell.loadResources();

                cells[r][c] = cell;

                parity = ((parity == 0) ? 1 : 0) == 1 ? (byte) (1) : (byte) (0); // alternate column parity
            }
        }

        // create tracking arrays
        gemTypes = new byte[8][8];                            // ball state
        matchMask = new byte[8][8];
        columnHeights = new byte[8];

        // initialize bonus animations (static)
        if (bonusImage == null) {
            bonusImage = AnimatedSprite.app.loadImage("bonus.png", true); // strip with 3 animations

            // Slot 0 is left null, so the first bonus level starts no animation; levels 2 to 4 use
            // the three frames across the strip.
            bonusAnims = new AnimatedSprite2[4];
            bonusAnims[0] = null;
            int width = bonusImage.getWidth() / (bonusAnims.length - 1);
            int height = bonusImage.getHeight() / 6;
            int x = super.x + (super.width - width) / 2;
            int y = super.y + (super.height - height) / 2;
            for (int i = 1; i < bonusAnims.length; i++) {
                bonusAnims[i] = new AnimatedSprite2(bonusImage, x, y, width, height, (byte) 6, width * (i - 1), 0, 0, height, 150L, true);
            }
        }
    }

    public void startLevel(byte level) {
        setState((byte) 0);
        setCellState((byte) 0);
        clearMask(gemTypes);

        fillBoard();                                                                // fill game board

        // reset bonus
        bonusTurns = 0;
        bonusLevel = 1;
    }

    public void pause() {
        super.show();
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                cells[r][c].markDirty();
            }
    }

    public void resume() {
        super.invalidate();
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                cells[r][c].resetDirty();
            }
    }

    public void paint(Graphics g) // paint game board and active game elements
    {
        if (getState() == 7) // draw highlight cells
        {
            drawSquare(g, originRow, originCol);
            drawSquare(g, cursorRow, cursorCol);
        }

        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                cells[r][c].paint(g);
            }
        if (isVisible()) {
            g.setColor(0x404040);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
            hide();
        }

    }

    public void update(long gameTime) // manage game state
    {
        long state_elapsed = gameTime - lastUpdate;

        // check states
        switch (getState()) {
            case 2: // show random grid
                if (state_elapsed > 2000L) {
                    setState((byte) 3);
                    setCellState((byte) 1);
                }
                break;
            case 3: // wait for level display before play
                if (state_elapsed > 2000L) {
                    startPlay();
                }
                break;
            case 5:
                if (state_elapsed > 15000L && AnimatedSprite.app.getOptions().isFlagSet(GameKey.hintFlag)) // hint
                {
                    // find and highlight the first possible move (after 15 second delay)
                    int[] move = findPossibleMove();

                    final int swap = move[0];
                    if (swap != 0) // move found
                    {
                        // select first grid cell
                        final int r = move[1];
                        final int c = move[2];
                        cells[r][c].setBlinking(true, true);

                        // highlight the gem to swap with
                        switch (swap) {
                            case 1: // swap right
                                cells[r][c + 1].setBlinking(true, false);
                                break;
                            case 2: // swap below
                                cells[r + 1][c].setBlinking(true, false);
                                break;
                        }
                    }

                    setState((byte) 5); // reset timer
                }
                break;
            case 7:    // swap animation
                int max = 400 + 150;                    // wait period before revert drag direction

                // A valid swap waits 550 ms; a rejected swap waits twice that, 1100 ms, to allow
                // the move there and back.
                if (state_elapsed > (swapped ? max : max * 2)) {
                    if (swapped) {
                        GemSprite originCell = cells[originRow][originCol];
                        selectedCell = cells[cursorRow][cursorCol];
                        originCell.setState(gemTypes[originRow][originCol], (byte) 2);
                        selectedCell.setState(gemTypes[cursorRow][cursorCol], (byte) 2);
                        finishSwap(true);
                    } else {
                        selectCursorCell();
                        // The cursor is put back after selectCursorCell has already used it, so
                        // only the cursor position changes, not the highlight.
                        cursorRow = originRow;
                        cursorCol = originCol;
                    }
                }
                break;
            case 8: // wait for cell fade (longer right after a swap)
                // needsRefill is set by trySwap and cleared by dropGems, so only the first fade
                // after a swap gets the full second.
                int delay = needsRefill ? 1000 : 250;
                if (state_elapsed > delay) {
                    dropGems();
                }
                break;
            case 9: // wait for drop (refill at once after a timer reset)
                // After resetTimers the elapsed time no longer reflects the drop, so refillPending
                // forces the refill at once.
                if (refillPending || state_elapsed > (maxColumnHeight * 100) + 100) {
                    refillPending = false;
                    refillColumns();
                }
                break;
            case 10: // wait for fill and drop, then check cascade
            {
                int cascade_delay = maxColumnHeight * 100;
                if (state_elapsed > cascade_delay) {
                    // the bar advances once a wait, on its first frame past the delay
                    if (comboCount > 0 && !comboAdvanced) {
                        comboAdvanced = true;
                        // Both tables are indexed by the combo count clamped to their length; for
                        // example 12 combos use the last entry of each.
                        bar.advance(comboBonus[Math.min(comboCount, comboBonus.length) - 1]);
                    }
                    if (scanMatches(true) > 0) {
                        finishSwap(false);
                    } else if (state_elapsed > cascade_delay + 150) // wait for other possible cascade
                    {
                        // add score
                        if (comboCount > 0) {
                            game.addScore(comboPoints[Math.min(comboCount, comboPoints.length) - 1]);
                        }
                        // no cascade found: ready for next swap (set normal play)
                        clearMask(matchMask);                // clear test buffer
                        int[] move = findPossibleMove();    // detect no-win scenario
                        if (move[0] == 0) // no possible moves
                        {
                            game.levelCount++;
                            game.showMessage(StringTable.noMovesText);
                            finishLevel();
                        } else {
                            // add bonus piece
                            if (game.levelProgress > 98) {
                                // increase bonus level (1-4)
                                if (bonusLevel < 4) {
                                    bonusLevel++;
                                }

                                // reset bonus turns
                                bonusTurns = (byte) (bonusLevel * 5);

                                // start bonus animation
                                AnimatedSprite2 anim = bonusAnims[bonusLevel - 1];
                                if (anim != null) {
                                    game.showOverlay(anim);
                                }

                                // create bonus ball
                                placeBonusGem();

                                // play sound
                                AnimatedSprite.app.playSound(5, false, false);
                            } else {
                                setState((byte) 5); // back to normal play
                                // selectedCell still points to the cell chosen at the last swap,
                                // which is the one highlighted again here.
                                selectedCell.setHighlight(true);    // reset
                            }
                        }
                    }
                }
            }
            break;
            case 11: // level finished
                if (state_elapsed > 2000L) {
                    // shuffle if available
                    if (game.getMultiplier() != 0) {
                        fillBoard(); // refill board (similar to initialize, but no reset required)
                    } else {
                        game.finishScreen();
                    }
                }
                break;
            case 12: // bonus piece timeout
                if (state_elapsed > 250L) {
                    if (bonusTurns > 0) {
                        placeBonusGem();
                    } else if (AnimatedSprite.app.isDemo()) {
                        game.finishScreen();
                    } else {
                        // reset combo counts to start next match
                        comboCount = 0;
                        cascadeCount = 0;

                        // reset game state and drop the removed bonus gems
                        bar.startRunning(false);
                        game.hideMessage();
                        dropGems();
                    }
                }
                break;
        }

        // update grid cells
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                cells[r][c].update(gameTime);
            }
        }
    }

    public void keyPressed(final int keyCode) {
        final int action = ((Canvas) AnimatedSprite.app).getGameAction(keyCode);

        switch (getState()) {
            case 5: // move cursor
                if (action == Canvas.LEFT) {
                    // In play the cursor wraps round the board edges, unlike a swap direction,
                    // which may leave the grid.
                    cursorCol = (cursorCol == 0) ? 7 : cursorCol - 1;
                } else if (action == Canvas.RIGHT) {
                    cursorCol = (cursorCol + 1) % 8;
                } else if (action == Canvas.UP) {
                    cursorRow = (cursorRow == 0) ? 7 : cursorRow - 1;
                } else if (action == Canvas.DOWN) {
                    cursorRow = (cursorRow + 1) % 8;
                }

                // select cell
                selectedCell.setHighlight(false);
                selectedCell = cells[cursorRow][cursorCol];
                selectedCell.setHighlight(true);

                // check if cell selected for drag
                if (action == Canvas.FIRE && !selectedCell.isGone()) {
                    selectedCell.setAnimState((byte) 3);
                    setState((byte) 6);
                }
                break;
            case 6: // cell selected: fire cancels, direction swaps
                if (action == Canvas.FIRE) {
                    setState((byte) 5);
                    selectedCell.setAnimState((byte) 2);
                } else {
                    // The origin is saved before the cursor moves so trySwap can swap the two
                    // cells or bring the cursor back on a failed swap.
                    originRow = cursorRow;
                    originCol = cursorCol; // save original position
                    selectedCell.setHighlight(false);
                    if (action == Canvas.LEFT) {
                        cursorCol--;
                        trySwap();
                    } else if (action == Canvas.RIGHT) {
                        cursorCol++;
                        trySwap();
                    } else if (action == Canvas.UP) {
                        cursorRow--;
                        trySwap();
                    } else if (action == Canvas.DOWN) {
                        cursorRow++;
                        trySwap();
                    }
                }
                break;
        }
    }

    public void setActive(boolean active, long pauseTimer) {
        super.start(active, pauseTimer);
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                cells[r][c].onPauseChanged(active, pauseTimer);
            }
    }

    public void resetTimers(long gameTime) {
        super.pauseAt(gameTime);
        // only a drop under way loses its wait; at any other time the next drop waits as usual
        refillPending = getState() == 9;
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                cells[r][c].pauseAt(gameTime);
            }
    }
}
