/*
 * Reads a packed binary resource into a fixed buffer and draws from it by moving one read cursor:
 * a header names sprite sheets and fills seven tables of offsets, and most draw methods jump to an
 * offset, decode records, then put the cursor back so nested draws can interleave. A sprite is
 * drawn by clipping a whole sheet image down to one cell; sprite sets, animation frames and state
 * screens are lists of such sprites, and drawState combines sets, animations, wrapped text and a
 * fade countdown. A camera eases toward a target and gives the scroll offsets that drawScene
 * applies. Fixed-point 3x3 matrices move the points of triangle meshes.
 */
package base.scene;

import base.GameCanvas;
import base.GameState;
import base.gameMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a packed scene resource and draws its sprites, animations, triangle
 * meshes and wrapped text. Also keeps a scrolling camera and offers 3x3
 * fixed-point (scaled by 100) matrix helpers.
 */
public class SceneRenderer
{
    /**
     * When true, drawSpriteSet stores each sprite's screen position in points instead of drawing
     * it.
     */
    public boolean collecting;
    /**
     * Replaced by a new array on every collecting call of drawSpriteSet, one [x, y] row per
     * sprite.
     */
    public int[][] points = null;
    /**
     * Static, so the buffer loaded by any instance is the one every instance reads from.
     */
    private static byte[] data;
    /**
     * Read cursor into data; readByte and readShort advance it.
     */
    private int pos;
    /**
     * Seven offset tables into data: 0 sprite cells, 1 sprite sets, 2 animations, 4 state screens,
     * 5 meshes (and the world size at [5][0] in mode 1), 6 edges. Table 3 is not read in this
     * class.
     */
    public int[][] sections;
    public Image[] sheets;
    /**
     * Zero turns bottom clipping off; otherwise sprites are cut at this y.
     */
    public static int clipBottom = 0;
    /**
     * Next animation frame for each of up to 16 animation slots of the current state screen.
     */
    private int[] frameState = new int[16];
    /**
     * Starts at -1 so the first drawState call always resets the frame slots.
     */
    private int currentState = -1;
    private boolean firstFrame = true;
    /**
     * Fade bytes of the current state; only entries 8 (target alpha) and 9 (countdown) are read in
     * this class.
     */
    public int[] fade = new int[10];
    public static int worldWidth;
    public static int worldHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * camX and camY ease toward targetX and targetY in updateCamera.
     */
    private int camX = 0;
    private int camY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int smoothing = 0;
    private int align = 0;
    private int targetX = 0;
    private int targetY = 0;
    /**
     * curAlign slides toward targetAlign by 20 px per updateCamera call.
     */
    private int curAlign = 0;
    private int targetAlign = 0;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_LEFT = 2;
    private static final int DATA_SIZE = 6000;
    private static final int ANCHOR = 20;
    private static final int LINE_HEIGHT = 15;
    // sine and cosine per degree, scaled by 100
    private int[] sinTable;
    private int[] cosTable;
    public Image background;

    /**
     * Builds the seven empty tables and both lookup tables before load, which fills the tables
     * from the resource.
     */
    public SceneRenderer(String file) {
        this.collecting = false;
        this.sections = new int[7][];
        this.sinTable = new int[] { 0, 84, 90, 14, -75, -95, -27, 65, 98, 41, -54, -99, -53, 42, 99, 65, -28, -96, -75, 14, 91, 83, 0, -84, -90, -13, 76, 95, 27, -66, -98, -40, 55, 99, 52, -42, -99, -64, 29, 96, 74, -15, -91, -83, 1, 85, 90, 12, -76, -95, -26, 67, 98, 39, -55, -99, -52, 43, 99, 63, -30, -96, -73, 16, 92, 82, -2, -85, -89, -11, 77, 95, 25, -67, -98, -38, 56, 99, 51, -44, -99, -62, 31, 96, 73, -17, -92, -82, 3, 86, 89, 10, -77, -94, -24, 68, 98, 37, -57, -99, -50, 45, 99, 62, -32, -97, -72, 18, 92, 81, -4, -86, -88, -9, 78, 94, 23, -68, -98, -37, 58, 99, 49, -45, -99, -61, 32, 97, 72, -19, -93, -81, 5, 86, 88, 8, -79, -94, -22, 69, 98, 36, -58, -99, -49, 46, 99, 60, -33, -97, -71, 20, 93, 80, -6, -87, -88, -7, 79, 93, 21, -70, -97, -35, 59, 99, 48, -47, -99, -60, 34, 97, 70, -21, -93, -80, 7, 87, 87, 7, -80, -93, -21, 70, 97, 34, -60, -99, -47, 48, 99, 59, -35, -97, -70, 21, 93, 79, -7, -88, -87, -6, 80, 93, 20, -71, -97, -33, 60, 99, 46, -49, -99, -58, 36, 98, 69, -22, -94, -79, 8, 88, 86, 5, -81, -93, -19, 72, 97, 32, -61, -99, -45, 49, 99, 58, -37, -98, -68, 23, 94, 78, -9, -89, -86, -4, 81, 92, 18, -72, -97, -32, 62, 99, 45, -50, -99, -57, 37, 98, 68, -24, -94, -77, 10, 89, 86, 3, -82, -92, -17, 73, 96, 31, -62, -99, -44, 51, 99, 56, -38, -98, -67, 25, 95, 77, -11, -89, -85, -2, 82, 92, 16, -73, -96, -30, 63, 99, 43, -52, -99, -55, 39, 98, 67, -26, -95, -76, 12, 90, 85, 1, -83, -91, -15, 74, 96, 29, -64, -99, -42, 52, 99, 55, -40, -98, -66, 27, 95, 76, -13, -90, -84, 0, 83, 91, 14, -75, -96, -28, 65, 99, 42, -53, -99, -54, 41, 98, 65, -27, -95, -75, 14, 90, 84, 0, -84, -90, -14, 75 };
        this.cosTable = new int[] { 100, 54, -41, -98, -65, 28, 96, 75, -14, -91, -83, 0, 84, 90, 13, -75, -95, -27, 66, 98, 40, -54, -99, -53, 42, 99, 64, -29, -96, -74, 15, 91, 83, -1, -84, -90, -12, 76, 95, 26, -66, -98, -39, 55, 99, 52, -43, -99, -64, 30, 96, 74, -16, -91, -82, 2, 85, 89, 11, -77, -95, -25, 67, 98, 39, -56, -99, -51, 44, 99, 63, -30, -96, -73, 17, 92, 82, -3, -85, -89, -11, 77, 94, 24, -68, -98, -38, 56, 99, 51, -44, -99, -62, 31, 96, 73, -18, -92, -81, 3, 86, 89, 10, -78, -94, -24, 68, 98, 37, -57, -99, -50, 45, 99, 61, -32, -97, -72, 18, 92, 81, -4, -86, -88, -9, 78, 94, 23, -69, -98, -36, 58, 99, 49, -46, -99, -61, 33, 97, 71, -19, -93, -80, 5, 87, 88, 8, -79, -94, -22, 69, 97, 35, -59, -99, -48, 47, 99, 60, -34, -97, -71, 20, 93, 80, -6, -87, -87, -7, 79, 93, 21, -70, -97, -35, 59, 99, 47, -47, -99, -59, 35, 97, 70, -21, -93, -79, 7, 87, 87, 6, -80, -93, -20, 71, 97, 34, -60, -99, -47, 48, 99, 59, -35, -97, -69, 22, 94, 79, -8, -88, -87, -5, 80, 93, 19, -71, -97, -33, 61, 99, 46, -49, -99, -58, 36, 98, 69, -23, -94, -78, 9, 88, 86, 4, -81, -92, -18, 72, 97, 32, -61, -99, -45, 50, 99, 57, -37, -98, -68, 24, 94, 78, -10, -89, -86, -3, 81, 92, 18, -73, -96, -31, 62, 99, 44, -51, -99, -56, 38, 98, 68, -24, -94, -77, 11, 89, 85, 3, -82, -92, -17, 73, 96, 30, -63, -99, -44, 51, 99, 56, -39, -98, -67, 25, 95, 77, -11, -89, -85, -2, 82, 91, 16, -74, -96, -30, 64, 99, 43, -52, -99, -55, 40, 98, 66, -26, -95, -76, 12, 90, 84, 1, -83, -91, -15, 74, 96, 29, -64, -99, -42, 53, 99, 54, -40, -98, -66, 27, 95, 75, -13, -90, -84, 0, 83, 91, 14, -75, -96, -28, 65, 98, 41, -54, -99, -54, 41, 98, 65 };
        this.background = null;
        this.load(file);
    }
    
    /**
     * Header layout: mode byte, sheet count byte, one letter byte per sheet, then for each of the
     * seven tables a count byte and that many big-endian offsets.
     */
    public void load(final String name) {
        // The old sheets and data are dropped before the new resource is read, so both are never
        // held at once.
        this.release();
        data = this.readResource(name);
        this.pos = 0;
        // Mode 0 keeps sheets null, so every sprite draw is skipped; mode 1 also reads the world
        // size.
        GameState.resourceMode = (byte)this.readByte();
        this.sheets = new Image[this.readByte()];
        for (int i = 0; i < this.sheets.length; ++i) {
            try {
                // The byte is added to 'a', so byte 0 gives "/img/a.png" and byte 2 gives
                // "/img/c.png". A sheet that fails to load stays null.
                final String filename = "/img/" + (char)(this.readByte() + 97) + ".png";
                if (GameState.resourceMode != 0) {
                    this.sheets[i] = Image.createImage(filename);
                }
            }
            catch (Exception ex) {}
        }
        for (int i = 0; i < this.sections.length; ++i) {
            this.sections[i] = new int[this.readByte()];
            for (int j = 0; j < this.sections[i].length; ++j) {
                this.sections[i][j] = this.readShort();
            }
        }
        if (GameState.resourceMode == 1) {
            // The world size is two shorts at the first mesh offset.
            this.pos = this.sections[5][0];
            worldWidth = this.readShort();
            worldHeight = this.readShort();
        }
        // Clears animation progress so the new resource starts every slot at frame 0.
        for (int i = 0; i < this.frameState.length; ++i) {
            this.frameState[i] = 0;
        }
    }
    
    public void release() {
        this.sheets = null;
        data = null;
        System.gc();
    }
    
    /**
     * Always returns a 6000-byte buffer: a longer resource is cut to that size, a shorter one
     * leaves the tail zero, so reads past the real data give zeros.
     */
    private byte[] readResource(final String name) {
        final byte[] buffer = new byte[SceneRenderer.DATA_SIZE];
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
            in.readFully(buffer);
            in.close();
            in = null;
        }
        catch (Exception ex) {
            // missing or short resource: keep whatever was read
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex) {}
            }
        }
        return buffer;
    }
    
    /**
     * The mask turns the signed byte into 0..255.
     */
    private int readByte() {
        return 0xFF & SceneRenderer.data[this.pos++];
    }
    
    /**
     * Big-endian unsigned 16 bit, 0..65535; Java evaluates the left operand first, so the high
     * byte is read first.
     */
    private int readShort() {
        return (this.readByte() << 8) + this.readByte();
    }
    
    /**
     * Seven-byte record: index byte, mode byte, offset short, x short, y short. Mode 1 measures y
     * up from the bottom: canvas height 320, offset 10, y 30 gives y 280.
     */
    private int[] readCommand() {
        final int[] command = { this.readByte(), 0, 0 };
        final int id = this.readByte();
        final int offset = this.readShort();
        command[1] = this.readShort();
        command[2] = this.readShort();
        if (id == 1) {
            command[2] = Screen.canvasHeight - offset - command[2];
        }
        return command;
    }
    
    public void drawSprite(final Graphics g, final int sheetIndex, final int spriteIndex, final int x, final int y) {
        this.drawSpriteClipped(g, sheetIndex, spriteIndex, x, y, -1, -1);
    }
    
    /**
     * A negative clipWidth or clipHeight keeps the cell's own size. The cursor is saved and
     * restored so a caller walking a record list keeps its place.
     */
    public void drawSpriteClipped(final Graphics g, final int sheetIndex, final int spriteIndex, final int x, final int y, final int clipWidth, final int clipHeight) {
        final int savePos = this.pos;
        // each sprite record is 9 bytes: flag, offsetX, offsetY, width, height
        this.pos = this.sections[0][sheetIndex] + spriteIndex * 9;
        this.readByte();
        final int offsetX = this.readShort();
        final int offsetY = this.readShort();
        int w = this.readShort();
        int h = this.readShort();
        if (clipWidth >= 0) {
            w = clipWidth;
        }
        if (clipHeight >= 0) {
            h = clipHeight;
        }
        this.pos = savePos;
        // Cells wholly off the canvas are skipped before any clip change.
        if (x + w < 0 || y + h < 0 || x > Screen.canvasWidth || y > Screen.canvasHeight) {
            return;
        }
        if (SceneRenderer.clipBottom != 0) {
            if (y >= SceneRenderer.clipBottom) {
                return;
            }
            if (y + h > SceneRenderer.clipBottom) {
                h = SceneRenderer.clipBottom - y;
            }
        }
        // The clip is the cell's rectangle on screen, and the whole sheet is drawn shifted by the
        // cell offset so only that cell shows: a cell at sheet x 40 drawn at x 100 puts the sheet
        // at 60 and shows sheet columns 40 to 40+w.
        g.setClip(x, y, w, h);
        if (this.sheets[sheetIndex] != null) {
            // The anchor is TOP | LEFT. A sheet whose image failed to load is skipped silently.
            g.drawImage(this.sheets[sheetIndex], x - offsetX, y - offsetY, SceneRenderer.ANCHOR);
        }
    }
    
    /**
     * Record: count byte, then per sprite sheet byte, cell byte and x, y shorts relative to the
     * given origin.
     */
    public void drawSpriteSet(final Graphics g, final int index, final int x, final int y) {
        final int savePos = this.pos;
        this.pos = this.sections[1][index];
        final int count = this.readByte();
        if (this.collecting) {
            this.points = new int[count][2];
        }
        for (int i = 0; i < count; ++i) {
            final int sheetIndex = this.readByte();
            final int spriteIndex = this.readByte();
            final int px = this.readShort() + x;
            final int py = this.readShort() + y;
            if (this.collecting) {
                this.points[i][0] = px;
                this.points[i][1] = py;
            }
            else {
                this.drawSprite(g, sheetIndex, spriteIndex, px, py);
            }
        }
        this.pos = savePos;
    }
    
    public int drawAnimation(final Graphics g, final int index, final int frame, final int x, final int y) {
        return this.drawAnimationFrame(g, index, frame, x, y, -1, -1);
    }
    
    /**
     * Record: frame count byte, one skipped byte, then two bytes per frame (first sprite index,
     * sprite count), then six-byte sprite entries shared by all frames.
     */
    public int drawAnimationFrame(final Graphics g, final int index, final int frame, final int x, final int y, final int clipW, final int clipH) {
        final int savePos = this.pos;
        this.pos = this.sections[2][index];
        final int frameCount = this.readByte();
        int frameIndex = frame;
        // A frame past the end restarts at 0 rather than failing.
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }
        // Points at the frame's pair: frame 1 of a record at base b is at b+4, its sprite count at
        // b+5.
        this.pos = this.pos + (frameIndex << 1) + 1;
        final int spriteCount = SceneRenderer.data[this.pos + 1];
        // Sprite entries begin after the frame table; with 3 frames and a first index of 2 they
        // start at b + 2 + 6 + 12.
        this.pos = this.sections[2][index] + 2 + (frameCount << 1) + (0xFF & SceneRenderer.data[this.pos]) * 6;
        for (int i = 0; i < spriteCount; ++i) {
            final int sheetIndex = this.readByte();
            final int spriteIndex = this.readByte();
            final int px = this.readShort() + x;
            final int py = this.readShort() + y;
            // While capturing, the first sprite's position is recorded instead of drawn; the
            // others still draw.
            if (GameCanvas.capturing && i == 0) {
                GameCanvas.capturedPos[0] = px;
                GameCanvas.capturedPos[1] = py;
            }
            else {
                this.drawSpriteClipped(g, sheetIndex, spriteIndex, px, py, clipW, clipH);
            }
        }
        this.pos = savePos;
        // next frame index, wrapping to 0 after the last one
        return (frameCount - 1 > frameIndex) ? (frameIndex + 1) : 0;
    }
    
    /**
     * Returns the number of lines; text that fits, or has no space, is drawn as one line and
     * returns 1. Each new line moves down by padding plus the font's line height and spacing.
     */
    public int drawWrappedText(final Graphics g, String text, final int font, final int x, final int y, final int anchor, final int width, final int padding) {
        g.setClip(0, 0, Screen.canvasWidth, Screen.canvasHeight);
        // The clip is reset first because sprite draws leave it set to their last cell.
        if (GameState.fonts[font].textWidth(text) < width || text.indexOf(" ", 0) == -1) {
            GameState.fonts[font].drawText(g, text, x, y, anchor);
            return 1;
        }
        int startIndex = 0;
        int len = 0;
        boolean newText = false;
        boolean newLine = false;
        int ypos = 0;
        int count = 0;
        while (true) {
            startIndex = len;
            len = text.indexOf(" ", startIndex);
            if (len == -1) {
                len = text.length();
                newText = true;
                ++count;
            }
            // The candidate line grows word by word. Once it is too wide, the text up to the
            // previous space is drawn and removed, and scanning restarts. A first word that is
            // too wide on its own has no previous space, so it stays and is drawn alone.
            final String line = text.substring(0, len);
            newLine = false;
            if (startIndex > 0 && GameState.fonts[font].textWidth(line) > width) {
                newLine = true;
            }
            if (newLine) {
                // The previous line ends at startIndex - 1, so the space that ends it is not
                // drawn.
                GameState.fonts[font].drawText(g, text.substring(0, startIndex - 1), x, y + ypos, anchor);
                text = text.substring(startIndex, text.length());
                ypos += padding + (GameState.fonts[font].lineHeight() + GameState.fonts[font].spacing);
                // Set to -1 so the increment below makes it 0 and the scan restarts at the front
                // of the shortened text.
                len = -1;
                ++count;
            }
            else if (newText) {
                break;
            }
            ++len;
        }
        GameState.fonts[font].drawText(g, text.substring(0, len), x, y + ypos, anchor);
        // Example: "aaa bbb ccc" where only "aaa bbb" fits draws two lines; count reaches 3 and
        // this drops it to 2.
        if (text.substring(0, len).indexOf(" ") == -1) {
            --count;
        }
        return count;
    }
    
    /**
     * Sprite set 0 drawn at minus the scroll, so world coordinates become screen coordinates.
     */
    public void drawScene(final Graphics g) {
        final int save = this.pos;
        this.drawSpriteSet(g, 0, -this.scrollX, -this.scrollY);
        this.pos = save;
    }
    
    /**
     * Record: colour count byte and RGB byte triples, point count byte and x, y shorts, then
     * triangle count byte and per triangle three point indexes and a colour index. A colour of 0
     * means each triangle takes its own palette colour; any other colour fills every triangle with
     * it.
     */
    public void drawTriangles(final Graphics g, final int index, final int[][] transform, final int color) {
        final int savePos = this.pos;
        this.pos = this.sections[5][index];
        final int colorCount = this.readByte();
        final int[][] colors = new int[colorCount][3];
        for (int i = 0; i < colorCount; ++i) {
            colors[i][0] = this.readByte();
            colors[i][1] = this.readByte();
            colors[i][2] = this.readByte();
        }
        final int pointCount = this.readByte();
        final int[][] points = new int[pointCount][2];
        for (int i = 0; i < pointCount; ++i) {
            points[i][0] = this.readShort();
            points[i][1] = this.readShort();
        }
        for (int i = 0; i < pointCount; ++i) {
            // Each point is transformed once before the triangles read them, so shared corners are
            // not recomputed.
            points[i] = this.transform(points[i], transform);
        }
        final int triangleCount = this.readByte();
        g.setColor(color);
        for (int i = 0; i < triangleCount; ++i) {
            final int a = this.readByte();
            final int b = this.readByte();
            final int c = this.readByte();
            final int clr = this.readByte();
            if (color == 0) {
                g.setColor(colors[clr][0], colors[clr][1], colors[clr][2]);
            }
            g.fillTriangle(points[a][0], points[a][1], points[b][0], points[b][1], points[c][0], points[c][1]);
        }
    }
    
    /**
     * Record: sprite-set commands, animation commands, eleven-byte text entries, then ten fade
     * bytes. State 0 also clears the screen, prints six centred lines and returns before the fade
     * bytes are read.
     */
    public void drawState(final Graphics g, final int state) {
        final int savePos = this.pos;
        this.pos = this.sections[4][state];
        if (state == 0) {
            g.setClip(0, 0, 352, 416);
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(16777215);
            final String[] lines = { "\u0425\u043e\u0447\u0435\u0448\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c", "\u043f\u043e\u043b\u043d\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e \u0438\u0433\u0440\u044b?", "\u0417\u0430\u0439\u0434\u0438 \u043d\u0430 \u0441\u0430\u0439\u0442", gameMIDlet.hintText, "www.gamesite.example" + gameMIDlet.siteSuffix, gameMIDlet.footerText };
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The six message lines are 15 px apart, 90 px in all, and are centred vertically.
            final int y = GameState.screenHeight - 90 >> 1;
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], GameState.screenWidth >> 1, y + i * SceneRenderer.LINE_HEIGHT, Graphics.TOP | Graphics.HCENTER);
            }
            // Clears fade entries 0 to 7 only.
            for (int i = 0; i < 8; ++i) {
                this.fade[i] = 0;
            }
        }
        for (int count = this.readByte(), i = 0; i < count; ++i) {
            final int[] command = this.readCommand();
            this.drawSpriteSet(g, command[0], command[1], command[2]);
        }
        final int count = this.readByte();
        // A new state restarts every animation slot at frame 0 and makes the fade bytes be read
        // again.
        if (this.currentState != state) {
            for (int j = 0; j < this.frameState.length; ++j) {
                this.frameState[j] = 0;
            }
            this.currentState = state;
            this.firstFrame = true;
        }
        for (int i = 0; i < count; ++i) {
            final int[] command = this.readCommand();
            // State 8 centres its first animation using the level's size; states 20 to 22 take
            // frames 0 to 3 from GameState, so those slots do not advance here.
            if (i == 0 && state == 8) {
                final int px = GameState.screenWidth - GameState.sizes[1][GameState.level] >> 1;
                final int py = GameState.screenHeight - GameState.sizes[1][GameState.level] >> 1;
                this.drawAnimation(g, command[0], GameState.animFrame, px, py);
            }
            else if (i >= 0 && i < 4 && (state == 20 || state == 21 || state == 22)) {
                this.drawAnimation(g, command[0], GameState.animFrames[i], command[1], command[2]);
            }
            else {
                // Stores the returned next frame so the animation advances one frame per call.
                this.frameState[i] = this.drawAnimation(g, command[0], this.frameState[i], command[1], command[2]);
            }
        }
        final int total = this.readByte();
        for (int j = 0; j < total; ++j) {
            final int fontIndex = this.readByte();
            final int textIndex = this.readByte();
            int px = this.readShort();
            int py = this.readShort();
            // Entry: font, text index, x and y shorts, anchor, align, width, then one byte that is
            // skipped.
            final int anchor = this.readByte();
            final int align = this.readByte();
            final int width = this.readByte();
            this.readByte();
            g.setClip(0, 0, 352, 416);
            // Align 0 to 5: 3 to 5 measure y from the bottom, 1 and 4 measure x from the centre, 2
            // and 5 measure x from the right. Canvas 240x320, align 5, x 10, y 20 gives 230, 300.
            if (align >= 3) {
                py = Screen.canvasHeight - py;
            }
            if (align == 1 || align == 4) {
                px += Screen.canvasWidth >> 1;
            }
            if (align == 2 || align == 5) {
                px = Screen.canvasWidth - px;
            }
            this.drawWrappedText(g, GameState.texts[textIndex], fontIndex, px, py, anchor, width, -1);
        }
        if (state == 0) {
            return;
        }
        // The fade bytes sit after the text entries and are read only on the state's first frame;
        // later frames keep the stored values.
        if (this.firstFrame) {
            for (int k = 0; k < 10; ++k) {
                this.fade[k] = this.readByte();
            }
            this.firstFrame = false;
        }
        // 255 turns the fade off; otherwise fade[9] counts down one per call and, once it is 0 or
        // below, the alpha is set to fade[8] on every call.
        if (this.fade[8] != 255) {
            if (--this.fade[9] <= 0) {
                GameState.alpha = this.fade[8];
            }
        }
        this.pos = savePos;
    }
    
    /**
     * Snaps the camera straight to the point with no easing.
     */
    public void setTarget(final int x, final int y) {
        this.targetX = x;
        this.targetY = y;
        this.camX = x;
        this.camY = y;
    }
    
    /**
     * With smoothing 0 the camera snaps; otherwise updateCamera eases toward the target. The
     * target alignment is recomputed only when side differs from the stored align.
     */
    public void setTargetAligned(final int x, final int y, final int side) {
        if (this.smoothing == 0) {
            this.targetX = x;
            this.targetY = y;
            this.camX = x;
            this.camY = y;
        }
        else {
            this.targetX = x;
            this.targetY = y;
        }
        if (this.align != side) {
            this.align = side;
            if (this.align == SceneRenderer.ALIGN_CENTER) {
                // The shift binds after the subtraction: screen 240, view 40 gives 100.
                this.targetAlign = GameState.screenWidth - this.viewWidth >> 1;
            }
            else if (this.align == SceneRenderer.ALIGN_RIGHT) {
                this.targetAlign = GameState.screenWidth - 15 - this.viewWidth;
            }
            else if (this.align == SceneRenderer.ALIGN_LEFT) {
                this.targetAlign = 15;
            }
        }
    }
    
    /**
     * Sets align without recomputing targetAlign, so a later setTargetAligned with the same side
     * leaves targetAlign unchanged.
     */
    public void setViewport(final int width, final int height, final int smoothing, final int align) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.smoothing = smoothing;
        this.align = align;
    }
    
    /**
     * Steps current toward target by at most speed without passing it: 10 toward 50 at speed 20
     * gives 30, 45 gives 50. Speed 0 leaves an unequal value unchanged.
     */
    private int approach(final int current, final int target, final int speed) {
        if (target == current) {
            return target;
        }
        if (target > current) {
            if (target > current + speed) {
                return current + speed;
            }
            return target;
        }
        else if (target < current) {
            if (target < current - speed) {
                return current - speed;
            }
            return target;
        }
        else {
            return target;
        }
    }
    
    public void updateCamera() {
        if (this.curAlign != this.targetAlign) {
            this.curAlign = this.approach(this.curAlign, this.targetAlign, 20);
        }
        if (this.camX != this.targetX) {
            this.camX = this.approach(this.camX, this.targetX, this.smoothing);
        }
        // The target's x sits at screenWidth - viewWidth - curAlign on screen: screen 240, view
        // 40, align 15 and camX 300 give scroll 115.
        this.scrollX = this.camX - (GameState.screenWidth - this.viewWidth - this.curAlign);
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        // Clamped so the view never shows past the right edge of the world.
        if (this.scrollX > SceneRenderer.worldWidth - GameState.screenWidth) {
            this.scrollX = SceneRenderer.worldWidth - GameState.screenWidth;
        }
        if (this.camY != this.targetY) {
            this.camY = this.approach(this.camY, this.targetY, this.smoothing);
        }
        this.scrollY = this.camY - (GameState.screenHeight - this.viewHeight >> 1);
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.scrollY > SceneRenderer.worldHeight - GameState.screenHeight) {
            this.scrollY = SceneRenderer.worldHeight - GameState.screenHeight;
        }
        // A world smaller than the screen is centred with a negative scroll: width 200 on a 240
        // screen gives -20, so drawScene shifts everything right by 20.
        if (SceneRenderer.worldWidth < GameState.screenWidth) {
            this.scrollX = SceneRenderer.worldWidth - GameState.screenWidth >> 1;
        }
        if (SceneRenderer.worldHeight < GameState.screenHeight) {
            this.scrollY = SceneRenderer.worldHeight - GameState.screenHeight >> 1;
        }
    }
    
    /**
     * Record: count byte, then per edge x, y shorts, width, height and type bytes. With collision
     * true, type-0 edges come back as four ints (x, y, w, h); with false, other types come back as
     * three ints: bottom-centre x and y and type minus 2.
     */
    public int[] getEdges(final boolean collision) {
        final int savePos = this.pos;
        this.pos = this.sections[6][0];
        final int count = this.readByte();
        final int[] set = new int[count << 2];
        int index = 0;
        final int[] edge = new int[4];
        for (int i = 0; i < count; ++i) {
            edge[0] = this.readShort();
            edge[1] = this.readShort();
            edge[2] = this.readByte();
            edge[3] = this.readByte();
            final int type = this.readByte();
            if (collision && type == 0) {
                for (int j = 0; j < 4; ++j) {
                    set[index++] = edge[j];
                }
            }
            else {
                if (collision || type == 0) {
                    continue;
                }
                // Example: x 100, y 50, w 20, h 10, type 3 gives 110, 60, 1.
                edge[1] += edge[3];
                edge[0] += edge[2] >> 1;
                edge[2] = type - 2;
                for (int j = 0; j < 3; ++j) {
                    set[index++] = edge[j];
                }
            }
        }
        // Trimmed copy, since skipped edges leave the work array partly unused.
        final int[] result = new int[index];
        for (int k = 0; k < index; ++k) {
            result[k] = set[k];
        }
        this.pos = savePos;
        return result;
    }
    
    /**
     * 100 stands for 1.0 in every matrix here.
     */
    public int[][] identity() {
        final int[][] m = new int[3][3];
        m[0][0] = 100;
        m[1][1] = 100;
        m[2][2] = 100;
        return m;
    }
    
    /**
     * Translation sits in row 2 and, like the rest, is in hundredths: translate(500, 0) moves a
     * point 5 units.
     */
    public int[][] translate(final int x, final int y) {
        final int[][] m = this.identity();
        m[2][0] = x;
        m[2][1] = y;
        return m;
    }
    
    public int[][] scale(final int width, final int height) {
        final int[][] m = this.identity();
        m[0][0] = width;
        m[1][1] = height;
        return m;
    }
    
    /**
     * Angles index the tables modulo 360.
     */
    public int[][] rotate(final int angle) {
        final int[][] m = this.identity();
        m[0][0] = this.cos(angle);
        m[0][1] = -this.sin(angle);
        m[1][0] = this.sin(angle);
        m[1][1] = this.cos(angle);
        return m;
    }
    
    /**
     * Each sum is divided by 100 to stay in hundredths, truncating toward zero. transform(p,
     * multiply(a, b)) applies a first, then b.
     */
    public int[][] multiply(final int[][] a, final int[][] b) {
        final int[][] m = new int[3][3];
        m[0][0] = (a[0][0] * b[0][0] + a[0][1] * b[1][0] + a[0][2] * b[2][0]) / 100;
        m[0][1] = (a[0][0] * b[0][1] + a[0][1] * b[1][1] + a[0][2] * b[2][1]) / 100;
        m[0][2] = (a[0][0] * b[0][2] + a[0][1] * b[1][2] + a[0][2] * b[2][2]) / 100;
        m[1][0] = (a[1][0] * b[0][0] + a[1][1] * b[1][0] + a[1][2] * b[2][0]) / 100;
        m[1][1] = (a[1][0] * b[0][1] + a[1][1] * b[1][1] + a[1][2] * b[2][1]) / 100;
        m[1][2] = (a[1][0] * b[0][2] + a[1][1] * b[1][2] + a[1][2] * b[2][2]) / 100;
        m[2][0] = (a[2][0] * b[0][0] + a[2][1] * b[1][0] + a[2][2] * b[2][0]) / 100;
        m[2][1] = (a[2][0] * b[0][1] + a[2][1] * b[1][1] + a[2][2] * b[2][1]) / 100;
        m[2][2] = (a[2][0] * b[0][2] + a[2][1] * b[1][2] + a[2][2] * b[2][2]) / 100;
        return m;
    }
    
    private int sin(final int value) {
        return this.sinTable[value % 360];
    }
    
    private int cos(final int value) {
        return this.cosTable[value % 360];
    }
    
    /**
     * Treats the point as the row [x, y, 1]: identity with translate(500, 0) maps (3, 0) to (300 +
     * 500) / 100 = 8.
     */
    public int[] transform(final int[] point, final int[][] matrix) {
        final int[] result = new int[2];
        result[0] = (point[0] * matrix[0][0] + point[1] * matrix[1][0] + matrix[2][0]) / 100;
        result[1] = (point[0] * matrix[0][1] + point[1] * matrix[1][1] + matrix[2][1]) / 100;
        return result;
    }
}
