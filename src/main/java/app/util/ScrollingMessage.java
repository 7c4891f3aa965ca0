/*
 * Keeps a five-row stack of wrapped text lines, each row holding five short values, plus a
 * one-shot banner message. pushLine wraps text to the screen width and inserts each piece at row
 * 0, pushing older rows down. scroll() raises every row's column-1 value by one per call, and
 * clear() resets those values. show() arms the banner, and render() draws it on each call until
 * its tick count runs out. All drawing and text measuring go through Main.canvas.
 */
package app.util;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Main;

public final class ScrollingMessage
{
    /**
     * Columns 0 to 2 move with their line when pushLine shifts rows, while columns 3 and 4 stay
     * with the slot and keep the values the constructor set.
     */
    public short[][] cells;
    public String[] lines;
    /**
     * 20 after show(), counted down by render(), and -1 when idle.
     */
    public short showTicks;
    private String currentText;
    
    public ScrollingMessage() {
        this.cells = new short[5][5];
        this.lines = new String[5];
        this.showTicks = -1;
        this.currentText = "";
        for (int i = 0; i < 5; ++i) {
            this.cells[i][1] = (short)(GameCanvas.screenHeight / 3);
            this.cells[i][3] = 5;
            this.cells[i][4] = 0;
        }
    }
    
    public final void render(final Graphics graphics) {
        // A show() call gives 20 drawn calls, and the 21st call finds zero and stores the idle
        // value -1.
        if (this.showTicks > 0) {
            --this.showTicks;
            Main.canvas.drawBanner(graphics, 0, 30, GameCanvas.screenWidth, Main.canvas.lineHeight + 4, Main.canvas.panelColor, 2);
            // Subtraction binds tighter than >>, so the whole gap is halved and the text is
            // centred: width 240 and text 100 give x 70.
            Main.canvas.drawMarkupText(graphics, this.currentText, GameCanvas.screenWidth - Main.canvas.measureWidth(this.currentText, true) >> 1, 32, 0, -1);
            return;
        }
        this.showTicks = -1;
    }
    
    public final void scroll() {
        for (int i = 0; i < 5; ++i) {
            ++this.cells[i][1];
        }
    }
    
    public final void pushLine(final String text) {
        final String[] wrapped = Main.canvas.formatText(Main.canvas.stripMarkup(text), '|', GameCanvas.screenWidth);
        for (int i = 0; i < wrapped.length; ++i) {
            final String line = wrapped[i];
            // Copy from the bottom up, 3 into 4 down to 0 into 1, so no row is overwritten before
            // it is copied; the old row 4 drops off.
            for (int j = 3; j >= 0; --j) {
                for (int k = 0; k < 3; ++k) {
                    this.cells[j + 1][k] = this.cells[j][k];
                }
                this.lines[j + 1] = this.lines[j];
            }
            this.lines[0] = line;
            this.cells[0][0] = 10;
            // If the pushed-down row would come within one line height of 30, rows 1 to 4 move a
            // further lineHeight: with lineHeight 12 and cells[1][1] at 35, 35 - 12 = 23 < 30, so
            // row 1 becomes 47.
            if (this.cells[1][1] - Main.canvas.lineHeight < 30) {
                for (int l = 1; l < 5; ++l) {
                    this.cells[l][1] += Main.canvas.lineHeight;
                }
            }
            this.cells[0][1] = 30;
            this.cells[0][2] = 0;
        }
    }
    
    public final void show(final String currentText) {
        this.showTicks = 20;
        this.currentText = currentText;
    }
    
    public final void clear() {
        for (int i = 0; i < 5; ++i) {
            this.cells[i][1] = (short)(GameCanvas.screenHeight / 3);
        }
        this.showTicks = -1;
    }
}
