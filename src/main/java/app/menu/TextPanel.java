/*
 * Lays out and draws a centred text box that types out its text one character per draw call,
 * showing one page of three lines. The constructor derives static geometry from Screen's sizes and
 * MainCanvas.font, so both must be set beforehand, and registers the panel as current. setText
 * wraps the text and restarts typing at the first page. setIcon stores an optional icon and
 * recomputes the layout. draw advances frameCount and charOffset every time it is called, so the
 * typing speed follows the draw rate.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  TextPanel {
    public static int        linesPerPage  = 3;
    public static int        panelWidth;
    public static int        panelX;
    public static int        panelY;
    public static int        textY;
    public static int        wrapWidth;
    public        Image      iconBadge;
    public        Image      icon;

    public        String[]   lines;
    public        TextLayout font;
    public        int        charOffset;
    public        int        pageIndex;
    public        boolean    visible;
    public        int        pageCount;
    public        int        imageSlideX;
    public        int        frameCount;
    public static TextPanel  current;
    public static int        panelHeight;

    public TextPanel() {
        font = MainCanvas.font;
        current = this;
        int spaceWidth = font.charWidth(' ');
        panelWidth = Math.min( Screen.screenWidth , Screen.screenHeight);
        // On 240x320: min 240, times 9/15 gives 144, and panelX = (240-144)/2 + 5 = 53.
        panelWidth = panelWidth * 9 / 15;
        panelX = (Screen.screenWidth - panelWidth) / 2;
        panelX += 5;
        wrapWidth = panelWidth - spaceWidth;
        wrapWidth += 50;
        // Five line gaps doubled; with lineGap 12 this is 120 pixels.
        panelHeight = (linesPerPage + 2) * font.lineGap * 2;
        layout();
    }


    private void layout() {
        if ( icon == null ) {
            panelY = Screen.screenHeight;
            panelY -= 3 * font.lineGap;
        } else {
            panelY = Screen.screenHeight - icon.getHeight();
        }
        panelY -= panelHeight;
        // the panel is finally placed around the middle of a 320 pixel high screen
        panelY = (320 / 2 - panelHeight / 2) + 15;
        textY = panelY;
        textY += font.lineGap/2;
    }

    public final void setIcon(Image image) {
        icon = image;
        // An image only one pixel high is treated as no icon.
        if ( (icon == null) || (icon.getHeight() == 1 )) {
            icon = null;
        }
        if ( icon != null ) {
            // isIconSlideDone reports true whenever imageSlideX is at least this off-screen value.
            imageSlideX = Screen.screenWidth + image.getWidth();
        }
        layout();
    }

    public final void setText(String text) {
        lines = font.splitLines(text, wrapWidth);
        visible = true;
        charOffset = 0;
        pageIndex = 0;
        // The page count rounds up: 7 lines give 7/3 = 2 pages, plus 1 for the remainder, so 3.
        pageCount = lines.length / linesPerPage;
        if ( lines.length % linesPerPage != 0 ) {
            pageCount++;
        }
        if ( icon != null ) {
            imageSlideX = Screen.screenWidth + icon.getWidth();
        }
    }

    public final boolean isIconSlideDone() {
        if ( icon == null ) {
            return true;
        }
        else if ( imageSlideX >= Screen.screenWidth + icon.getWidth() ) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics g) {
        frameCount++;
        if ( lines == null ) {
            return;
        }
        if ( !visible ) {
            return;
        }
        Screen.clipToScreen(g);
        int badgeY = panelY + panelHeight;
        if ( icon != null ) {
            int iconX = panelX + panelWidth * 4 / 5 ;
            // Anchor 24 is TOP|RIGHT, so iconBadge hangs below the panel's bottom edge, ending
            // four fifths across it.
            g.drawImage(iconBadge, iconX, badgeY, 24);
        }

        // text appears one character per frame; the line still being typed is cut at charOffset
        int y = textY;
        int first = pageIndex * linesPerPage;
        int last = Math.min(lines.length, first + linesPerPage);
        int remaining = charOffset;
        for ( int line = first; line < last; line++ ) {
            int length = lines[line].length();
            // Traced with lines "Hello" and "World" and charOffset 7: the first line (5 < 7) is
            // drawn whole and centred, leaving 2. The second line (5 >= 2) shows "Wo",
            // left-anchored at the x its full width would take, so the text does not shift as it
            // grows.
            if ( length >= remaining ) {
                int w = font.measureText(lines[line].toCharArray());
                int x = Screen.centerX - w/ 2;
                System.out.println("X= "+Screen.centerX);
                font.drawString(g, lines[line].substring(0, remaining), x , y, 20);
                break;
            }
            font.drawString(g, lines[line], Screen.centerX, y, 17);
            remaining -= length;
            y += font.lineGap;
        }

        // charOffset keeps rising after the page is complete; once it exceeds the page's total
        // length, no break occurs and every line is drawn whole.
        charOffset++;
    }
}
