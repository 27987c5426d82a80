package app.menu;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {

    // --- Core Data ---
    private String[] items;
    private String[] values; // Associated values (e.g. scores or times)
    private int pageCount; // Number of extra pages when the list scrolls
    private int rowHeight;
    private int itemCount;
    private int visibleRows; // Items visible at once

    // --- Rendering ---
    private TextLayout textRenderer;
    private int scrollOffset;
    private int listX;
    private int columnX;
    private int valueX;
    private int digitWidth;
    private int textColor = 0xFFFFFF;

    // --- Configuration ---
    private int topY = 70;
    private int margin = 20;
    private int listHeight = 100;

    // --- Selection ---
    private int selectedIndex; // Highlighted row
    private boolean active;
    private final int columnDigits;

    // --- Icons ---
    private String[] iconIds = null;

    public int firstVisible = 0;

    public ScrollList(String[] items, String[] values, String[] icons, int margin, int topY, int width, int height) {
        this.values = values;
        this.textRenderer = MainCanvas.font;
        this.iconIds = icons;
        this.margin = margin;
        this.topY = topY;
        this.listHeight = height;

        layoutItems(items);

        this.columnDigits = 10;
    }

    public final void setItems(String[] newItems, String[] newValues, String[] newIcons) {
        this.firstVisible = 0;
        this.values = newValues;
        this.iconIds = newIcons;
        layoutItems(newItems);
    }

    private void layoutItems(String[] newItems) {
        this.items = newItems;
        // Calculate row height based on values presence
        this.rowHeight = this.values.length < 2 ? textRenderer.glyphHeight : (textRenderer.glyphHeight + 3);

        this.itemCount = this.items.length;
        // A rowHeight of zero would throw here, so the font padding must be positive when values
        // has fewer than two entries.
        this.visibleRows = this.listHeight / this.rowHeight;

        if (this.itemCount <= this.visibleRows) {
            this.pageCount = 0; // No scrolling needed
        } else {
            // One row less per page when paging
            this.visibleRows--;
            if (this.visibleRows <= 0)
                this.visibleRows = 1;

            // Example: 25 items with 8 rows per page gives 25/8 - 1 = 2, and the remainder 1
            // raises it to 3 extra pages beyond the first.
            this.pageCount = this.itemCount / this.visibleRows - 1; // integer division
            // A partial last page counts as a page
            if (this.itemCount % this.visibleRows > 0)
                this.pageCount++;
        }
        // The highlight starts on index 10, so no row is highlighted unless the list has more than
        // ten entries.
        this.selectedIndex = 10;
    }

    public final void resetPosition() {
        this.scrollOffset = 0;
        this.active = true;
        this.digitWidth = textRenderer.charWidth('9');

        this.listX = this.margin;
        // The value column sits inside the right margin of a 240-pixel screen, pulled left by six
        // digit widths.
        this.valueX = (240 - this.margin) - (this.digitWidth * 12) / 2; // 240 screen width

        // Dynamic spacing logic
        int availW = this.valueX - (this.listX + this.digitWidth * 3);
        // columnX starts at the middle of the gap between the three-digit label area and the value
        // column, then moves left by half the column width.
        this.columnX = (this.listX + this.digitWidth * 3) + availW / 2;

        this.columnX -= (this.digitWidth * this.columnDigits) / 2;

        int remainder = availW - this.digitWidth * this.columnDigits;
        // When the gap leaves at most one digit of slack, the layout moves right by half a digit
        // and the value column by a whole digit.
        if (remainder <= this.digitWidth) {
            this.columnX += this.digitWidth / 2;
            this.valueX += this.digitWidth;
        }

        // If still overlapping too much
        if (this.columnX <= this.listX + this.digitWidth * 2) {
            this.columnX = (this.listX - 12) + 2;
            this.margin = this.columnX;
            this.active = false;
        }
    }

    public final void draw(Graphics g) {
        try {
            int stepX = MainCanvas.recordsSheet.getFrameWidth(8);
            int startX = 120 - stepX;
            int arrowY = MainCanvas.panelTop + (stepX >> 1);

            int count = 3;
            int startIdx = MainCanvas.recordOffset;

            // An extra tile is drawn while the tab strip is sliding
            if (MainCanvas.recordPage != 0) {
                count++;
                startX += MainCanvas.recordPage;
                // A positive slide offset starts the strip one tile further left, so the extra
                // tile enters from that side.
                if (MainCanvas.recordPage > 0)
                    startX -= stepX;
            }

            for (int i = 0; i < count; i++) {
                int frame = startIdx + i;
                // Frames 3 and 5 are drawn with other tiles
                if (frame == 3)
                    frame = 6;
                else if (frame == 5)
                    frame = 2;
                MainCanvas.recordsSheet.drawFrame(g, frame, startX, arrowY, 0);
                startX += stepX;
            }

            // Draw center box
            MainCanvas.resetClip(g);
            MainCanvas.recordsSheet.drawFrame(g, 8, 120 + (MainCanvas.recordSelection - 1) * stepX, arrowY, 0);

            // Side Arrows
            MainCanvas.drawArrow(g, stepX >> 1, arrowY - 4, 3);
            MainCanvas.drawArrow(g, 240 - (stepX >> 1), arrowY - 4, 2);

            // Title
            // The title string index is 19 plus the current record tab.
            this.textRenderer.drawString(g, MainCanvas.langText[19 + MainCanvas.recordSelection], 120,
                    arrowY + (stepX * 3) / 5, 3);

            // Rows
            g.setColor(this.textColor);
            int scrollTop = this.topY - this.rowHeight;
            int scrollBot = this.topY + this.listHeight;

            // Clip Region
            // x, y, w, h
            g.setClip(this.margin, this.topY, 240 - this.margin * 2 + digitWidth, this.listHeight + 10);

            for (int i = this.firstVisible; i < this.itemCount; i++) {
                // Break conditions
                if (this.items[i].equals("0"))
                    break;
                if (this.iconIds[i].equals("-1"))
                    break;
                if (values[i] == null)
                    break;

                // Row height is forced to 15 here, overriding the value set by layoutItems for the
                // rest of the object's life.
                this.rowHeight = 15;
                // Rows also move down 5 pixels per index on the drawing lines below, in addition
                // to this spacing.
                int rowY = this.topY + this.rowHeight * (i - this.firstVisible) + this.scrollOffset;

                // Check visibility
                if (rowY > scrollTop && rowY < scrollBot) {
                    if (this.values.length >= 2) {
                        if (selectedIndex == i)
                            g.setColor(0x555555);
                        else
                            g.setColor(this.textColor);

                        // Draw Icon
                        int iconIdx = Integer.parseInt(this.iconIds[i]);
                        MainCanvas.recordsSheet.drawFrame(g, iconIdx + 14, this.listX + 18, rowY + 12 + i * 5, 0);

                        String valText = values[i];

                        // Time formatting check
                        if (MainCanvas.recordSelection == 0 || MainCanvas.recordSelection == 1) {
                            valText = DeviceInfo.formatTime(Long.parseLong(valText));
                        }

                        this.textRenderer.drawString(g, this.items[i], 70, rowY + i * 5, 20); // Left Align
                        this.textRenderer.drawString(g, valText, this.valueX - 10, rowY + i * 5, 20);
                    }
                }
            }

            g.setClip(0, 0, 240, 320);

        } catch (Exception e) {
            // ignore
        }
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 5: // Up
            case 50:
                System.out.println("UP ARRROWW");
                // Up returns early whenever firstVisible is below the last index; neither key
                // changes any state.
                if (this.firstVisible < items.length - 1) {
                    return;
                }
                break;

            case 6: // Down
            case 56:
                System.out.println("DOWN ARRROWW");
                break;
        }
    }
}
