package base;

/**
 * The game's shared state, with plain defaults for one level.
 */
public class GameState
{
    public static byte resourceMode;
    public static int screenWidth;
    public static int screenHeight;
    // Row 1 holds each level's size, which state 8 centres by.
    public static int[][] sizes = { { 96 }, { 96 } };
    public static int level = 0;
    // Frame counter shared by the animations that do not keep their own.
    public static int animFrame = 0;
    // Frames of the four animations of states 20 to 22.
    public static int[] animFrames = new int[4];
    // Indexed by the text records of the scene's states.
    public static String[] texts = { "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 1", "\u0421\u043e\u0431\u0435\u0440\u0438 \u0432\u0441\u0435 \u0437\u0432\u0451\u0437\u0434\u044b \u0438 \u0434\u043e\u0431\u0435\u0440\u0438\u0441\u044c \u0434\u043e \u0432\u044b\u0445\u043e\u0434\u0430, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0439\u0442\u0438 \u0443\u0440\u043e\u0432\u0435\u043d\u044c." };
    public static GameFont[] fonts;
    // The fade target; 255 means no fade.
    public static int alpha = 255;
}
