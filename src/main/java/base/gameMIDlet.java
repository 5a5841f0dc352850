package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the canvas.
 */
public class gameMIDlet extends MIDlet
{
    // The fourth to sixth lines of the "full version" screen (state 0).
    public static String hintText = "\u0438 \u0441\u043a\u0430\u0447\u0430\u0439 \u0435\u0451 \u0442\u0430\u043c:";
    public static String siteSuffix = "/full";
    public static String footerText = "\u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0437\u0430 \u0438\u0433\u0440\u0443!";
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(final boolean unconditional) {
    }
}
