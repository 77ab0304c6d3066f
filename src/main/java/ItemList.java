/**
 * ItemList - 一個簡單的清單類別，包含一個主清單與一個暫存清單
 */
public class ItemList {
    public Tile[] items = new Tile[18]; // 主清單，最大 18 個元素
    public Tile[] slots = new Tile[12]; // 暫存清單，最大 12 個元素
    public int itemCount = 0;           // 主清單實際數量
    public int slotCount = 0;           // 暫存清單實際數量

    /**
     * 查找指定 suit 與 rank 於主清單中的索引，找不到則回傳 -1
     */
    public int indexOf(int suit, int rank) {
        if (rank < 0 && rank > 8) return -1;
        // Only the first itemCount slots are searched and the first match wins, so a later
        // duplicate is never returned.
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].suit == suit && this.items[i].rank == rank) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 從主清單移除指定索引的 Tile，並回傳移除的 Tile
     */
    public Tile removeAt(int index) {
        Tile removed = this.items[index];
        --this.itemCount;
        // Shifts later entries left; with itemCount 5 and index 1, itemCount becomes 4,
        // items[1..3] take items[2..4] and items[4] is nulled. The index is not checked against
        // itemCount.
        for (int i = index; i < this.itemCount; i++) {
            this.items[i] = this.items[i + 1];
        }
        this.items[this.itemCount] = null;
        return removed;
    }

    /**
     * 複製目前 ItemList 物件，包含所有主清單與暫存清單的 Tile
     */
    public ItemList copy() {
        ItemList newList = new ItemList();
        int i;
        for (i = 0; i < this.itemCount; i++) {
            // Each entry is taken from Tile.copy rather than by sharing the same reference; the
            // counts are set after both loops.
            newList.items[i] = this.items[i].copy();
        }
        for (i = 0; i < this.slotCount; i++) {
            newList.slots[i] = this.slots[i].copy();
        }
        newList.itemCount = this.itemCount;
        newList.slotCount = this.slotCount;
        return newList;
    }
}
