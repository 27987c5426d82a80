/*
 * Draws a clipped block of scrolling text under a two-tab header whose highlight follows
 * MainCanvas.subIndex. The constructor fixes the box geometry, and setText stores new text and
 * recomputes the paging fields.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

public final class TextBox {

    // --- Core Data ---
    private String text;
    private int pageCount;
    private int rowHeight;
    private int textLength;
    private int charsPerLine;

    // --- Rendering ---
    private TextLayout textRenderer;
    private int extraWidth; // Extra clip width, never assigned
    private int topPadding = 5; // Hardcoded const 5

    // --- Configuration ---
    private int topY = 70;
    private int margin = 20;
    private int boxWidth = 100;
    private int boxHeight = 100; // height arg

    /**
     * Does not run layoutText, so the paging fields stay zero until setText is called.
     */
    public TextBox(String text, int margin, int topY, int width, int height) {
        this.text = text;
        this.textRenderer = MainCanvas.font;

        this.margin = margin;
        this.topY = topY;

        this.boxWidth = width;
        this.boxHeight = height;
    }

    public final void setText(String newText) {
        layoutText(newText);
    }

    private void layoutText(String newText) {
        this.text = newText;
        this.rowHeight = this.textRenderer.glyphHeight + 3;

        this.textLength = this.text.length();
        // With boxHeight 100 and glyphHeight 12, rowHeight is 15 and this gives 6; a 25-character
        // text then lowers it to 5 and gets pageCount 25/5-1 = 4, with no remainder to add.
        this.charsPerLine = this.boxHeight / this.rowHeight;

        if (this.textLength <= this.charsPerLine) {
            this.pageCount = 0;
        } else {
            this.charsPerLine--;
            if (this.charsPerLine <= 0)
                this.charsPerLine = 1;

            this.pageCount = this.textLength / this.charsPerLine - 1;
            if (this.textLength % this.charsPerLine > 0)
                this.pageCount++;
        }
    }

    public final void draw(Graphics g) {
        // Width of frame 8 plus one eighth of it; a 32-pixel frame gives 36.
        int boxSize = MainCanvas.recordsSheet.getFrameWidth(8) + (MainCanvas.recordsSheet.getFrameWidth(8) >> 3);

        int startX = 120 - boxSize / 2;
        int startY = MainCanvas.panelTop + (boxSize * 3) / 4;

        for (int i = 0; i < 2; i++) {
            MainCanvas.recordsSheet.drawFrame(g, 9, startX, startY - 10, 0);
            MainCanvas.recordsSheet.drawFrame(g, 10, startX + boxSize, startY - 10, 0);
        }

        MainCanvas.resetClip(g);
        // The highlight sits over the first tab at subIndex 0 and moves one boxSize right per
        // index.
        MainCanvas.recordsSheet.drawFrame(g, 8, 120 - boxSize / 2 + MainCanvas.subIndex * boxSize, startY - 10, 0);

        // Arrows
        if (MainCanvas.subIndex > 0)
            MainCanvas.drawArrow(g, 120 - boxSize, startY - 14, 3);
        // The right arrow appears only at subIndex 0 and the left one only past 0, matching the
        // two tabs drawn.
        if (MainCanvas.subIndex < 1)
            MainCanvas.drawArrow(g, 120 + boxSize, startY - 14, 2);

        // Clips to the text area while drawing, then restores the full 240 by 320 screen clip.
        g.setClip(this.margin, this.topY, 240 - this.margin * 2 + this.extraWidth, this.boxHeight);
        int textY = this.topY + this.topPadding;
        this.textRenderer.drawScrolling(g, this.text.toCharArray(), this.margin, textY, this.boxWidth, this.boxHeight,
                3);
        g.setClip(0, 0, 240, 320);
    }
}
