import javax.microedition.lcdui.Canvas;

public class RepaintLoop implements Runnable
{
    Canvas cv;
    /**
     * Checked at the start of each loop pass, so a repaint already sleeping still happens once
     * after pausing.
     */
    boolean paused = false;
    /**
     * Milliseconds slept before each repaint; 300 gives about three repaints per second.
     */
    int delay = 300;
    
    public RepaintLoop(Canvas cv)
    {
        this.cv = cv;
    }

    public void run()
    {
        // Repaints the canvas every 'delay' ms; spins without repainting while paused
        while (true)
        {
            if (this.paused != true)
            {
                try
                {
                    // An interrupted sleep is swallowed, so the loop repaints early instead of
                    // ending.
                    Thread.sleep(delay);
                }
                catch (Exception ex)
                {}
                    
                // repaint only queues a paint request for the canvas.
                this.cv.repaint();
            }
        }
    }
}
