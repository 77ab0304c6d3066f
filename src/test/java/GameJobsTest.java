import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's jobs, played from MJ in the headless emulator. */
public class GameJobsTest {

    static int[] characters() {
        int[] characters = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            characters[seat] = MahjongCanvas.seats[seat].seatWind;
        }
        return characters;
    }

    @Test
    public void chosenCharacterStaysThroughHandsAndResume() throws Exception {
        MJ mj = Emulator.newGame();
        Emulator.key(-4);
        assertEquals(7, MahjongCanvas.startSeat);
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        int[] characters = characters();
        assertEquals(7, characters[0]);
        for (int seat = 1; seat < 4; seat++) {
            for (int other = 0; other < seat; other++) {
                assertNotEquals(characters[other], characters[seat]);
            }
        }
        // Next on the score screen after a hand deals the next one.
        Emulator.act(() -> {
            GameCanvas.screen = 14;
            mj.pendingAction = 11;
        });
        Emulator.command(mj.nextCommand, mj.boardCanvas);
        Emulator.waitForBoard(20);
        assertArrayEquals(characters, characters());
        // A pong of the round's wind (East) still scores, whatever the character.
        RulesTest.hand(MahjongCanvas.seats[0], 0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 27, 17);
        assertTrue(MahjongCanvas.seats[0].tileFlags(new Tile(1, 8), 2) >= 64);
        assertTrue(MahjongCanvas.seats[0].getScoringFans().contains("E1"));

        Emulator.command(mj.continueCommand, mj.boardCanvas);
        Emulator.waitForState(6);
        Emulator.exitAndResume();
        assertArrayEquals(characters, characters());
    }
}
