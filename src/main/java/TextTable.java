/**
 * The game's texts by id. The screen is 128 px wide, so they stay short. "{n}" in a text is filled
 * with args[n].
 */
public class TextTable {
    /**
     * drawMessageBox wraps text by characters when this starts with "zh", by words otherwise.
     */
    static String languageCode = "en";

    private static final String[] texts = {
        "Mahjong",
        "Let the tile go.",
        "Make a run of three with the tile.",
        "Add the tile to a set of the same.",
        "Make a set of the same with the tile.",
        "Complete your hand and win.",
        "Left/right or 4/6 move. Left soft key or fire selects. Right soft key pauses. Next, Continue and Back lead on from the board screens. Digits 0-3 and 7-9 enter an unlocked code.",
        "Back",
        "Resume",
        "YYYY-MM-DD",
        "Exit",
        "High scores",
        "High scores",
        "Help",
        "Help",
        "New game",
        "Next",
        "Select",
        "Pass",
        "Chow",
        "Kong",
        "Pong",
        "Win",
        "Bonus code {0} is open. Type it in.",
        "Lucky code {0} is open. Type it in.",
        "Bot 1",
        "Bot 2",
        "Bot 3",
        "East round",
        "East",
        "North round",
        "North",
        "You",
        "South round",
        "South",
        "Choose a character",
        "Wall empty",
        "Game over",
        "Win",
        "Scores",
        "West round",
        "West",
        "wins!"
    };

    static String text(int id) {
        return texts[id];
    }

    static String text(int id, String[] args) {
        String text = texts[id];
        for (int i = 0; i < args.length; i++) {
            text = MahjongCanvas.replaceToken(text, "{" + i + "}", args[i]);
        }
        return text;
    }
}
