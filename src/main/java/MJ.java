/*
 * Runs the game as a MIDlet: startApp builds the two canvases and every command, and commandAction
 * routes each command by object identity, since several commands share one label. Which screen
 * comes next depends on static state in GameCanvas (screen, frameCount) and MahjongCanvas (flags,
 * states, saved data), along with pendingAction, savedMode and resumeFlag here. Round scoring
 * passes through screen 14 via scoreExhaustedRound or scoreWonRound, which fix the later step
 * through pendingAction. destroyApp decides whether a round is stored and saves before exiting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class MJ extends MIDlet implements CommandListener {

    Display display;

    Command backCommand, continueCommand, menuCommand, exitCommand;
    MahjongCanvas gameScreen;
    Form helpForm;

    GameCanvas boardCanvas;
    List menuList;

    /**
     * 11 when set by scoreExhaustedRound and 13 when set by scoreWonRound; read on screen 14 and
     * by confirmCommand to choose the next screen.
     */
    int pendingAction = 0;

    Command selectCommand, nextCommand, confirmCommand;
    Form scoreForm;

    /**
     * Board screen (3, 18 or 20) stored by menuCommand and restored by the first menu entry.
     */
    int savedMode = 0;

    /**
     * 1 while savedMode holds a board screen to return to; reset to 0 once that screen is
     * restored.
     */
    int resumeFlag = 0;


    /**
     * Every command is created here, before any screen can send one, because commandAction
     * compares them by reference; only boardCanvas gets this listener here, while the forms and
     * the menu list set it when they are built.
     */
    public void startApp() {
        display = Display.getDisplay(this);

        gameScreen = new MahjongCanvas(this);

        boardCanvas = new GameCanvas(this);

        // Pull menu strings out of the text table.
        String enterLabel = TextTable.text(17);
        selectCommand = new Command(enterLabel, Command.ITEM, 1);

        String exitLabel = TextTable.text(10);
        exitCommand = new Command(exitLabel, Command.EXIT, 1);

        String nextLabel = TextTable.text(16);
        nextCommand = new Command(nextLabel, Command.SCREEN, 1);
        // continueCommand reuses nextCommand's label but is a separate object, so commandAction
        // can tell the two apart.
        continueCommand = new Command(nextLabel, Command.SCREEN, 1);

        String backLabel = TextTable.text(7);
        backCommand = new Command(backLabel, Command.BACK, 1);
        // The same holds for backCommand, confirmCommand and menuCommand: they look alike on
        // screen, but each drives its own branch in commandAction.
        confirmCommand = new Command(backLabel, Command.BACK, 1);
        menuCommand = new Command(backLabel, Command.BACK, 1);

        boardCanvas.setCommandListener(this);
        display.setCurrent(gameScreen);
    }

    /**
     * Lists five stored records, each shown as the text formatDate builds from the first three
     * fields of rankNames[i], followed by rankScores[i]; backCommand returns to the menu.
     */
    private void showScores() {
        String[] fields = null;
        scoreForm = new Form(TextTable.text(12));
        scoreForm.addCommand(backCommand);
        scoreForm.setCommandListener(this);
        for (int i = 0; i < 5; i++) {
            fields = MahjongCanvas.splitFields(MahjongCanvas.rankNames[i]);
            scoreForm.append("" + MahjongCanvas.formatDate(fields[0], fields[1], fields[2]) + ":");
            scoreForm.append("\n");
            scoreForm.append("" + MahjongCanvas.rankScores[i] + "\n\n");
        }
        display.setCurrent(scoreForm);
    }

    /**
     * Removing all four board commands lets callers rebuild a known set; the platform ignores
     * removal of a command that isn't present.
     */
    void removeBoardCommands() {
        boardCanvas.removeCommand(menuCommand);
        boardCanvas.removeCommand(continueCommand);
        boardCanvas.removeCommand(nextCommand);
        boardCanvas.removeCommand(confirmCommand);
    }

    void addBoardCommands() {
        boardCanvas.addCommand(nextCommand);
        boardCanvas.addCommand(menuCommand);
    }

    void addNextCommand() {
        boardCanvas.addCommand(nextCommand);
    }

    void addContinueCommands() {
        boardCanvas.addCommand(continueCommand);
        boardCanvas.addCommand(menuCommand);
    }

    void removeConfirmCommand() {
        boardCanvas.removeCommand(confirmCommand);
    }

    public void showHelp() {
        helpForm = new Form(TextTable.text(14));
        helpForm.append(TextTable.text(6));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    public void showMenu() {
        // With a resumable game the list gains a first entry and the other three move down one
        // place; the selectCommand branch in commandAction mirrors both layouts, so they must
        // change together.
        if (MahjongCanvas.canResume) {
            menuList = new List(TextTable.text(0), List.IMPLICIT, new String[] { TextTable.text(8), TextTable.text(15), TextTable.text(11), TextTable.text(13)}, null);
        } else {
            menuList = new List(TextTable.text(0), List.IMPLICIT, new String[] { TextTable.text(15), TextTable.text(11), TextTable.text(13) }, null); //三个子项列表List
        }
        menuList.addCommand(selectCommand);
        menuList.addCommand(exitCommand);
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }

    /**
     * Each branch is a separate if on command identity. The confirm and continue branches, and
     * NEXT on every screen but 15, do nothing while either MahjongCanvas effect flag is set.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (command == backCommand) {
            // Dropping the forms makes showScores and showHelp build new ones next time.
            helpForm = null;
            scoreForm = null;
            display.setCurrent(menuList);
        }

        // Remember the current board screen so it can be resumed from the menu.
        if (command == menuCommand) {
            // Only screens 3, 18 and 20 are stored; on any other screen resumeFlag keeps its
            // value, but canResume still becomes true, so the menu offers a resume entry.
            if (displayable == boardCanvas && GameCanvas.screen == 3) {
                MahjongCanvas.savedNextState = 3;
                savedMode = 3;
                resumeFlag = 1;
            } else if (displayable == boardCanvas && GameCanvas.screen == 18) {
                MahjongCanvas.savedNextState = 18;
                savedMode = 18;
                resumeFlag = 1;
            } else if (displayable == boardCanvas && GameCanvas.screen == 20) {
                MahjongCanvas.savedNextState = 20;
                savedMode = 20;
                resumeFlag = 1;
            }

            MahjongCanvas.canResume = true;
            showMenu();
            display.setCurrent(menuList);
        }

        // Advance to the next step when the player presses NEXT.
        if (command == nextCommand) {

            if (GameCanvas.screen == 3) {

                if (MahjongCanvas.showingEffectA || MahjongCanvas.showingEffectB) {
                    // Effects are busy, so ignore duplicate NEXT presses.
                } else {
                    MahjongCanvas.dealTiles();
                    MahjongCanvas.showHandStart();
                }
            } else if (GameCanvas.screen == 11) {

                if (MahjongCanvas.showingEffectA || MahjongCanvas.showingEffectB) {
                    // Effects are busy, so ignore duplicate NEXT presses.
                } else {
                    scoreExhaustedRound();
                }
            } else if (GameCanvas.screen == 13) {

                if (MahjongCanvas.showingEffectA || MahjongCanvas.showingEffectB) {
                    // Effects are busy, so ignore duplicate NEXT presses.
                } else {
                    scoreWonRound();
                }
            } else if (GameCanvas.screen == 14) {

                // On screen 14, an exhausted round (11) or a zero scoreDelta moves straight to the
                // next turn; only a nonzero delta goes on to screen 15.
                if (MahjongCanvas.showingEffectA || MahjongCanvas.showingEffectB) {
                    // Effects are busy, so ignore duplicate NEXT presses.
                } else if (pendingAction == 11) {
                    MahjongCanvas.advanceTurn();
                    MahjongCanvas.prepareTurn();
                    MahjongCanvas.showHandStart();
                } else if (MahjongCanvas.scoreDelta == 0) {
                    MahjongCanvas.advanceTurn();
                    MahjongCanvas.prepareTurn();
                    MahjongCanvas.showHandStart();
                } else {
                    GameCanvas.screen = 15;
                    removeConfirmCommand();
                    showBoard();
                }
            } else if (GameCanvas.screen == 15) {
                // canResume false drops the resume entry, so the menu goes back to its three-entry
                // layout.
                MahjongCanvas.canResume = false;
                showMenu();
                display.setCurrent(menuList);
            }
        }

        // Return to the board screen of the pending action.
        if (command == confirmCommand && !MahjongCanvas.showingEffectA && !MahjongCanvas.showingEffectB) {

            // pendingAction is set by scoreExhaustedRound or scoreWonRound. Any other value leaves
            // the screen unchanged, but confirmCommand is still removed.
            if (pendingAction == 11) {

                GameCanvas.screen = 11;
                GameCanvas.frameCount = 0;
            } else if (pendingAction == 13) {

                GameCanvas.screen = 13;
                GameCanvas.frameCount = 0;
            }

            boardCanvas.removeCommand(confirmCommand);
            showBoard();
        }

        // destroyApp saves and calls notifyDestroyed, so the return skips the remaining branches.
        if (command == exitCommand) {
            destroyApp(true);
            return;
        }

        if (command == selectCommand) {
            if (MahjongCanvas.canResume) {

                if (menuList.getSelectedIndex() == 0) {

                    // A stored round (hasSavedGame 1) takes precedence over a board screen
                    // remembered by menuCommand. resumeFlag 0 means no board screen was kept,
                    // so the game canvas resumes at savedNextState.
                    if (MahjongCanvas.hasSavedGame == 1) {
                        MahjongCanvas.nextState = 24;
                        MahjongCanvas.currentState = 24;
                        display.setCurrent(gameScreen);
                    } else if (resumeFlag == 0) {
                        MahjongCanvas.nextState = MahjongCanvas.savedNextState;
                        MahjongCanvas.currentState = MahjongCanvas.savedNextState;
                        display.setCurrent(gameScreen);
                    } else {
                        // Goes straight back to the board screen stored by menuCommand; resetting
                        // resumeFlag means the next resume uses savedNextState instead.
                        GameCanvas.screen = savedMode;
                        resumeFlag = 0;
                        display.setCurrent(boardCanvas);
                    }
                } else if (menuList.getSelectedIndex() == 1) {

                    // Removing before adding leaves the board with exactly nextCommand and
                    // menuCommand, with no leftover confirm or continue command.
                    removeBoardCommands();
                    addBoardCommands();
                    GameCanvas.screen = 3;
                    MahjongCanvas.playMusic(1);
                    MahjongCanvas.hasSavedGame = 0;
                    MahjongCanvas.loadImagesOnce();
                    MahjongCanvas.roundNotStarted = true;
                    showBoard();
                } else if (menuList.getSelectedIndex() == 2) {
                    showScores();
                } else if (menuList.getSelectedIndex() == 3) {
                    showHelp();
                }
            } else {

                // With no resume entry, index 0 starts a new game, which is index 1 in the other
                // layout.
                if (menuList.getSelectedIndex() == 0) {

                    MahjongCanvas.playMusic(1);
                    removeBoardCommands();
                    addBoardCommands();

                    GameCanvas.screen = 3;
                    MahjongCanvas.hasSavedGame = 0;
                    MahjongCanvas.loadImagesOnce();
                    MahjongCanvas.roundNotStarted = true;
                    showBoard();
                } else if (menuList.getSelectedIndex() == 1) {
                    showScores();
                } else if (menuList.getSelectedIndex() == 2) {
                    showHelp();
                }
            }
        }

        // Choose the right continue flow based on the current screen.
        if (command == continueCommand && !MahjongCanvas.showingEffectA && !MahjongCanvas.showingEffectB) {
            // Screen 18 sends the game canvas back to savedState, and screen 20 leaves that to
            // restoreState; on other screens this command does nothing.
            if (GameCanvas.screen == 18) {

                MahjongCanvas.canResume = true;
                MahjongCanvas.nextState = MahjongCanvas.savedState;
                MahjongCanvas.currentState = MahjongCanvas.savedState;
                display.setCurrent(gameScreen);
            } else if (GameCanvas.screen == 20) {

                MahjongCanvas.restoreState();
                display.setCurrent(gameScreen);
            }
        }
    }

    /**
     * Adds confirmCommand on screen 14; pendingAction 11 makes NEXT there start the next turn
     * directly and confirm return to screen 11.
     */
    void scoreExhaustedRound() {

        pendingAction = 11;
        GameCanvas.screen = 14;
        GameCanvas.frameCount = 0;
        boardCanvas.addCommand(confirmCommand);
        showBoard();
    }

    /**
     * Same as scoreExhaustedRound, but with pendingAction 13, NEXT on screen 14 depends on
     * scoreDelta and confirm returns to screen 13.
     */
    void scoreWonRound() {

        pendingAction = 13;
        GameCanvas.screen = 14;
        GameCanvas.frameCount = 0;
        boardCanvas.addCommand(confirmCommand);
        showBoard();
    }

    void showBoard() {
        display.setCurrent(boardCanvas);
    }

    protected void destroyApp(boolean unconditionalDestroy) {
        // The order matters: the screen-18 test runs first, and then the switch forces a stored
        // round for states 6, 7, 8, 10 and 16 and records lastState, overriding a 0 set above. In
        // state 2, hasSavedGame keeps its earlier value.
        if (MahjongCanvas.currentState != 2) {

            if (GameCanvas.screen == 18) {
                MahjongCanvas.hasSavedGame = 1;
            } else {
                MahjongCanvas.hasSavedGame = 0;
            }
        }

        switch (MahjongCanvas.currentState) {
        case 6:
        case 7:
        case 8:
        case 10:
        case 16:
            MahjongCanvas.hasSavedGame = 1;
            MahjongCanvas.lastState = MahjongCanvas.currentState;
            break;
        }

        if (MahjongCanvas.hasSavedGame == 1) {
            MahjongCanvas.saveRoundState();
        }

        // Progress is saved on every exit, the round only when hasSavedGame is 1.
        MahjongCanvas.saveProgress();
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Nothing is saved here; only destroyApp saves.
     */
    protected void pauseApp() {
    }
}
