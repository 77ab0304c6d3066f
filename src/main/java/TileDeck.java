/*
 * Holds a fixed array of Tile objects that fillTiles labels and shuffle permutes, then deals from
 * both ends through two cursors, and both draw methods return null once the cursors meet. shuffle
 * sets the cursors, so it runs after fillTiles and before drawing; until then both are 0 and every
 * draw returns null.
 */
import java.util.Random;

/**
 * 牌堆：洗牌、发牌
 */
public class TileDeck {
    Tile[] tiles;    
    Random random = new Random();
    int tileCount;
    int nextIndex; // front of deck
    int endIndex; // back of deck

    public TileDeck() {
        this(136); 
    }

    public TileDeck(int tileCount) {

        this.tileCount = tileCount;
        tiles = new Tile[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tiles[i] = new Tile(); 
        }
    }
    //牌堆里面放满牌
    // 0-107：三种花色，每种36张
    // 108-135：字牌（花色3）
    // 136以后：花牌（花色4）

    public void fillTiles() {
        int i;
        for (i = 0; i < 108; i++) {
            // i / 36 picks the suit and i % 9 the rank, so each suit has ranks 0 to 8 four times;
            // e.g. i = 40 gives suit 1, rank 4.
            tiles[i].setSuitRank(i / 36, i % 9);//花色
        }
        for (i = 108; i < 136; i++) {
            // 28 tiles over 7 ranks give each rank four times, starting at rank 3 since 108 % 7 is
            // 3.
            tiles[i].setSuitRank(3, i % 7);
        }
        for (i = 136; i < tileCount; i++) {
            tiles[i].setSuitRank(4, i%8);
        }
    }
//洗牌，用随机互换_
    public void shuffle() {
        int other, i;
        Tile tmp;

        for (i = tileCount - 1; i > 0; i--) {
            other = randomIndex(i + 1);

            tmp = tiles[i];
            tiles[i] = tiles[other];
            tiles[other] = tmp;
        }
        nextIndex = 0;
        endIndex = tileCount;
    }

//发牌，记录头部索引
    public Tile drawNext() {
        if (nextIndex < endIndex) {
             return tiles[nextIndex++];
        }
        return null;
    }
//从尾部发牌
    public Tile drawLast() {
        if (endIndex > nextIndex) {
            return tiles[--endIndex];
        }
        return null;
    }
    public boolean isEmpty() {
        return nextIndex == endIndex;
    }
//随机求余 index
    private int randomIndex(int bound) {
        // nextInt can be negative and % keeps its sign, so abs brings the result into 0 to bound -
        // 1; e.g. -7 % 5 is -2, which gives 2.
        return Math.abs(random.nextInt() % bound);
    }
}
