/*
 * Runs the game's full-screen canvas: the constructor starts a RepaintTask thread that repaints
 * about every 300 ms, and paint draws the view chosen by the static screen code through
 * MahjongCanvas, then any active overlay. paint and keyPressed share static state in
 * MahjongCanvas, such as the digit flash timer, effectFrame and the effect flags. Key presses move
 * startSeat on screen 3 or feed handleCheatDigit, then repaint.
 */
import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲畫布類別，控制畫面繪製與按鍵事件
 */
public class GameCanvas extends FullCn {
    // ========== 遊戲狀態 =========
    static int screen = 18;
    /**
     * paint casts this to MJ to call scoreExhaustedRound and scoreWonRound, so the MIDlet passed
     * in must be an MJ.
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
        // Set before the thread starts, because repaints from that thread reach paint, which casts
        // midlet on screens 11 and 13.
        this.midlet = midlet;
        this.repaintTask = new RepaintTask(this);
        this.thread = new Thread(this.repaintTask);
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
        if (MahjongCanvas.digitFlash) {
            MahjongCanvas.digitFlashTimer++;
            // The timer counts paints, so the digits clear on the 16th paint; at the 300 ms
            // repaint rate that is about 4.8 s, sooner if key presses add repaints.
            if (MahjongCanvas.digitFlashTimer > 15) {
                MahjongCanvas.typedDigits = "";
                MahjongCanvas.digitFlash = false;
                MahjongCanvas.digitFlashTimer = 0;
            }
        }
        frameCount++;

        // 根據遊戲狀態繪製不同畫面
        switch (screen) {
            case 3: MahjongCanvas.drawDealScreen(g); break;
            case 11:
                MahjongCanvas.drawWallEmptyScreen(g);
                // effectFrame is shared with the overlays below, so the title shows for at most 5
                // paints and not at all if effectFrame is already 5 or more.
                if (MahjongCanvas.codeBReady == 1 && MahjongCanvas.effectFrame < 5) {
                    MahjongCanvas.effectFrame++;
                    MahjongCanvas.drawLuckyBoxTitle(g, MahjongCanvas.codeB, 1);
                }
                // Scoring waits until at least 10 paints have been counted.
                if (frameCount >= 10) {
                    ((MJ) this.midlet).scoreExhaustedRound();
                }
                break;
            case 13:
                MahjongCanvas.drawWinScreen(g);
                if (MahjongCanvas.codeAReady == 1 && MahjongCanvas.effectFrame < 5) {
                    MahjongCanvas.effectFrame++;
                    MahjongCanvas.drawLuckyBoxTitle(g, MahjongCanvas.codeA, 0);
                }
                if (frameCount >= 10) {
                    ((MJ) this.midlet).scoreWonRound();
                    break;
                }
                break;
            case 14: MahjongCanvas.drawSeatScores(g, frameCount); break;
            case 15: MahjongCanvas.drawGameOverScreen(g); break;
            case 18:
                g.setColor(0, 0, 186);
                // Anchor 20 is Graphics.TOP|LEFT, so the image's top-left corner sits at 9,9
                // inside the 128 by 128 blue fill.
                g.fillRect(0, 0, 128, 128);
                g.drawImage(MahjongCanvas.wallBackgroundImage, 9, 9, 20);
                MahjongCanvas.drawPlayScreen(g, frameCount);
                break;
            case 20:
                MahjongCanvas.fillBlueBackground(g);
                MahjongCanvas.drawSeatScores(g, 3);
                MahjongCanvas.drawWindLabel(g);
                MahjongCanvas.drawSeatPanel(g);
                break;
        }
        // 視情況繪製特效動畫
        if (MahjongCanvas.showingEffectA) {
            MahjongCanvas.effectFrame++;
            MahjongCanvas.drawLuckyBox(g);
            if (MahjongCanvas.effectFrame > 10) {
                MahjongCanvas.showingEffectA = false;
            }
        } else if (MahjongCanvas.showingEffectB) {
            MahjongCanvas.effectFrame++;
            MahjongCanvas.drawBonusScreen(g);
            if (MahjongCanvas.effectFrame > 10) {
                MahjongCanvas.showingEffectB = false;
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
        // Mapping to a game action lets both keypad digits and navigation keys steer.
        int action = getGameAction(keyCode);
        // 特效動畫中不處理按鍵，只重繪
        if (MahjongCanvas.showingEffectA || MahjongCanvas.showingEffectB) {
            repaint();
            return;
        }
        switch (screen) {
            case 3:
                // startSeat wraps within 0 to 7.
                if (keyCode == KEY_NUM6 || action == RIGHT) { // 向右
                    // RIGHT decrements: from 0 it goes to -1 and wraps to 7.
                    MahjongCanvas.startSeat--;
                    if (MahjongCanvas.startSeat < 0) {
                        MahjongCanvas.startSeat = 7;
                    }
                    MahjongCanvas.playMusic(9);
                } else if (keyCode == KEY_NUM4 || action == LEFT) { // 向左
                    MahjongCanvas.startSeat++;
                    if (MahjongCanvas.startSeat > 7) {
                        MahjongCanvas.startSeat = 0;
                    }
                    MahjongCanvas.playMusic(9);
                } else if (MahjongCanvas.codeAReady == 1 || MahjongCanvas.codeBReady == 1) {
                    MahjongCanvas.handleCheatDigit(keyCode);
                }
                break;
            default:
                if (MahjongCanvas.codeAReady == 1 || MahjongCanvas.codeBReady == 1) {
                    MahjongCanvas.handleCheatDigit(keyCode);
                }
                break;
        }
        // Shows the change at once instead of waiting up to 300 ms for the repaint thread.
        repaint();
    }
}
