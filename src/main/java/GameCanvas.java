import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲畫布類別，控制畫面繪製與按鍵事件
 */
public class GameCanvas extends FullCn {
    // ========== 遊戲狀態 =========
    static int currentState = 18;
    /**
     * paint casts this to MJ to call beginChow and beginPung, so the MIDlet passed in must be an
     * MJ.
     */
    MIDlet midlet;
    // ========== 多執行緒物件 ==========
    private Thread thread;
    private RepaintTask repaintTask;
    // ========== 計數器 ==========
    static int frameCount = 0;

    /**
     * 構造函數，初始化遊戲畫布，啟動重繪執行緒
     */
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        this.repaintTask = new RepaintTask(this);
        this.thread = new Thread(this.repaintTask);
        // The thread starts before setLights runs, so paint may already be called from that thread
        // before the constructor returns.
        this.thread.start();
        DeviceControl.setLights(0, 100); // 開啟螢幕背燈
    }

    // ===========================================================
    //  繪圖相關方法
    // ===========================================================
    /**
     * 主繪製函式，依據目前狀態繪畫不同畫面與特效
     * @param g 繪圖物件
     */
    public void paint(Graphics g) {
        // 數字輸入閃爍處理：超過 15 次繪製後自動清除
        if (MahjongGame.digitFlash) {
            // This counts paints, not time. At the 300 ms interval, 16 paints take about 4.8 s,
            // and key presses also repaint and shorten that.
            MahjongGame.digitFlashTimer++;
            if (MahjongGame.digitFlashTimer > 15) {
                MahjongGame.typedDigits = "";
                MahjongGame.digitFlash = false;
                MahjongGame.digitFlashTimer = 0;
            }
        }
        // States 11 and 13 hand off once this reaches 10. If it is not reset when entering them,
        // the handoff happens on the first paint.
        frameCount++;

        // 根據遊戲狀態繪製不同畫面
        switch (currentState) {
            case 3: MahjongGame.drawDealScreen(g); break;
            case 11:
                MahjongGame.drawRoundStart(g);
                // effectFrame is shared with the effect overlays below, and the message box shows
                // for at most 5 paints.
                if (MahjongGame.codeBReady == 1 && MahjongGame.effectFrame < 5) {
                    MahjongGame.effectFrame++;
                    MahjongGame.drawMessageBox(g, MahjongGame.codeB, 1);
                }
                // This runs from the repaint thread, on every paint, until the state leaves 11.
                if (frameCount >= 10) {
                    ((MJ) this.midlet).beginChow();
                }
                break;
            case 13:
                MahjongGame.drawWinScreen(g);
                if (MahjongGame.codeAReady == 1 && MahjongGame.effectFrame < 5) {
                    MahjongGame.effectFrame++;
                    MahjongGame.drawMessageBox(g, MahjongGame.codeA, 0);
                }
                if (frameCount >= 10) {
                    ((MJ) this.midlet).beginPung();
                    break;
                }
                break;
            case 14: MahjongGame.drawScoreTable(g, frameCount); break;
            case 15: MahjongGame.drawGameOver(g); break;
            case 18:
                g.setColor(0, 0, 186);
                g.fillRect(0, 0, 128, 128);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                g.drawImage(MahjongGame.frontBackground, 9, 9, 20);
                MahjongGame.drawPlayScreen(g, frameCount);
                break;
            case 20:
                MahjongGame.fillBlueBackground(g);
                MahjongGame.drawFrame(g, 3);
                MahjongGame.drawWindLabel(g);
                MahjongGame.drawSeatPanel(g);
                break;
        }
        // 視情況繪製特效動畫
        if (MahjongGame.showingEffectA) {
            MahjongGame.effectFrame++;
            MahjongGame.drawLuckyBox(g);
            if (MahjongGame.effectFrame > 10) {
                MahjongGame.showingEffectA = false;
            }
        } else if (MahjongGame.showingEffectB) {
            MahjongGame.effectFrame++;
            MahjongGame.drawBonusScreen(g);
            if (MahjongGame.effectFrame > 10) {
                MahjongGame.showingEffectB = false;
            }
        }
    }

    // ===========================================================
    //  按鍵事件處理
    // ===========================================================
    /**
     * 按鍵事件處理函式，響應不同遊戲狀態下的按鍵輸入
     * @param keyCode 按鍵值
     */
    public void keyPressed(int keyCode) {
        int action = ((FullCn)this).getGameAction(keyCode);
        // 特效動畫中不處理按鍵，只重繪
        if (MahjongGame.showingEffectA || MahjongGame.showingEffectB) {
            ((FullCn) this).repaint();
            return;
        }
        switch (currentState) {
            case 3:
                // 54 and 52 are the 6 and 4 keys, and actions 5 and 2 are RIGHT and LEFT.
                // startSeat wraps within 0 to 7.
                if (keyCode == 54 || action == 5) { // 向右
                    MahjongGame.startSeat--;
                    if (MahjongGame.startSeat < 0) {
                        MahjongGame.startSeat = 7;
                    }
                    MahjongGame.changeStateByCode(9);
                } else if (keyCode == 52 || action == 2) { // 向左
                    MahjongGame.startSeat++;
                    if (MahjongGame.startSeat > 7) {
                        MahjongGame.startSeat = 0;
                    }
                    MahjongGame.changeStateByCode(9);
                } else if (MahjongGame.codeAReady == 1 || MahjongGame.codeBReady == 1) {
                    // Digits reach this only when the key was not a direction.
                    MahjongGame.handleCheatDigit(keyCode);
                }
                break;
            default:
                if (MahjongGame.codeAReady == 1 || MahjongGame.codeBReady == 1) {
                    MahjongGame.handleCheatDigit(keyCode);
                }
                break;
        }
        ((FullCn) this).repaint();
    }
}
