package base.scene;

/**
 * The canvas size, read by SceneRenderer for culling, bottom-relative y and text alignment.
 */
public class Screen
{
    public static int canvasWidth;
    public static int canvasHeight;
}
