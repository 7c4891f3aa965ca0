/*
 * Runs a start-up sequence as a state machine driven by the static phase value. Phase 0 shows the
 * game logo and a star image, and update() moves to phase 2 after two seconds. Phase 2 adds a text
 * prompt and two soft-key labels, and update() leaves that phase unchanged. Phase 1 steps through
 * a table of logo animation frames, sleeping between them, and clears animating after the last
 * frame; phase 3 shows a separately loaded logo with a wrapped message. The constructor loads the
 * images that phases 0 to 2 draw, and releaseImages drops them. Phase, frame index, start time and
 * the phase-3 logo are static, so every instance shares them.
 */
package zjq.splash;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;

public final class SplashScreen
{
    /**
     * Starts true and becomes false once update() has advanced past the last animation frame.
     */
    public static boolean animating;
    private int screenWidth;
    private int screenHeight;
    private Image gameLogo;
    private GameCanvas screen;
    /**
     * 0, 1, 2 or 3 selects a paint branch, and any other value paints a black screen.
     */
    public static byte phase;
    private static Image logo;
    private long lastFrameTime;
    /**
     * 40 ms: the least time between animation updates, and the hold time stored in most frames.
     */
    private static int frameDelay;
    /**
     * Set when phase 0 starts; update() measures the two-second switch from it.
     */
    private static long startTime;
    private Image logo51;
    private Image logo52;
    private Image gameStar;
    private Image background;
    private Image[] logoFrames;
    /**
     * Row of animationFrames that paint shows in phase 1; update() advances it, and no method here
     * sets it back.
     */
    private static int frameIndex;
    /**
     * Centre x of each of the three columns inside the 176 by 208 area drawn in phase 1.
     */
    private int[] columnX;
    /**
     * Vertical offsets added to the base y of 100 when a column draws a plain frame image.
     */
    private int[] offsets;
    /**
     * For image code 5, the paired value picks what is drawn: 18 draws logo51, 15 draws
     * logoFrames[5], -2 draws logo52, and 0 matches no branch, so nothing is drawn.
     */
    private int[] kinds;
    /**
     * Image codes in the table: -1 skips the column, 3 and 4 draw logoFrames[3] or [4] at column
     * 0's or column 2's x, 5 uses the kinds lookup, and any other value is a logoFrames index
     * drawn at its own column.
     */
    private int[][] animationFrames;
    
    public SplashScreen(final int screenWidth, final int screenHeight, final GameCanvas screen) {
        this.lastFrameTime = 0L;
        this.logo51 = null;
        this.logo52 = null;
        this.gameStar = null;
        this.background = null;
        this.columnX = new int[] { 35, 88, 140 };
        this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        // The table below reads frameDelay, already 40 from the static initializer. Its first
        // frame {2, 2, 0, 2, 1, 2, 500} draws logoFrames 2, 0 and 1 centred at (35,102), (88,102)
        // and (140,102) and holds them for 500 ms.
        this.kinds = new int[] { 18, 15, -2, 0 };
        // Each frame: three (image, y offset) pairs, one per column, then the frame delay in ms
        this.animationFrames = new int[][] { { 2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500 }, { 2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], SplashScreen.frameDelay }, { 2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], SplashScreen.frameDelay }, { 2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], SplashScreen.frameDelay, 2 }, { -1, this.kinds[0], -1, this.kinds[0], -1, this.kinds[0], SplashScreen.frameDelay }, { -1, this.kinds[0], 5, this.kinds[0], -1, this.kinds[0], SplashScreen.frameDelay }, { -1, this.kinds[0], 5, this.kinds[1], -1, this.kinds[0], SplashScreen.frameDelay }, { -1, this.kinds[0], 5, this.kinds[2], -1, this.kinds[0], SplashScreen.frameDelay }, { -1, this.kinds[0], 5, this.kinds[3], -1, this.kinds[0], SplashScreen.frameDelay }, { -1, this.kinds[0], 5, this.kinds[0], -1, this.kinds[0], SplashScreen.frameDelay }, { -1, this.kinds[0], 5, this.kinds[1], 5, this.kinds[0], SplashScreen.frameDelay, 1 }, { -1, this.kinds[0], 5, this.kinds[2], 5, this.kinds[1], SplashScreen.frameDelay }, { 5, this.kinds[0], 5, this.kinds[3], 5, this.kinds[2], SplashScreen.frameDelay }, { 5, this.kinds[1], 5, this.kinds[0], 5, this.kinds[3], SplashScreen.frameDelay }, { 5, this.kinds[2], 5, this.kinds[1], 5, this.kinds[0], SplashScreen.frameDelay }, { 5, this.kinds[3], 5, this.kinds[2], 5, this.kinds[1], SplashScreen.frameDelay }, { 5, this.kinds[0], 5, this.kinds[3], 5, this.kinds[2], SplashScreen.frameDelay }, { 5, this.kinds[1], 5, this.kinds[0], 5, this.kinds[3], SplashScreen.frameDelay }, { 5, this.kinds[2], 2, this.offsets[0], 5, this.kinds[0], SplashScreen.frameDelay }, { 5, this.kinds[3], 2, this.offsets[1], 5, this.kinds[1], SplashScreen.frameDelay }, { 5, this.kinds[0], 2, this.offsets[2], 5, this.kinds[2], SplashScreen.frameDelay }, { 5, this.kinds[1], 2, this.offsets[3], 5, this.kinds[3], SplashScreen.frameDelay }, { 5, this.kinds[2], 2, this.offsets[4], 5, this.kinds[0], SplashScreen.frameDelay }, { 5, this.kinds[3], 2, this.offsets[5], 5, this.kinds[1], SplashScreen.frameDelay }, { 3, this.offsets[0], 2, this.offsets[6], 5, this.kinds[2], SplashScreen.frameDelay }, { 3, this.offsets[1], 2, this.offsets[6], 5, this.kinds[3], SplashScreen.frameDelay }, { 3, this.offsets[2], 2, this.offsets[6], 5, this.kinds[0], SplashScreen.frameDelay }, { 3, this.offsets[3], 2, this.offsets[6], 5, this.kinds[1], SplashScreen.frameDelay }, { 3, this.offsets[4], 2, this.offsets[6], 5, this.kinds[2], SplashScreen.frameDelay }, { 3, this.offsets[5], 2, this.offsets[6], 5, this.kinds[3], SplashScreen.frameDelay }, { 4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], SplashScreen.frameDelay }, { 4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], SplashScreen.frameDelay }, { 4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], SplashScreen.frameDelay }, { 4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000 } };
        this.screen = screen;
        // Starts phase 0's two-second clock.
        SplashScreen.startTime = System.currentTimeMillis();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Phases 0 to 2 draw these images, so they must be loaded before the first paint.
        this.loadImages();
    }
    
    /**
     * Switches to phase 3 and loads its logo only the first time; the static field keeps the image
     * for later calls, and a failed load leaves it null.
     */
    public static void loadLogo(final int n) {
        SplashScreen.phase = 3;
        if (SplashScreen.logo == null) {
            try {
                SplashScreen.logo = Image.createImage("/logo/last.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Read again on every paint so the layout follows GameCanvas's current screen size, not
        // the constructor's arguments.
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Phases 2 and 3 size and place their text with this font's metrics.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (SplashScreen.phase) {
            default: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                break;
            }
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // The logo is centred horizontally, 40 px from the top on screens at least 320
                // tall and 20 px otherwise; the star sits 10 px below the logo.
                graphics.drawImage(this.gameLogo, (this.screenWidth - this.gameLogo.getWidth()) / 2, (this.screenHeight >= 320) ? 40 : 20, 0);
                graphics.drawImage(this.gameStar, (this.screenWidth - this.gameStar.getWidth()) / 2, ((this.screenHeight >= 320) ? 40 : 20) + this.gameLogo.getHeight() + 10, 0);
                break;
            case 1: {
                graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                graphics.setColor(1776411);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                // Centres the 176x208 scene: a 240x320 screen shifts the origin by (32, 56). The
                // translate after the loop undoes this, because translations add up on the
                // Graphics.
                graphics.translate((this.screenWidth - 176) / 2, (this.screenHeight - 208) / 2);
                graphics.drawImage(this.background, 0, 0, 0);
                for (int i = 0; i < 3; ++i) {
                    // i << 1 is 2i, the column's image code; its paired offset or kind is at 2i +
                    // 1.
                    if (this.animationFrames[SplashScreen.frameIndex][i << 1] != -1) {
                        int x = this.columnX[i];
                        // Codes 3 and 4 take an outer column's x, while the else branch below
                        // still draws logoFrames[3] or [4].
                        if (this.animationFrames[SplashScreen.frameIndex][i << 1] == 3) {
                            x = this.columnX[0];
                        }
                        else if (this.animationFrames[SplashScreen.frameIndex][i << 1] == 4) {
                            x = this.columnX[2];
                        }
                        if (this.animationFrames[SplashScreen.frameIndex][i << 1] == 5) {
                            // logo51 and logo52 are anchored at their top and moved one pixel left
                            // in columns 1 and 2.
                            final int[] xNudge = new int[] { 0, -1, -1 };
                            if (this.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] == this.kinds[0]) {
                                graphics.drawImage(this.logo51, x + xNudge[i], 73, Graphics.TOP | Graphics.HCENTER);
                            }
                            else if (this.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] == this.kinds[1]) {
                                // The code here is 5, so this draws logoFrames[5] at the base
                                // height of 100 with no offset.
                                graphics.drawImage(this.logoFrames[this.animationFrames[SplashScreen.frameIndex][i << 1]], x, 100, Graphics.VCENTER | Graphics.HCENTER);
                            }
                            else if (this.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] == this.kinds[2]) {
                                graphics.drawImage(this.logo52, x + xNudge[i], 72, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        else {
                            // Plain frames are centred on the column x at 100 plus the frame's
                            // offset; an offset of 16 gives y 116.
                            graphics.drawImage(this.logoFrames[this.animationFrames[SplashScreen.frameIndex][i << 1]], x, this.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] + 100, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
                graphics.translate(-(this.screenWidth - 176) / 2, -(this.screenHeight - 208) / 2);
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.gameLogo, (this.screenWidth - this.gameLogo.getWidth()) / 2, (this.screenHeight >= 320) ? 40 : 20, 0);
                graphics.drawImage(this.gameStar, (this.screenWidth - this.gameStar.getWidth()) / 2, ((this.screenHeight >= 320) ? 40 : 20) + this.gameLogo.getHeight() + 10, 0);
                graphics.setColor(16777215);
                final int height = graphics.getFont().getHeight();
                // The prompt sits three font heights above the bottom edge.
                graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", this.screenWidth / 2, this.screenHeight - height * 3, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(12176844);
                // Three one-pixel lines in different colours, 8, 7 and 6 px above the top of the
                // bottom text row, form a band over the soft-key labels.
                graphics.drawLine(0, this.screenHeight - height - 8, this.screenWidth, this.screenHeight - height - 8);
                graphics.setColor(362688);
                graphics.drawLine(0, this.screenHeight - height - 7, this.screenWidth, this.screenHeight - height - 7);
                graphics.setColor(1130591);
                graphics.drawLine(0, this.screenHeight - height - 6, this.screenWidth, this.screenHeight - height - 6);
                graphics.setColor(16777215);
                // Soft-key labels anchored to the bottom-left and bottom-right corners.
                graphics.drawString("\u662f", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u5426", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 3: {
                // Needs loadLogo to have run. The x is (width - logo width) / 2, since subtraction
                // binds before >>.
                graphics.drawImage(SplashScreen.logo, this.screenWidth - SplashScreen.logo.getWidth() >> 1, 0, 0);
                graphics.setColor(16777215);
                // Lines wrap 20 px short of the full screen width.
                final int maxLineWidth = this.screenWidth - 20;
                final Font font = graphics.getFont();
                int lineWidth = 0;
                int lineStart = 0;
                final Vector vector = new Vector();
                // The trailing newline makes the loop flush the last segment as a line.
                final String s = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u6e38\u620f\u9891\u9053wap.gamechannel.example" + '\n';
                // Word-wrap the message into lines that fit the screen width
                for (int j = 0; j < s.length(); ++j) {
                    // When a character brings the running width to the limit, the text before it
                    // becomes a line and that character starts the next one; a newline ends the
                    // line and is itself skipped.
                    if ((lineWidth += font.charWidth(s.charAt(j))) >= maxLineWidth || s.charAt(j) == '\n') {
                        vector.addElement(s.substring(lineStart, j));
                        lineStart = j;
                        if (s.charAt(j) == '\n') {
                            ++lineStart;
                        }
                        lineWidth = 0;
                    }
                }
                final String[] lines = new String[vector.size()];
                for (int k = 0; k < vector.size(); ++k) {
                    lines[k] = (String) vector.elementAt(k);
                }
                for (int l = 0; l < lines.length; ++l) {
                    // The block starts a third of the way down the spare height: on a 320-high
                    // screen, two lines of 16 give (320 - 32) / 3 = 96, so the lines sit at 96 and
                    // 112.
                    graphics.drawString(lines[l], this.screenWidth / 2, (this.screenHeight - lines.length * graphics.getFont().getHeight()) / 3 + l * graphics.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawString("\u786e\u5b9a", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u9000\u51fa", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
        }
    }
    
    public final void update() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (SplashScreen.phase == 0) {
            // After 2000 ms phase 0 gives way to phase 2, and startTime is restarted.
            if (currentTimeMillis - SplashScreen.startTime >= 2000L) {
                SplashScreen.startTime = System.currentTimeMillis();
                SplashScreen.phase = 2;
            }
        }
        else if (SplashScreen.phase == 2) {}
        else if (SplashScreen.phase == 1) {
            try {
                // Holds the current frame for its own delay, entry 6, before advancing; this
                // blocks the calling thread for that time.
                Thread.sleep(this.animationFrames[SplashScreen.frameIndex][6]);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++SplashScreen.frameIndex;
            // The first advance only records a timestamp; later ones sleep extra if less than
            // frameDelay has passed since the previous update ended.
            if (this.lastFrameTime == 0L) {
                this.lastFrameTime = System.currentTimeMillis();
            }
            else {
                final long elapsed;
                if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < SplashScreen.frameDelay) {
                    try {
                        Thread.sleep(SplashScreen.frameDelay - elapsed);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                }
                this.lastFrameTime = System.currentTimeMillis();
            }
            // Past the last row animating becomes false, and frameIndex stays at the table length.
            if (SplashScreen.frameIndex >= this.animationFrames.length) {
                SplashScreen.animating = false;
            }
        }
    }
    
    private void loadImages() {
        // Any exception ends loading without a report, so the failing image and every image loaded
        // after it stay null.
        try {
            this.gameLogo = Image.createImage("/logo/gameLogo.png");
            this.gameStar = Image.createImage("/logo/gamestar.png");
            this.background = Image.createImage("/logo/bg.png");
            // Six numbered frame images, logo0 to logo5, which image codes 0 to 5 index.
            this.logoFrames = new Image[6];
            for (int i = 0; i < 6; ++i) {
                this.logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
            }
            this.logo51 = Image.createImage("/logo/logo51.png");
            this.logo52 = Image.createImage("/logo/logo52.png");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops the image references; paint phases 0 to 2 draw these images, so call this only once
     * those phases are over.
     */
    public final void releaseImages() {
        this.gameLogo = null;
        this.gameStar = null;
        this.background = null;
        this.logoFrames = null;
        this.logo51 = null;
        this.logo52 = null;
    }
    
    static {
        // Starts in phase 0 with animating set. frameDelay gets its value here, before any
        // constructor builds the frame table from it.
        SplashScreen.animating = true;
        SplashScreen.phase = 0;
        SplashScreen.logo = null;
        SplashScreen.frameDelay = 40;
        SplashScreen.startTime = 0L;
        SplashScreen.frameIndex = 0;
    }
}
