package base;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font with a colour of its own, as GameState.fonts holds them.
 */
public class GameFont
{
    // Extra pixels between wrapped lines.
    public int spacing;
    private final Font font;
    private final int color;

    public GameFont(final Font font, final int color, final int spacing) {
        this.font = font;
        this.color = color;
        this.spacing = spacing;
    }
    
    public int textWidth(final String text) {
        return this.font.stringWidth(text);
    }
    
    public int lineHeight() {
        return this.font.getHeight();
    }
    
    public void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, anchor);
    }
}
