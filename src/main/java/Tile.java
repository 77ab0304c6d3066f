//麻将牌，花色、点数、状态
public class Tile {
    public int suit;//花色
    public int rank;//点数 0-8
    /**
     * 0 for a loose tile; HandScorer sets 1 for a pair slot, 2 to 4 for runs, 5 for a pong and 6
     * for a kong.
     */
    public int state;

    public Tile() {
        this(-1, -1);
    }

    public Tile(int suit, int rank) {
        this.setSuitRank(suit,rank);//设置麻将牌的花色和点数
        state = 0;
    }

    public void setSuitRank(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("(").append(suit).append(",").append(rank).append(")");
        sb.append(state);
        return sb.toString();
    }

    //排序用的key 用花色 号码排序 方便后续于其他序列中寻找
    public int sortKey() {
        // E.g. suit 1, rank 4 gives 13; ranks stay below 9, so each suit sorts as one block before
        // the next suit.
        return suit * 9 + rank;
    }
    public Tile copy() {
        Tile t = new Tile(suit,rank);
        t.setState(state);
        return t;
    }

}
