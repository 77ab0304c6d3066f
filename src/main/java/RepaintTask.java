/*
 * Repaints a FullCn canvas in an endless loop, sleeping sleepMillis (300 ms by default) before
 * each call; GameCanvas runs it on its own thread.
 */
import com.hellomoto.fullscreen.FullCn;

/**
 * 繪圖重繪執行緒，控制遊戲畫面重繪頻率
 */
public class RepaintTask implements Runnable {
    FullCn canvas;      // 關聯的繪圖畫布
    boolean paused = false;
    int sleepMillis = 300;  // 重繪間隔毫秒數

    /**
     * 建構子，傳入要綁定的繪圖畫布
     */
    public RepaintTask(FullCn canvas) {
        this.canvas = canvas;
    }

    /**
     * 無限迴圈，定時呼叫 repaint()
     */
    public void run() {
        while (true) {
            if (!paused) {
                try {
                    // An interrupted sleep is swallowed and the repaint still happens.
                    Thread.sleep(sleepMillis);
                } catch (Exception e) {
                    // 忽略中斷例外
                }
                canvas.repaint();
            }
        }
    }
}
