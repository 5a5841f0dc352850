package base;

import base.scene.SceneRenderer;
import base.scene.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: loads the shipped scene and paints it about ten times a second.
 */
public class GameCanvas extends Canvas implements Runnable
{
    // While set, drawAnimation records its first sprite's position here instead of drawing it.
    public static boolean capturing = false;
    public static int[] capturedPos = new int[2];
    private final SceneRenderer renderer;
    private Image veil;
    private int veilAlpha = 255;

    public GameCanvas() {
        this.setFullScreenMode(true);
        Screen.canvasWidth = GameState.screenWidth = this.getWidth();
        Screen.canvasHeight = GameState.screenHeight = this.getHeight();
        GameState.fonts = new GameFont[] { new GameFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 16777215, 2) };
        this.renderer = new SceneRenderer("scene.bin");
        new Thread(this).start();
    }
    
    public void run() {
        while (true) {
            this.renderer.updateCamera();
            this.repaint();
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    protected void paint(final Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        this.renderer.drawScene(g);
        // State 1 is the scene's first state screen after the "full version" screen.
        this.renderer.drawState(g, 1);
        if (GameState.alpha < 255) {
            // A black veil of opacity 255 - alpha: one translucent row image, drawn down the
            // screen. drawRGB is not used, as the emulator's writes the pixels without blending.
            if (this.veilAlpha != GameState.alpha) {
                final int[] row = new int[GameState.screenWidth];
                for (int i = 0; i < row.length; ++i) {
                    row[i] = 255 - GameState.alpha << 24;
                }
                this.veil = Image.createRGBImage(row, row.length, 1, true);
                this.veilAlpha = GameState.alpha;
            }
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            for (int y = 0; y < GameState.screenHeight; ++y) {
                g.drawImage(this.veil, 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
