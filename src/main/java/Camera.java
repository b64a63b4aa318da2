/**
 * View position that GameScreen.paint sets before each frame is drawn.
 */
public class Camera {
    public static int offset;
    public static int origin;
}
