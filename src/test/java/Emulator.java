import javax.microedition.lcdui.Displayable;

/**
 * Starts MJ once in the headless emulator, with the system class loader, so the tests see the
 * game's own static fields.
 */
public class Emulator {

    interface Condition {
        boolean holds();
    }

    static MJ midlet() throws InterruptedException {
        if (MahjongCanvas.midlet == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MJ"});
                }
            });
            host.setDaemon(true);
            host.start();
            waitFor(new Condition() {
                public boolean holds() {
                    return MahjongCanvas.midlet != null;
                }
            });
        }
        return (MJ) MahjongCanvas.midlet;
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final MJ mj, final Displayable screen) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return mj.display.getCurrent() == screen;
            }
        });
    }
}
