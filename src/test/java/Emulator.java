import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts MJ in the headless emulator, with the system class loader, so the tests see the game's
 * own static fields, and plays it on the emulator's event thread, as a player's keys would.
 */
public class Emulator {

    interface Condition {
        boolean holds();
    }

    static MJ mj;

    static MJ midlet() throws InterruptedException {
        if (mj == null) {
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "MJ"}));
            host.setDaemon(true);
            host.start();
            waitForTitle();
        }
        return mj;
    }

    /** Waits until the title of a newly started MJ has given way to the menu. */
    static void waitForTitle() throws InterruptedException {
        waitFor(() -> MahjongCanvas.midlet != null && MahjongCanvas.midlet != mj && MahjongCanvas.introStarted);
        mj = (MJ) MahjongCanvas.midlet;
        waitForMenu();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + MahjongCanvas.currentState + ", board screen "
                        + GameCanvas.screen + ", showing " + (mj == null ? null : mj.display.getCurrent()));
            }
            Thread.sleep(10);
        }
    }

    static void waitForScreen(Displayable screen) throws InterruptedException {
        waitFor(() -> mj.display.getCurrent() == screen);
    }

    /** Waits for the menu, which the game builds anew each time it shows it. */
    static void waitForMenu() throws InterruptedException {
        waitFor(() -> mj.display.getCurrent() == mj.menuList);
    }

    static void waitForState(int state) throws InterruptedException {
        waitFor(() -> MahjongCanvas.currentState == state);
    }

    static void waitForBoard(int screen) throws InterruptedException {
        waitFor(() -> GameCanvas.screen == screen && mj.display.getCurrent() == mj.boardCanvas);
    }

    /**
     * Runs the action on the event thread, between two paints, and waits for it and for the screen
     * changes that it queues: the emulator shows a screen, and hides the last, in events of their
     * own.
     */
    static void act(Runnable action) throws InterruptedException {
        serially(action);
        for (int round = 0; round < 3; round++) {
            serially(() -> { });
        }
    }

    private static void serially(Runnable action) throws InterruptedException {
        final boolean[] done = {false};
        mj.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** Presses a key on the screen that is shown, and waits until it is handled. */
    static void key(int keyCode) throws InterruptedException {
        act(() -> MIDletBridge.getMIDletAccess(mj).getDisplayAccess().keyPressed(keyCode));
    }

    static void command(Command command, Displayable screen) throws InterruptedException {
        act(() -> mj.commandAction(command, screen));
    }

    /** Chooses an entry of the menu that is shown. */
    static void menu(String entry) throws InterruptedException {
        waitForMenu();
        act(() -> {
            for (int i = 0; i < mj.menuList.size(); i++) {
                if (mj.menuList.getString(i).equals(entry)) {
                    mj.menuList.setSelectedIndex(i, true);
                }
            }
            mj.commandAction(mj.selectCommand, mj.menuList);
        });
    }

    /** Opens the menu and starts a new game: the character screen. */
    static MJ newGame() throws InterruptedException {
        midlet();
        act(() -> mj.showMenu());
        menu("New game");
        waitForBoard(3);
        return mj;
    }

    /** A new game dealt and started: seat 0 deals and has drawn. */
    static MJ startHand() throws InterruptedException {
        newGame();
        command(mj.nextCommand, mj.boardCanvas);
        command(mj.continueCommand, mj.boardCanvas);
        waitForState(6);
        return mj;
    }

    /**
     * From a hand: pause, Back to the menu, Exit; then a new start of MJ, as a new process would
     * begin it (the title not yet passed, no rankings read), Resume and Continue back into the hand.
     */
    static MJ exitAndResume() throws InterruptedException {
        key(-7);
        waitForBoard(18);
        command(mj.menuCommand, mj.boardCanvas);
        waitForMenu();
        // The MIDlet's events end with it, so nothing is waited for after Exit.
        serially(() -> mj.commandAction(mj.exitCommand, mj.menuList));
        MahjongCanvas.introStarted = false;
        MahjongCanvas.windSeat = 0;
        java.util.Arrays.fill(MahjongCanvas.rankScores, 0);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForTitle();
        menu("Resume");
        waitForBoard(20);
        command(mj.continueCommand, mj.boardCanvas);
        return mj;
    }
}
