/*
 * Holds one seat's tiles and works out what it can do with another tile. tileFlags turns a tile
 * into a bit set of chow, pong, kong and win options, and applyMeld carries out one of those bits
 * on the live hand. Loose tiles sit in hand.items, and each claimed group is kept in hand.slots as
 * one copied tile whose state marks its kind. The win check runs on copies: checkWinPattern
 * filters by per-suit counts, canComplete searches recursively for groups, isWinningHand records a
 * finished layout in winningHand, and getScoringFans scores it. deal resets both arrays and counts
 * at the start of a round.
 */
import java.util.Vector;

public class HandScorer {
    
    /**
     * Live state of the seat: items holds loose tiles up to itemCount, and slots holds one tile
     * per claimed group up to slotCount; applyMeld changes it directly, while checkWinPattern only
     * gets a copy.
     */
    public ItemList hand;           //当前手牌

    /**
     * Written by isWinningHand with a copy of a complete layout and reset by deal or when that
     * layout scores no fan; getScoringFans reads it.
     */
    public ItemList winningHand = null;                         //胡牌组合，未胡为null
    /**
     * Set to the position passed to checkWinPattern when a layout completes; getScoringFans adds
     * CM1 only when it is 2.
     */
    public int winType = 0;                   //胡牌类型
    public int extraCount = 0;            
    public int character = 0;// the seat's character 0-7, set by dealTiles
    /**
     * Compared with the rank of suit-3 pong or kong slots and used to index honorNames, so it must
     * lie in 0 to 6.
     */
    public int wind = 0;//座位风
    public int roundWind = 0;//圈风

    // 常量定义
    public static final int[] terminalIndices  = {0, 8, 
                                                  9, 17, 
                                                  18, 26, 
                                                  27, 28, 29,  
                                                  30, 31, 32,
                                                  33};
    
    /**
     * Labels for suit-3 ranks 0 to 6; getScoringFans appends "1" to form a fan name, e.g. rank 5
     * gives "F1".
     */
    public static final String[] honorNames = {"E", "S", "W", "N", "M", "F", "P"};
    
    /**
     * Round-wind fan labels, indexed by roundWind 0 to 3.
     */
    public static final String[] windNames = {"EP", "SP", "WP", "NP"};
    
    public HandScorer() {
        hand = new ItemList();
    }

    public void deal(TileDeck deck, int wind, int roundWind) {
        this.wind = wind;
        this.roundWind = roundWind;
        //18个item(序号) 12个slot
        for (int i = 0; i < 18; i++) {
            // Clears every item and slot position so that no tile from an earlier round is left
            // past the new counts.
            hand.items[i] = null; 
        }
        for (int i = 0; i < 12; i++) {
            hand.slots[i] = null;
        }
        hand.itemCount = 0;
        hand.slotCount = 0;
        // If the deck runs dry, drawNext yields null, addTile skips it, and the hand ends up with
        // fewer than 13 tiles.
        for (int i = 0; i < 13; i++) {
            addTile(deck.drawNext());
        }
        sortHand();
        // Cleared so that getScoringFans can't score the layout of an earlier round.
        winningHand = null;
    }

    
    public int handCount() {
        return hand.itemCount;
    }

    
    public int meldCount() {
        return hand.slotCount;
    }

    
    public void addTile(Tile t) {
        // Appends after the last loose tile without sorting, so sortHand has to be called when
        // order matters.
        if (t != null) {
            hand.items[hand.itemCount] = t;
            hand.itemCount++;
        }
    }

    
    public Tile removeTileAt(int index) {
        return hand.removeAt(index);
    }

     //得到全部手牌
    public Tile[] getHandTiles() {
        // Returns the backing array itself, not a copy; only the first handCount() entries belong
        // to the hand.
        return hand.items;
    }

     //得到已构成面子
    public Tile[] getMelds() {
        // The backing array again; only the first meldCount() entries are groups.
        return hand.slots;
    }

    public Tile removeTileOfSuit(int suit) {
        // Takes the first loose tile of the given suit and falls back to the tile at index 0 when
        // none matches.
        for (int i = 0; i < hand.itemCount; i++) {
            if (hand.items[i].suit == suit) {
                return hand.removeAt(i);
            }
        }
        return hand.removeAt(0);
    }

    //手牌排序
    public void sortHand() {
        int i, j;
        int s, min;
        Tile t;

        // Keys are cached in n and swapped along with items, so the inner scan compares ints
        // without calling sortKey again.
        int[] n = new int[hand.itemCount];

        for (i = 0; i < hand.itemCount; i++) {
            n[i] = hand.items[i].sortKey();
        }

        min = 0;
        // Selection sort on suit*9+rank: e.g. keys [13, 2, 27] become [2, 13, 27] after the first
        // pass swaps positions 0 and 1.
        for (i = 0; i < hand.itemCount; i++) {
            // Starting above any real key makes the first j, which is i, set min, so a min from an
            // earlier pass is never reused.
            s = Integer.MAX_VALUE;
            for (j = i; j < hand.itemCount; j++) {
                if (n[j] < s) {
                    s = n[j];
                    min = j;
                }
            }
            
            j = n[i];
            n[i] = n[min];
            n[min] = j;
            t = hand.items[i];
            hand.items[i] = hand.items[min];
            hand.items[min] = t;
        }
    }
    //计算这张牌可进行的吃、碰、杠、胡操作标志
     public int tileFlags(Tile tile, int position) {
        // Bits: 1, 2 and 4 are chows with the tile as top, middle or bottom of the run, 8 is pong,
        // 0x10 is kong from three in hand, 0x20 is kong at position 2 and 0x40 is win; each single
        // bit equals a meld code that applyMeld accepts (0x10 is 16, 0x20 is 32).
        int flags = 0x0000; 
        int count = 0;

        // Counts only loose tiles equal to this one; tiles held in slots are not counted.
        for (int j = 0; j < hand.itemCount; j++) {
            if (hand.items[j].suit == tile.suit && hand.items[j].rank == tile.rank) {
                count++;//相同牌个数
            }
        }

        // Position 2 offers only four of a kind, either onto an existing state-5 meld or from
        // three in hand. Other positions offer 8 on two matches and 8 | 0x10 on three.
        if (position == 2) {
            //已碰的牌可加杠
            for (int j = 0; j < hand.slotCount; j++) {
                if (hand.slots[j].state == 5 && hand.slots[j].rank == tile.rank && hand.slots[j].suit == tile.suit) {
                    flags |= 0x20;
                    break;
                }
            }
            if (count == 3) {
                flags |= 0x20;
            }
        } else if (count == 2) {   // 可碰
            flags |= 8;
        } else if (count == 3) {    // 可碰或杠
            flags |= 8 | 0x10;
        }

        // Only position 0 offers chows, and only for suits 0 to 2; e.g. a rank-4 tile with ranks
        // 3, 5 and 6 in hand gets bits 2 and 4, which makes 6.
        if (position == 0){//可以吃
            if (tile.suit <= 2)// 数牌
            {
                int front2 =hand.indexOf(tile.suit, tile.rank - 2);
                int front1 = hand.indexOf(tile.suit, tile.rank - 1);
                int back1 = hand.indexOf(tile.suit, tile.rank + 1);
                int back2 = hand.indexOf(tile.suit, tile.rank + 2);

                if (front2 != -1 && front1 != -1) {//与前两张组成顺子
                    flags |= 1;
                }
                if (front1 != -1 && back1 != -1) {//与前后各一张组成顺子
                    flags |= 2;
                }
                if (back1 != -1 && back2 != -1) {//与后两张组成顺子
                    flags |= 4;
                }
            }
        }
        // This runs on copies, so the hand is untouched, but a successful check overwrites
        // winningHand and winType, and a complete hand without a fan clears winningHand.
        if (checkWinPattern(hand.copy(), tile.copy(), position)) {
            flags |= 0x40;
        }
        return flags;
    }
        //更新当前手牌
    public void applyMeld(int meld, Tile tile) {
        // Takes one option bit from tileFlags, not a combined mask: a value such as 3 matches no
        // branch and leaves the hand unchanged. Both kong bits go to tryKong, which first looks
        // for a pong slot to upgrade, and the try methods' results are dropped, so a move the hand
        // can't support does nothing.
        if (meld == 1) {
            tryLeftChow(hand, tile);
        } else if (meld == 2) {
            tryMiddleChow(hand, tile);
        } else if (meld == 4) {
            tryRightChow(hand, tile);
        } else if (meld == 8) {
            tryPong(hand, tile); //碰
        } else if (meld == 16 || meld == 32) {  // 杠
            tryKong(hand, tile);
        }

     }

     /**
      * 吃
      * */
    private boolean tryLeftChow(ItemList ctx, Tile tile) {
        // The slot gets a copy, so setting its state never changes the caller's tile.
        Tile discard = tile.copy();

        int index2 = ctx.indexOf(discard.suit, discard.rank - 2);//手牌中对应牌的序号
        int index1 = ctx.indexOf(discard.suit, discard.rank - 1);
        
        // Honor suits can't form runs; the test comes before any removal, so a failed chow leaves
        // ctx unchanged.
        if (tile.suit > 2 || index2 == -1 || index1 == -1) {
            return false;
        }
        ctx.removeAt(index1);
        ctx.removeAt(index2);

        // State 2 marks a run whose stored tile is the highest; tryMiddleChow uses 3 for the
        // middle and tryRightChow 4 for the lowest, so one slot tile is enough to describe the
        // run.
        discard.setState(2);
        ctx.slots[ctx.slotCount] = discard;
        ctx.slotCount++;

        return true;
    }

    private boolean tryMiddleChow(ItemList ctx, Tile tile) {
        Tile discard = tile.copy();

        int index1 = ctx.indexOf(discard.suit, discard.rank - 1);
        int index2 = ctx.indexOf(discard.suit, discard.rank + 1);

        if ( tile.suit > 2 || index1 == -1 || index2 == -1) {
            return false;
        }

        ctx.removeAt(index2);
        ctx.removeAt(index1);

        discard.setState(3);
        ctx.slots[ctx.slotCount] = discard;
        ctx.slotCount++;

        return true;
    }

    private boolean tryRightChow(ItemList ctx, Tile tile) {
        Tile discard = tile.copy();

        int index1 = ctx.indexOf(discard.suit, discard.rank + 1);
        int index2 = ctx.indexOf(discard.suit, discard.rank + 2);

        if (tile.suit > 2 || index1 == -1 || index2 == -1) {
            return false;
        }

        ctx.removeAt(index2);
        ctx.removeAt(index1);

        discard.setState(4);
        ctx.slots[ctx.slotCount] = discard;
        ctx.slotCount++;

        return true;
    }
    //碰：两张相同手牌加这张牌组成刻子
    private boolean tryPong(ItemList ctx, Tile tile) {
        Tile discard = tile.copy();
        int c = 0;
        int id = 0;
        // Counts first, so a hand with fewer than two matches returns before anything is removed.
        for (int j = ctx.itemCount - 1; j >= 0; j--) {
            if (ctx.items[j].suit == discard.suit && 
                ctx.items[j].rank == discard.rank) {
                c++;
            }
        }

        if (c < 2) {
            return false;
        }

        for (int j = ctx.itemCount - 1; j >= 0; j--) {
            if (ctx.items[j].suit == discard.suit && 
                ctx.items[j].rank == discard.rank) {
                ctx.removeAt(j);
                id++;
                // Stops after two removals, so a third matching tile stays loose; the given tile
                // is the group's third member and becomes the state-5 slot.
                if (id == 2) {
                    break;
                }
            }
        }

        discard.setState(5);
        ctx.slots[ctx.slotCount] = discard;
        ctx.slotCount++;

        return true;
    }

    //杠：已碰的刻子加杠，或三张相同手牌加这张牌
    private boolean tryKong(ItemList ctx, Tile tile) {
        Tile discard = tile.copy();
        int id = 0, c = 0;

        // A pong slot of the same tile is upgraded in place to state 6; no hand tile is removed
        // and the given tile is not stored, e.g. a pong slot (1,4) plus tile (1,4) becomes one
        // kong slot.
        for (int j = 0; j < ctx.slotCount; j++) {
            if (ctx.slots[j].state == 5 && 
                ctx.slots[j].rank == tile.rank && 
                ctx.slots[j].suit == tile.suit) {
                    ctx.slots[j].state = 6;
                    return true;
                }
        }

        for (int j = ctx.itemCount - 1; j >= 0; j--) {
            if (ctx.items[j].suit == discard.suit && 
                ctx.items[j].rank == discard.rank) {
                c++;
            }
        }
        // Without a pong to extend, three loose copies are needed; they are counted before
        // removal, so a failure leaves ctx unchanged.
        if (c < 3) {
            return false;
        }

        for (int j = ctx.itemCount - 1; j >= 0; j--) {
            if (ctx.items[j].suit == discard.suit && 
                ctx.items[j].rank == discard.rank) {
                ctx.removeAt(j);
                id++;
                if (id == 3) {
                    break;
                }
            }
        }

        discard.setState(6);
        ctx.slots[ctx.slotCount] = discard;
        ctx.slotCount++;

        return true;
    }
    //将：一张相同手牌加这张牌组成对子
    private boolean tryPair(ItemList ctx, Tile tile) {
        Tile discard = tile.copy();
        // One loose match plus the given tile makes the pair, which is stored as a state-1 slot
        // and counted apart from groups by isWinningHand.
        int index = ctx.indexOf(discard.suit, discard.rank);
        if (index == -1) {
            return false;
        }

        ctx.removeAt(index);

        discard.setState(1);
        ctx.slots[ctx.slotCount] = discard;
        ctx.slotCount++;

        return true;
    }

    /**
     * A layout is complete with exactly four slots of state above 1 and exactly one state-1 pair,
     * e.g. three chows, a pong and a pair. On success a copy of ctx goes into winningHand, which
     * getScoringFans then reads; loose tiles in items are not looked at here.
     */
    private boolean isWinningHand(ItemList ctx) {
        int m = 0;
        int p = 0;

        for (int j = 0; j < ctx.slotCount; j++) {
            if (ctx.slots[j].state > 1) {
                m++;
            }
            if (ctx.slots[j].state == 1) {
                p++;
            }
        }

        if (m == 4 && p == 1) {
            winningHand = ctx.copy();
            return true;
        }

        return false;
    }
    //手牌中该花色的牌数(包括新牌）
    private int countOfTile(ItemList ctx, Tile tile, int suit) {
        // Only loose tiles and the extra tile are counted, because groups already in slots take
        // whole multiples of tiles out of the hand.
        int c = 0;

        for (int i = 0; i < ctx.itemCount; i++) {
            if (ctx.items[i].suit == suit) {
                c++;
            }
        }
        if (tile.suit == suit) {
            c++;
        }

        return c;
    }
    //判断加上这张牌能否胡牌
    private boolean checkWinPattern(ItemList ctx, Tile tile, int position) {
        // A quick filter before the search: each group takes 3 tiles of one suit and the pair
        // takes 2, so each suit's count mod 3 must be 0, and at most one suit may be 2, which
        // becomes pairSuit. E.g. counts 5, 6, 3, 0 leave 2, 0, 0, 0 and pairSuit 0, while a count
        // of 4 or 10 fails at once.
        int count[] = new int[4];
        boolean pair = false;
        int pairSuit = 0;
        // 统计各花色牌数
        for (int suit = 0; suit < 4; suit++) {
            count[suit] = countOfTile(ctx, tile, suit);
                //余一张无法组成
            if (count[suit] % 3 == 1) {
                return false;
            }
              //余两张作将
            if (count[suit] % 3 == 2) {
                if (pair) {
                    return false;
                }
                pair = true;
                pairSuit = suit;
            }
        }

        // canComplete builds the pair only in pairSuit, which narrows the search.
        if (canComplete(ctx, tile, pairSuit, false)) {

            // winType is set before getScoringFans, which reads it for CM1. The list always ends
            // with the Integer total, so a size above 1 means at least one named fan: [PW1, 1]
            // passes, [0] fails, and winningHand is then cleared so a layout with no fan is not
            // kept.
            winType = position;
            Vector yakuList = getScoringFans();
            if (yakuList.size() > 1) {
                return true;
            }
            winningHand = null;
        }
        return false;
    }

    /**
     * Depth-first search over copies of ctx. With a tile given, it tries to place that tile as a
     * pong, a left, middle or right chow, or a pair when its suit is the pair suit, and recurses
     * with tile null after each group it makes. With tile null, it takes out the first loose tile
     * and tries the same shapes, using up loose tiles one group at a time until isWinningHand
     * accepts the slots. The pair flag stops a second pair from forming.
     */
    private boolean canComplete(ItemList ctx, Tile tile, int suit, boolean pair) {
        // Success is only tested between placements, and a success also stores this ctx as
        // winningHand.
        if (tile == null && isWinningHand(ctx)) {
            return true;
        }
        if (tile != null) {
            //碰
            ItemList oldctx = ctx.copy();

            if (tryPong(oldctx, tile.copy()) && canComplete(oldctx, null, suit, pair)) {
                return true;
            } else{
                //左吃
                oldctx = ctx.copy();
                if (tryLeftChow(oldctx, tile.copy()) && canComplete(oldctx, null, suit, pair)) {
                    return true;
                }else{//中吃
                    oldctx = ctx.copy();
                    if (tryMiddleChow(oldctx, tile.copy()) && canComplete(oldctx, null, suit, pair)) {
                        return true;
                    }
                    else{//右吃
                        oldctx = ctx.copy();
                        if (tryRightChow(oldctx, tile.copy()) && canComplete(oldctx, null, suit, pair)) {
                            return true;
                        }
                        else{
                            //单张 选对子
                            if (tile.suit == suit) {
                                oldctx = ctx.copy();
                                if (tryPair(oldctx, tile.copy()) && canComplete(oldctx, null, suit, true)) {
                                    return true;
                                }
                            }
                        }
                        
                    }
                    
                }
                
             }
        } 
        else
        {
            // The removed tile becomes the group's given tile, so the try method sees the hand
            // without it and must find the partners among the rest; e.g. a pong needs two more
            // equal loose tiles.
            int tileIndex = 0;//取手牌第一张
            //碰
            ItemList oldctx = ctx.copy();

            if (tryPong(oldctx, oldctx.removeAt(tileIndex)) && canComplete(oldctx, null, suit, pair)) {
                return true;
            } else{

                //左吃
                oldctx = ctx.copy();
                if (tryLeftChow(oldctx, oldctx.removeAt(tileIndex)) && canComplete(oldctx, null, suit, pair)) {
                    return true;
                }else{

                    //中吃
                    oldctx = ctx.copy();
                    if (tryMiddleChow(oldctx, oldctx.removeAt(tileIndex)) && canComplete(oldctx, null, suit, pair)) {
                        return true;
                    }
                    else{

                        //右吃
                        oldctx = ctx.copy();
                        // The removed tile is kept in t so that the pair test can read its suit;
                        // the pair attempt copies ctx again and removes the first tile once more.
                        Tile t = oldctx.removeAt(tileIndex);
                        if (tryRightChow(oldctx, t) && canComplete(oldctx, null, suit, pair)) {
                            return true;
                        }
                        else{

                            //单张 选对子
                            if (t.suit == suit && !pair) {
                                oldctx = ctx.copy();
                                if (tryPair(oldctx, oldctx.removeAt(tileIndex)) && canComplete(oldctx, null, suit, true)) {
                                    return true;
                                }
                            }
                        }
                        
                    }
                    
                }
                
             }
        }
        return false;
    }
    //和牌算番
    public Vector getScoringFans() {
        // Builds fan names with their points and then appends the total as an Integer, so callers
        // must treat the last element apart. E.g. a one-suit, all-pong layout won at position 2
        // gives [CYC7, TTW3, CM1, 11]. Without a winningHand the list is empty and has no total.
        int score = 0;
        Vector yakuList = new Vector();

        if (winningHand == null) {
            return yakuList;
        }

        if (isSingleSuit(winningHand)) {
            yakuList.addElement("CYC7"); // 清一色
            score += 7;
        } else if (isHalfFlush(winningHand)) {
            yakuList.addElement("WYC3"); // 混一色
            score += 3;
        }
        if (hasNoChows(winningHand)) {
            yakuList.addElement("TTW3"); // 对对胡
            score += 3;
        } else if (hasNoPongsOrKongs(winningHand)) {
            yakuList.addElement("PW1"); // 平胡
            score ++;
        }

        // check honors
        for (int i = 4; i < 7; i++) {
            if (hasPongOrKongOf(winningHand, i)) {
                yakuList.addElement(honorNames[i] + "1");
                score ++;
            }
        }

        // check wind
        if (hasPongOrKongOf(winningHand, wind)) {
            yakuList.addElement(honorNames[wind] + "1");
            score ++;
        }
        // wind and roundWind are checked as suit-3 ranks, and roundWind must be 0 to 3 to
        // index windNames. When both equal the same meld, it scores twice.
        if (hasPongOrKongOf(winningHand, roundWind)) {
            yakuList.addElement(windNames[roundWind] + "1");
            score ++;
        }

        // check winType & claim
        if (winType == 2) {
            yakuList.addElement("CM1"); // 自摸
            score ++;
        }

        yakuList.addElement(new Integer(score));
        return yakuList;
    }
    //没有碰或杠
    public boolean hasNoPongsOrKongs(ItemList ctx) {
        // States 5 and 6 are pong and kong, while pairs (1) and chows (2 to 4) pass.
        for (int i = 0; i < ctx.slotCount; i++) {
            if (ctx.slots[i].state > 4) {
                return false;
            }
        }
        return true;
    }
    //没有吃
    public boolean hasNoChows(ItemList ctx) {
        for (int i = 0; i < ctx.slotCount; i++) {
            if (ctx.slots[i].state >= 2 && ctx.slots[i].state <= 4) {
                return false;
            }
        }
        return true;
    }
     //一色
    public boolean isSingleSuit(ItemList ctx) {
        // Expects at least one slot, as a complete layout has five; every slot, the pair included,
        // must share slots[0]'s suit, so a layout of only suit-3 slots passes as well.
        int suit = ctx.slots[0].suit;

        for (int i = 1; i < ctx.slotCount; i++) {
            if (ctx.slots[i].suit != suit) {
                return false;
            }
        }
        return true;
    }
     //混一色
    public boolean isHalfFlush(ItemList ctx) {
        // Counts slots per suit, not tiles, out of five. It needs some honor slots but not all of
        // them, with every other slot in one suit: e.g. 2 honor slots and 3 suit-1 slots give
        // suitCounts[1] == 3 == 5 - 2.
        int suitCounts[] = new int[4];

        for (int i = 0; i < 4; i++) {
            suitCounts[i] = 0;
        }

        for (int i = 0; i < ctx.slotCount; i++) {
            suitCounts[ctx.slots[i].suit]++;
        }

        if (suitCounts[3] == 0 || suitCounts[3] == 5) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (suitCounts[i] == 5 - suitCounts[3]) {//其余都是同一花色
                return true;
            }
        }

        return false;
    }
     //有该字牌的刻子或杠
    public boolean hasPongOrKongOf(ItemList ctx, int rank) {
        // Only suit-3 slots with state 5 or 6 count, so rank is an honor rank; e.g. 4 matches a
        // suit-3 pong of rank 4.
        for (int i = 0; i < ctx.slotCount; i++) {
            if ((ctx.slots[i].state >= 5 && ctx.slots[i].suit == 3)
             && ctx.slots[i].rank == rank) {
                return true;
            }
        }
        return false;
    }

}
