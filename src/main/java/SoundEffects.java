/*
 * Holds ten Nokia Sound objects, each built at construction from one fixed byte array with format
 * argument 1. playSound picks one by index 0 to 9, reloads it from the same array with init and
 * plays it, doing nothing while enabled is false. The arrays are never changed here, so replaying
 * a sound always uses the same bytes.
 */
import com.nokia.mid.sound.Sound;

/**
 * 音效管理類別，支援多種音效的載入與播放。
 * 每個音效各以一個 Sound 欄位保存，播放前重新 init。
 */
public class SoundEffects {
    /**
     * Each soundN pairs with soundNData by number; the arrays below are declared out of order (8
     * before 7 and 6), but the constructor and switch match them by name, so moving a declaration
     * changes nothing.
     */
    Sound sound0, sound1, sound2, sound3, sound4, sound5, sound6, sound7, sound8, sound9;
    /**
     * Checked only at the start of playSound, so turning it off affects later calls and is not
     * consulted by the constructor.
     */
    boolean enabled = true;  // 音效是否啟用
    /**
     * Each array is passed unchanged to both the Sound constructor and init with the same argument
     * 1, so an edit here changes that sound in both places.
     */
    private static final byte[] sound0Data = new byte[]{
            2, 74, 58, 64, 4, 0, 91, 30, -53, 5, 97, 28, 78, 5, 96, 94, -124, 40, 93, -107, -51, 66, -63, -56, 90, 81, 88, 16, -123, -78, -16, 33, 11, 41, 56, -117, 4, -24, 86, -118, 39, 4, -100, -127, 120, 89, 46, -54, -27, 97, 96, -100, 44, -100, -127, 8, 26, -127, 8, 92, 56, -128, 0
    };
    private static final byte[] sound1Data = new byte[]{
            2, 74, 58, 64, 4, 0, 15, 34, -62, 112, -111, 47, 2, -80, 57, 0, 0
    };
    private static final byte[] sound2Data = new byte[]{
            2, 74, 58, 64, 4, 0, 69, 32, -53, -88, 56, -53, 73, 46, -53, -91, -39, 108, -84, 45, 19, -123, -30, -84, -78, 93, -105, 74, -94, -55, 118, 93, 43, 10, -28, -31, 100, -84, 8, 66, -31, -88, 16, -123, -29, -120, 0
    };
    private static final byte[] sound3Data = new byte[]{
            2, 74, 58, 64, 4, 0, -113, 28, -62, -16, 33, 10, -90, -96, 66, 21, -117, -64, -124, 44, 21, -127, 56, 91, 43, 2, 16, -76, 94, 4, 33, 120, -86, 10, -62, -55, 120, 21, -123, 114, 112, 65, -56, 16, -123, -93, 80, 33, 11, -121, 16, 113, 21, -46, 94, 4, 33, 84, -44, 8, 66, -79, 120, 16, -123, -126, -80, 39, 11, 101, 96, 66, 22, -117, -64, -124, 47, 21, 65, 88, 89, 47, 2, -80, -82, 78, 8, 57, 2, 16, -76, 106, 4, 33, 112, -30, 0, 0
    };
    private static final byte[] sound4Data = new byte[]{
            2, 74, 58, 64, 4, 0, 111, 32, -53, 101, -32, 66, 8, 57, 2, 16, -68, -110, -20, 43, 2, 112, 43, 2, 16, 47, 2, 16, 42, -125, 80, 47, 2, -80, 39, 2, -80, 33, 2, -16, 33, 4, 28, 66, 75, -94, -39, 120, 16, -126, 14, 64, -124, 47, 36, -69, 10, -64, -100, 10, -64, -124, 11, -64, -124, 10, -96, -44, 11, -64, -84, 9, -64, -84, 8, 64, -68, 8, 64, -30, 0, 0
    };
    private static final byte[] sound5Data = new byte[]{
            2, 74, 58, 64, 4, 0, -93, 24, -53, 5, -37, 92, -100, 16, 113, -107, -110, 77, -107, 75, -62, -79, 56, 16, -127, -88, 88, 52, -62, -20, -82, 114, 5, -32, 66, 21, 75, -62, -79, -88, 87, 57, 10, -91, -32, 66, 21, -53, -64, -124, 10, -64, -124, 44, 32, -29, 18, 77, -123, -37, 92, -100, 16, 113, -107, -110, 77, -107, 75, -62, -79, 56, 16, -127, -88, 88, 52, -62, -20, -82, 114, 5, -32, 66, 21, 78, 66, -79, -88, 87, 57, 10, -91, -32, 66, 21, -54, -64, -124, 9, -64, -124, 44, 32, -29, 0, 0
    };
    private static final byte[] sound8Data = new byte[]{
            2, 74, 58, 64, 4, 0, 65, 30, -62, -20, 53, 3, -112, -84, 105, -107, -53, -80, -84, 43, 23, -127, 88, 19, -127, 86, 32, -29, 43, -100, -123, 100, -109, -127, 88, 23, -123, 82, -16, 43, 10, -59, -31, 92, -44, 14, 32, 0
    };
    private static final byte[] sound7Data = new byte[]{
            2, 74, 58, 64, 4, 0, 17, 32, -54, -88, 55, 68, -110, -95, 120, 0, 0
    };
    private static final byte[] sound6Data = new byte[]{
            2, 74, 58, 64, 4, 0, 21, 30, -62, -16, 43, 66, -12, -80, 86, 21, -112, 114, 0, 0
    };
    private static final byte[] sound9Data = new byte[]{
            2, 74, 58, 101, -115, -95, -123, -71, -99, -107, -63, -63, -80, 4, 0, 17, 32, -54, -91, -24, -94, 84, 73, -104, 0, 0
    };

    /**
     * All ten Sound objects are created up front, so every case in playSound has an object to init
     * once this constructor has run.
     */
    public SoundEffects() {
        sound0 = new Sound(sound0Data, 1);
        sound1 = new Sound(sound1Data, 1);
        sound2 = new Sound(sound2Data, 1);
        sound3 = new Sound(sound3Data, 1);
        sound4 = new Sound(sound4Data, 1);
        sound5 = new Sound(sound5Data, 1);
        sound6 = new Sound(sound6Data, 1);
        sound7 = new Sound(sound7Data, 1);
        sound8 = new Sound(sound8Data, 1);
        sound9 = new Sound(sound9Data, 1);
    }

    // 播放指定音效
    public void playSound(int idx) {
        if (!enabled) return;  // 若未啟用則不播放
        // An idx outside 0 to 9 matches no case and plays nothing, without an error.
        switch (idx) {
            case 0:
                // init reloads the sound from its array before every play, and play(1) plays it
                // once; playSound(3), for example, reinitialises sound3 from sound3Data and then
                // plays it.
                sound0.init(sound0Data, 1);
                sound0.play(1);
                break;
            case 1:
                sound1.init(sound1Data, 1);
                sound1.play(1);
                break;
            case 2:
                sound2.init(sound2Data, 1);
                sound2.play(1);
                break;
            case 3:
                sound3.init(sound3Data, 1);
                sound3.play(1);
                break;
            case 4:
                sound4.init(sound4Data, 1);
                sound4.play(1);
                break;
            case 5:
                sound5.init(sound5Data, 1);
                sound5.play(1);
                break;
            case 6:
                sound6.init(sound6Data, 1);
                sound6.play(1);
                break;
            case 7:
                sound7.init(sound7Data, 1);
                sound7.play(1);
                break;
            case 8:
                // The this. prefix refers to the same field as the plain names in the other cases.
                this.sound8.init(sound8Data, 1);
                this.sound8.play(1);
                break;
            case 9:
                sound9.init(sound9Data, 1);
                sound9.play(1);
                break;
        }
    }
}
