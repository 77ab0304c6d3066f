/*
 * Runs a four-seat mahjong game on a 128x128 full-screen canvas as a state machine. paint() does
 * the work for currentState and then copies nextState into currentState, while keyPressed moves
 * the human seat 0 through discarding, the claim menu and chow choice. Computer seats 1-3 draw,
 * drop a tile of their thinnest suit, and claim discards in resolveClaims in the order win, kong,
 * pong, then chow for the next seat only. All game data lives in shared static fields. Rankings
 * and unlock codes are stored as one ':'-joined string in one record store, a paused round in
 * another, and both are read back through splitFields.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member except the constructor, paint, keyPressed, hideNotify and showNotify is static, so
 * the one canvas instance mainly supplies the display and key events for the shared static state.
 */
public class MahjongCanvas extends FullCanvas {
    /**
     * Set by loadProgress and loadRoundState from the free space in the store. When it is false
     * (more than 1200 bytes free), the store is deleted right after it is read.
     */
    static boolean needLowSpaceCleanup = false;
    /**
     * Guards loadImages so the image set is created only once, whether through loadImagesOnce or
     * by state 24.
     */
    static boolean imagesLoaded = false;
    /**
     * Ensures the intro screen opens the menu only once, whether that happens after the sixth
     * paint of state 2 or on the first key press.
     */
    static boolean introStarted = false;
    /**
     * Shared sound player. The numbers passed to playSound are used as they are throughout the
     * class.
     */
    static SoundEffects sounds = new SoundEffects();
    /**
     * Indexed by windSeat or dealerSeat, so those must stay in 0-3.
     */
    static final int[] seatTextIds = {29, 34, 41, 31};
    /**
     * The same text ids that drawWindLabel uses literally for windSeat 0-3, in the same order.
     */
    static final int[] seatNameIds = {28, 33, 40, 30};
    /**
     * Indexed by seat 0-3. Gives the label under a seat's portrait in drawSeatChoice and
     * drawSeatScores.
     */
    static final int[] menuTextIds = {32, 25, 26, 27};
    /**
     * Indexed by actionIndex 0-4, in the same order as the icon strip: 0 chow, 1 pong, 2 kong
     * from a discard or on the own draw, 3 win, 4 pass.
     */
    private static final int[] actionNameIds = {19, 21, 20, 22, 18};
    /**
     * Help text for each actionIndex, wrapped into the lower part of the box that drawActionMenu
     * draws.
     */
    private static final int[] actionHelpIds = {2, 4, 3, 5, 1};
    /**
     * Chow shape slot picked in state 8. It runs from 0 to chowCount - 1 and wraps at both ends.
     */
    public static int menuSelect = 0;
    /**
     * Seat 0's discard cursor in states 6 and 10. Hand tiles sit at positions 13 - handCount up to
     * 12, and position 13 is the slot at x 119. For example, a 13-tile hand gives positions 0 to
     * 13.
     */
    public static int cursorPos = 0;
    /**
     * Current choice on the action strip in state 7, kept in 0-4 by the wrapping left/right keys.
     * computeMenuChoice preselects it.
     */
    public static int actionIndex = 0;
    public static int pendingAction = 0;
    public static int paddingUnit = 8;
    public static int cursorLimit = 13;
    public static int cursorStart = 8;
    static int[] seatState = new int[4];
    static int[] seatMarks = new int[4];
    static boolean running = true;
    static MIDlet midlet;
    /**
     * Created in the constructor. It backs randomBelow, which supplies computer characters, unlock
     * code digits and the shake in drawBonusScreen.
     */
    static Random random;
    /**
     * Set true each time seat 0 completes a meld. State 10 shows the claim banner and plays the
     * sound only on the first paint after that, then clears the flag.
     */
    static boolean audioPending = true;
    /**
     * canvasH and canvasW are fixed at 128 and serve only to reset the clip to the whole screen
     * after clipped drawing.
     */
    static int canvasH = 128;
    static int canvasW = 128;
    /**
     * The state that paint() switches on. keyPressed also switches on it, so handlers that must
     * take effect before the next paint set both this field and nextState.
     */
    static int currentState = 21;
    /**
     * Copied into currentState at the end of every paint. Setting only this field therefore takes
     * effect on the following frame.
     */
    static int nextState = 21;
    /**
     * canResume and savedNextState are filled before the midlet's menu is shown: at the intro, and
     * in hideNotify during play.
     */
    static boolean canResume = false;
    /**
     * Written together with lastState whenever the right soft key pauses play.
     */
    static int savedState = 0;
    /**
     * Cleared after a saved round is restored in state 24. restoreState then returns to lastState
     * once and sets the flag back to true.
     */
    static boolean roundNotStarted = true;
    /**
     * Counts intro paints. The menu opens once the count passes 6.
     */
    static int introFrames = 0;
    static int frameCount = 0;
    static boolean drawWinPanel = true;
    static int stateFlag = 1;
    /**
     * painter runs on gameThread, which the constructor starts before the wall and seats are
     * built.
     */
    static RepaintLoop painter;
    static Thread gameThread;
    /**
     * The tile wall. fillTiles and shuffle rebuild it each hand, drawNext draws in play, and
     * drawLast gives the replacement tile after a kong. nextIndex and endIndex bound the undrawn
     * part.
     */
    static TileDeck wall;
    /**
     * Seat 0 is the human player. Seats 1-3 are driven by evaluateDrawForSeat and resolveClaims.
     */
    static HandScorer[] seats = new HandScorer[4];
    /**
     * Character chosen for seat 0, in 0-7. dealTiles gives it to seats[0], and drawDealScreen
     * centres its ring on it.
     */
    static int startSeat = 0;
    /**
     * Discard pile with room for 144 tiles. discardCount is the next free slot, and the top tile
     * at discardCount - 1 is the one the other seats may claim.
     */
    static Tile[] discards = new Tile[144];
    static int discardCount;
    /**
     * Newest tile added by addDiscard. popDiscard clears it when a seat claims that tile.
     */
    static Tile lastDiscard;
    /**
     * Seat 0's freshly drawn tile, kept outside the hand and drawn at x 119 until it is discarded
     * or swapped in. It is null when seat 0 has no drawn tile.
     */
    static Tile pendingTile;
    /**
     * Bit flags from tileFlags: 1, 2 and 4 are the three chow shapes, 8 pong, 16 kong from a
     * discard, 32 kong on the own draw, and 64 marks a winning hand.
     */
    static int[] seatResults = new int[4];
    /**
     * Icon index that drawSeatChoice shows for the seat: 0 chow, 1 pong, 2 kong.
     */
    static int[] seatAction = new int[4];
    /**
     * Number of chow shapes open to seat 0. A value above 1 sends the action key to the chow
     * choice in state 8, which draws two or three options.
     */
    static int chowCount = 0;
    /**
     * Counts hands. advanceTurn increments it, dealTiles resets it, and it is saved with the
     * round.
     */
    static int turnCounter = 0;
    /**
     * Round wind 0-3, used to index seatTextIds. advanceTurn steps it each time the deal returns
     * to seat 0.
     */
    static int windSeat = 0;
    /**
     * Seat holding the deal. prepareTurn counts every seat's position from it and lets it act
     * first.
     */
    static int dealerSeat = 0;
    /**
     * Seat whose turn it is. While claims are resolved it is the seat that just discarded, which
     * resolveClaims uses as the discarder.
     */
    static int activeSeat = 0;
    /**
     * winnerSeat and claimerSeat are equal for a win on the winner's own draw. Otherwise
     * claimerSeat is the discarding seat, which alone pays in applyRoundScores.
     */
    static int winnerSeat = 0;
    static int claimerSeat = 0;
    /**
     * Set from getScoringFans when a win is declared. drawWinScreen and applyRoundScores read it.
     */
    static Vector winHistory = null;
    /**
     * Frame counter for the banners in states 12 and 17. Both move on once it passes 2, that is on
     * the third paint.
     */
    static int animTimer = 0;
    /**
     * Meld kind passed to applyMeld when state 17 finishes: 1, 2 and 4 are chows, 8 pong, 16 kong.
     */
    static int pendingMeldKind = 0;
    /**
     * Scratch per-suit counts for discardForSeat. The four slots mean suits run 0-3.
     */
    static int[] tileCounts = new int[4];
    /**
     * Each seat starts at 1000. applyRoundScores clamps losses at 0, and seat 0's entry is the one
     * compared against the rankings.
     */
    static int[] scoreBoard = {1000, 1000, 1000, 1000};
    static int savedNextState = 0;
    /**
     * Reset whenever the state 7 menu opens or the selection moves. The help box appears only once
     * it reaches 6.
     */
    static int animCounter = 0;
    static int cursorTile = 0;
    static int selectMode = 0;
    /**
     * 1 when a round was saved. It is read from the progress record and cleared once state 24
     * restores the round.
     */
    static int hasSavedGame = 0;
    /**
     * Holds applyRoundScores' result, 1 when some seat fell to zero. It is 0 after an exhausted
     * round.
     */
    static int scoreDelta = 0;
    /**
     * State to return to: the one active when the right soft key paused play, or the one read from
     * a saved round. State 24 uses it to place the cursor.
     */
    static int lastState = 0;
    /**
     * First two characters of TextTable.languageCode. The value "zh" switches drawMessageBox to
     * fixed-count line breaks.
     */
    static String language = "";
    static Image sparkleImage;
    static Image cheatIcon;
    static Image sectionTitle;
    static Image ballImage;
    static Image digitImage;
    static Image tileSheet;
    static Image selfMarker;
    static Image actionIconA;
    static Image actionIconB;
    static Image characterSheet;
    static Image explosionImage;
    static Image wallBackgroundImage;
    static Image closedNorthTile;
    static Image coinImage;
    static Image winTitleImage;
    static Image borderImage;
    static Image pointerImage;
    static Image pointerImage2;
    static Image frontPageImage;
    static Image roundBoxImage;
    /**
     * Five ranking dates in the form YYYY:MM:DD, filled with dashes by the constructor. Their
     * inner colons make each one three fields in the saved string.
     */
    static String[] rankNames = new String[5];
    /**
     * Ranking scores, kept in descending order by insertRank and compared against scoreBoard[0].
     */
    static int[] rankScores = {0, 0, 0, 0, 0};
    /**
     * Record store names: progressStore holds a paused round, and rankStore holds rankings,
     * streaks and unlock codes.
     */
    static String progressStore = "4otherRms03c";
    static String rankStore = "rankRms03c";
    /**
     * Result of the previous round: -1 for none yet, 0 exhausted, 1 won by seat 0, 2 won by
     * another seat. The streak rules compare against it.
     */
    static int lastOutcome = -1;
    /**
     * codeAReady and codeBReady are 1 while the matching code may be typed. A correct entry clears
     * the flag and starts the effect.
     */
    static int codeAReady = 0;
    static int codeBReady = 0;
    /**
     * Consecutive wins by seat 0. Reaching 3 creates and unlocks codeA.
     */
    static int winStreak = 0;
    /**
     * Consecutive exhausted rounds. Reaching 2 creates and unlocks codeB.
     */
    static int exhaustedStreak = 0;
    /**
     * Frame counter for both overlay effects. paint ends an effect once it passes 10.
     */
    static int effectFrame = 0;
    /**
     * codeA and codeB are three-character digit codes. Defaults stand until generateCheatCode or
     * loadProgress replaces them.
     */
    static String codeA = "111";
    static String codeB = "111";
    /**
     * Digits typed so far, at most three. The fourth digit key starts over, and the flash timer
     * clears it.
     */
    static String typedDigits = "";
    static boolean showingEffectA = false;
    static boolean showingEffectB = false;
    /**
     * digitFlash starts on the first typed digit. After 16 paints it clears typedDigits, so all
     * three digits must be entered within that window.
     */
    static boolean digitFlash = false;
    static int digitFlashTimer = 0;

    public MahjongCanvas(MIDlet owner) {
        midlet = owner;
        random = new Random();
        // Starts the repaint loop on its own thread as soon as the canvas exists.
        painter = new RepaintLoop(this);
        gameThread = new Thread(painter);
        gameThread.start();
        // Nokia DeviceControl call that sets light 0 to level 100.
        DeviceControl.setLights(0, 100);
        wall = new TileDeck();
        // Fills the wall once here. prepareTurn fills and shuffles it again before every deal.
        wall.fillTiles();

        for (int seat = 0; seat < 4; ++seat) {
            seats[seat] = new HandScorer();
        }

        // Placeholder ranking names, kept if loadProgress finds no record.
        for (int rank = 0; rank < 5; ++rank) {
            rankNames[rank] = "----:--:--";
        }

        // loadProgress sets hasSavedGame. When it is 1, a fresh deal gives every seat a hand now,
        // which loadRoundState later overwrites in place in state 24.
        loadProgress();
        if (hasSavedGame == 1) {
            dealTiles();
        }

        // The intro in state 2 draws these two images before loadImages runs. The empty catch
        // leaves them null if loading fails.
        try {
            frontPageImage = Image.createImage("/frontpage.png");
            borderImage = Image.createImage("/border02.png");
        } catch (Exception e) {
        }

        sounds.playSound(0);
        introFrames = 0;
        // substring(0, 2) requires the language code to have at least two characters.
        language = TextTable.languageCode.substring(0, 2);
        // Starts on the intro screen, state 2, for both the current and the next frame.
        currentState = 2;
        nextState = 2;
    }

    /**
     * Forwards only codes 1, 2, 8 and 9 to the sound player and ignores all others.
     */
    static void playMusic(int code) {
        switch (code) {
            case 1:
                sounds.playSound(1);
                break;
            case 2:
                sounds.playSound(2);
                break;
            case 8:
                sounds.playSound(8);
                break;
            case 9:
                sounds.playSound(9);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the floating help box for the current strip choice, with its icon, name and wrapped
     * help text. Out-of-range indices draw nothing.
     */
    static void drawActionMenu(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (actionIndex >= 0 && actionIndex <= 4) {
            graphics.setColor(0, 10, 87);
            graphics.fillRect(5, 31, 117, 61);
            graphics.setColor(126, 255, 196);
            graphics.drawRect(4, 30, 119, 63);
            graphics.drawRect(5, 31, 117, 61);
            graphics.setColor(255, 255, 255);
            // The pass choice has a 28-pixel icon slice and no explosion backdrop, so its label
            // starts at x 38. The other choices use a 14-pixel slice at 14 * actionIndex over the
            // explosion image.
            if (actionIndex == 4) {
                drawImageClipped(graphics, actionIconB, 13, 36, 28, 12, 14 * actionIndex, 0);
                graphics.drawString(TextTable.text(actionNameIds[actionIndex]), 38, 36, 20);
            } else {
                graphics.drawImage(explosionImage, 9, 34, 20);
                drawImageClipped(graphics, actionIconB, 13, 36, 14, 12, 14 * actionIndex, 0);
                graphics.drawString(TextTable.text(actionNameIds[actionIndex]), 36, 36, 20);
            }

            drawMessageBox(graphics, TextTable.text(actionHelpIds[actionIndex]), 9, 52, 109);
        }
    }

    /**
     * Repeated doubling. An exponent of 0 or less gives 1, and an exponent above 30 overflows int.
     */
    public static int powerOfTwo(int exponent) {
        int result = 1;

        for (int i = 0; i < exponent; ++i) {
            result *= 2;
        }

        return result;
    }

    /** Moves the round's points between the seats; returns 1 if any seat dropped to zero. */
    public static int applyRoundScores() {
        int bankrupt = 0;
        // The last element of winHistory is the Integer fan total. For example, fan 3 gives 8
        // points.
        int points = powerOfTwo(((Integer) winHistory.lastElement()).intValue());
        // Win on the winner's own draw: each of the other three seats pays points and the winner
        // gains three times that. For example, fan 4 gives 16 points, so the winner gets +48 and
        // each other seat -16.
        if (winnerSeat == claimerSeat) {
            scoreBoard[winnerSeat] += 3 * points;
            scoreBoard[(winnerSeat + 1) % 4] -= points;
            // A seat at or below zero is clamped to 0 and flagged. The winner still receives the
            // full amount.
            if (scoreBoard[(winnerSeat + 1) % 4] <= 0) {
                bankrupt = 1;
                scoreBoard[(winnerSeat + 1) % 4] = 0;
            }

            scoreBoard[(winnerSeat + 2) % 4] -= points;
            if (scoreBoard[(winnerSeat + 2) % 4] <= 0) {
                bankrupt = 1;
                scoreBoard[(winnerSeat + 2) % 4] = 0;
            }

            scoreBoard[(winnerSeat + 3) % 4] -= points;
            if (scoreBoard[(winnerSeat + 3) % 4] <= 0) {
                bankrupt = 1;
                scoreBoard[(winnerSeat + 3) % 4] = 0;
            }
        } else {
            // Win on a discard: only the discarder pays, at double rate. For example, fan 2 gives
            // 4 points, so the winner gets +8 and claimerSeat -8.
            scoreBoard[winnerSeat] += 2 * points;
            scoreBoard[claimerSeat] -= 2 * points;
            if (scoreBoard[claimerSeat] <= 0) {
                bankrupt = 1;
                scoreBoard[claimerSeat] = 0;
            }
        }

        return bankrupt;
    }

    /**
     * Starts a new game: assigns characters, resets all scores to 1000 and the wind and dealer to
     * seat 0, then deals the first hand through prepareTurn.
     */
    static void dealTiles() {
        seats[0].character = startSeat;
        scoreBoard[0] = 1000;

        for (int seat = 1; seat < 4; ++seat) {
            // Draws a random character 0-7 and retries until it differs from every lower seat.
            // With eight characters and at most three taken, a free one always exists.
            while (true) {
                boolean unique = true;
                seats[seat].character = randomBelow(8);

                for (int other = 0; other < seat; ++other) {
                    if (seats[seat].character == seats[other].character) {
                        unique = false;
                        break;
                    }
                }

                if (unique) {
                    scoreBoard[seat] = 1000;
                    break;
                }
            }
        }

        turnCounter = 0;
        windSeat = 0;
        dealerSeat = 0;
        prepareTurn();
    }

    /**
     * Sets GameCanvas.screen to 20 and plays sound 2 before the midlet swaps commands and shows
     * the board.
     */
    static void showHandStart() {
        ((MJ) midlet).removeBoardCommands();
        ((MJ) midlet).addContinueCommands();
        GameCanvas.screen = 20;
        sounds.playSound(2);
        ((MJ) midlet).showBoard();
    }

    /**
     * The dealer keeps the deal after winning. Otherwise the deal moves to dealerSeat - 1,
     * wrapping -1 to 3, and windSeat advances each time the deal reaches seat 0. For example, 1
     * goes to 0 and advances the wind, and 0 goes to 3.
     */
    static void advanceTurn() {
        ++turnCounter;
        // Only a deal that changes hands moves the dealer. Reaching seat 0 by decrement is what
        // advances the wind.
        if (dealerSeat != winnerSeat) {
            --dealerSeat;
            if (dealerSeat == 0) {
                windSeat = (windSeat + 1) % 4;
            }
        }

        // Wraps the decrement from seat 0 to seat 3.
        if (dealerSeat < 0) {
            dealerSeat = 3;
        }
    }

    /**
     * Refills and shuffles the wall, then deals every seat with its position counted from the
     * dealer. The +4 keeps the value non-negative: with dealerSeat 1, seat 0 gets (0 - 1 + 4) % 4
     * = 3. Per-hand flags are cleared and the dealer acts first.
     */
    static void prepareTurn() {
        wall.fillTiles();
        wall.shuffle();

        for (int seat = 0; seat < 4; ++seat) {
            seats[seat].deal(wall, windSeat, (seat - dealerSeat + 4) % 4);
            seatResults[seat] = 0;
            seatAction[seat] = 0;
        }

        // Clears seat 0's drawn tile and the discard pile so the new hand starts empty.
        pendingTile = null;
        activeSeat = dealerSeat;
        discardCount = 0;
    }

    /**
     * A null tile is ignored. Otherwise the tile goes on top of the pile and becomes lastDiscard.
     */
    static void addDiscard(Tile tile) {
        if (tile != null) {
            discards[discardCount++] = tile;
            lastDiscard = tile;
        }
    }

    /**
     * Takes back the top discard for a claim. The caller must ensure the pile is not empty.
     */
    static Tile popDiscard() {
        lastDiscard = null;
        --discardCount;
        return discards[discardCount];
    }

    /**
     * Seat 0 takes turns through the menus and key handling. Seats 1-3 play automatically.
     */
    static void startSeatTurn() {
        if (activeSeat == 0) {
            evaluateDrawForPlayer();
        } else {
            evaluateDrawForSeat();
        }
    }

    /**
     * Turn of seat 0. An empty wall ends the round as exhausted (state 11). Position 2 asks
     * tileFlags about the seat's own draw. With a win or a kong offered, the action menu (state 7)
     * opens; otherwise the player picks a discard (state 6).
     */
    static void evaluateDrawForPlayer() {
        if (wall.isEmpty()) {
            nextState = 11;
            return;
        }
        pendingTile = wall.drawNext();
        seatResults[0] = seats[0].tileFlags(pendingTile, 2);
        // canKongOnDraw reads seatResults[0] directly, which here is the flag set just computed.
        if (!canWin(seatResults[0]) && !canKongOnDraw(seatResults[0])) {
            nextState = 6;
        } else {
            nextState = 7;
            // Preselects the best action before state 7 first paints.
            computeMenuChoice();
        }
    }

    /**
     * Computer turn: draw, win if the flags allow it, otherwise discard and let the others react
     * in state 16. An empty wall ends the round as exhausted.
     */
    static void evaluateDrawForSeat() {
        if (wall.isEmpty()) {
            nextState = 11;
            return;
        }
        Tile drawn = wall.drawNext();
        seatResults[activeSeat] = seats[activeSeat].tileFlags(drawn, 2);
        if (canWin(seatResults[activeSeat])) {
            winnerSeat = activeSeat;
            claimerSeat = activeSeat;
            winHistory = seats[winnerSeat].getScoringFans();
            animTimer = 0;
            nextState = 12;
            // Both fields are set so that a caller still inside the state switch, or keyPressed,
            // sees state 12 at once.
            currentState = 12;
            sounds.playSound(5);
            return;
        }
        discardForSeat(activeSeat, drawn);
        nextState = 16;
    }

    /** Discards a tile of the suit the seat holds fewest of, keeping the drawn tile if it is of another suit. */
    static void discardForSeat(int seat, Tile drawn) {
        // The counts include the drawn tile, so it competes like a hand tile.
        for (int suit = 0; suit < 4; ++suit) {
            tileCounts[suit] = 0;
        }

        for (int i = 0; i < seats[seat].handCount(); ++i) {
            tileCounts[seats[seat].hand.items[i].suit]++;
        }

        if (drawn != null) {
            tileCounts[drawn.suit]++;
        }

        int fewest = Integer.MAX_VALUE;
        int fewestSuit = 0;

        // Using <= makes the highest-numbered suit win ties. For example, counts {4, 3, 3, 4} pick
        // suit 2.
        for (int suit = 0; suit < 4; ++suit) {
            if (tileCounts[suit] <= fewest) {
                fewest = tileCounts[suit];
                fewestSuit = suit;
            }
        }

        // If the drawn tile is of the chosen suit it is thrown straight away. Otherwise a hand
        // tile of that suit goes out, and the drawn tile joins the hand, which is re-sorted.
        if (drawn != null) {
            if (drawn.suit == fewestSuit) {
                addDiscard(drawn);
            } else {
                addDiscard(seats[seat].removeTileOfSuit(fewestSuit));
                seats[seat].addTile(drawn);
                seats[seat].sortHand();
            }
        } else {
            addDiscard(seats[seat].removeTileOfSuit(fewestSuit));
        }
    }

    /**
     * Decides who, if anyone, takes the top discard. The order is win by any seat, then kong or
     * pong by seats 0-3 in order, then chow by the next seat only. If nobody claims, play moves to
     * the seat after the discarder.
     */
    static void resolveClaims() {
        for (int seat = 0; seat < 4; ++seat) {
            if (activeSeat != seat) {
                int position;
                // Position 0 is the seat right after the discarder (a difference of 1 or -3, for
                // example discarder 3 and seat 0). Every other seat is position 1, and position 2
                // is reserved for a seat's own draw.
                if (seat - activeSeat != 1 && seat - activeSeat != -3) {
                    position = 1;
                } else {
                    position = 0;
                }

                seatResults[seat] = seats[seat].tileFlags(discards[discardCount - 1], position);
            }
        }

        // The first seat from 0 upward that can win takes the tile. Seat 0 is therefore checked
        // first.
        int winner = 0;
        for (; winner < 4; ++winner) {
            if (activeSeat != winner && canWin(seatResults[winner])) {
                break;
            }
        }

        if (winner < 4) {
            // Seat 0 decides through the action menu instead of winning automatically.
            if (winner == 0) {
                nextState = 7;
                currentState = 7;
                computeMenuChoice();
                return;
            }

            // A computer seat wins at once, and the discarder becomes the paying seat.
            winnerSeat = winner;
            claimerSeat = activeSeat;
            winHistory = seats[winnerSeat].getScoringFans();
            animTimer = 0;
            nextState = 12;
            currentState = 12;
            sounds.playSound(5);
            return;
        }

        // For each seat, kong is tested before pong, and the first seat found claims. Seat 0 again
        // gets the menu.
        for (int seat = 0; seat < 4; ++seat) {
            if (activeSeat != seat) {
                if (canKong(seatResults[seat])) {
                    if (seat == 0) {
                        nextState = 7;
                        currentState = 7;
                        computeMenuChoice();
                        return;
                    }

                    // Shows the kong banner for three frames in state 17, which then applies
                    // pendingMeldKind to the popped discard.
                    seatAction[seat] = 2;
                    activeSeat = seat;
                    animTimer = 0;
                    pendingMeldKind = 16;
                    nextState = 17;
                    currentState = 17;
                    return;
                }

                if (canPong(seatResults[seat])) {
                    if (seat == 0) {
                        nextState = 7;
                        computeMenuChoice();
                        return;
                    }

                    seatAction[seat] = 1;
                    activeSeat = seat;
                    animTimer = 0;
                    pendingMeldKind = 8;
                    nextState = 17;
                    currentState = 17;
                    return;
                }
            }
        }

        // Only the seat after the discarder may chow.
        int next = (activeSeat + 1) % 4;
        if (next == 0) {
            // The else-if chain counts at most one shape here. The state 7 handler recounts every
            // shape once the chow is chosen.
            chowCount = 0;
            if ((seatResults[next] & 1) == 1) {
                ++chowCount;
            } else if ((seatResults[next] & 2) == 2) {
                ++chowCount;
            } else if ((seatResults[next] & 4) == 4) {
                ++chowCount;
            }

            if (chowCount > 0) {
                nextState = 7;
                computeMenuChoice();
                return;
            }
        } else {
            // A computer seat takes the first shape available in the order 1, 2, 4.
            if ((seatResults[next] & 1) == 1) {
                seatAction[next] = 0;
                activeSeat = next;
                animTimer = 0;
                pendingMeldKind = 1;
                nextState = 17;
                currentState = 17;
                return;
            }

            if ((seatResults[next] & 2) == 2) {
                seatAction[next] = 0;
                activeSeat = next;
                animTimer = 0;
                pendingMeldKind = 2;
                nextState = 17;
                currentState = 17;
                return;
            }

            if ((seatResults[next] & 4) == 4) {
                seatAction[next] = 0;
                activeSeat = next;
                animTimer = 0;
                pendingMeldKind = 4;
                nextState = 17;
                currentState = 17;
                return;
            }
        }

        // Nobody claims, so the next seat draws.
        activeSeat = (activeSeat + 1) % 4;
        startSeatTurn();
    }

    /**
     * Clears the whole screen, then draws the bottom bar at y 113 with the wind label and the
     * unlit action strip.
     */
    public static void drawStatusBar(Graphics graphics) {
        graphics.setColor(0, 14, 120);
        graphics.fillRect(0, 0, canvasW, canvasH);
        graphics.setColor(44, 59, 170);
        graphics.fillRect(0, 113, canvasW, 15);
        graphics.setColor(102, 126, 255);
        graphics.fillRect(17, 113, 77, 15);
        graphics.drawImage(ballImage, 1, 113, 20);
        graphics.setColor(0, 0, 0);
        // The wind label is drawn twice, black one pixel lower and then red on top, to give a
        // shadow.
        graphics.drawString(TextTable.text(seatTextIds[windSeat]), 9, 115, 17);
        graphics.setColor(255, 0, 0);
        graphics.drawString(TextTable.text(seatTextIds[windSeat]), 9, 114, 17);
        graphics.drawImage(actionIconA, 18, 114, 20);
    }

    /**
     * Box with seat 0's portrait from the sheet's first row, frame 31 * character wide, beside the
     * dealer's wind label.
     */
    static void drawSeatPanel(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0, 10, 87);
        graphics.fillRect(0, 64, 70, 31);
        graphics.setColor(126, 255, 196);
        graphics.drawRect(0, 64, 70, 31);
        graphics.drawRect(1, 65, 68, 29);
        graphics.setColor(255, 255, 255);
        graphics.drawString(TextTable.text(32), 46, 81, 17);
        graphics.drawString(TextTable.text(seatTextIds[dealerSeat]), 46, 68, 17);
        drawImageClipped(graphics, characterSheet, 0, 46, 31, 47, seats[0].character * 31, 0);
    }

    /**
     * Draws a coin icon and a four-digit number. Each digit clips a 6x7 window and shifts the
     * digit strip left by digit * 6, so "0250" shows digits 0, 2, 5, 0.
     */
    public static void drawNumber(Graphics graphics, int left, int top, int value) {
        String digits;
        // Left-pads with zeros to four characters. For example, 250 becomes "0250".
        for (digits = "" + value; digits.length() < 4; digits = "0" + digits) {
        }

        graphics.drawImage(coinImage, left - 10, top + 1, 20);

        for (int i = 0; i < 4; ++i) {
            graphics.setClip(left + i * 6, top, 6, 7);
            graphics.drawImage(digitImage, left + i * 6 - Integer.parseInt("" + digits.charAt(i)) * 6, top, 20);
        }

        graphics.setClip(0, 0, canvasW, canvasH);
    }

    static void drawWindLabel(Graphics graphics) {
        graphics.drawImage(roundBoxImage, canvasW / 2, 29, 17);
        graphics.setColor(254, 214, 28);
        switch (windSeat) {
            case 0:
                graphics.drawString(TextTable.text(28), 64, 36, 17);
                break;
            case 1:
                graphics.drawString(TextTable.text(33), 64, 36, 17);
                break;
            case 2:
                graphics.drawString(TextTable.text(40), 64, 36, 17);
                break;
            case 3:
                graphics.drawString(TextTable.text(30), 64, 36, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Green table with a bevelled edge, holding discards in rows of twelve 9-pixel tiles, 14
     * pixels apart.
     */
    public static void drawDiscardArea(Graphics graphics) {
        graphics.setColor(90, 203, 1);
        graphics.fillRect(10, 51, 108, 37);
        graphics.setColor(255, 138, 120);
        graphics.drawLine(10, 49, 117, 49);
        graphics.drawLine(10, 50, 117, 50);
        graphics.setColor(255, 86, 59);
        graphics.drawLine(8, 50, 8, 88);
        graphics.drawLine(9, 50, 9, 88);
        graphics.setColor(143, 18, 0);
        graphics.drawLine(10, 88, 117, 88);
        graphics.drawLine(10, 89, 117, 89);
        graphics.setColor(80, 11, 0);
        graphics.drawLine(118, 50, 118, 88);
        graphics.drawLine(119, 50, 119, 88);
        int rows = discardCount / 12;
        // Row offsets are shifted up by rows - 1. For example, 30 discards give rows 2, and tiles
        // 12-29 are drawn at y 51 and 65.
        if (rows > 1) {
            // only the last two rows of twelve fit
            for (int i = rows * 12 - 12; i < discardCount; ++i) {
                drawTile(graphics, discards[i], 10 + i % 12 * 9, 51 + i / 12 * 14 - 14 * rows + 14, 0);
            }
            return;
        }

        for (int i = 0; i < discardCount; ++i) {
            drawTile(graphics, discards[i], 10 + i % 12 * 9, 51 + i / 12 * 14, 0);
        }
    }

    /**
     * Lays discards out in 12-pixel rows. Once a discard exists, the seat panel blinks, shown for
     * frames 0-3 of every 12.
     */
    public static void drawPlayScreen(Graphics graphics, int frame) {
        if (discardCount > 0) {
            for (int i = 0; i < discardCount; ++i) {
                drawTile(graphics, discards[i], 10 + i % 12 * 9, 7 + i / 12 * 12, 0);
            }

            drawBorder(graphics, 3);
            if (frame % 12 >= 0 && frame % 12 <= 3) {
                drawSeatPanel(graphics);
            }
            return;
        }

        drawWindLabel(graphics);
        drawBorder(graphics, 3);
        drawSeatPanel(graphics);
    }

    /**
     * Rows for seats 1, 2 and 3 sit at y 0, 16 and 32 and grow leftward from x 111, each meld
     * taking 27 pixels. Seat 0's row is at y 96 from the left.
     */
    public static void drawHands(Graphics graphics) {
        // Outside states 12 and 13, or for a seat that is not the winner, styles 7, 9 and 10 draw
        // closed tile backs. Only the winner's hand is shown face up.
        if (currentState != 12 && currentState != 13 || winnerSeat != 1) {
            for (int i = seats[1].handCount() - 1; i >= 0; --i) {
                drawTile(graphics, seats[1].getHandTiles()[i], 111 - (seats[1].meldCount() * 27 + 2 + i * 9), 0, 7);
            }
        } else {
            for (int i = seats[1].handCount() - 1; i >= 0; --i) {
                drawTile(graphics, seats[1].getHandTiles()[i], 108 - (seats[1].meldCount() * 27 + 2 + i * 9), 0, 0);
            }
        }

        for (int i = seats[1].meldCount() - 1; i >= 0; --i) {
            drawTile(graphics, seats[1].getMelds()[i], 100 - i * 27, 0, 0);
        }

        for (int i = 0; i < seats[2].meldCount(); ++i) {
            drawTile(graphics, seats[2].getMelds()[i], 100 - i * 27, 16, 0);
        }

        if (currentState != 12 && currentState != 13 || winnerSeat != 2) {
            for (int i = 0; i < seats[2].handCount(); ++i) {
                drawTile(graphics, seats[2].getHandTiles()[i], 111 - (seats[2].meldCount() * 27 + 2 + i * 9), 16, 9);
            }
        } else {
            for (int i = 0; i < seats[2].handCount(); ++i) {
                drawTile(graphics, seats[2].getHandTiles()[i], 128 - (seats[2].meldCount() * 27 + 2 + i * 9), 16, 0);
            }
        }

        for (int i = 0; i < seats[3].meldCount(); ++i) {
            drawTile(graphics, seats[3].getMelds()[i], 100 - i * 27, 32, 0);
        }

        if (currentState != 12 && currentState != 13 || winnerSeat != 3) {
            for (int i = 0; i < seats[3].handCount(); ++i) {
                drawTile(graphics, seats[3].getHandTiles()[i], 111 - (seats[3].meldCount() * 27 + 2 + i * 9), 32, 10);
            }
        } else {
            for (int i = 0; i < seats[3].handCount(); ++i) {
                drawTile(graphics, seats[3].getHandTiles()[i], 128 - (seats[3].meldCount() * 27 + 2 + i * 9), 32, 0);
            }
        }

        // Seat 0's melds come first, and the hand starts after them. For example, two melds put
        // the first hand tile at x 55.
        for (int i = 0; i < seats[0].meldCount(); ++i) {
            drawTile(graphics, seats[0].getMelds()[i], i * 27, 96, 0);
        }

        if (currentState != 12 && currentState != 13 || winnerSeat != 0) {
            for (int i = 0; i < seats[0].handCount(); ++i) {
                drawTile(graphics, seats[0].getHandTiles()[i], seats[0].meldCount() * 27 + 1 + i * 9, 96, 1);
            }

            if (selectMode == 1) {
                graphics.setClip(0, 0, canvasW, canvasH);
                graphics.drawRect(seats[0].meldCount() * 27 + 2 + 50 + cursorTile * 9 - 1, 94, 12, 21);
            }
        } else {
            for (int i = 0; i < seats[0].handCount(); ++i) {
                drawTile(graphics, seats[0].getHandTiles()[i], seats[0].meldCount() * 27 + 1 + i * 9, 96, 0);
            }
        }

        drawDiscardArea(graphics);
        // Seat 0's drawn tile sits apart at x 119, where cursor position 13 points.
        if (pendingTile != null) {
            drawTile(graphics, pendingTile, 119, 96, 1);
        }
    }

    /**
     * Bits 1, 2 and 4 are the three chow shapes, so any one of them allows a chow.
     */
    public static boolean canChow(int flags) {
        return (flags & 1) == 1 || (flags & 2) == 2 || (flags & 4) == 4;
    }

    public static boolean canPong(int flags) {
        return (flags & 8) == 8;
    }

    public static boolean canKong(int flags) {
        return (flags & 16) == 16;
    }

    /**
     * Tests bit 32 of seatResults[0] directly. Every call in this class passes seatResults[0].
     */
    public static boolean canKongOnDraw(int flags) {
        return (seatResults[0] & 32) == 32;
    }

    public static boolean canWin(int flags) {
        return (flags & 64) == 64;
    }

    /**
     * Later checks override earlier ones, so the preselected action goes in this priority: win
     * (64), then chow, then pong, then kong (16 or 32). Resetting animCounter delays the help box
     * by six frames.
     */
    static void computeMenuChoice() {
        animCounter = 0;
        if (canKong(seatResults[0]) || canKongOnDraw(seatResults[0])) {
            actionIndex = 2;
        }

        if (canPong(seatResults[0])) {
            actionIndex = 1;
        }

        if (canChow(seatResults[0])) {
            actionIndex = 0;
        }

        if (canWin(seatResults[0])) {
            actionIndex = 3;
        }
    }

    /**
     * The unlit strip comes from drawStatusBar. Each available action re-draws the lit image
     * clipped to its slot at x 18, 32, 45 or 58, and the 28-pixel pass slot at x 74 is always lit.
     */
    public static void drawActionStrip(Graphics graphics) {
        if (canChow(seatResults[0])) {
            graphics.setClip(18, 114, 14, 12);
            graphics.drawImage(actionIconB, 18, 114, 20);
        }

        if (canPong(seatResults[0])) {
            graphics.setClip(32, 114, 14, 12);
            graphics.drawImage(actionIconB, 18, 114, 20);
        }

        if (canKong(seatResults[0]) || canKongOnDraw(seatResults[0])) {
            graphics.setClip(45, 114, 14, 12);
            graphics.drawImage(actionIconB, 18, 114, 20);
        }

        if (canWin(seatResults[0])) {
            graphics.setClip(58, 114, 14, 12);
            graphics.drawImage(actionIconB, 18, 114, 20);
        }

        graphics.setClip(74, 114, 28, 12);
        graphics.drawImage(actionIconB, 18, 114, 20);
        graphics.setClip(0, 0, canvasW, canvasH);
    }

    public static void drawActionIcons(Graphics graphics) {
        drawStatusBar(graphics);
        drawHands(graphics);
        drawActionStrip(graphics);
    }

    /**
     * Shows the open chow shapes for seat 0 side by side, 35 pixels apart, matching the state 8
     * pointer at 20 + menuSelect * 35.
     */
    public static void drawChowChoice(Graphics graphics) {
        drawStatusBar(graphics);
        drawHands(graphics);
        // A copy lets the chow state be set for drawing without altering the tile on the pile.
        Tile choice = discards[discardCount - 1].copy();
        if (chowCount == 2) {
            graphics.setColor(74, 189, 255);
            graphics.fillRect(5, 75, 74, 29);
            graphics.setColor(2, 0, 47);
            graphics.fillRect(7, 77, 70, 25);
            // Tile states 2, 3 and 4 draw the three tiles of shapes 1, 2 and 4: columns rank-2 to
            // rank, rank-1 to rank+1, and rank to rank+2.
            if ((seatResults[0] & 1) == 1) {
                choice.state = 2;
                drawTile(graphics, choice, 10, 80, 0);
            }

            if ((seatResults[0] & 2) == 2) {
                choice.state = 3;
                drawTile(graphics, choice, 45, 80, 0);
            }

            if ((seatResults[0] & 4) == 4) {
                choice.state = 4;
                drawTile(graphics, choice, 10, 80, 0);
            }
        } else if (chowCount == 3) {
            graphics.setColor(74, 189, 255);
            graphics.fillRect(5, 75, 110, 29);
            graphics.setColor(2, 0, 47);
            graphics.fillRect(7, 77, 106, 25);
            if ((seatResults[0] & 1) == 1) {
                choice.state = 2;
                drawTile(graphics, choice, 10, 80, 0);
            }

            if ((seatResults[0] & 2) == 2) {
                choice.state = 3;
                drawTile(graphics, choice, 45, 80, 0);
            }

            if ((seatResults[0] & 4) == 4) {
                choice.state = 4;
                drawTile(graphics, choice, 80, 80, 0);
            }
        }
    }

    /**
     * Exhausted-wall screen: banded background, the four seats' portraits 24 pixels apart, and
     * phase label 2.
     */
    static void drawWallEmptyScreen(Graphics graphics) {
        graphics.setColor(0, 9, 16);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0, 48, 88);
        graphics.fillRect(0, 17, 128, 66);
        graphics.setColor(0, 93, 168);
        graphics.fillRect(0, 27, 128, 46);
        graphics.setColor(0, 120, 217);
        graphics.fillRect(0, 35, 128, 29);
        graphics.setColor(6, 140, 247);
        graphics.fillRect(0, 41, 128, 18);
        drawBorder(graphics, 0);

        for (int seat = 0; seat < 4; ++seat) {
            drawCharacter(graphics, seats[seat].character, 10 + seat * 24, 29);
        }

        drawPhaseLabel(graphics, 2);
    }

    /**
     * Win screen: the winner's lit portrait, the fan total and its points, and then one line or
     * icon per entry of winHistory.
     */
    public static void drawWinScreen(Graphics graphics) {
        graphics.setColor(0, 9, 16);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0, 48, 88);
        graphics.fillRect(0, 17, 128, 66);
        graphics.setColor(0, 93, 168);
        graphics.fillRect(0, 27, 128, 46);
        graphics.setColor(0, 120, 217);
        graphics.fillRect(0, 35, 128, 29);
        graphics.setColor(6, 140, 247);
        graphics.fillRect(0, 41, 128, 18);
        drawCharacterLit(graphics, seats[winnerSeat].character, 10, 28);
        graphics.setColor(255, 255, 255);
        graphics.drawString(TextTable.text(42), 42, 55, 20);
        // each wind icon is listed only once
        int[] windShown = {0, 0, 0, 0};
        // winHistory holds fan name strings followed by the Integer total, so the loop below
        // stops one element short of the end.
        if (winHistory != null) {
            int fan = ((Integer) winHistory.lastElement()).intValue();
            int points = powerOfTwo(fan);
            int titleCount = 0;
            drawWinPanel = true;
            graphics.setColor(164, 255, 158);
            graphics.fillRect(7, 73, 77, 3);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(7, 73, 77, 3);
            // The fan total is padded to two digits. For example, fan 5 shows "05" and 32 points.
            String fanText = "" + fan;
            if (fan < 10) {
                fanText = "0" + fanText;
            }

            for (int i = 0; i < fanText.length(); ++i) {
                graphics.setClip(20 + i * 6, 80, 6, 7);
                graphics.drawImage(digitImage, 20 + i * 6 - Integer.parseInt(fanText.charAt(i) + "") * 6, 80, 20);
            }

            graphics.setClip(0, 0, canvasW, canvasH);
            graphics.drawImage(sectionTitle, 33, 77, 20);
            drawNumber(graphics, 55, 80, points);
            graphics.setColor(0, 10, 87);
            graphics.fillRect(80, 0, 43, 128);
            graphics.setColor(255, 0, 0);
            graphics.drawLine(80, 4, 80, 92);

            // Four names draw 62-pixel slices of winTitleImage in the title rows. Once a title
            // exists, later ones drop to y 30 for the names that check titleCount.
            for (int i = 0; i < winHistory.size() - 1; ++i) {
                String fanName = (String) winHistory.elementAt(i);
                if (fanName.equals("CYC7")) {
                    graphics.setClip(11, 18, 62, 12);
                    graphics.drawImage(winTitleImage, -51, 18, 20);
                    graphics.setClip(0, 0, canvasW, canvasH);
                    ++titleCount;
                } else if (fanName.equals("WYC3")) {
                    graphics.setClip(11, 18, 62, 12);
                    graphics.drawImage(winTitleImage, -113, 18, 20);
                    graphics.setClip(0, 0, canvasW, canvasH);
                    ++titleCount;
                } else if (fanName.equals("TTW3")) {
                    if (titleCount > 0) {
                        graphics.setClip(11, 30, 62, 12);
                        graphics.drawImage(winTitleImage, 11, 30, 20);
                    } else {
                        graphics.setClip(11, 18, 62, 12);
                        graphics.drawImage(winTitleImage, 11, 18, 20);
                    }

                    ++titleCount;
                    graphics.setClip(0, 0, canvasW, canvasH);
                } else if (fanName.equals("PW1")) {
                    if (titleCount > 0) {
                        graphics.setClip(11, 30, 62, 12);
                        graphics.drawImage(winTitleImage, -175, 30, 20);
                    } else {
                        graphics.setClip(11, 18, 62, 12);
                        graphics.drawImage(winTitleImage, -175, 18, 20);
                    }

                    graphics.setClip(0, 0, canvasW, canvasH);
                    ++titleCount;
                } else if (fanName.substring(0, fanName.length() - 1).equals("CM")) {
                    // Other entries go down the right column at x 88, y 74 - 15 * (i -
                    // titleCount), so titles take no column row. For example, entry 3 after one
                    // title lands at y 44.
                    graphics.drawImage(selfMarker, 88, 74 - 15 * (i - titleCount), 20);
                } else if (!fanName.substring(0, fanName.length() - 1).equals("E")
                        && !fanName.substring(0, fanName.length() - 1).equals("EP")) {
                    if (!fanName.substring(0, fanName.length() - 1).equals("S")
                            && !fanName.substring(0, fanName.length() - 1).equals("SP")) {
                        if (!fanName.substring(0, fanName.length() - 1).equals("W")
                                && !fanName.substring(0, fanName.length() - 1).equals("WP")) {
                            if (!fanName.substring(0, fanName.length() - 1).equals("N")
                                    && !fanName.substring(0, fanName.length() - 1).equals("NP")) {
                                if (fanName.substring(0, fanName.length() - 1).equals("M")) {
                                    drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 36, 42);
                                } else if (fanName.substring(0, fanName.length() - 1).equals("F")) {
                                    drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 45, 42);
                                } else if (fanName.substring(0, fanName.length() - 1).equals("P")) {
                                    drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 45, 42);
                                }
                            } else if (windShown[3] == 0) {
                                drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 27, 42);
                                windShown[3] = 1;
                            }
                        } else if (windShown[2] == 0) {
                            drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 18, 42);
                            windShown[2] = 1;
                        }
                    } else if (windShown[1] == 0) {
                        drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 9, 42);
                        windShown[1] = 1;
                    }
                } else if (windShown[0] == 0) {
                    drawImageClipped(graphics, tileSheet, 88, 74 - 15 * (i - titleCount), 9, 14, 0, 42);
                    windShown[0] = 1;
                }
            }
        }

        drawBorder(graphics, 0);
        drawPhaseLabel(graphics, 3);
    }

    public static void drawBoardAndHands(Graphics graphics) {
        drawStatusBar(graphics);
        drawHands(graphics);
    }

    /**
     * Deal screen: a ring of eight character portraits around the chosen one, plus two extra
     * portraits and phase label 0.
     */
    public static void drawDealScreen(Graphics graphics) {
        fillBlueBackground(graphics);
        drawBorder(graphics, 0);
        graphics.drawImage(pointerImage2, 41, 76, 20);
        int[] xs = {36, 61, 82, 82, 61, 36, 15, 15};
        int[] ys = {60, 60, 49, 26, 22, 22, 26, 49};
        int slot = 0;

        // Character c lands in slot (c - startSeat) mod 8, so the chosen character is always slot
        // 0 at (36, 60) and drawn lit. For example, with startSeat 2, character 7 goes to slot 5
        // and character 0 to slot 6.
        for (int character = 7; character >= startSeat; --character) {
            if (character == startSeat) {
                drawCharacterLit(graphics, character, xs[7 - startSeat - slot], ys[7 - startSeat - slot] - 20);
            } else {
                drawCharacter(graphics, character, xs[7 - startSeat - slot], ys[7 - startSeat - slot] - 20);
            }

            ++slot;
        }

        for (int character = 0; character < startSeat; ++character) {
            drawCharacter(graphics, character, xs[slot], ys[slot] - 20);
            ++slot;
        }

        // The extra portraits are startSeat - 1 on the left and startSeat + 2 on the right. The
        // four special cases are the same rule wrapped into 0-7, for example 0 gives 7 and 2.
        if (startSeat == 0) {
            drawCharacter(graphics, 2, 82, 29);
            drawCharacter(graphics, 7, 15, 29);
        } else if (startSeat == 7) {
            drawCharacter(graphics, 1, 82, 29);
            drawCharacter(graphics, 6, 15, 29);
        } else if (startSeat == 1) {
            drawCharacter(graphics, 3, 82, 29);
            drawCharacter(graphics, 0, 15, 29);
        } else if (startSeat == 6) {
            drawCharacter(graphics, 0, 82, 29);
            drawCharacter(graphics, 5, 15, 29);
        } else {
            drawCharacter(graphics, startSeat - 1, 15, 29);
            drawCharacter(graphics, startSeat + 2, 82, 29);
        }

        drawPhaseLabel(graphics, 0);
    }

    static void fillBlueBackground(Graphics graphics) {
        graphics.setColor(0, 0, 186);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(wallBackgroundImage, 9, 9, 20);
    }

    /**
     * Claim or win banner: a black panel, the action icon at 14 * action (3 is the win icon), the
     * seat's portrait and label, and a three-pixel border made of nested rectangles.
     */
    public static void drawSeatChoice(Graphics graphics, int action, int seat) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(23, 25, 82, 59);
        graphics.drawImage(explosionImage, 64, 44, 20);
        drawImageClipped(graphics, actionIconB, 68, 46, 14, 12, 14 * action, 0);
        drawImageClipped(graphics, characterSheet, 31, 31, 31, 47, seats[seat].character * 31, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.drawString(TextTable.text(menuTextIds[seat]), 64, 65, 20);
        graphics.setColor(126, 255, 196);

        for (int i = 0; i < 3; ++i) {
            graphics.drawRect(23 + i, 25 + i, 82 - 2 * i, 59 - 2 * i);
        }
    }

    /**
     * Takes a 31x47 frame from the second row of the character sheet. The top - 47 offset selects
     * that row.
     */
    public static void drawCharacterLit(Graphics graphics, int character, int left, int top) {
        graphics.setClip(left, top, 31, 47);
        graphics.drawImage(characterSheet, left - character * 31, top - 47, 20);
        graphics.setClip(0, 0, canvasW, canvasH);
    }

    /**
     * Same as drawCharacterLit, but from the sheet's first row.
     */
    public static void drawCharacter(Graphics graphics, int character, int left, int top) {
        graphics.setClip(left, top, 31, 47);
        graphics.drawImage(characterSheet, left - character * 31, top, 20);
        graphics.setClip(0, 0, canvasW, canvasH);
    }

    /**
     * Styles 7, 9 and 10 draw a closed back. Styles 0 and 1 draw face up extending right of left.
     * Styles 2, 3 and 8 draw extending left of it. Other styles draw nothing.
     */
    public static void drawTile(Graphics graphics, Tile tile, int left, int top, int style) {
        int suit = tile.suit;
        int rank = tile.rank;
        if (style == 7) {
            graphics.drawImage(closedNorthTile, left, top, 20);
            return;
        }
        if (style == 9) {
            graphics.drawImage(closedNorthTile, left, top, 20);
            return;
        }
        if (style == 10) {
            graphics.drawImage(closedNorthTile, left, top, 20);
            return;
        }
        if (style != 0 && style != 1) {
            if (style == 8 || style == 3 || style == 2) {
                int srcX = rank * 9;
                // The style picks a 70-pixel band of the sheet for state 0. In styles 0 and 1, the
                // meld states read suit * 14 without the band.
                int srcY = suit * 14 + style * 70;
                // State 0 is a single tile, 2-4 are the chow shapes, 5 is three copies of one
                // tile, and 6 or 7 are four copies overlapped every 6 pixels.
                if (tile.state == 0) {
                    graphics.setClip(left, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX, top - srcY, 20);
                } else if (tile.state == 2) {
                    graphics.setClip(left, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX + 9 + 9, top - srcY, 20);
                    graphics.setClip(left - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX + 9 - 9, top - srcY, 20);
                    graphics.setClip(left - 9 - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9 - 9, top - srcY, 20);
                } else if (tile.state == 3) {
                    graphics.setClip(left, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX + 9, top - srcY, 20);
                    graphics.setClip(left - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9, top - srcY, 20);
                    graphics.setClip(left - 9 - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9 - 9 - 9, top - srcY, 20);
                } else if (tile.state == 4) {
                    graphics.setClip(left, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX, top - srcY, 20);
                    graphics.setClip(left - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9 - 9, top - srcY, 20);
                    graphics.setClip(left - 9 - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9 - 9 - 9 - 9, top - srcY, 20);
                } else if (tile.state == 5) {
                    graphics.setClip(left, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX, top - srcY, 20);
                    graphics.setClip(left - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9, top - srcY, 20);
                    graphics.setClip(left - 9 - 9, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 9 - 9, top - srcY, 20);
                } else if (tile.state == 6 || tile.state == 7) {
                    graphics.setClip(left, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX, top - srcY, 20);
                    graphics.setClip(left - 6, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 6, top - srcY, 20);
                    graphics.setClip(left - 6 - 6, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 6 - 6, top - srcY, 20);
                    graphics.setClip(left - 6 - 6 - 6, top, 9, 14);
                    graphics.drawImage(tileSheet, left - srcX - 6 - 6 - 6, top - srcY, 20);
                }
            }
        } else {
            int srcX = rank * 9;
            int srcY = suit * 14 + style * 70;
            if (tile.state == 0) {
                graphics.setClip(left, top, 9, 14);
                graphics.drawImage(tileSheet, left - srcX, top - srcY, 20);
            } else if (tile.state == 2) {
                graphics.setClip(left, top, 9, 14);
                graphics.drawImage(tileSheet, left - (rank - 2) * 9, top - suit * 14, 20);
                graphics.setClip(left + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - (rank - 1) * 9 + 9, top - suit * 14, 20);
                graphics.setClip(left + 9 + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 9 + 9, top - suit * 14, 20);
            } else if (tile.state == 3) {
                graphics.setClip(left, top, 9, 14);
                graphics.drawImage(tileSheet, left - (rank - 1) * 9, top - suit * 14, 20);
                graphics.setClip(left + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 9, top - suit * 14, 20);
                graphics.setClip(left + 9 + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - (rank + 1) * 9 + 9 + 9, top - suit * 14, 20);
            } else if (tile.state == 4) {
                graphics.setClip(left, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9, top - suit * 14, 20);
                graphics.setClip(left + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - (rank + 1) * 9 + 9, top - suit * 14, 20);
                graphics.setClip(left + 9 + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - (rank + 2) * 9 + 9 + 9, top - suit * 14, 20);
            } else if (tile.state == 5) {
                graphics.setClip(left, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9, top - suit * 14, 20);
                graphics.setClip(left + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 9, top - suit * 14, 20);
                graphics.setClip(left + 9 + 9, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 9 + 9, top - suit * 14, 20);
            } else if (tile.state == 6 || tile.state == 7) {
                graphics.setClip(left, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9, top - suit * 14, 20);
                graphics.setClip(left + 6, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 6, top - suit * 14, 20);
                graphics.setClip(left + 6 + 6, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 6 + 6, top - suit * 14, 20);
                graphics.setClip(left + 6 + 6 + 6, top, 9, 14);
                graphics.drawImage(tileSheet, left - rank * 9 + 6 + 6 + 6, top - suit * 14, 20);
            }
        }

        graphics.setClip(0, 0, canvasW, canvasH);
    }

    /**
     * Black box at the top-left, sized to the label's width + 5 and the font height + 4, with a
     * red outline and outlined white text. Phases other than 0-3 share one label.
     */
    static void drawPhaseLabel(Graphics graphics, int phase) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label;
        switch (phase) {
            case 0:
                label = TextTable.text(35);
                break;
            case 1:
                label = TextTable.text(39);
                break;
            case 2:
                label = TextTable.text(36);
                break;
            case 3:
                label = TextTable.text(38);
                break;
            default:
                label = TextTable.text(37);
                break;
        }

        int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(label) + 5;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(0, 0, width, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4);
        drawOutlinedText(graphics, label, 3, 3, Graphics.TOP | Graphics.LEFT, 0, 16777215);
    }

    /**
     * Seats sit in a 2x2 grid: seat % 2 picks the column, 54 pixels apart, and seat / 2 the row,
     * 36 pixels apart.
     */
    public static void drawSeatScores(Graphics graphics, int frame) {
        fillBlueBackground(graphics);
        drawBorder(graphics, 0);
        graphics.setColor(254, 214, 28);

        for (int seat = 0; seat < 4; ++seat) {
            drawCharacter(graphics, seats[seat].character, 25 + seat % 2 * 54, 0 + seat / 2 * 36);
        }

        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // alternate between the scores and the seat names
        for (int seat = 0; seat < 4; ++seat) {
            // Frames 0-3 of every 8 show scores. The other four show seat labels.
            if (frame % 8 >= 0 && frame % 8 <= 3) {
                drawNumber(graphics, 28 + seat % 2 * 54, 43 + seat / 2 * 36, scoreBoard[seat]);
            } else {
                drawOutlinedText(graphics, TextTable.text(menuTextIds[seat]), 17 + seat % 2 * 54, 41 + seat / 2 * 36, Graphics.TOP | Graphics.LEFT, 0, 16777215);
            }
        }

        drawPhaseLabel(graphics, 1);
    }

    /**
     * The outline is two copies offset one pixel up-left and down-right, with the main colour
     * drawn over them.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int left, int top, int anchor, int outlineColor, int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, left - 1, top - 1, anchor);
        graphics.drawString(text, left + 1, top + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, left, top, anchor);
    }

    /**
     * Final screen with seat 0's portrait and score, and phase label 4.
     */
    public static void drawGameOverScreen(Graphics graphics) {
        fillBlueBackground(graphics);
        drawCharacter(graphics, seats[0].character, 26, 21);
        drawNumber(graphics, 72, 55, scoreBoard[0]);
        drawBorder(graphics, 0);
        graphics.setClip(0, 0, canvasW, canvasH);
        drawPhaseLabel(graphics, 4);
    }

    /**
     * A new exhausted streak is counted only after another exhausted round, or when no streak is
     * running. Otherwise the streak drops to 0 without counting this round.
     */
    static void endExhaustedRound() {
        if (lastOutcome != 0 && exhaustedStreak != 0) {
            exhaustedStreak = 0;
        } else {
            ++exhaustedStreak;
            winStreak = 0;
            // Two exhausted rounds in a row create codeB and unlock it. For example, streak 1 with
            // lastOutcome 0 reaches 2 here.
            if (exhaustedStreak == 2) {
                codeB = generateCheatCode();
            }

            if (exhaustedStreak >= 2) {
                codeBReady = 1;
                exhaustedStreak = 0;
                effectFrame = 0;
            }
        }

        lastOutcome = 0;
        scoreDelta = 0;
        // The ranking is checked against seat 0's score after every round end.
        if (hasNewRecord()) {
            recordHighScore();
        }

        // Hands the display to GameCanvas screen 11 with sound 3, then lets the midlet show the
        // board.
        GameCanvas.screen = 11;
        GameCanvas.frameCount = 0;
        sounds.playSound(3);
        ((MJ) midlet).removeBoardCommands();
        ((MJ) midlet).addNextCommand();
        ((MJ) midlet).showBoard();
    }

    static void endWonRound() {
        // Seat 0's win extends the streak if the last round was also its win or no streak is
        // running. Any other result resets it.
        if (winnerSeat == 0 && (lastOutcome == 1 || winStreak == 0)) {
            ++winStreak;
            exhaustedStreak = 0;
            // The third win in a row creates codeA and unlocks it, and the streak restarts from 0.
            if (winStreak == 3) {
                codeA = generateCheatCode();
            }

            if (winStreak >= 3) {
                codeAReady = 1;
                winStreak = 0;
                effectFrame = 0;
            }
        } else {
            winStreak = 0;
        }

        if (winnerSeat == 0) {
            lastOutcome = 1;
        } else {
            lastOutcome = 2;
        }

        // Points are moved only after the streak bookkeeping, and the bankruptcy flag is kept in
        // scoreDelta.
        scoreDelta = applyRoundScores();
        if (hasNewRecord()) {
            recordHighScore();
        }

        GameCanvas.screen = 13;
        GameCanvas.frameCount = 0;
        ((MJ) midlet).removeBoardCommands();
        ((MJ) midlet).addNextCommand();
        ((MJ) midlet).showBoard();
    }

    /**
     * Draws the width x height window of the image whose top-left is at (srcX, srcY), placed at
     * (left, top), then resets the clip to the full screen.
     */
    private static void drawImageClipped(Graphics graphics, Image image, int left, int top, int width, int height, int srcX, int srcY) {
        graphics.setClip(left, top, width, height);
        graphics.drawImage(image, left - srcX, top - srcY, 20);
        graphics.setClip(0, 0, 128, 128);
    }

    static void drawBorder(Graphics graphics, int mode) {
        int bottom;
        // Mode 1 puts the bottom bar at y 123 for a full frame. Any other mode puts it at y 91,
        // leaving the area below open.
        if (mode == 1) {
            bottom = 123;
        } else {
            bottom = 91;
        }

        graphics.setColor(0, 22, 95);
        graphics.fillRect(0, 0, 128, 4);
        graphics.fillRect(0, 0, 4, 128);
        graphics.fillRect(0, bottom, 128, 3);
        graphics.fillRect(123, 0, 4, 128);
        graphics.setColor(77, 91, 166);
        graphics.drawLine(2, 0, 2, 128);
        graphics.drawLine(125, 0, 125, 128);
        graphics.drawLine(0, 2, 128, 2);
        graphics.drawLine(0, bottom + 2, 128, bottom + 2);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(0, 0, 128, 4);
        graphics.drawRect(0, 0, 4, 128);
        graphics.drawRect(0, bottom, 128, 4);
        graphics.drawRect(123, 0, 4, 128);
        // Corner images: anchor 20 is TOP|LEFT, and 24 is TOP|RIGHT for the right-hand corners.
        graphics.drawImage(borderImage, 0, 0, 20);
        graphics.drawImage(borderImage, 127, 0, 24);
        graphics.drawImage(borderImage, 127, bottom - 2, 24);
        graphics.drawImage(borderImage, 0, bottom - 2, 20);
    }

    static void loadImagesOnce() {
        if (!imagesLoaded) {
            loadImages();
            imagesLoaded = true;
        }
    }

    public void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Counts paints since the first typed digit and clears the entry after 16.
        if (digitFlash) {
            ++digitFlashTimer;
            if (digitFlashTimer > 15) {
                typedDigits = "";
                digitFlash = false;
                digitFlashTimer = 0;
            }
        }

        switch (currentState) {
            case 2:
                // Intro: blue bands, the front page and a full border. After six paints the menu
                // opens once, with resume allowed only if a round was saved.
                ++introFrames;
                graphics.setColor(1, 33, 143);
                graphics.fillRect(0, 0, 128, 28);
                graphics.fillRect(0, 117, 128, 28);
                graphics.setColor(1, 29, 127);
                graphics.fillRect(0, 12, 128, 6);
                graphics.fillRect(0, 111, 128, 6);
                graphics.setColor(1, 25, 106);
                graphics.fillRect(0, 18, 128, 5);
                graphics.fillRect(0, 105, 128, 6);
                graphics.setColor(1, 20, 84);
                graphics.fillRect(0, 23, 128, 9);
                graphics.fillRect(0, 97, 128, 8);
                graphics.drawImage(frontPageImage, 5, 31, 20);
                drawBorder(graphics, 1);
                if (introFrames > 6 && !introStarted) {
                    introStarted = true;
                    if (hasSavedGame == 1) {
                        canResume = true;
                        savedNextState = lastState;
                    } else {
                        canResume = false;
                        savedNextState = currentState;
                    }

                    ((MJ) midlet).showMenu();
                }
                break;
            case 5:
                // Computer draw. evaluateDrawForSeat sets the next state itself, to 16, 12 or 11.
                evaluateDrawForSeat();
                drawBoardAndHands(graphics);
                break;
            case 6:
                drawBoardAndHands(graphics);
                // The pointer sits above the tile at 2 + cursorPos * 9. For example, position 13
                // gives x 119, over the drawn tile.
                graphics.drawImage(pointerImage, 2 + cursorPos * 9, 91, 20);
                drawFooter(graphics);
                break;
            case 7:
                // Delays the help box until the sixth paint after the menu opens or the selection
                // moves.
                ++animCounter;
                drawActionIcons(graphics);
                graphics.drawImage(pointerImage, 22 + actionIndex * 14, 110, 20);
                drawFooter(graphics);
                if (animCounter > 5) {
                    drawActionMenu(graphics);
                }
                break;
            case 8:
                drawChowChoice(graphics);
                graphics.drawImage(pointerImage, 20 + menuSelect * 35, 75, 20);
                drawFooter(graphics);
                break;
            case 10:
                drawBoardAndHands(graphics);
                // Seat 0 after its own meld, discarding with no drawn tile. The banner and sound
                // appear only on the first paint.
                if (audioPending) {
                    drawSeatChoice(graphics, seatAction[0], 0);
                    sounds.playSound(6);
                    audioPending = false;
                }

                graphics.drawImage(pointerImage, 2 + cursorPos * 9, 91, 20);
                drawFooter(graphics);
                break;
            case 11:
                endExhaustedRound();
                break;
            case 12:
                // Win banner for whichever seat won. On the third paint the round moves to state
                // 13 for scoring.
                drawBoardAndHands(graphics);
                if (winnerSeat == 0) {
                    drawSeatChoice(graphics, 3, 0);
                } else if (winnerSeat == 1) {
                    drawSeatChoice(graphics, 3, 1);
                } else if (winnerSeat == 2) {
                    drawSeatChoice(graphics, 3, 2);
                } else if (winnerSeat == 3) {
                    drawSeatChoice(graphics, 3, 3);
                }

                ++animTimer;
                if (animTimer > 2) {
                    nextState = 13;
                }
                break;
            case 13:
                endWonRound();
                break;
            case 15:
                sounds.playSound(8);
                GameCanvas.screen = 15;
                ((MJ) midlet).removeConfirmCommand();
                ((MJ) midlet).showBoard();
                break;
            case 16:
                drawBoardAndHands(graphics);
                resolveClaims();
                break;
            case 17:
                // Computer claim. The banner shows for seats 1-3 and the sound plays on the first
                // frame.
                drawBoardAndHands(graphics);
                if (activeSeat == 1) {
                    drawSeatChoice(graphics, seatAction[1], 1);
                } else if (activeSeat == 2) {
                    drawSeatChoice(graphics, seatAction[2], 2);
                } else if (activeSeat == 3) {
                    drawSeatChoice(graphics, seatAction[3], 3);
                }

                ++animTimer;
                if (animTimer == 1) {
                    sounds.playSound(6);
                }

                // On the third frame the claimer melds the popped discard and then discards. A
                // kong first takes a replacement from drawLast.
                if (animTimer > 2) {
                    seats[activeSeat].applyMeld(pendingMeldKind, popDiscard());
                    if (pendingMeldKind != 16 && pendingMeldKind != 32) {
                        discardForSeat(activeSeat, null);
                    } else {
                        discardForSeat(activeSeat, wall.drawLast());
                    }

                    seatAction[activeSeat] = 0;
                    // The meld kinds resolveClaims sets (1, 2, 4, 8, 16) all lead back to
                    // resolveClaims, so the others may react to the claimer's new discard. Any
                    // other value passes the turn on.
                    if (pendingMeldKind != 8 && pendingMeldKind != 16 && pendingMeldKind != 1 && pendingMeldKind != 2 && pendingMeldKind != 4) {
                        activeSeat = (activeSeat + 1) % 4;
                        startSeatTurn();
                        break;
                    }

                    resolveClaims();
                }
                break;
            case 18:
                GameCanvas.screen = 18;
                ((MJ) midlet).showBoard();
                break;
            case 24:
                // Restores a saved round and places the cursor from the hand size. For example, 10
                // tiles give position 3 in state 6 and position 4 in state 10, where there is no
                // drawn tile.
                if (!imagesLoaded) {
                    loadImages();
                    imagesLoaded = true;
                }

                loadRoundState();
                hasSavedGame = 0;
                roundNotStarted = false;
                switch (lastState) {
                    case 6:
                        cursorPos = 13 - seats[0].handCount();
                        break;
                    case 10:
                        cursorPos = 13 - seats[0].handCount() + 1;
                        break;
                    default:
                        break;
                }

                GameCanvas.screen = 18;
                showHandStart();
                break;
            default:
                break;
        }

        // Commits the state chosen during this frame or by a key handler.
        currentState = nextState;
        // Overlays draw over the frame just painted and each lasts 11 frames. effectA plays sound
        // 4 and effectB sound 3 on their first frame.
        if (showingEffectA) {
            ++effectFrame;
            if (effectFrame == 1) {
                sounds.playSound(4);
            }

            drawLuckyBox(graphics);
            if (effectFrame > 10) {
                showingEffectA = false;
            }
        } else if (showingEffectB) {
            ++effectFrame;
            if (effectFrame == 1) {
                sounds.playSound(3);
            }

            drawBonusScreen(graphics);
            if (effectFrame > 10) {
                showingEffectB = false;
            }
        }
    }

    /**
     * Three cases. After a restored round it returns once to lastState. Otherwise, on seat 0's
     * turn it draws a tile for state 6, and on a computer turn it goes to state 5.
     */
    static void restoreState() {
        if (!roundNotStarted) {
            roundNotStarted = true;
            nextState = lastState;
            currentState = lastState;
        } else if (activeSeat == 0) {
            pendingTile = wall.drawNext();
            nextState = 6;
            currentState = 6;
        } else {
            nextState = 5;
            currentState = 5;
        }
    }

    /**
     * Keys are ignored while a code effect plays. -6 and -7 are the left and right soft keys. The
     * right soft key opens the pause screen (state 18) and remembers the state to return to.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (!showingEffectA && !showingEffectB) {
            switch (currentState) {
                // Any key on the intro opens the menu, the same as the six-frame timer.
                case 2:
                    if (!introStarted) {
                        introStarted = true;
                        if (hasSavedGame == 1) {
                            canResume = true;
                            savedNextState = lastState;
                        } else {
                            canResume = false;
                            savedNextState = currentState;
                        }

                        ((MJ) midlet).showMenu();
                    }
                    break;
                case 6:
                    if (keyCode == -6 || gameAction == FIRE) {
                        // position 13 is the freshly drawn tile
                        if (cursorPos == 13) {
                            addDiscard(pendingTile);
                            pendingTile = null;
                            activeSeat = 0;
                            nextState = 16;
                            currentState = 16;
                            sounds.playSound(7);
                            break;
                        }

                        // Converts the cursor to a hand index. For example, 10 tiles and cursor 5
                        // give index 2. The drawn tile then joins the hand and the hand is
                        // re-sorted, so its size stays the same.
                        addDiscard(seats[0].removeTileAt(cursorPos - (13 - seats[0].handCount())));
                        seats[0].addTile(pendingTile);
                        seats[0].sortHand();
                        pendingTile = null;
                        activeSeat = 0;
                        nextState = 16;
                        currentState = 16;
                        sounds.playSound(7);
                        break;
                    }

                    if (keyCode == -7) {
                        lastState = currentState;
                        savedState = currentState;
                        nextState = 18;
                        currentState = 18;
                        break;
                    }

                    // Moving left past the first hand tile wraps to the drawn tile at 13, and
                    // moving right past 13 wraps back.
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        --cursorPos;
                        if (cursorPos < 13 - seats[0].handCount()) {
                            cursorPos = 13;
                        }
                        break;
                    }

                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        ++cursorPos;
                        if (cursorPos > 13) {
                            cursorPos = 13 - seats[0].handCount();
                        }
                        break;
                    }

                    // Other keys feed code entry only while a code is unlocked.
                    if (codeAReady == 1 || codeBReady == 1) {
                        handleCheatDigit(keyCode);
                    }
                    break;
                case 7:
                    if (keyCode == -7) {
                        lastState = currentState;
                        savedState = currentState;
                        nextState = 18;
                        currentState = 18;
                        break;
                    }

                    if (keyCode == -6 || gameAction == FIRE) {
                        // Counts every open chow shape, since resolveClaims stops at the first
                        // one.
                        if (actionIndex == 0) {
                            chowCount = 0;
                            if ((seatResults[0] & 1) == 1) {
                                ++chowCount;
                            }

                            if ((seatResults[0] & 2) == 2) {
                                ++chowCount;
                            }

                            if ((seatResults[0] & 4) == 4) {
                                ++chowCount;
                            }

                            // With one shape, the meld is applied at once and seat 0 discards in
                            // state 10. The cursor starts on the first hand tile; for example, 11
                            // tiles give position 3.
                            if (chowCount == 1) {
                                if ((seatResults[0] & 1) == 1) {
                                    seats[0].applyMeld(1, popDiscard());
                                    seatResults[0] = 0;
                                    seatAction[0] = 0;
                                    activeSeat = 0;
                                    nextState = 10;
                                    audioPending = true;
                                    currentState = 10;
                                    cursorPos = 13 - seats[0].handCount() + 1;
                                    break;
                                }

                                if ((seatResults[0] & 2) == 2) {
                                    seats[0].applyMeld(2, popDiscard());
                                    seatResults[0] = 0;
                                    seatAction[0] = 0;
                                    activeSeat = 0;
                                    nextState = 10;
                                    audioPending = true;
                                    currentState = 10;
                                    cursorPos = 13 - seats[0].handCount() + 1;
                                    break;
                                }

                                if ((seatResults[0] & 4) == 4) {
                                    seats[0].applyMeld(4, popDiscard());
                                    seatResults[0] = 0;
                                    seatAction[0] = 0;
                                    activeSeat = 0;
                                    nextState = 10;
                                    audioPending = true;
                                    currentState = 10;
                                    cursorPos = 13 - seats[0].handCount() + 1;
                                }
                                break;
                            }

                            if (chowCount > 1) {
                                nextState = 8;
                                currentState = 8;
                                menuSelect = 0;
                            }
                            break;
                        }

                        if (actionIndex == 1) {
                            if (canPong(seatResults[0])) {
                                seats[0].applyMeld(8, popDiscard());
                                seatResults[0] = 0;
                                seatAction[0] = 1;
                                activeSeat = 0;
                                nextState = 10;
                                audioPending = true;
                                currentState = 10;
                                cursorPos = 13 - seats[0].handCount() + 1;
                            }
                            break;
                        }

                        if (actionIndex == 2) {
                            // Kong on a discard: the claimed tile completes the meld, then a
                            // replacement comes from drawLast. An empty wall ends the round
                            // instead.
                            if (canKong(seatResults[0])) {
                                seats[0].applyMeld(16, popDiscard());
                                if (wall.isEmpty()) {
                                    nextState = 11;
                                    // return skips the repaint() at the end of this method.
                                    return;
                                }

                                seats[0].addTile(wall.drawLast());
                                if (canWin(seatResults[0])) {
                                    winnerSeat = 0;
                                    claimerSeat = activeSeat;
                                    winHistory = seats[winnerSeat].getScoringFans();
                                    animTimer = 0;
                                    nextState = 12;
                                    currentState = 12;
                                    sounds.playSound(4);
                                    break;
                                }

                                seats[0].sortHand();
                                seatResults[0] = 0;
                                seatAction[0] = 2;
                                activeSeat = 0;
                                nextState = 10;
                                audioPending = true;
                                currentState = 10;
                                cursorPos = 13 - seats[0].handCount() + 1;
                                break;
                            }

                            // Kong on seat 0's own draw: the drawn tile completes the meld, and
                            // the replacement follows the same path as a kong on a discard.
                            if (canKongOnDraw(seatResults[0])) {
                                seats[0].applyMeld(16, pendingTile);
                                pendingTile = null;
                                if (wall.isEmpty()) {
                                    nextState = 11;
                                    return;
                                }

                                seats[0].addTile(wall.drawLast());
                                if (canWin(seatResults[0])) {
                                    winnerSeat = 0;
                                    claimerSeat = activeSeat;
                                    winHistory = seats[winnerSeat].getScoringFans();
                                    animTimer = 0;
                                    nextState = 12;
                                    currentState = 12;
                                    sounds.playSound(4);
                                    break;
                                }

                                seats[0].sortHand();
                                seatResults[0] = 0;
                                seatAction[0] = 2;
                                activeSeat = 0;
                                nextState = 10;
                                audioPending = true;
                                currentState = 10;
                                cursorPos = 13 - seats[0].handCount() + 1;
                            }
                            break;
                        }

                        // claimerSeat is activeSeat: the discarder after a claim, or seat 0 itself
                        // on its own draw.
                        if (actionIndex == 3) {
                            if (canWin(seatResults[0])) {
                                winnerSeat = 0;
                                claimerSeat = activeSeat;
                                winHistory = seats[winnerSeat].getScoringFans();
                                animTimer = 0;
                                nextState = 12;
                                currentState = 12;
                                sounds.playSound(4);
                                return;
                            }
                            break;
                        }

                        if (actionIndex == 4) {
                            // On seat 0's own draw, passing sends the player back to discarding
                            // (state 6). Otherwise passing hands play to the next seat.
                            if (activeSeat != 0) {
                                seatResults[0] = 0;
                                activeSeat = (activeSeat + 1) % 4;
                                startSeatTurn();
                                break;
                            }

                            seatResults[0] = 0;
                            activeSeat = 0;
                            nextState = 6;
                        }
                        break;
                    }

                    // Moves along the strip with wrapping in 0-4. Resetting animCounter hides the
                    // help box again for a few frames.
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        animCounter = 0;
                        --actionIndex;
                        if (actionIndex < 0) {
                            actionIndex = 4;
                        }
                        break;
                    }

                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        animCounter = 0;
                        ++actionIndex;
                        if (actionIndex > 4) {
                            actionIndex = 0;
                        }
                        break;
                    }

                    if (codeAReady == 1 || codeBReady == 1) {
                        handleCheatDigit(keyCode);
                    }
                    break;
                case 8:
                    if (keyCode == -7) {
                        lastState = currentState;
                        savedState = currentState;
                        nextState = 18;
                        currentState = 18;
                        break;
                    }

                    if (keyCode == -6 || gameAction == FIRE) {
                        // Slot 0 takes shape 1 if open. Otherwise it takes shape 4, because
                        // applying the first meld zeroes seatResults[0]. This matches
                        // drawChowChoice, which draws both shapes at x 10.
                        if (menuSelect == 0) {
                            if ((seatResults[0] & 1) == 1) {
                                seats[0].applyMeld(1, popDiscard());
                                seatResults[0] = 0;
                                seatAction[0] = 0;
                                activeSeat = 0;
                                nextState = 10;
                                audioPending = true;
                                currentState = 10;
                                cursorPos = 13 - seats[0].handCount() + 1;
                            }

                            if ((seatResults[0] & 4) == 4) {
                                seats[0].applyMeld(4, popDiscard());
                                seatResults[0] = 0;
                                seatAction[0] = 0;
                                activeSeat = 0;
                                nextState = 10;
                                audioPending = true;
                                currentState = 10;
                                cursorPos = 13 - seats[0].handCount() + 1;
                            }
                            break;
                        }

                        if (menuSelect == 1) {
                            if ((seatResults[0] & 2) == 2) {
                                seats[0].applyMeld(2, popDiscard());
                                seatResults[0] = 0;
                                seatAction[0] = 0;
                                activeSeat = 0;
                                nextState = 10;
                                audioPending = true;
                                currentState = 10;
                                cursorPos = 13 - seats[0].handCount() + 1;
                            }
                            break;
                        }

                        if (menuSelect == 2 && (seatResults[0] & 4) == 4) {
                            seats[0].applyMeld(4, popDiscard());
                            seatResults[0] = 0;
                            seatAction[0] = 0;
                            activeSeat = 0;
                            nextState = 10;
                            audioPending = true;
                            currentState = 10;
                            cursorPos = 13 - seats[0].handCount() + 1;
                        }
                        break;
                    }

                    // Wraps the selection within the chowCount shapes shown.
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        --menuSelect;
                        if (menuSelect < 0) {
                            menuSelect = chowCount - 1;
                        }
                        break;
                    }

                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        ++menuSelect;
                        if (menuSelect > chowCount - 1) {
                            menuSelect = 0;
                        }
                        break;
                    }

                    if (codeAReady == 1 || codeBReady == 1) {
                        handleCheatDigit(keyCode);
                    }
                    break;
                case 10:
                    if (keyCode == -6 || gameAction == FIRE) {
                        // In state 10 the positions 14 - handCount to 13 map to indices 0 to
                        // handCount - 1. For example, 11 tiles and cursor 3 give index 0.
                        int index = cursorPos - (13 - seats[0].handCount()) - 1;
                        addDiscard(seats[0].removeTileAt(index));
                        pendingTile = null;
                        seatResults[0] = 0;
                        activeSeat = 0;
                        nextState = 16;
                        currentState = 16;
                        sounds.playSound(7);
                        break;
                    }

                    if (keyCode == -7) {
                        lastState = currentState;
                        savedState = currentState;
                        nextState = 18;
                        currentState = 18;
                        break;
                    }

                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        --cursorPos;
                        if (cursorPos < 13 - seats[0].handCount() + 1) {
                            cursorPos = 13;
                        }
                        break;
                    }

                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        ++cursorPos;
                        if (cursorPos > 13) {
                            cursorPos = 13 - seats[0].handCount() + 1;
                        }
                        break;
                    }

                    if (codeAReady == 1 || codeBReady == 1) {
                        handleCheatDigit(keyCode);
                    }
                    break;
                case 12:
                    // Any key during the win banner scores the round immediately.
                    endWonRound();
                    break;
                default:
                    break;
            }
        }

        // Redraws after every key, including ignored ones.
        repaint();
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, so the text ends at the screen corner. The small font is restored
     * afterwards for later drawing.
     */
    static void drawFooter(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(254, 214, 28);
        graphics.drawString(TextTable.text(7), 127, 127, 40);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * bound must be positive. The remainder lies in -(bound-1) to bound-1, and abs folds it into 0
     * to bound-1.
     */
    static int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * While a hand is in play, losing the screen records the current state as the resume target
     * and shows the menu. Intro, pause and end screens are left alone.
     */
    public void hideNotify() {
        switch (currentState) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 12:
            case 16:
            case 17:
                canResume = true;
                savedNextState = currentState;
                ((MJ) midlet).showMenu();
                break;
            default:
                break;
        }
    }

    public void showNotify() {
    }

    public static void loadImages() {
        // A single try covers every image, so one failure leaves it and all later images null.
        try {
            tileSheet = Image.createImage("/allmj0.png");
            coinImage = Image.createImage("/dollar.png");
            ballImage = Image.createImage("/ball.png");
            actionIconA = Image.createImage("/action0.png");
            actionIconB = Image.createImage("/action1.png");
            characterSheet = Image.createImage("/allcharacter.png");
            explosionImage = Image.createImage("/explose.png");
            wallBackgroundImage = Image.createImage("/fpbg.png");
            closedNorthTile = Image.createImage("/closednorth.png");
            digitImage = Image.createImage("/nums.png");
            winTitleImage = Image.createImage("/wintitle.png");
            sectionTitle = Image.createImage("/stitle02.png");
            pointerImage = Image.createImage("/pointer.png");
            pointerImage2 = Image.createImage("/pointer02.png");
            // Releases the intro artwork reference along with loading the game images.
            frontPageImage = null;
            selfMarker = Image.createImage("/self.png");
            roundBoxImage = Image.createImage("/roundbox.png");
            cheatIcon = Image.createImage("/cheat01.png");
            sparkleImage = Image.createImage("/z.png");
        } catch (Exception e) {
        }
    }

    /**
     * Reads only record 1. The layout is 15 date parts (each rank name holds three ':' parts),
     * then five scores, hasSavedGame, codeAReady, codeBReady, winStreak, exhaustedStreak,
     * effectFrame, lastOutcome, codeA and codeB: 29 fields in all.
     */
    static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(rankStore, true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (store.getNumRecords() > 0) {
                String data = "";
                // The enumeration only confirms a record exists. Record 1 is the one read.
                if (records.hasNextElement()) {
                    records.nextRecord();
                    ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                    data = new DataInputStream(input).readUTF();
                }

                System.out.println("get:" + data);
                String[] fields = splitFields(data);
                int[] values = new int[fields.length];

                // The first 15 fields are date parts kept as text, so parsing starts at 15.
                for (int i = 15; i < fields.length; ++i) {
                    values[i] = Integer.parseInt(fields[i]);
                }

                rankNames[0] = fields[0] + ":" + fields[1] + ":" + fields[2];
                rankNames[1] = fields[3] + ":" + fields[4] + ":" + fields[5];
                rankNames[2] = fields[6] + ":" + fields[7] + ":" + fields[8];
                rankNames[3] = fields[9] + ":" + fields[10] + ":" + fields[11];
                rankNames[4] = fields[12] + ":" + fields[13] + ":" + fields[14];
                rankScores[0] = values[15];
                rankScores[1] = values[16];
                rankScores[2] = values[17];
                rankScores[3] = values[18];
                rankScores[4] = values[19];
                hasSavedGame = values[20];
                codeAReady = values[21];
                codeBReady = values[22];
                winStreak = values[23];
                exhaustedStreak = values[24];
                effectFrame = values[25];
                lastOutcome = values[26];
                // Integer parsing drops leading zeros, so the codes are re-padded to three digits.
                // For example, "037" reads as 37 and is restored to "037".
                if (values[27] < 10) {
                    codeA = "00" + values[27];
                } else if (values[27] < 100) {
                    codeA = "0" + values[27];
                } else {
                    codeA = "" + values[27];
                }

                if (values[28] < 10) {
                    codeB = "00" + values[28];
                } else if (values[28] < 100) {
                    codeB = "0" + values[28];
                } else {
                    codeB = "" + values[28];
                }
            }

            // With more than 1200 bytes free the store is deleted after reading. The next
            // saveProgress then writes into a new, empty store, whose first record is record 1.
            if (store.getSizeAvailable() > 1200) {
                needLowSpaceCleanup = false;
            } else {
                needLowSpaceCleanup = true;
            }

            store.closeRecordStore();
            if (!needLowSpaceCleanup) {
                RecordStore.deleteRecordStore(rankStore);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(rankStore, true);
            // Nothing is written when 1200 bytes or fewer are free. addRecord appends, so
            // loadProgress finds this data as record 1 only when the store was empty.
            if (store.getSizeAvailable() > 1200) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                // The field order must match loadProgress. Each rank name's own colons split it
                // into three fields there.
                String data = "" + rankNames[0];
                data = data + ":" + rankNames[1];
                data = data + ":" + rankNames[2];
                data = data + ":" + rankNames[3];
                data = data + ":" + rankNames[4];
                data = data + ":" + rankScores[0];
                data = data + ":" + rankScores[1];
                data = data + ":" + rankScores[2];
                data = data + ":" + rankScores[3];
                data = data + ":" + rankScores[4];
                data = data + ":" + hasSavedGame;
                data = data + ":" + codeAReady;
                data = data + ":" + codeBReady;
                data = data + ":" + winStreak;
                data = data + ":" + exhaustedStreak;
                data = data + ":" + effectFrame;
                data = data + ":" + lastOutcome;
                data = data + ":" + codeA;
                data = data + ":" + codeB;
                System.out.println("save:" + data);
                output.writeUTF(data);
                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
                bytes.close();
                output.flush();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void recordHighScore() {
        // Inserts seat 0's score above the first lower ranking, dated as YYYY:MM:DD. Setting rank
        // to 1000 ends the loop after one insert.
        for (int rank = 0; rank < 5; ++rank) {
            if (scoreBoard[0] > rankScores[rank]) {
                insertRank(scoreBoard[0], currentYear() + ":" + currentMonth() + ":" + currentDay(), rank);
                rank = 1000;
            }
        }
    }

    /**
     * Replaces only the first occurrence of the token and returns the text unchanged if it is
     * missing.
     */
    static String replaceToken(String text, String token, String replacement) {
        int index = text.indexOf(token);
        return index >= 0 ? text.substring(0, index) + replacement + text.substring(index + token.length()) : text;
    }

    public static String currentYear() {
        return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
    }

    public static String currentMonth() {
        // Calendar months start at 0, hence the + 1, and the value is padded to two digits. For
        // example, March gives "03".
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String text;
        if (month < 10) {
            text = "0".concat(Integer.toString(month));
        } else {
            text = Integer.toString(month);
        }

        return text;
    }

    public static String currentDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String text;
        if (day < 10) {
            text = "0".concat(Integer.toString(day));
        } else {
            text = Integer.toString(day);
        }

        return text;
    }

    /**
     * Fills the three placeholders in text 9, each replaced at its first occurrence.
     */
    public static String formatDate(String year, String month, String day) {
        return replaceToken(replaceToken(replaceToken(TextTable.text(9), "YYYY", year), "MM", month), "DD", day);
    }

    /**
     * Shifts the lower entries down one place, dropping the last. For example, rank 1 moves
     * entries 1-3 to 2-4.
     */
    static void insertRank(int score, String date, int rank) {
        for (int i = 4; i > rank; --i) {
            rankNames[i] = rankNames[i - 1];
            rankScores[i] = rankScores[i - 1];
        }

        rankNames[rank] = date;
        rankScores[rank] = score;
    }

    /**
     * Rankings are sorted descending, so this is true exactly when seat 0 beats the lowest entry.
     */
    static boolean hasNewRecord() {
        for (int rank = 0; rank < 5; ++rank) {
            if (scoreBoard[0] > rankScores[rank]) {
                return true;
            }
        }

        return false;
    }

    /** Wraps text into the given width; Chinese text is split by character count, other text by words. */
    static void drawMessageBox(Graphics graphics, String text, int left, int top, int width) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (language.equals("zh")) {
            // The line length is the width divided by the width of the first character. For
            // example, 109 pixels with 12-pixel characters gives 9 per line, and lines are spaced
            // one pixel more than the font height.
            int perLine = width / Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(0));
            int height = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            int line = 0;

            for (int start = 0; start < text.length(); start += perLine) {
                if (start + perLine > text.length()) {
                    graphics.drawString(text.substring(start, text.length()), left, top + line * (height + 1), 20);
                } else {
                    graphics.drawString(text.substring(start, start + perLine), left, top + line * (height + 1), 20);
                }

                ++line;
            }
            return;
        }

        // Word slots are sized to the text length, which is an upper bound on the word count.
        String[] words = new String[text.length()];
        int lastWord = 0;
        int line = 0;

        for (int i = 0; i < text.length(); ++i) {
            words[i] = "";
        }

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ' ') {
                ++lastWord;
            } else if (text.charAt(i) == '-') {
                ++lastWord;
                words[lastWord] = words[lastWord] + "-";
            } else {
                words[lastWord] = words[lastWord] + text.charAt(i);
            }
        }

        int lineX = 0;
        int height = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

        for (int word = 0; word < lastWord + 1; ++word) {
            int wordWidth = 0;

            for (int i = 0; i < words[word].length(); ++i) {
                wordWidth += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(words[word].charAt(i));
            }

            // A word that does not fit starts a new line. A word wider than the box is still drawn
            // whole on its own line.
            if (lineX + wordWidth > width) {
                lineX = 0;
                ++line;
            }

            for (int i = 0; i < words[word].length(); ++i) {
                graphics.drawString("" + words[word].charAt(i), left + lineX, top + line * height, 20);
                lineX += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(words[word].charAt(i));
            }

            // Leaves a 3-pixel gap after every word, hyphen splits included.
            lineX += 3;
        }
    }

    /**
     * Layout: pending tile, last discard (-1 for none), seven counters, windSeat, then per seat:
     * score, flags, action, winType, character, wind, roundWind, hand size, hand tiles, slot count
     * and slot tile/state pairs. After that come the discard count, the discards, the wall bounds
     * and only the undrawn wall tiles.
     */
    static void saveRoundState() {
        try {
            RecordStore store = RecordStore.openRecordStore(progressStore, true);
            if (store.getSizeAvailable() > 1200) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                String data = "";
                // Tiles are written as sortKey values. loadRoundState rebuilds them as new
                // Tile(key / 9, key % 9).
                if (pendingTile == null) {
                    data = data + "-1";
                } else {
                    data = data + pendingTile.sortKey();
                }

                if (lastDiscard == null) {
                    data = data + ":-1";
                } else {
                    data = data + ":" + lastDiscard.sortKey();
                }

                data = data + ":" + turnCounter;
                data = data + ":" + dealerSeat;
                data = data + ":" + activeSeat;
                data = data + ":" + chowCount;
                data = data + ":" + lastState;
                data = data + ":" + animTimer;
                data = data + ":" + pendingMeldKind;
                data = data + ":" + windSeat;

                for (int seat = 0; seat < 4; ++seat) {
                    data = data + ":" + scoreBoard[seat];
                    data = data + ":" + seatResults[seat];
                    data = data + ":" + seatAction[seat];
                    data = data + ":" + seats[seat].winType;
                    data = data + ":" + seats[seat].character;
                    data = data + ":" + seats[seat].wind;
                    data = data + ":" + seats[seat].roundWind;
                    data = data + ":" + seats[seat].hand.itemCount;

                    for (int i = 0; i < seats[seat].hand.itemCount; ++i) {
                        data = data + ":" + seats[seat].hand.items[i].sortKey();
                    }

                    // Meld slots are saved as key and state pairs, so each meld's shape survives
                    // the reload.
                    data = data + ":" + seats[seat].hand.slotCount;

                    for (int i = 0; i < seats[seat].hand.slotCount; ++i) {
                        data = data + ":" + seats[seat].hand.slots[i].sortKey();
                        data = data + ":" + seats[seat].hand.slots[i].state;
                    }
                }

                data = data + ":" + discardCount;

                for (int i = 0; i < discardCount; ++i) {
                    data = data + ":" + discards[i].sortKey();
                }

                data = data + ":" + wall.nextIndex;
                data = data + ":" + wall.endIndex;

                // Only tiles from nextIndex up to endIndex are written. The drawn part of the wall
                // is not restored.
                for (int i = wall.nextIndex; i < wall.endIndex; ++i) {
                    data = data + ":" + wall.tiles[i].sortKey();
                }

                output.writeUTF(data);
                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
                bytes.close();
                output.flush();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Splits on every ':'. Empty input gives one empty field, and adjacent colons give empty
     * fields; for example, "a:b::c" gives a, b, empty, c.
     */
    static String[] splitFields(String data) {
        int separators = 0;

        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) == ':') {
                ++separators;
            }
        }

        String[] fields = new String[separators + 1];

        for (int i = 0; i < separators + 1; ++i) {
            fields[i] = "";
        }

        int field = 0;

        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) == ':') {
                ++field;
            } else {
                fields[field] = fields[field] + data.charAt(i) + "";
            }
        }

        return fields;
    }

    static void loadRoundState() {
        // Does nothing unless a saved round was recorded.
        if (hasSavedGame == 1) {
            try {
                RecordStore store = RecordStore.openRecordStore(progressStore, true);
                RecordEnumeration records = store.enumerateRecords(null, null, true);
                if (store.getNumRecords() > 0) {
                    String data = "";
                    if (records.hasNextElement()) {
                        records.nextRecord();
                        ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                        data = new DataInputStream(input).readUTF();
                    }

                    String[] fields = splitFields(data);
                    int[] values = new int[fields.length];

                    // Every field of the round record is numeric, so all are parsed.
                    for (int i = 0; i < fields.length; ++i) {
                        values[i] = Integer.parseInt(fields[i]);
                    }

                    if (values[0] != -1) {
                        pendingTile = new Tile(values[0] / 9, values[0] % 9);
                    } else {
                        pendingTile = null;
                    }

                    if (values[1] != -1) {
                        lastDiscard = new Tile(values[1] / 9, values[1] % 9);
                    } else {
                        lastDiscard = null;
                    }

                    turnCounter = values[2];
                    dealerSeat = values[3];
                    activeSeat = values[4];
                    chowCount = values[5];
                    lastState = values[6];
                    animTimer = values[7];
                    pendingMeldKind = values[8];
                    windSeat = values[9];
                    // pos walks the fields in exactly the order saveRoundState wrote them.
                    int pos = 10;

                    for (int seat = 0; seat < 4; ++seat) {
                        scoreBoard[seat] = values[pos++];
                        seatResults[seat] = values[pos++];
                        seatAction[seat] = values[pos++];
                        seats[seat].winType = values[pos++];
                        seats[seat].character = values[pos++];
                        seats[seat].wind = values[pos++];
                        seats[seat].roundWind = values[pos++];
                        seats[seat].hand.itemCount = values[pos++];

                        // Hand tiles are rewritten in place with setSuitRank, so hand.items must
                        // already hold that many Tile objects. Meld slots get new Tile objects
                        // instead.
                        for (int i = 0; i < seats[seat].hand.itemCount; ++i) {
                            seats[seat].hand.items[i].setSuitRank(values[pos] / 9, values[pos] % 9);
                            ++pos;
                        }

                        seats[seat].hand.slotCount = values[pos++];

                        for (int i = 0; i < seats[seat].hand.slotCount; ++i) {
                            seats[seat].hand.slots[i] = new Tile(values[pos] / 9, values[pos] % 9);
                            ++pos;
                            seats[seat].hand.slots[i].state = values[pos];
                            ++pos;
                        }
                    }

                    discardCount = values[pos++];

                    for (int i = 0; i < discardCount; ++i) {
                        discards[i] = new Tile(values[pos] / 9, values[pos] % 9);
                        ++pos;
                    }

                    wall.nextIndex = values[pos++];
                    wall.endIndex = values[pos++];

                    // Wall tiles keep their original indices. The values are read by offset from
                    // nextIndex.
                    for (int i = wall.nextIndex; i < wall.endIndex; ++i) {
                        wall.tiles[i].setSuitRank(values[pos + i - wall.nextIndex] / 9, values[pos + i - wall.nextIndex] % 9);
                    }

                    // A pending win for seat 0 has its flags recomputed. A winType of 2 uses the
                    // drawn tile as an own draw, and any other value uses the top discard at that
                    // position.
                    if (canWin(seatResults[0])) {
                        if (seats[0].winType == 2) {
                            seatResults[0] = seats[0].tileFlags(pendingTile, 2);
                        } else {
                            seatResults[0] = seats[0].tileFlags(discards[discardCount - 1], seats[0].winType);
                        }
                    }
                }

                // Same rule as loadProgress: with ample space the store is deleted after the round
                // is read.
                if (store.getSizeAvailable() > 1200) {
                    needLowSpaceCleanup = false;
                } else {
                    needLowSpaceCleanup = true;
                }

                store.closeRecordStore();
                if (!needLowSpaceCleanup) {
                    RecordStore.deleteRecordStore(progressStore);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /** Collects digit keys 0-3 and 7-9 and checks the last three against the unlocked codes. */
    static void handleCheatDigit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM3 || keyCode >= KEY_NUM7 && keyCode <= KEY_NUM9) {
            // A fourth digit starts a new three-digit entry.
            if (typedDigits.length() == 3) {
                typedDigits = "";
            }

            // MIDP digit key codes are the characters '0'-'9', so subtracting KEY_NUM0 gives the
            // digit.
            typedDigits = typedDigits + (keyCode - KEY_NUM0);
            if (typedDigits.length() == 1) {
                digitFlash = true;
            }
        }

        if (typedDigits.length() == 3) {
            // codeA is checked first. Each code counts only while its ready flag is set.
            if (equalsCode(codeA, typedDigits) && codeAReady == 1) {
                codeAReady = 0;
                showingEffectA = true;
                effectFrame = 0;
                return;
            }

            if (equalsCode(codeB, typedDigits) && codeBReady == 1) {
                codeBReady = 0;
                showingEffectB = true;
                effectFrame = 0;
            }
        }
    }

    static String generateCheatCode() {
        String code = "";

        for (int i = 0; i < 3; ++i) {
            // Values 0-3 are kept and 4-6 become 7-9, matching the keys handleCheatDigit accepts.
            // For example, draws 2, 5, 6 give "289".
            int digit = randomBelow(7);
            switch (digit) {
                case 0:
                case 1:
                case 2:
                case 3:
                    code = code + digit;
                    break;
                default:
                    code = code + (digit + 3);
                    break;
            }
        }

        return code;
    }

    static boolean equalsCode(String code, String typed) {
        return typed.equals(code);
    }

    /**
     * Box with text 24 for kind 0 and text 23 otherwise, each filled with the name argument.
     */
    static void drawLuckyBoxTitle(Graphics graphics, String name, int kind) {
        graphics.setColor(0, 10, 87);
        graphics.fillRect(14, 15, 99, 61);
        graphics.setColor(126, 255, 196);
        graphics.drawRect(13, 14, 101, 63);
        graphics.drawRect(14, 15, 99, 61);
        graphics.setColor(255, 255, 255);
        String[] args = new String[]{name};
        if (kind == 0) {
            drawMessageBox(graphics, TextTable.text(24, args), 19, 20, 89);
        } else {
            drawMessageBox(graphics, TextTable.text(23, args), 19, 20, 89);
        }
    }

    /**
     * Coin effect: the pile grows from 6 to 27 coins over frames 0-6, then shrinks as loose coins
     * fly out. Seat 0's character rises, drawn lit, from frame 8.
     */
    static void drawLuckyBox(Graphics graphics) {
        // Twenty-seven pile positions, so coinCount never exceeds the table.
        int[][] coinPositions = {{48, 76}, {56, 76}, {64, 76}, {40, 76}, {72, 76}, {80, 76}, {43, 70}, {51, 70}, {59, 70},
                {67, 70}, {75, 70}, {46, 64}, {52, 64}, {58, 64}, {66, 64}, {72, 64}, {50, 58}, {57, 58}, {64, 58},
                {70, 58}, {53, 52}, {61, 52}, {69, 52}, {55, 46}, {61, 46}, {66, 46}, {60, 40}};
        graphics.setColor(126, 255, 196);
        graphics.fillRect(9, 13, 109, 74);
        graphics.setColor(65, 0, 88);
        graphics.fillRect(11, 15, 105, 70);
        graphics.setColor(122, 0, 168);
        graphics.fillRect(11, 25, 105, 50);
        graphics.setColor(158, 0, 217);
        graphics.fillRect(11, 35, 105, 30);
        graphics.setColor(180, 6, 247);
        graphics.fillRect(11, 45, 105, 10);
        int coinCount;
        switch (effectFrame) {
            case 0:
                coinCount = 6;
                break;
            case 1:
                coinCount = 11;
                break;
            case 2:
                coinCount = 16;
                break;
            case 3:
                coinCount = 20;
                break;
            case 4:
                coinCount = 23;
                break;
            case 5:
                coinCount = 26;
                break;
            case 6:
                coinCount = 27;
                break;
            case 7:
                coinCount = 26;
                graphics.drawImage(coinImage, 47, 33, 20);
                graphics.drawImage(coinImage, 71, 24, 20);
                break;
            case 8:
                coinCount = 23;
                graphics.drawImage(coinImage, 29, 64, 20);
                graphics.drawImage(coinImage, 22, 35, 20);
                graphics.drawImage(coinImage, 97, 45, 20);
                break;
            case 9:
                coinCount = 20;
                graphics.drawImage(coinImage, 58, 20, 20);
                graphics.drawImage(coinImage, 84, 35, 20);
                graphics.drawImage(coinImage, 28, 53, 20);
                graphics.drawImage(coinImage, 90, 56, 20);
                graphics.drawImage(coinImage, 33, 42, 20);
                break;
            default:
                coinCount = 20;
                graphics.drawImage(coinImage, 47, 33, 20);
                graphics.drawImage(coinImage, 71, 24, 20);
                graphics.drawImage(coinImage, 28, 63, 20);
                graphics.drawImage(coinImage, 90, 66, 20);
                graphics.drawImage(coinImage, 31, 52, 20);
                break;
        }

        if (effectFrame >= 8) {
            drawCharacterLit(graphics, seats[0].character, 48, 20);
        } else {
            drawCharacter(graphics, seats[0].character, 48, 34);
        }

        for (int i = 0; i < coinCount; ++i) {
            graphics.drawImage(coinImage, coinPositions[i][0], coinPositions[i][1], 20);
        }
    }

    /**
     * Bonus effect: each seat's portrait and its label slice from the cheat icon shake by up to
     * one pixel, under sparkles that cycle through three patterns with effectFrame % 3.
     */
    static void drawBonusScreen(Graphics graphics) {
        graphics.setColor(126, 255, 196);
        graphics.fillRect(9, 13, 109, 74);
        graphics.setColor(0, 48, 88);
        graphics.fillRect(11, 15, 105, 70);
        graphics.setColor(0, 93, 168);
        graphics.fillRect(11, 25, 105, 50);
        graphics.setColor(0, 120, 217);
        graphics.fillRect(11, 35, 105, 30);
        graphics.setColor(6, 140, 247);
        graphics.fillRect(11, 45, 105, 10);

        // characters shake by a random pixel each frame
        for (int seat = 0; seat < 4; ++seat) {
            int dx = randomBelow(2);
            int dy = randomBelow(2);
            drawCharacter(graphics, seats[seat].character, 14 + seat * 23 + dx, 35 + dy);
            drawImageClipped(graphics, cheatIcon, 14 + seat * 23 + dx, 58 + dy, 31, 10, seats[seat].character * 31, 0);
        }

        if (effectFrame % 3 == 0) {
            graphics.drawImage(sparkleImage, 79, 46, 20);
        } else if (effectFrame % 3 == 1) {
            graphics.drawImage(sparkleImage, 28, 47, 20);
            graphics.drawImage(sparkleImage, 54, 43, 20);
            graphics.drawImage(sparkleImage, 83, 39, 20);
            graphics.drawImage(sparkleImage, 99, 40, 20);
        } else {
            graphics.drawImage(sparkleImage, 24, 41, 20);
            graphics.drawImage(sparkleImage, 57, 39, 20);
            graphics.drawImage(sparkleImage, 76, 34, 20);
            graphics.drawImage(sparkleImage, 80, 46, 20);
            graphics.drawImage(sparkleImage, 96, 45, 20);
            graphics.drawImage(sparkleImage, 103, 35, 20);
        }
    }
}
