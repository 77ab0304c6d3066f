/*
 * Tests the game's rules by calling HandScorer, TileDeck and MahjongCanvas methods directly,
 * without the emulator. Hands are written as sort keys (suit * 9 + rank): hand, holding and tile
 * turn them into Tiles, and fans reads a hand's score once tileFlags shows the win bit 64.
 * MahjongCanvas keeps seats, wall, discards and scores in static fields, so the @Before method
 * replaces the seats and wall and empties the pile, and tests that use scores or ranks set those
 * themselves. tileFlags bits: 1, 2, 4 runs with the tile highest, middle or lowest; 8, 16 three or
 * four alike on a discard; 32 four alike on the own draw; 64 a win.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: hands, melds, scoring, the wall and the game's bookkeeping. */
public class RulesTest {

    /** Sets a seat's hand, sorted, to the tiles with the given sort keys (suit * 9 + rank), no melds. */
    static void hand(HandScorer seat, int... keys) {
        // Clears both counts, dropping the old tiles and melds before the new ones are added.
        seat.hand.itemCount = 0;
        seat.hand.slotCount = 0;
        for (int key : keys) {
            // key / 9 is the suit and key % 9 the rank, so 27 is suit 3, rank 0.
            seat.addTile(new Tile(key / 9, key % 9));
        }
        // Sorts the hand so tests can read tiles by position, as getHandTiles()[0] does.
        seat.sortHand();
    }

    static HandScorer holding(int... keys) {
        HandScorer seat = new HandScorer();
        hand(seat, keys);
        return seat;
    }

    static Tile tile(int key) {
        return new Tile(key / 9, key % 9);
    }

    /** The fans of a hand that wins with the tile, or null where it does not win. */
    static Object[] fans(int state, int tile, int... keys) {
        HandScorer seat = holding(keys);
        // state is the position passed to tileFlags: 0 is the seat after the discarder, 1 another
        // seat's discard, 2 the seat's own draw.
        if ((seat.tileFlags(tile(tile), state) & 64) == 0) {
            return null;
        }
        // The array ends with the fan total, e.g. PW1 and CM1 give 2.
        return seat.getScoringFans().toArray();
    }

    @Before
    public void seats() {
        // Each test gets fresh seats, a filled and shuffled wall and an empty pile, because these
        // fields are static.
        for (int seat = 0; seat < 4; seat++) {
            MahjongCanvas.seats[seat] = new HandScorer();
        }
        MahjongCanvas.wall = new TileDeck();
        MahjongCanvas.wall.fillTiles();
        MahjongCanvas.wall.shuffle();
        MahjongCanvas.discardCount = 0;
    }

    @Test
    public void tileFlagsOfferChowsOnlyAtPosition0() {
        HandScorer seat = holding(1, 2, 4, 5, 9, 12, 15, 18, 21, 24, 27, 28, 29);
        // 3 completes 1-2-3 (bit 1, tile highest), 2-3-4 (bit 2) and 3-4-5 (bit 4). At position 1
        // no chow is offered at all.
        assertEquals(1 | 2 | 4, seat.tileFlags(tile(3), 0));
        assertEquals(0, seat.tileFlags(tile(3), 1));
        // 6 fits only 4-5-6, as the highest tile; 0 fits only 0-1-2, as the lowest; 30 is an
        // honour and fits no run.
        assertEquals(1, seat.tileFlags(tile(6), 0));
        assertEquals(4, seat.tileFlags(tile(0), 0));
        assertEquals(0, seat.tileFlags(tile(30), 0));
    }

    @Test
    public void tileFlagsCountTilesAlike() {
        HandScorer two = holding(5, 5, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31);
        HandScorer three = holding(5, 5, 5, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30);
        // From a discard, two alike give 8 (pong) and three alike give 8 | 16 = 24 (pong or kong).
        assertEquals(8, two.tileFlags(tile(5), 1));
        assertEquals(8 | 16, three.tileFlags(tile(5), 1));
        // On the seat's own draw only four alike count: three in hand, or a set of three melded.
        assertEquals(0, two.tileFlags(tile(5), 2));
        assertEquals(32, three.tileFlags(tile(5), 2));
        // Once the two 5s and a claimed 5 are melded as a set, drawing the fourth 5 gives 32.
        two.applyMeld(8, tile(5));
        assertEquals(32, two.tileFlags(tile(5), 2));
    }

    @Test
    public void winningHandsScoreTheirFans() {
        // All runs, on a discard.
        assertArrayEquals(new Object[] {"PW1", 1}, fans(1, 26, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 26));
        // One suit, the pair found after the runs; the own draw adds a fan.
        assertArrayEquals(new Object[] {"CYC7", "PW1", "CM1", 9}, fans(2, 5, 0, 1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 7, 8));
        // One suit with honours, and a set of East, the seat's and the round's wind.
        assertArrayEquals(new Object[] {"WYC3", "E1", "EP1", 5}, fans(1, 33, 0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 27, 33));
        // Sets only, with a dragon set.
        assertArrayEquals(new Object[] {"TTW3", "M1", 4}, fans(1, 13, 0, 0, 0, 9, 9, 9, 18, 18, 18, 31, 31, 31, 13));
    }

    @Test
    public void handsWithoutAFanOrAShapeDoNotWin() {
        // Complete, but runs and a set in three suits score nothing.
        assertNull(fans(1, 8, 0, 1, 2, 12, 13, 14, 15, 15, 15, 19, 20, 21, 8));
        assertNull(fans(1, 25, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 26));
        assertNull(fans(1, 28, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 27, 28));
    }

    @Test
    public void applyMeldMakesEachKind() {
        // Kinds 1, 2, 4, 8 and 16 (the tileFlags bits) give states 2 to 6. Each meld takes two or
        // three tiles, leaving only the 9.
        int[] kinds = {1, 2, 4, 8, 16};
        int[][] hands = {{1, 2, 9}, {2, 4, 9}, {4, 5, 9}, {3, 3, 9}, {3, 3, 3, 9}};
        int[] states = {2, 3, 4, 5, 6};
        for (int i = 0; i < kinds.length; i++) {
            HandScorer seat = holding(hands[i]);
            seat.applyMeld(kinds[i], tile(3));
            assertEquals(1, seat.meldCount());
            assertEquals(states[i], seat.getMelds()[0].state);
            assertEquals(3, seat.getMelds()[0].sortKey());
            assertEquals(1, seat.handCount());
            assertEquals(9, seat.getHandTiles()[0].sortKey());
        }
        // A fourth tile turns a melded set of three into four, in place.
        HandScorer seat = holding(3, 3, 9);
        // Kind 32 on the melded set: the meld becomes state 6, and no new meld or hand tile
        // appears.
        seat.applyMeld(8, tile(3));
        seat.applyMeld(32, tile(3));
        assertEquals(1, seat.meldCount());
        assertEquals(6, seat.getMelds()[0].state);
        assertEquals(1, seat.handCount());
    }

    @Test
    public void tileDeckHoldsFourOfEachTileAndDealsFromBothEnds() {
        TileDeck deck = new TileDeck();
        deck.fillTiles();
        // 34 kinds of tile, four of each, make 136 in all.
        int[] counts = new int[34];
        for (Tile tile : deck.tiles) {
            counts[tile.sortKey()]++;
        }
        int[] four = new int[34];
        Arrays.fill(four, 4);
        assertArrayEquals(four, counts);
        deck.shuffle();
        // drawNext takes from the front and drawLast from the back. After these two draws, 134
        // more empty the deck, and both then return null.
        assertEquals(deck.tiles[0], deck.drawNext());
        assertEquals(deck.tiles[135], deck.drawLast());
        for (int i = 0; i < 134; i++) {
            assertFalse(deck.isEmpty());
            deck.drawNext();
        }
        assertTrue(deck.isEmpty());
        assertNull(deck.drawNext());
        assertNull(deck.drawLast());
        // Any tile may end anywhere: over 20 shuffles of a filled deck, about one a shuffle stays put.
        int stayed = 0;
        for (int shuffle = 0; shuffle < 20; shuffle++) {
            deck.fillTiles();
            Tile[] before = deck.tiles.clone();
            deck.shuffle();
            for (int i = 0; i < 136; i++) {
                if (deck.tiles[i] == before[i]) {
                    stayed++;
                }
            }
        }
        // A uniform shuffle leaves on average 136 * (1/136) = 1 tile in place, so about 20 over 20
        // shuffles; the bound of 60 leaves room for chance.
        assertTrue(stayed < 60);
    }

    @Test
    public void applyRoundScoresPaysByKindAndStopsAtZero() {
        // 3 fans, and winner and claimer are both seat 2, meaning a self-draw: each other seat
        // pays 8 and the winner gains 24.
        MahjongCanvas.winHistory = new java.util.Vector(Arrays.asList("TTW3", 3));
        MahjongCanvas.scoreBoard = new int[] {1000, 1000, 1000, 1000};
        MahjongCanvas.winnerSeat = 2;
        MahjongCanvas.claimerSeat = 2;
        assertEquals(0, MahjongCanvas.applyRoundScores());
        assertArrayEquals(new int[] {992, 992, 1024, 992}, MahjongCanvas.scoreBoard);
        // Claimer 1 threw the winning tile and alone pays double, 16.
        MahjongCanvas.claimerSeat = 1;
        assertEquals(0, MahjongCanvas.applyRoundScores());
        assertArrayEquals(new int[] {992, 976, 1040, 992}, MahjongCanvas.scoreBoard);
        // Seat 0 can pay only its 5 and stops at 0, yet the winner still gains 24. The return of 1
        // reports that a seat reached 0.
        MahjongCanvas.scoreBoard = new int[] {5, 1000, 1000, 1000};
        MahjongCanvas.claimerSeat = 2;
        assertEquals(1, MahjongCanvas.applyRoundScores());
        assertArrayEquals(new int[] {0, 992, 1024, 992}, MahjongCanvas.scoreBoard);
        // The same on a discard: seat 1 pays 10 of its 16, and the winner still gains 16.
        MahjongCanvas.scoreBoard = new int[] {1000, 10, 1000, 1000};
        MahjongCanvas.claimerSeat = 1;
        assertEquals(1, MahjongCanvas.applyRoundScores());
        assertArrayEquals(new int[] {1000, 0, 1016, 1000}, MahjongCanvas.scoreBoard);
    }

    @Test
    public void advanceTurnKeepsTheWinningDealerAndOtherwisePassesTheDeal() {
        // The asserted seats fit the deal passing to the seat one lower, modulo 4, unless the
        // dealer wins: 2 stays, then goes to 1 and 0, where windSeat steps to 1, then to 3.
        MahjongCanvas.windSeat = 0;
        MahjongCanvas.dealerSeat = 2;
        MahjongCanvas.winnerSeat = 2;
        MahjongCanvas.advanceTurn();
        assertEquals(2, MahjongCanvas.dealerSeat);
        MahjongCanvas.winnerSeat = 3;
        MahjongCanvas.advanceTurn();
        MahjongCanvas.advanceTurn();
        assertEquals(0, MahjongCanvas.dealerSeat);
        assertEquals(1, MahjongCanvas.windSeat);
        MahjongCanvas.advanceTurn();
        assertEquals(3, MahjongCanvas.dealerSeat);
        assertEquals(1, MahjongCanvas.windSeat);
    }

    @Test
    public void discardForSeatThrowsFromTheSuitHeldFewest() {
        // Suit 1 is held fewest; the drawn tile of suit 0 is kept.
        hand(MahjongCanvas.seats[1], 0, 1, 2, 3, 9, 18, 19, 20, 21, 27, 28, 29, 30);
        // Suits held: suit 0 four tiles, suit 1 one (the 9), suit 2 four, suit 3 four. The 9 goes,
        // and the drawn 4 joins the hand, sorting to index 4 after 0 to 3.
        MahjongCanvas.discardForSeat(1, tile(4));
        assertEquals(9, MahjongCanvas.lastDiscard.sortKey());
        assertEquals(13, MahjongCanvas.seats[1].handCount());
        assertEquals(4, MahjongCanvas.seats[1].getHandTiles()[4].sortKey());
        // A drawn tile of that suit goes straight out; ties go to the higher suit.
        hand(MahjongCanvas.seats[1], 0, 1, 2, 3, 9, 10, 11, 12, 27, 28, 29, 30, 31);
        MahjongCanvas.discardForSeat(1, tile(22));
        assertEquals(22, MahjongCanvas.lastDiscard.sortKey());
        // Suits 0, 1 and 2 hold three tiles each. The tie goes to suit 2, whose 18 is thrown; with
        // no drawn tile, 12 tiles remain.
        hand(MahjongCanvas.seats[1], 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 28, 29, 33);
        MahjongCanvas.discardForSeat(1, null);
        assertEquals(18, MahjongCanvas.lastDiscard.sortKey());
        assertEquals(12, MahjongCanvas.seats[1].handCount());
    }

    /** Seat 1 has discarded the tile; the others hold the given hands. */
    static void discardBySeat1(int discard, int[] hand0, int[] hand2, int[] hand3) {
        hand(MahjongCanvas.seats[0], hand0);
        hand(MahjongCanvas.seats[2], hand2);
        hand(MahjongCanvas.seats[3], hand3);
        MahjongCanvas.discardCount = 0;
        MahjongCanvas.addDiscard(tile(discard));
        MahjongCanvas.activeSeat = 1;
        MahjongCanvas.nextState = 16;
        // resolveClaims leaves its choice in nextState, together with activeSeat, pendingMeldKind,
        // winnerSeat and claimerSeat, which the tests read.
        MahjongCanvas.resolveClaims();
    }

    @Test
    public void resolveClaimsPutsWinsFirstThenSetsThenTheNextSeatsChow() {
        int[] quiet = GameJobsTest.QUIET;
        int[] chow = GameJobsTest.CHOW;
        int[] two = {3, 3, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31};
        int[] three = {3, 3, 3, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30};
        int[] wins = {0, 1, 2, 9, 10, 11, 12, 13, 14, 15, 16, 17, 3};
        // Seat 2's chow against seat 3's pong: the pong wins, giving state 17 with seat 3 and kind
        // 8.
        discardBySeat1(3, quiet, chow, two);
        assertEquals(17, MahjongCanvas.nextState);
        assertEquals(3, MahjongCanvas.activeSeat);
        assertEquals(8, MahjongCanvas.pendingMeldKind);
        // Seat 3's 0-1-2, 9-17 and lone 3 win on the 3, beating seat 2's kong. State 12 names seat
        // 1, the discarder, as claimer, the seat that pays.
        discardBySeat1(3, quiet, three, wins);
        assertEquals(12, MahjongCanvas.nextState);
        assertEquals(3, MahjongCanvas.winnerSeat);
        assertEquals(1, MahjongCanvas.claimerSeat);
        // Only seat 2's chow is possible: kind 1, with the tile highest in 1-2-3.
        discardBySeat1(3, quiet, chow, quiet);
        assertEquals(17, MahjongCanvas.nextState);
        assertEquals(2, MahjongCanvas.activeSeat);
        assertEquals(1, MahjongCanvas.pendingMeldKind);
        // Seat 3 does not follow seat 1, so its chow is not offered: seat 2 draws and discards.
        discardBySeat1(3, quiet, quiet, chow);
        assertEquals(16, MahjongCanvas.nextState);
        assertEquals(2, MahjongCanvas.activeSeat);
        assertEquals(2, MahjongCanvas.discardCount);
        // Seat 0 is asked through the action menu.
        discardBySeat1(3, three, quiet, quiet);
        // State 7 is the action menu. Index 1, Pong, comes first, since seat 0 does not follow
        // seat 1 and so has no chow.
        assertEquals(7, MahjongCanvas.nextState);
        assertEquals(1, MahjongCanvas.actionIndex);
    }

    @Test
    public void splitFieldsKeepsEmptyFields() {
        // ':' separates fields. Two separators in a row give an empty field, and an empty string
        // gives one empty field.
        assertArrayEquals(new String[] {"a", "", "b"}, MahjongCanvas.splitFields("a::b"));
        assertArrayEquals(new String[] {""}, MahjongCanvas.splitFields(""));
        assertArrayEquals(new String[] {"2026", "12", "17"}, MahjongCanvas.splitFields("2026:12:17"));
    }

    @Test
    public void insertRankShiftsTheLowerRanksDown() {
        MahjongCanvas.rankScores = new int[] {500, 400, 300, 200, 100};
        MahjongCanvas.rankNames = new String[] {"a", "b", "c", "d", "e"};
        // Rank 1 takes 450; b to d move down one place and e drops off.
        MahjongCanvas.insertRank(450, "x", 1);
        assertArrayEquals(new int[] {500, 450, 400, 300, 200}, MahjongCanvas.rankScores);
        assertArrayEquals(new String[] {"a", "x", "b", "c", "d"}, MahjongCanvas.rankNames);
        // At the last rank, 250 simply replaces 100.
        MahjongCanvas.insertRank(250, "y", 4);
        assertArrayEquals(new int[] {500, 450, 400, 300, 250}, MahjongCanvas.rankScores);
    }

    @Test
    public void handleCheatDigitTakesOnlyCodeDigitsAndUnlockedCodes() {
        MahjongCanvas.codeA = "907";
        MahjongCanvas.codeB = "123";
        MahjongCanvas.codeAReady = 1;
        MahjongCanvas.codeBReady = 0;
        MahjongCanvas.typedDigits = "";
        MahjongCanvas.showingEffectA = false;
        MahjongCanvas.showingEffectB = false;
        // 4 to 6 and other keys are not code digits.
        for (int key : new int[] {'9', '4', '5', '6', '*', '0'}) {
            MahjongCanvas.handleCheatDigit(key);
        }
        // Only the 9 and the 0 were kept.
        assertEquals("90", MahjongCanvas.typedDigits);
        // 903 matches neither code, so no effect starts.
        MahjongCanvas.handleCheatDigit('3');
        assertFalse(MahjongCanvas.showingEffectA);
        // A fourth digit starts a new entry.
        for (int key : new int[] {'9', '0', '7'}) {
            MahjongCanvas.handleCheatDigit(key);
        }
        // 907 matches code A, which plays and locks again.
        assertTrue(MahjongCanvas.showingEffectA);
        assertEquals(0, MahjongCanvas.codeAReady);
        // Code B is still locked.
        for (int key : new int[] {'1', '2', '3'}) {
            MahjongCanvas.handleCheatDigit(key);
        }
        assertFalse(MahjongCanvas.showingEffectB);
    }
}
