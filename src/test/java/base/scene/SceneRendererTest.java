/*
 * Starts the game headlessly in MicroEmulator on a 352 by 416 device, records what its canvas
 * showed once the shipped scene had faded, then checks SceneRenderer directly against fresh
 * off-screen images. Each test builds its own renderer through scene(), draws into a blank black
 * image and probes it with lit() or raw getRGB reads. SceneRenderer, GameState and GameCanvas keep
 * static fields that both the running canvas and the tests touch, so startMIDlet hides the canvas
 * before any test runs and restore() puts the changed statics back after each one. The tests read
 * the resources scene.bin, test.bin and mode0.bin and expect a name that does not exist to load
 * nothing.
 */
package base.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import base.GameCanvas;
import base.GameState;
import base.gameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

public class SceneRendererTest
{
    /**
     * Set once in startMIDlet, before the canvas is hidden, so the first test can check what
     * start-up produced.
     */
    private static Displayable started;
    private static int startedAlpha;
    /**
     * Red, green and blue of one display pixel, as getRGB returns it, taken while the veil was up.
     */
    private static final int[] startedPixel = new int[1];
    private Image image;
    private Graphics g;

    @BeforeClass
    public static void startMIDlet() throws InterruptedException {
        // With the system class loader, the MIDlet's classes are the ones this test uses, so
        // GameState and Screen read here are the statics the running canvas set.
        Headless.main(new String[] { "--resizableDevice", "352", "416", "--appclassloader", "system", "base.gameMIDlet" });
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // The shipped scene's state 1 fades to 96 after 30 frames of the canvas.
        for (int i = 0; i < 100 && GameState.alpha == 255; ++i) {
            Thread.sleep(100L);
        }
        // The canvas repaints every 100 ms, so a sample taken mid-paint may miss the veil: sample
        // until one shows it, for 3 s at most.
        for (int i = 0; i < 30 && (startedPixel[0] >> 16 & 0xFF) != 0x30; ++i) {
            Thread.sleep(100L);
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(startedPixel, 0, 1, 10, 400, 1, 1);
        }
        started = display.getCurrent();
        startedAlpha = GameState.alpha;
        // Showing an empty Form hides the canvas, so its paints, which call drawState and can
        // change GameState.alpha, stop running beside the tests; the sleep lets any paint already
        // under way end.
        display.setCurrent(new Form(""));
        Thread.sleep(300L);
    }

    /**
     * Undoes what single tests set, as these statics outlive a test and would change the next
     * one's drawing, capture or fade checks.
     */
    @After
    public void restore() {
        GameState.alpha = 255;
        GameCanvas.capturing = false;
        SceneRenderer.clipBottom = 0;
        GameState.animFrame = 0;
        GameState.animFrames[0] = 0;
    }

    /**
     * A new 352 by 416 image, cleared to black, for each call, as lit() treats any non-black pixel
     * as drawn.
     */
    private SceneRenderer scene(final String name) {
        this.image = Image.createImage(352, 416);
        this.g = this.image.getGraphics();
        this.clear();
        return new SceneRenderer(name);
    }

    /** Whether any pixel in the rectangle is not black. */
    private boolean lit(final int x, final int y, final int w, final int h) {
        final int[] rgb = new int[w * h];
        // The alpha byte is masked off below, so only colour counts.
        this.image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }

    private void clear() {
        this.g.setClip(0, 0, 352, 416);
        this.g.setColor(0);
        this.g.fillRect(0, 0, 352, 416);
    }

    @Test
    public void startShowsTheCanvasPaintingTheShippedScene() {
        assertTrue(started instanceof GameCanvas);
        assertEquals(352, started.getWidth());
        assertEquals(416, started.getHeight());
        assertEquals(352, Screen.canvasWidth);
        assertEquals(416, GameState.screenHeight);
        assertNotNull(GameState.fonts);
        assertEquals(96, startedAlpha);
        // A backdrop tile (grey 0x80) under a black veil of opacity 255 - 96.
        assertEquals(0x30, startedPixel[0] >> 16 & 0xFF, 2);
    }

    @Test
    public void loadReadsTheTablesAndReplacesTheScene() {
        final SceneRenderer r = this.scene("scene.bin");
        // Loading scene.bin sets resource mode 1 and fills the seven sections with the listed
        // counts.
        assertEquals(1, GameState.resourceMode);
        assertNotNull(r.sheets[0]);
        final int[] lengths = { 1, 2, 1, 0, 2, 2, 1 };
        for (int i = 0; i < lengths.length; ++i) {
            assertEquals(lengths[i], r.sections[i].length);
        }
        // The shipped world is two screens wide (704 = 2 * 352) and one high.
        assertEquals(704, SceneRenderer.worldWidth);
        assertEquals(416, SceneRenderer.worldHeight);
        // Mode 2 loads its sheets, skips the missing one and reads no world size.
        SceneRenderer.worldWidth = 1;
        r.load("test.bin");
        assertEquals(2, GameState.resourceMode);
        assertNotNull(r.sheets[0]);
        assertNull(r.sheets[1]);
        assertEquals(21, r.sections[4].length);
        assertEquals(1, SceneRenderer.worldWidth);
        r.release();
        assertNull(r.sheets);
    }

    @Test
    public void modeZeroAndMissingResourcesLoadNoImages() {
        final SceneRenderer r = this.scene("mode0.bin");
        // Mode 0 keeps a slot for its one sheet but loads no image into it.
        assertEquals(1, r.sheets.length);
        assertNull(r.sheets[0]);
        r.load("no-such-scene.bin");
        assertEquals(0, GameState.resourceMode);
        assertEquals(0, r.sheets.length);
        for (int i = 0; i < r.sections.length; ++i) {
            assertEquals(0, r.sections[i].length);
        }
    }

    @Test
    public void drawSpriteClipsToSizeAndClipBottom() {
        final SceneRenderer r = this.scene("scene.bin");
        r.drawSprite(this.g, 0, 0, 10, 10);
        // Sprite 0 is 64 px square: drawn at 10, it lights 10 to 73 and stops at 74.
        assertTrue(this.lit(10, 10, 1, 1) && this.lit(73, 73, 1, 1));
        assertFalse(this.lit(74, 10, 1, 1));
        this.clear();
        r.drawSpriteClipped(this.g, 0, 0, 10, 10, 8, 20);
        // Clipped to 8 by 20 at (10, 10), the last lit pixel is (17, 29).
        assertTrue(this.lit(17, 29, 1, 1));
        assertFalse(this.lit(18, 10, 1, 1) || this.lit(10, 30, 1, 1));
        this.clear();
        SceneRenderer.clipBottom = 40;
        r.drawSprite(this.g, 0, 0, 10, 10);
        // With clipBottom 40, the first sprite is cut after row 39 and the one placed at y 40
        // shows nothing at all.
        r.drawSprite(this.g, 0, 0, 100, 40);
        assertTrue(this.lit(10, 39, 1, 1));
        assertFalse(this.lit(10, 40, 1, 1) || this.lit(100, 41, 10, 10));
    }

    @Test
    public void drawSpriteSetDrawsOrCollects() {
        final SceneRenderer r = this.scene("scene.bin");
        r.drawSpriteSet(this.g, 1, 5, 7);
        assertTrue(this.lit(85, 7, 32, 32));
        assertFalse(this.lit(37, 7, 8, 32));
        r.collecting = true;
        r.drawSpriteSet(this.g, 1, 5, 7);
        // Collecting records each sprite's position rather than drawing: set 1 has three sprites,
        // the second 40 px right of the set's origin (5 + 40 = 45).
        assertArrayEquals(new int[] { 45, 7 }, r.points[1]);
        assertEquals(3, r.points.length);
    }

    @Test
    public void drawAnimationWrapsFramesAndCaptures() {
        final SceneRenderer r = this.scene("scene.bin");
        // The return is the next frame: 1 gives 2, 3 wraps to 0, so the animation has four frames.
        assertEquals(2, r.drawAnimation(this.g, 0, 1, 100, 50));
        assertTrue(this.lit(124, 50, 16, 16));
        assertEquals(0, r.drawAnimation(this.g, 0, 3, 0, 0));
        // A frame at or past the end is drawn as frame 0.
        assertEquals(1, r.drawAnimation(this.g, 0, 4, 0, 0));
        GameCanvas.capturing = true;
        r.drawAnimation(this.g, 0, 1, 200, 300);
        // The first sprite of frame 1 sits 24 px right of the given point, as the lit check at 124
        // = 100 + 24 also shows.
        assertArrayEquals(new int[] { 224, 300 }, GameCanvas.capturedPos);
    }

    @Test
    public void drawWrappedTextCountsLines() {
        final SceneRenderer r = this.scene("scene.bin");
        // A width that holds exactly two "aaa" words, so a third one starts a new line.
        final int width = GameState.fonts[0].textWidth("aaa aaa");
        assertEquals(1, r.drawWrappedText(this.g, "aaa", 0, 0, 0, 20, width, -1));
        assertEquals(1, r.drawWrappedText(this.g, "aaaaaaaaaaaa", 0, 0, 0, 20, width, -1));
        assertEquals(2, r.drawWrappedText(this.g, "aaa aaa aaa aaa", 0, 0, 100, 20, width, 20));
        // One pixel less fits one word per line; this call is drawn at y 200, where the last band
        // check below stops.
        assertEquals(3, r.drawWrappedText(this.g, "aaa aaa aaa", 0, 0, 200, 20, width - 1, -1));
        // A word wider than the width is drawn on a line of its own.
        assertEquals(3, r.drawWrappedText(this.g, "aaaaaaaaaaaa aaa aaaaaaaaaaaa", 0, 0, 0, 20, width, -1));
        // The second line sits the padding below the first line's height and spacing.
        final int h = GameState.fonts[0].lineHeight();
        final int second = 100 + h + GameState.fonts[0].spacing + 20;
        assertFalse(this.lit(0, 100 + h, width, second - 100 - h));
        assertTrue(this.lit(0, second, width, h));
        assertFalse(this.lit(0, second + h + 2, width, 200 - second - h - 2));
    }

    @Test
    public void cameraSnapsClampsAndScrollsTheBackdrop() {
        final SceneRenderer r = this.scene("scene.bin");
        // A tall world, so the vertical scroll is not clamped to the 416 px world.
        SceneRenderer.worldHeight = 1000;
        r.setViewport(32, 32, 0, 0);
        r.setTarget(500, 300);
        r.updateCamera();
        // With no margin the target sits at the view box's right edge: 500 - (352 - 32) = 180.
        assertEquals(180, r.scrollX);
        assertEquals(108, r.scrollY);
        r.drawScene(this.g);
        // Backdrop tile 2 (x 192, y 352) now starts at (12, 244).
        assertTrue(this.lit(12, 244, 1, 1));
        assertFalse(this.lit(0, 244, 12, 1) || this.lit(12, 243, 1, 1));
        r.setTarget(1000, 0);
        r.updateCamera();
        // Clamped to the world's right end, 704 - 352, and to the top, 0.
        assertEquals(352, r.scrollX);
        assertEquals(0, r.scrollY);
        SceneRenderer.worldWidth = 200;
        SceneRenderer.worldHeight = 300;
        r.updateCamera();
        // A world smaller than the screen is centred: (200 - 352) / 2 = -76 and (300 - 416) / 2 =
        // -58.
        assertEquals(-76, r.scrollX);
        assertEquals(-58, r.scrollY);
    }

    @Test
    public void cameraEasesAndSlidesToItsSide() {
        final SceneRenderer r = this.scene("scene.bin");
        r.setViewport(32, 32, 15, 0);
        r.setTarget(400, 0);
        r.setTargetAligned(500, 0, 2);
        r.updateCamera();
        // The camera moved 15 toward 500 and the view box to the left margin: 415 - (352 - 32 - 15).
        assertEquals(110, r.scrollX);
        // The camera, now at 415, eases 15 toward 300 and reaches 400 on this update.
        r.setTargetAligned(300, 0, 1);
        r.updateCamera();
        // The view box slides at most 20 px an update: 400 - (352 - 32 - 35).
        assertEquals(115, r.scrollX);
        for (int i = 0; i < 20; ++i) {
            r.updateCamera();
        }
        // Right side: the view box sits 352 - 15 - 32 from the left edge.
        assertEquals(300 - 15, r.scrollX);
    }

    @Test
    public void drawTrianglesInPaletteOrForcedColour() {
        final SceneRenderer r = this.scene("scene.bin");
        // translate takes hundredths, so 1000 and 2000 shift by 10 and 20 px.
        r.drawTriangles(this.g, 1, r.translate(1000, 2000), 0);
        final int[] rgb = new int[2];
        this.image.getRGB(rgb, 0, 1, 45, 25, 1, 1);
        this.image.getRGB(rgb, 1, 1, 15, 55, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        // These probes are the first two less the shift, (45 - 10, 25 - 20) and (15 - 10, 55 -
        // 20), so the same triangles come out in the forced colour.
        r.drawTriangles(this.g, 1, r.identity(), 0x00FF00);
        this.image.getRGB(rgb, 0, 1, 35, 5, 1, 1);
        this.image.getRGB(rgb, 1, 1, 5, 35, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
        assertEquals(0x00FF00, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void matrixHelpersKeepTheHundredScale() {
        final SceneRenderer r = this.scene("scene.bin");
        // Translate by 5 px, then scale by 2: (3, 4) becomes (16, 8).
        final int[][] m = r.multiply(r.translate(500, 0), r.scale(200, 200));
        assertArrayEquals(new int[] { 16, 8 }, r.transform(new int[] { 3, 4 }, m));
    }

    @Test
    public void drawStatePlacesCommandsAndFadesAfterTheCountdown() {
        final SceneRenderer r = this.scene("scene.bin");
        // Twenty-nine updates leave the countdown short; the thirtieth, below, sets the fade.
        for (int i = 0; i < 29; ++i) {
            r.drawState(this.g, 1);
        }
        assertEquals(255, GameState.alpha);
        // Sprite set 1 at x 20 and y 64 + 40 up from the bottom: 416 - 104 = 312.
        assertTrue(this.lit(20, 312, 1, 1));
        assertFalse(this.lit(20, 311, 1, 1));
        // The text records are centred: nothing lit at the far left of their rows.
        assertTrue(this.lit(100, 40, 152, 60));
        assertFalse(this.lit(0, 40, 20, 60));
        r.drawState(this.g, 1);
        assertEquals(96, GameState.alpha);
    }

    @Test
    public void drawStateTextAlignCodes() {
        final SceneRenderer r = this.scene("test.bin");
        final int h = GameState.fonts[0].lineHeight();
        // Set below 255 so the check at the end shows state 1 of test.bin leaves it unchanged.
        GameState.alpha = 100;
        r.drawState(this.g, 1);
        // Align 0 at x 10; align 2 right-anchored 10 from the right; align 4 centred, 60 up.
        assertTrue(this.lit(10, 10, 30, h));
        assertFalse(this.lit(0, 10, 10, h));
        assertTrue(this.lit(300, 40, 42, h));
        assertFalse(this.lit(342, 40, 10, h));
        assertTrue(this.lit(170, 356, 12, h));
        assertFalse(this.lit(0, 356, 120, h) || this.lit(232, 356, 120, h));
        // Fade target 255 leaves the alpha alone.
        assertEquals(100, GameState.alpha);
    }

    @Test
    public void drawStateAnimationFrames() {
        final SceneRenderer r = this.scene("test.bin");
        GameCanvas.capturing = true;
        // State 8 centres by the level size (96) and draws the shared frame.
        GameState.animFrame = 2;
        r.drawState(this.g, 8);
        // Level size 96 centred on screen: (352 - 96) / 2 = 128 and (416 - 96) / 2 = 160, plus the
        // first sprite's offset of 10 and 6.
        assertArrayEquals(new int[] { 128 + 10, 160 + 6 }, GameCanvas.capturedPos);
        // States 20 to 22 draw the frames kept in GameState.animFrames.
        GameState.animFrames[0] = 1;
        r.drawState(this.g, 20);
        assertArrayEquals(new int[] { 105, 53 }, GameCanvas.capturedPos);
    }

    @Test
    public void fullVersionScreenShowsTheMIDletLines() {
        final SceneRenderer r = this.scene("scene.bin");
        final String footer = gameMIDlet.footerText;
        r.drawState(this.g, 0);
        // Six lines, 15 px apart, centred: the sixth starts at 163 + 75.
        assertTrue(this.lit(0, 163, 352, 90));
        assertTrue(this.lit(0, 238, 352, 12));
        this.clear();
        // An empty footer draws nothing on the sixth line, while the fifth, at 238 - 15 = 223,
        // still shows; the footer is put back before the checks so a failure leaves it intact.
        gameMIDlet.footerText = "";
        r.drawState(this.g, 0);
        gameMIDlet.footerText = footer;
        assertFalse(this.lit(0, 238, 352, 12));
        assertTrue(this.lit(0, 223, 352, 12));
        // The full-version screen starts no fade.
        assertEquals(255, GameState.alpha);
    }

    @Test
    public void getEdgesSplitsCollisionsAndMarkers() {
        final SceneRenderer r = this.scene("scene.bin");
        // With true, two four-number entries; with false, two three-number entries.
        assertArrayEquals(new int[] { 0, 352, 200, 64, 500, 352, 204, 64 }, r.getEdges(true));
        assertArrayEquals(new int[] { 310, 210, 1, 608, 316, 0 }, r.getEdges(false));
    }
}
