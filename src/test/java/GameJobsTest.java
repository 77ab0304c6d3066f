/*
 * Plays MJ through the Emulator helpers and checks the game's static state after each job:
 * dealing, discards, claims, wins, drawn hands, pause, rankings, saving and codes. Most tests
 * begin with Emulator.startHand. discardBySeat3 then rewrites all four hands and the wall on the
 * event thread and puts the game in state 16 with seat 3's discard, so the game itself decides
 * what follows. offer, winBySelfDraw and exhaustWall wait for the state or board screen that
 * decision leads to. The tests share one running MJ and the static fields of MahjongCanvas and
 * GameCanvas, so each sets up the state it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The game's jobs, played from MJ in the headless emulator. */
public class GameJobsTest {

    /**
     * Key codes sent through Emulator.key. PAUSE is the same code Emulator.exitAndResume presses
     * to reach the pause screen, board 18.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int PAUSE = -7;
    /** Claims nothing and cannot win on one more tile: no two alike, none within two ranks. */
    static final int[] QUIET = {9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31, 32, 33};
    /** Can chow a 3 as the run's highest tile. */
    static final int[] CHOW = {1, 2, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31};
    /** Four runs and a lone 26, which it waits on. */
    static final int[] RUNS = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 26};

    /**
     * Returns the sort keys (suit * 9 + rank) of the first count tiles, so hands, discards and the
     * wall can be compared as int arrays. A tile of suit 1, rank 3 gives 12.
     */
    static int[] keys(Tile[] tiles, int count) {
        int[] keys = new int[count];
        for (int i = 0; i < count; i++) {
            keys[i] = tiles[i].sortKey();
        }
        return keys;
    }

    /**
     * Reads each seat's character after a deal, to check that seat 0 got the chosen one and that
     * none repeats.
     */
    static int[] characters() {
        int[] characters = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            characters[seat] = MahjongCanvas.seats[seat].character;
        }
        return characters;
    }

    /**
     * In a hand: seat 0 holds hand0, the others quiet hands; seat 3 has just discarded, and the
     * wall's next tiles are the given ones (none: the wall is empty).
     */
    static void discardBySeat3(int[] hand0, int discard, int... wall) throws InterruptedException {
        // Runs as one event, so the game's own turn handling cannot run between the hand changes
        // and the state switch.
        Emulator.act(() -> {
            RulesTest.hand(MahjongCanvas.seats[0], hand0);
            for (int seat = 1; seat < 4; seat++) {
                RulesTest.hand(MahjongCanvas.seats[seat], QUIET);
            }
            // Rewrites the tiles already lying at the wall's next draws, taking suit and rank from
            // the key: 26 becomes suit 2, rank 8.
            for (int i = 0; i < wall.length; i++) {
                MahjongCanvas.wall.tiles[MahjongCanvas.wall.nextIndex + i].setSuitRank(wall[i] / 9, wall[i] % 9);
            }
            // With no tiles given, nextIndex is set to endIndex, so the next draw finds the wall
            // empty and the hand ends without a winner (board 11, which exhaustWall waits for).
            if (wall.length == 0) {
                MahjongCanvas.wall.nextIndex = MahjongCanvas.wall.endIndex;
            }
            // Seat 3 has already thrown, so no drawn tile may be left pending.
            MahjongCanvas.pendingTile = null;
            // The pile restarts with the one discard, which the tests then find at index 0.
            MahjongCanvas.discardCount = 0;
            MahjongCanvas.addDiscard(RulesTest.tile(discard));
            // Sets both state fields to 16 with seat 3 active, the same state
            // RulesTest.discardBySeat1 sets before resolveClaims, so the game now works out who
            // may claim the discard.
            MahjongCanvas.activeSeat = 3;
            MahjongCanvas.nextState = 16;
            MahjongCanvas.currentState = 16;
        });
    }

    /** A new hand in which seat 3 has just discarded the tile, and seat 0, holding hand0, is offered it. */
    static MJ offer(int[] hand0, int discard) throws InterruptedException {
        // The wall's next tile is key 0, which QUIET hands can't use. If seat 0 passes, it draws
        // that 0, as passLeavesTheDiscardAndSeat0Draws checks.
        MJ mj = Emulator.startHand();
        discardBySeat3(hand0, discard, 0);
        // State 7 is the action menu in which seat 0 is offered the claim.
        Emulator.waitForState(7);
        return mj;
    }

    /** Seat 0 wins on its own draw; the win screen follows. */
    static void winBySelfDraw() throws InterruptedException {
        // The discarded 4 is of suit 0, which neither RUNS nor QUIET holds, so nobody claims it.
        // Seat 0 then draws 26, which pairs its lone 26.
        discardBySeat3(RUNS, 4, 26);
        Emulator.waitForState(7);
        // Index 3 of the action menu is Win here; in the claim tests 0 is Chow, 1 Pong, 2 Kong and
        // 4 Pass.
        assertEquals(3, MahjongCanvas.actionIndex);
        Emulator.key(FIRE);
        Emulator.waitForBoard(13);
    }

    /** The wall runs out; the draw screen follows. */
    static void exhaustWall() throws InterruptedException {
        // Nobody can use the discarded 0 and the wall is emptied, so the hand ends without a
        // winner.
        discardBySeat3(QUIET, 0);
        Emulator.waitForBoard(11);
    }

    /** From the win or draw screen: Next to the scores (unless they show already), Next to the next hand. */
    static void nextHand(MJ mj) throws InterruptedException {
        // A win stops first at board 13 and a drawn hand at board 11; a test that sets screen 14
        // itself skips this step.
        if (GameCanvas.screen != 14) {
            Emulator.command(mj.nextCommand, mj.boardCanvas);
            Emulator.waitForBoard(14);
        }
        // Board 20 is the dealt hand waiting for Continue, as after the first deal; callers send
        // Continue themselves.
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.waitForBoard(20);
    }

    /**
     * Each character's code is sent as the key code, so '0' to '9' reach handleCheatDigit as the
     * characters themselves.
     */
    static void typeCode(String code) throws InterruptedException {
        for (int i = 0; i < code.length(); i++) {
            Emulator.key(code.charAt(i));
        }
    }

    @Test
    public void newGameChoosesACharacterDealsAndStartsTheHand() throws Exception {
        MJ mj = Emulator.newGame();
        // RIGHT lowers startSeat by one modulo 8 and LEFT raises it by one. Eight presses each way
        // cover every wrap, e.g. 0 to 7 on RIGHT.
        for (int press = 0; press < 8; press++) {
            int before = MahjongCanvas.startSeat;
            Emulator.key(RIGHT);
            assertEquals((before + 7) % 8, MahjongCanvas.startSeat);
        }
        for (int press = 0; press < 8; press++) {
            int before = MahjongCanvas.startSeat;
            Emulator.key(LEFT);
            assertEquals((before + 1) % 8, MahjongCanvas.startSeat);
        }
        // Next deals 13 tiles to each seat, 52 taken from the wall's front (hence nextIndex 52),
        // and gives each seat 1000 points.
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        assertEquals(20, GameCanvas.screen);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(13, MahjongCanvas.seats[seat].handCount());
            assertEquals(1000, MahjongCanvas.scoreBoard[seat]);
        }
        assertEquals(52, MahjongCanvas.wall.nextIndex);
        // Continue starts play: the dealer, seat 0, draws wall tile 52 as the pending tile, and
        // state 6 waits for its discard.
        Emulator.command(mj.continueCommand, mj.boardCanvas);
        Emulator.waitForState(6);
        assertEquals(mj.gameScreen, mj.display.getCurrent());
        assertEquals(MahjongCanvas.wall.tiles[52], MahjongCanvas.pendingTile);
    }

    @Test
    public void discardThrowsTheTileUnderTheCursorAndTheOtherSeatsPlayInTurn() throws Exception {
        Emulator.startHand();
        // Every hand is QUIET and seat 0's drawn tile is key 2. The next four wall tiles are suit
        // 0, ranks 4, 8, 6 and 7: three for seats 1 to 3 and the last for seat 0.
        Emulator.act(() -> {
            for (int seat = 0; seat < 4; seat++) {
                RulesTest.hand(MahjongCanvas.seats[seat], QUIET);
            }
            MahjongCanvas.pendingTile = RulesTest.tile(2);
            for (int i = 0; i < 4; i++) {
                MahjongCanvas.wall.tiles[MahjongCanvas.wall.nextIndex + i].setSuitRank(0, new int[] {4, 8, 6, 7}[i]);
            }
        });
        // Cursor positions run from 0 to 13 (13 hand tiles and the drawn one) and wrap both ways,
        // as the next checks show.
        for (int press = 0; press < 14 && MahjongCanvas.cursorPos != 13; press++) {
            Emulator.key(RIGHT);
        }
        assertEquals(13, MahjongCanvas.cursorPos);
        Emulator.key(RIGHT);
        assertEquals(0, MahjongCanvas.cursorPos);
        Emulator.key(LEFT);
        assertEquals(13, MahjongCanvas.cursorPos);
        // Moves back to position 0, the lowest hand tile, key 9, which FIRE then throws.
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        // Seats 1 to 3 each draw a tile of suit 0, which none can use, and throw it.
        Emulator.waitForState(6);
        // The pile holds seat 0's 9, then the 4, 8 and 6 drawn and thrown by seats 1, 2 and 3; the
        // 7 is seat 0's new draw.
        assertArrayEquals(new int[] {9, 4, 8, 6}, keys(MahjongCanvas.discards, MahjongCanvas.discardCount));
        assertEquals(7, MahjongCanvas.pendingTile.sortKey());
        // The kept drawn tile 2 has joined the hand and sorts to its front.
        assertEquals(2, MahjongCanvas.seats[0].getHandTiles()[0].sortKey());
    }

    @Test
    public void claimChowWithOneShapeThenDiscard() throws Exception {
        // Tiles 1 and 2 with the discarded 3 make exactly one run, so Chow is offered at index 0
        // and taken at once.
        offer(CHOW, 3);
        assertEquals(0, MahjongCanvas.actionIndex);
        Emulator.key(FIRE);
        // State 10 waits for seat 0's discard after the claim. The claimed tile has left the pile,
        // so discardCount is 0.
        assertEquals(10, MahjongCanvas.currentState);
        assertEquals(0, MahjongCanvas.discardCount);
        Tile meld = MahjongCanvas.seats[0].getMelds()[0];
        assertEquals(3, meld.sortKey());
        // State 2 is a run with the claimed tile highest; applyMeldMakesEachKind maps kind 1 to
        // it. Two tiles left the hand, leaving 11.
        assertEquals(2, meld.state);
        assertEquals(11, MahjongCanvas.seats[0].handCount());
        // The cursor starts at 0 after the claim, so one RIGHT picks position 1, key 12, after the
        // 9.
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        assertEquals(12, MahjongCanvas.discards[0].sortKey());
        assertEquals(10, MahjongCanvas.seats[0].handCount());
    }

    @Test
    public void claimChowWithAChoiceOfShapes() throws Exception {
        // With 1, 2 and 4 in hand, the 3 fits both 1-2-3 and 2-3-4, so state 8 asks which; RIGHT
        // picks the second.
        offer(new int[] {1, 2, 4, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30}, 3);
        Emulator.key(FIRE);
        assertEquals(8, MahjongCanvas.currentState);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        assertEquals(10, MahjongCanvas.currentState);
        // State 3 is the run with the claimed tile in the middle. The 2 and 4 have left the hand,
        // and the 1 stays at its front.
        assertEquals(3, MahjongCanvas.seats[0].getMelds()[0].state);
        assertArrayEquals(new int[] {1, 9, 12}, Arrays.copyOf(keys(MahjongCanvas.seats[0].getHandTiles(), 11), 3));
    }

    @Test
    public void claimPongTakesTheDiscardWithTwoAlike() throws Exception {
        // Two 5s and a discarded 5, with no chow possible, so Pong is offered first (index 1).
        offer(new int[] {5, 5, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31}, 5);
        assertEquals(1, MahjongCanvas.actionIndex);
        Emulator.key(FIRE);
        assertEquals(10, MahjongCanvas.currentState);
        // State 5 is a set of three; 13 - 2 = 11 tiles remain.
        assertEquals(5, MahjongCanvas.seats[0].getMelds()[0].state);
        assertEquals(11, MahjongCanvas.seats[0].handCount());
    }

    @Test
    public void claimKongTakesTheDiscardWithThreeAlikeAndDrawsFromTheWallsEnd() throws Exception {
        // With three 5s, Pong still comes first, so one RIGHT moves to Kong.
        offer(new int[] {5, 5, 5, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30}, 5);
        int end = MahjongCanvas.wall.endIndex;
        // The kong's extra tile comes from the wall's end, the tile just below endIndex.
        Tile replacement = MahjongCanvas.wall.tiles[end - 1];
        Emulator.key(RIGHT);
        assertEquals(2, MahjongCanvas.actionIndex);
        Emulator.key(FIRE);
        assertEquals(10, MahjongCanvas.currentState);
        assertEquals(6, MahjongCanvas.seats[0].getMelds()[0].state);
        assertEquals(end - 1, MahjongCanvas.wall.endIndex);
        // 13 - 3 + 1 = 11: three 5s go out and the replacement comes in, before seat 0 discards.
        assertEquals(11, MahjongCanvas.seats[0].handCount());
        assertTrue(Arrays.asList(MahjongCanvas.seats[0].getHandTiles()).contains(replacement));
    }

    @Test
    public void passLeavesTheDiscardAndSeat0Draws() throws Exception {
        offer(CHOW, 3);
        // LEFT from Chow at index 0 wraps to Pass at index 4.
        Emulator.key(LEFT);
        assertEquals(4, MahjongCanvas.actionIndex);
        Emulator.key(FIRE);
        Emulator.waitForState(6);
        // The 3 stays in the pile, and seat 0 draws the 0 that offer put first in the wall.
        assertEquals(1, MahjongCanvas.discardCount);
        assertEquals(0, MahjongCanvas.pendingTile.sortKey());
        assertEquals(0, MahjongCanvas.seats[0].meldCount());
        // Passing on a win and a kong offered on its own draw, seat 0 still discards.
        discardBySeat3(new int[] {9, 9, 9, 10, 11, 12, 13, 14, 15, 16, 17, 26, 26}, 4, 9);
        Emulator.waitForState(7);
        // 96 = 64 | 32, the tileFlags bits for a win and for four alike on the seat's own draw:
        // drawing the fourth 9 offers both.
        assertEquals(96, MahjongCanvas.seatResults[0]);
        // RIGHT reaches Pass here, so neither the win nor the kong is taken.
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        Emulator.waitForState(6);
        // Only seat 3's 4 is in the pile, and seat 0 keeps the drawn 9 to discard.
        assertEquals(1, MahjongCanvas.discardCount);
        assertEquals(9, MahjongCanvas.pendingTile.sortKey());
    }

    @Test
    public void selfDrawnWinIsPaidByEachSeatAndTheDealerKeepsTheDeal() throws Exception {
        MJ mj = Emulator.startHand();
        winBySelfDraw();
        // Lists the fan names, then their total, 2. Each other seat pays 4 and the winner gains
        // 12; RulesTest's applyRoundScores case has 3 fans paying 8 each.
        assertEquals(Arrays.asList("PW1", "CM1", 2), MahjongCanvas.winHistory);
        assertArrayEquals(new int[] {1012, 996, 996, 996}, MahjongCanvas.scoreBoard);
        nextHand(mj);
        // The dealer won, so seat 0 deals again, and the new hand starts with an empty pile and
        // full hands.
        assertEquals(0, MahjongCanvas.dealerSeat);
        assertEquals(0, MahjongCanvas.discardCount);
        assertEquals(13, MahjongCanvas.seats[0].handCount());
    }

    @Test
    public void winOnADiscardIsPaidDoubleByTheDiscarderAndASeatAtZeroEndsTheGame() throws Exception {
        MJ mj = offer(RUNS, 26);
        // Seat 3 is left with 4 points. RUNS wins on the 26 with one fan (PW1 alone in RulesTest).
        // The discarder alone pays it doubled, 4, taking seat 3 to exactly 0 while the others pay
        // nothing.
        Emulator.act(() -> MahjongCanvas.scoreBoard[3] = 4);
        Emulator.key(FIRE);
        Emulator.waitForBoard(13);
        assertArrayEquals(new int[] {1004, 1000, 1000, 0}, MahjongCanvas.scoreBoard);
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.waitForBoard(14);
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.waitForBoard(15);
        // Board 15 follows the scores once a seat is at 0, and Next from it opens the menu.
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.waitForMenu();
        // The menu has three entries with New game first: no Resume is offered once the game has
        // ended.
        assertEquals(3, mj.menuList.size());
        assertEquals("New game", mj.menuList.getString(0));
        Emulator.menu("New game");
        Emulator.waitForBoard(3);
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.command(mj.continueCommand, mj.boardCanvas);
        Emulator.waitForState(6);
        // A new game gives every seat 1000 again.
        assertArrayEquals(new int[] {1000, 1000, 1000, 1000}, MahjongCanvas.scoreBoard);
    }

    @Test
    public void exhaustedWallMovesNoPointsAndTheNextHandIsDealt() throws Exception {
        MJ mj = Emulator.startHand();
        exhaustWall();
        // A hand without a winner changes no score, and the next deal again takes 52 tiles from
        // the front.
        assertArrayEquals(new int[] {1000, 1000, 1000, 1000}, MahjongCanvas.scoreBoard);
        nextHand(mj);
        assertEquals(0, MahjongCanvas.discardCount);
        assertEquals(52, MahjongCanvas.wall.nextIndex);
    }

    @Test
    public void pauseReturnsToTheHandDirectlyOrThroughTheMenu() throws Exception {
        MJ mj = Emulator.startHand();
        // The same Tile object must come back, which shows the hand was kept and not dealt again.
        Tile drawn = MahjongCanvas.pendingTile;
        Emulator.key(PAUSE);
        Emulator.waitForBoard(18);
        Emulator.command(mj.continueCommand, mj.boardCanvas);
        Emulator.waitForState(6);
        assertEquals(mj.gameScreen, mj.display.getCurrent());
        Emulator.key(PAUSE);
        Emulator.waitForBoard(18);
        // Board 18 offers Continue or the menu. From the menu, Resume leads back to board 18, not
        // straight into play.
        Emulator.command(mj.menuCommand, mj.boardCanvas);
        Emulator.waitForMenu();
        assertEquals("Resume", mj.menuList.getString(0));
        Emulator.menu("Resume");
        Emulator.waitForBoard(18);
        Emulator.command(mj.continueCommand, mj.boardCanvas);
        Emulator.waitForState(6);
        assertEquals(drawn, MahjongCanvas.pendingTile);
    }

    @Test
    public void roundThatBeatsARankedScoreEntersItWithTheDate() throws Exception {
        MJ mj = Emulator.startHand();
        // Seeds ranks 1500 down to 300 in steps of 300, with names in the colon form the game
        // keeps.
        Emulator.act(() -> {
            for (int rank = 0; rank < 5; rank++) {
                MahjongCanvas.rankScores[rank] = 1500 - 300 * rank;
                MahjongCanvas.rankNames[rank] = "2025:01:0" + rank;
            }
        });
        exhaustWall();
        // Seat 0 ends with 1000, which fits between 1200 and 900: it takes rank 2, and 300 drops
        // off the end.
        assertArrayEquals(new int[] {1500, 1200, 1000, 900, 600}, MahjongCanvas.rankScores);
        Emulator.act(() -> mj.showMenu());
        Emulator.menu("High scores");
        Emulator.waitFor(() -> mj.display.getCurrent() == mj.scoreForm);
        Form form = mj.scoreForm;
        // Three items per rank: index 3 * rank holds the date and 3 * rank + 2 the score, so rank
        // 2 is items 6 and 8.
        assertEquals(15, form.size());
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1. The entry is shown with dashes and a
        // trailing colon.
        String date = String.format("%d-%02d-%02d:", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(date, ((StringItem) form.get(6)).getText());
        assertEquals("1000\n\n", ((StringItem) form.get(8)).getText());
        // Stored colons are shown as dashes: 2025:01:00 appears as 2025-01-00:.
        assertEquals("2025-01-00:", ((StringItem) form.get(0)).getText());
    }

    @Test
    public void helpShowsTheControlsAndBackReturnsToTheMenu() throws Exception {
        MJ mj = Emulator.midlet();
        Emulator.act(() -> mj.showMenu());
        Emulator.menu("Help");
        Emulator.waitFor(() -> mj.display.getCurrent() == mj.helpForm);
        // The form shows TextTable text 6 as its first item.
        assertEquals(TextTable.text(6), ((StringItem) mj.helpForm.get(0)).getText());
        Emulator.command(mj.backCommand, mj.helpForm);
        Emulator.waitForMenu();
    }

    @Test
    public void exitSavesTheRoundAndRankingsAndResumeRestoresThem() throws Exception {
        Emulator.startHand();
        // Nobody claims the 0 and seat 0 draws the 4, so the saved hand has one discard and a
        // pending 4.
        discardBySeat3(QUIET, 0, 4);
        Emulator.waitForState(6);
        // Emulator.exitAndResume zeroes rankScores before the restart, so this entry can only come
        // back from the save.
        Emulator.act(() -> MahjongCanvas.insertRank(1234, "2026:12:17", 0));
        // A hand of the South round, as after the deal has gone round once.
        Emulator.act(() -> {
            // exitAndResume also resets windSeat to 0, so reading back 1 shows the wind was saved.
            MahjongCanvas.windSeat = 1;
            for (int seat = 0; seat < 4; seat++) {
                MahjongCanvas.seats[seat].wind = 1;
            }
        });
        // Recorded before exit: each hand, and the undrawn wall between nextIndex and endIndex.
        int[][] hands = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            hands[seat] = keys(MahjongCanvas.seats[seat].getHandTiles(), 13);
        }
        int[] wall = Arrays.copyOfRange(keys(MahjongCanvas.wall.tiles, 136), MahjongCanvas.wall.nextIndex, MahjongCanvas.wall.endIndex);
        Emulator.exitAndResume();
        Emulator.waitForState(6);
        for (int seat = 0; seat < 4; seat++) {
            assertArrayEquals(hands[seat], keys(MahjongCanvas.seats[seat].getHandTiles(), 13));
        }
        assertArrayEquals(new int[] {0}, keys(MahjongCanvas.discards, MahjongCanvas.discardCount));
        assertEquals(4, MahjongCanvas.pendingTile.sortKey());
        assertArrayEquals(wall, Arrays.copyOfRange(keys(MahjongCanvas.wall.tiles, 136), MahjongCanvas.wall.nextIndex, MahjongCanvas.wall.endIndex));
        assertEquals(1234, MahjongCanvas.rankScores[0]);
        assertEquals("2026:12:17", MahjongCanvas.rankNames[0]);
        assertEquals(1, MahjongCanvas.windSeat);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(1, MahjongCanvas.seats[seat].wind);
            // After the load, each seat's roundWind equals its own index.
            assertEquals(seat, MahjongCanvas.seats[seat].roundWind);
        }
    }

    @Test
    public void savedRoundAndProgressKeepMeldsScoresStreaksAndCodes() throws Exception {
        Emulator.startHand();
        Emulator.act(() -> {
            // Seat 1 pongs a 5 (kind 8) and keeps its 9; seat 2 chows a 3 with its 2 and 4 (kind
            // 2) and keeps 9 and 10.
            RulesTest.hand(MahjongCanvas.seats[1], 5, 5, 9);
            MahjongCanvas.seats[1].applyMeld(8, RulesTest.tile(5));
            RulesTest.hand(MahjongCanvas.seats[2], 2, 4, 9, 10);
            MahjongCanvas.seats[2].applyMeld(2, RulesTest.tile(3));
            MahjongCanvas.scoreBoard = new int[] {1100, 900, 1000, 1000};
            MahjongCanvas.lastState = 6;
            MahjongCanvas.hasSavedGame = 1;
            MahjongCanvas.codeA = "007";
            MahjongCanvas.codeB = "070";
            MahjongCanvas.winStreak = 2;
            MahjongCanvas.lastOutcome = 1;
            // Both saves run with these values. Every field is then changed before loadProgress
            // and loadRoundState read them back, so the asserts can only pass through the saves.
            MahjongCanvas.saveRoundState();
            MahjongCanvas.saveProgress();
            // What a new start has before it reads them back.
            MahjongCanvas.prepareTurn();
            MahjongCanvas.scoreBoard = new int[] {1000, 1000, 1000, 1000};
            MahjongCanvas.hasSavedGame = 0;
            MahjongCanvas.codeA = "111";
            MahjongCanvas.codeB = "111";
            MahjongCanvas.winStreak = 0;
            MahjongCanvas.lastOutcome = -1;
            MahjongCanvas.loadProgress();
            MahjongCanvas.loadRoundState();
        });
        assertEquals(1, MahjongCanvas.seats[1].meldCount());
        assertEquals(5, MahjongCanvas.seats[1].getMelds()[0].sortKey());
        // States 5 and 3 are the set of three and the middle-tile run, as they were made before
        // saving.
        assertEquals(5, MahjongCanvas.seats[1].getMelds()[0].state);
        assertArrayEquals(new int[] {9}, keys(MahjongCanvas.seats[1].getHandTiles(), MahjongCanvas.seats[1].handCount()));
        assertEquals(3, MahjongCanvas.seats[2].getMelds()[0].state);
        assertArrayEquals(new int[] {9, 10}, keys(MahjongCanvas.seats[2].getHandTiles(), MahjongCanvas.seats[2].handCount()));
        assertArrayEquals(new int[] {1100, 900, 1000, 1000}, MahjongCanvas.scoreBoard);
        assertEquals("007", MahjongCanvas.codeA);
        assertEquals("070", MahjongCanvas.codeB);
        assertEquals(2, MahjongCanvas.winStreak);
        assertEquals(1, MahjongCanvas.lastOutcome);
        assertEquals(6, MahjongCanvas.lastState);
    }

    @Test
    public void winsAndExhaustedWallsInARowUnlockCodesThatPlayOnce() throws Exception {
        MJ mj = Emulator.startHand();
        Emulator.act(() -> {
            // Clears both streaks, so the three wins in this test are what unlock code A.
            MahjongCanvas.winStreak = 0;
            MahjongCanvas.exhaustedStreak = 0;
        });
        for (int win = 0; win < 3; win++) {
            if (win > 0) {
                nextHand(mj);
                Emulator.command(mj.continueCommand, mj.boardCanvas);
                Emulator.waitForState(6);
            }
            // Code A stays locked until the third self-drawn win in a row.
            assertEquals(0, MahjongCanvas.codeAReady);
            winBySelfDraw();
        }
        assertEquals(1, MahjongCanvas.codeAReady);
        String code = MahjongCanvas.codeA;
        // Types the code with its first digit changed, still to a code digit: 907 would become
        // 007, and 007 becomes 107. No effect may show.
        typeCode(code.charAt(0) == '0' ? "1" + code.substring(1) : "0" + code.substring(1));
        assertFalse(MahjongCanvas.showingEffectA);
        typeCode(code);
        // The right code starts effect A at once.
        assertTrue(MahjongCanvas.showingEffectA);
        Emulator.waitFor(() -> !MahjongCanvas.showingEffectA);
        // The same code typed again after the effect ends does nothing, as codeAReady returns to 0
        // once a code plays (RulesTest).
        typeCode(code);
        assertFalse(MahjongCanvas.showingEffectA);

        // Two exhausted walls in a row unlock code B.
        for (int draw = 0; draw < 2; draw++) {
            assertEquals(0, MahjongCanvas.codeBReady);
            nextHand(mj);
            Emulator.command(mj.continueCommand, mj.boardCanvas);
            Emulator.waitForState(6);
            exhaustWall();
        }
        assertEquals(1, MahjongCanvas.codeBReady);
        typeCode(MahjongCanvas.codeB);
        assertTrue(MahjongCanvas.showingEffectB);
        Emulator.waitFor(() -> !MahjongCanvas.showingEffectB);
    }

    @Test
    public void hidingTheGameDuringAHandOpensTheMenuWithResume() throws Exception {
        MJ mj = Emulator.startHand();
        // Showing any other screen hides the board, and the game answers by showing the menu.
        Emulator.act(() -> mj.display.setCurrent(new Form("Call")));
        Emulator.waitForMenu();
        assertEquals("Resume", mj.menuList.getString(0));
        Emulator.menu("Resume");
        // Here Resume goes straight to the board canvas in state 6, with no pause screen between.
        Emulator.waitForScreen(mj.gameScreen);
        Emulator.waitForState(6);
    }

    @Test
    public void chosenCharacterStaysThroughHandsAndResume() throws Exception {
        MJ mj = Emulator.newGame();
        // One RIGHT press lowers startSeat by one modulo 8, so this is the character seat 0 will
        // get.
        int chosen = (MahjongCanvas.startSeat + 7) % 8;
        Emulator.key(RIGHT);
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        int[] characters = characters();
        assertEquals(chosen, characters[0]);
        // No two seats may share a character.
        for (int seat = 1; seat < 4; seat++) {
            for (int other = 0; other < seat; other++) {
                assertNotEquals(characters[other], characters[seat]);
            }
        }
        // Next on the score screen after a hand deals the next one.
        Emulator.act(() -> {
            // With screen 14 and pendingAction 11 set, Next deals the next hand.
            GameCanvas.screen = 14;
            mj.pendingAction = 11;
        });
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.waitForBoard(20);
        assertArrayEquals(characters, characters());
        // A pong of the round's wind (East) still scores, whatever the character.
        RulesTest.hand(MahjongCanvas.seats[0], 0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 27, 17);
        // Tile(1, 8) is key 17, which pairs the lone 17. The 64 bit of tileFlags on the seat's own
        // draw (position 2) marks the win.
        assertTrue(MahjongCanvas.seats[0].tileFlags(new Tile(1, 8), 2) >= 64);
        // E1 is the fan for the East set, here the round's wind.
        assertTrue(MahjongCanvas.seats[0].getScoringFans().contains("E1"));

        Emulator.command(mj.continueCommand, mj.boardCanvas);
        Emulator.waitForState(6);
        // The characters must also come back after a save, exit and resume.
        Emulator.exitAndResume();
        assertArrayEquals(characters, characters());
    }
}
