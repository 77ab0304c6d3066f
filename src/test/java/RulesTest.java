/** The rules the jobs rest on: hands, melds, scoring, the wall and the game's bookkeeping. */
public class RulesTest {

    /** Sets a seat's hand to the tiles with the given sort keys (suit * 9 + rank) and no melds. */
    static void hand(HandScorer seat, int... keys) {
        seat.hand.itemCount = 0;
        seat.hand.slotCount = 0;
        for (int key : keys) {
            seat.addTile(new Tile(key / 9, key % 9));
        }
    }
}
