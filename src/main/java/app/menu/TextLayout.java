package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Manages text layout using custom fonts and character index mapping.
 * Handles text wrapping, alignment, measurement, and drawing.
 */
public final class TextLayout {

    public AnimationTrack glyphs;        // Glyph atlas for text rendering
    public char[] charCodes;        // Character codes in the font
    private short[] glyphIndices;   // Corresponding glyph indices for charCodes

    public int glyphHeight;          // Height of a line, from its top down to the baseline
    public int lineGap;          // Vertical gap between lines
    public int charSpacing;         // Horizontal spacing between characters
    public int spaceWidth;          // Width of a space character

    public int scrollOffset = 0;    // Scroll offset for animated scrolling
    public long lastScrollTime = 0; // Timestamp for scrolling animation

    /**
     * Constructs a TextLayout from binary font data.
     *
     * @param indexList Binary font data containing character definitions
     * @param fontIndex Index passed to the glyph atlas
     */
    public TextLayout(byte[] indexList, int fontIndex) {
        glyphs = new AnimationTrack(indexList, fontIndex, true);

        // parse runs after the atlas is built, so if parsing fails part-way the atlas exists but
        // the metrics and table may be zero or partial. Failures are only printed.
        parse(indexList);
    }


    /**
     * Parses the binary font data and builds the internal character table.
     * Errors are printed and otherwise ignored.
     * @param indexList Binary font data
     */
    private void parse(byte[] indexList) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(indexList);
            DataInputStream dis = new DataInputStream(bais);

            // Skip header
            dis.skipBytes(4);

            // Read font metrics and character definitions
            readTable(dis);

            // Sort character table for fast lookup
            sortTable();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads font metrics and character definitions from the data stream.
     * @param dis DataInputStream containing font data
     * @throws IOException if reading fails
     */
    private void readTable(DataInputStream dis) throws IOException {
        // The metrics are signed single bytes, each in the range -128..127.
        glyphHeight  = dis.readByte();
        lineGap  = dis.readByte();
        charSpacing = dis.readByte();
        spaceWidth  = dis.readByte();

        // Number of character definitions
        int length = dis.readShort();
        charCodes = new char[length];
        glyphIndices = new short[length];

        for (int i = 0; i < length; i++) {
            charCodes[i]    = dis.readChar();
            glyphIndices[i] = dis.readShort();
        }
    }

    /** Sorts character table for binary search */
    private void sortTable() {
        // With zero entries this calls sortRange(0, -1), which reads charCodes[-1] and throws.
        // parse catches that, so the table stays empty and every lookup misses.
        sortRange(0, charCodes.length - 1);
    }

    /** QuickSort for sorting character codes and glyph indices */
    private void sortRange(int left, int right) {
        int i = left, j = right;
        // Both arrays are swapped together so each charCodes entry keeps its glyph index.
        // findGlyph relies on charCodes being sorted ascending.
        char pivot = charCodes[(left + right) / 2];
        while (i <= j) {
            while (charCodes[i] < pivot && i < right) i++;
            while (pivot < charCodes[j] && j > left) j--;
            if (i <= j) {
                char c = charCodes[i]; short s = glyphIndices[i];
                charCodes[i] = charCodes[j]; glyphIndices[i] = glyphIndices[j];
                charCodes[j] = c; glyphIndices[j] = s;
                i++; j--;
            }
        }
        if (i < right) sortRange(i, right);
        if (j > left) sortRange(left, j);
    }

    /** Sets font size in the glyph atlas */
    public final void setAnimation(int animation) { glyphs.setAnimation(animation); }

    /**
     * Draws a string as wrapped text.
     *
     * @param g Graphics context
     * @param s String to draw
     * @param originX X origin
     * @param originYBaseline Y origin
     * @param textWidth Maximum text width in pixels
     * @param textHeight Maximum text height in pixels (used for alignment)
     * @param anchor Horizontal and vertical alignment flags
     * @return 2D array of wrapped line info: [startIndex, endIndex, pixelWidth]
     */
    public final short[][]
	drawWrapped(Graphics g, String s, int originX, int originYBaseline, int textWidth, int textHeight, int anchor) {
        return drawWrappedChars(g, s.toCharArray(), originX, originYBaseline, textWidth, textHeight, anchor);
    }

    /**
     * Draws characters as wrapped text.
     * Wraps with wrapLines and draws with drawPage.
     *
     * @param g Graphics context
     * @param chars characters to draw
     * @param originX X origin in pixels
     * @param originYBaseline Y origin in pixels
     * @param textWidth Maximum width for text
     * @param textHeight Maximum height for text
     * @param anchor Horizontal/vertical alignment
     * @return Precomputed line data (start index, end index, width)
     */
    public final short[][] drawWrappedChars(Graphics g, char[] chars, int originX, int originYBaseline, int textWidth, int textHeight, int anchor) {
        // Compute wrapped lines
        short[][] preparedCharacters = wrapLines(chars, textWidth);

        // Draw the prepared text
        drawPage(g, chars, originX, originYBaseline, textWidth, textHeight, anchor, preparedCharacters);

        // Return the prepared characters for future reuse if needed
        return preparedCharacters;
    }


    /**
     * Draws a single line of text.
     */
    public final int drawString(Graphics g, String s, int originX, int originYBaseline, int anchor) {
        return drawChars(g, s.toCharArray(), originX, originYBaseline, anchor);
    }

    /**
     * Draws a single line of text with alignment.
     * @param g Graphics context
     * @param chars Characters to draw
     * @param originX X origin
     * @param originYBaseline Y origin
     * @param anchor Alignment flags
     * @return Width of text in pixels
     */
    private int drawChars(Graphics g, char[] chars, int originX, int originYBaseline, int anchor) {
        int x = originX;
        int y = originYBaseline;

        int w = 0;
        if ((anchor & 0x10) != 0) { // Top
            y += glyphHeight;
        }
        else if ((anchor & 0x20) != 0) { // Bottom
            // Bottom anchoring moves up by lineGap only, with no padding added.
            y -= lineGap;
        }
        else if ((anchor & 0x2) != 0) { // Vertical center
            y += glyphHeight / 2;
        }

        if ((anchor & 0x8) != 0) { // Right
            w = measureText(chars);
            x -= w;
        }
        else if ((anchor & 0x1) != 0) { // Horizontal center
            w = measureText(chars);
            x -= w / 2;
        }

        // With left anchoring w is still 0 and doubles as the running x offset, so it ends as the
        // drawn width. When w was measured instead, x advances and the measured width is returned.
        if (w == 0) {
            for (int i = 0; i < chars.length; i++) {
                w += drawChar(g, chars[i], x + w, y) + charSpacing;
            }
        }
        else {
            for (int i = 0; i < chars.length; i++) {
                x += drawChar(g, chars[i], x, y) + charSpacing;
            }
        }
        return w;
    }

    /**
     * Draws prepared lines from wrapLines.
     */
    public final void drawLines(Graphics g, char[] chars, short[][] lineInfos, int originX, int originYBaseline, int textWidth, int anchor, int startIndex, int lineCount) {
        int x = originX, y = originYBaseline + glyphHeight;

        int endIndex = startIndex + lineCount;
        if (endIndex > lineInfos.length) endIndex = lineInfos.length;

        if ((anchor & 8) != 0) { // Right aligned
            x += textWidth;
        } else if ((anchor & 1) != 0) { // Horizontally centered
            x += textWidth / 2;
        }

        for (int i = startIndex; i < endIndex; i++) {
            // Negative indices from scrolling are skipped, but y still advances, so the visible
            // lines stay in place.
            if (i >= 0 && lineInfos[i][2] != 0) {
                drawLine(g, chars, x, y, anchor, lineInfos[i]);
            }

            y += lineGap + glyphHeight;
        }
    }

    /** Resets internal scrolling timer and position */
    public final void resetScroll() { lastScrollTime = System.currentTimeMillis(); scrollOffset = 0; }

    /**
     * Draws scrolling wrapped text.
     */
    public final void drawScrolling(Graphics g, char[] chars, int originX, int originYBaseline, int textWidth, int textHeight, int anchor) {
        // Wrapping uses one sixteenth less than the box width, for example 240 becomes 225,
        // leaving a margin inside the clip.
        short[][] lineInfos = wrapLines(chars, textWidth - (textWidth>>4));

        // Maximum visible lines
        int maxLines = textHeight / (glyphHeight + lineGap);

        // Virtual scroll if text exceeds visible lines
        if (lineInfos.length > maxLines) {
            if (System.currentTimeMillis() - lastScrollTime > 2000L) {
                // Scrolling only starts 2000 ms after resetScroll and then moves one pixel per
                // call. Once the offset passes the full text height, it wraps to minus that
                // height, so the text scrolls back in from below.
                if (scrollOffset++ > lineInfos.length * (glyphHeight + lineGap)) {
                    scrollOffset = -lineInfos.length * (glyphHeight + lineGap);
                }
            }
        }
        // Clip to scrolling area
        g.setClip(originX, originYBaseline, textWidth, textHeight);
        // Draw lines with scrolling offset
        drawLines(g, chars, lineInfos, originX, originYBaseline - (scrollOffset % (glyphHeight + lineGap)), textWidth, anchor, scrollOffset / (glyphHeight + lineGap), maxLines + 2);
        // Reset clip
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws wrapped lines starting at originYBaseline.
     */
    private short[][] drawPage(Graphics g, char[] chars, int originX, int originYBaseline, int textWidth, int textHeight, int anchor, short[][] preparedText) {

        // Maximum visible lines based on height and top padding
        int maxLines = textHeight / glyphHeight;
        if (preparedText.length < maxLines) maxLines = preparedText.length;

        // Compute block height including per-line padding
        int blockHeight = ((maxLines == 1) ? maxLines  * glyphHeight : maxLines  * (lineGap + glyphHeight));

        // Vertical anchoring adjustments
        int y;
        if ((anchor & 0x20) != 0) { // Bottom aligned
            y = originYBaseline - blockHeight;
        } else if ((anchor & 0x2) != 0) { // Vertically centered
            y = originYBaseline + glyphHeight + ((textHeight - blockHeight) >> 1);
        } else { // Top aligned or unspecified
            y = originYBaseline + glyphHeight;
        }

        // Horizontal anchoring adjustments
        int x = originX;

        if ((anchor & 8) != 0) x += textWidth; // Right aligned
        else if ((anchor & 1) != 0) x += textWidth / 2; // Horizontally centered

        // Draw each non-empty line
        for (int i = 0; i < maxLines; i++) {
            if (preparedText[i][2]!=0) drawLine(g, chars, x, y, anchor, preparedText[i]);
            y += lineGap + glyphHeight;
        }

        return preparedText;
    }

    /**
     * Draws a single prepared line.
     */
    private void drawLine(Graphics g, char[] chars, int currentX, int currentY, int anchor, short[] lineInfo) {
        if ((anchor & 0x8) != 0)
            currentX -= lineInfo[2]; // Right
        else if ((anchor & 0x1) != 0) {
            currentX -= lineInfo[2] / 2; // Horizontal center
        }

        // lineInfo[1] is inclusive, and the characters between words, spaces included, are drawn
        // through drawChar.
        for (int i = lineInfo[0]; i < lineInfo[1] + 1; i++) {
            currentX += drawChar(g, chars[i], currentX, currentY) + charSpacing;
        }
    }

    /**
     * Draws a single char and returns its advance.
     */
    private int drawChar(Graphics g, char c, int x, int y) {
        // Space is handled before lookup, so it needs no table entry. Characters missing from the
        // table draw nothing and advance 0.
        if (c == ' ') return spaceWidth;

        int idx = findGlyph(c, 0, charCodes.length - 1);
        if (idx == -1) return 0;

        glyphs.drawFrame(g, glyphIndices[idx], x, y, 0);
        return glyphs.getFrameWidth(glyphIndices[idx]);
    }

    /**
     * Wraps text into lines, returning line start/end indices and lengths.
     */
    public final short[][] wrapLines(char[] chars, int maxWidth) {
        Vector<short[]> lines = new Vector<short[]>();
        short[] line = new short[3];
        line[0] = 0;
        line[1] = 0;
        line[2] = 0;
        int i = 0;
        while (i < chars.length) {
            int w = 0;
            while (i < chars.length && chars[i] != '\n' && chars[i] != ' ') {
                w = w + charWidth(chars[i]) + charSpacing;
                i++;
            }

            // A line that is still empty takes the word even if it is wider than maxWidth, so a
            // single overlong word is never split and can overflow the line.
            if (line[2] == 0) { // Empty line, word starts it
                line[1] = (short) (i - 1);
                line[2] += w;
            }
            else if (line[2] + spaceWidth + charSpacing + w < maxWidth) { // Add word to current line
                // A word that fits joins the current line; its cost includes one space plus
                // spacing, so the comparison is strict: a line must stay below maxWidth, not reach
                // it.
                line[1] = (short) (i - 1);
                line[2] += spaceWidth + charSpacing + w;
            } else { // Wrap to new line
                lines.addElement(line);
                line = new short[3];
                // The next line starts two past the previous end, which skips the single separator
                // (space or newline) between them. Consecutive spaces are not collapsed, so each
                // extra space becomes an empty word.
                line[0] = (short) (lines.elementAt(lines.size()-1)[1] + 2);
                line[1] = (short) (i-1);
                line[2] = (short) w;
            }
            // Check for newline character to start new line
            if (i < chars.length && chars[i] == '\n') {
                lines.addElement(line);
                line = new short[3];
                line[0] = (short) (i + 1);
                line[1] = (short) (i + 1);
                line[2] = 0;
            }
            i++;
        }


        // Ensure line[0] and line[1] are within bounds
        if (line[0] > chars.length - 1) line[0] =  (short) (chars.length - 1);
        if (line[1] > chars.length - 1) line[1] =  (short) (chars.length - 1);
        if (line[0] < 0) line[0] =  0;
        if (line[1] < 0) line[1] =  0;

        lines.addElement(line); // Add last line
        short[][] result = new short[lines.size()][];

        for(int c = 0; c < lines.size(); c++){
            short[] source = lines.elementAt(c);
            result[c] = new short[3];
            result[c][0] = source[0];
            result[c][1] = source[1];
            // Drop the trailing character spacing
            result[c][2] = (source[2] >= charSpacing) ? (short) (source[2] - charSpacing) : 0;
        }

        return result;
    }

    /**
     * Measures the total width of a string in pixels.
     */
    public final int measureText(char[] chars) {
        if (chars.length < 1) {
            return 0;
        }

        int w = 0;
        // The first character has no spacing before it, so n characters add n-1 spacings, which
        // matches wrapLines after it drops the trailing spacing.
        w += charWidth(chars[0]);
        for (int i = 1; i < chars.length; i++) {
            w = w + charWidth(chars[i]) + charSpacing;
        }
        return w;
    }

    /**
     * Returns width of a single character.
     */
    public final int charWidth(char c) {
        if (c == ' ') return spaceWidth;

        int idx = findGlyph(c, 0, charCodes.length - 1);
        if (idx < 0) return 0;
        return glyphs.getFrameWidth(glyphIndices[idx]);
    }

    /**
     * Recursive binary search to find character index.
     */
    private int findGlyph(char c, int low, int high) {
        // Returns -1 when not found. The table must be sorted before any lookup.
        if (high < low) return -1;
        int mid = (low + high) / 2;
        if (charCodes[mid] == c)
            return mid;
        else if (c < charCodes[mid])
            return findGlyph(c, low, mid - 1);
        else
            return findGlyph(c, mid + 1, high);
    }

    /**
     * Variant of drawLines where a line containing '~' followed by a digit
     * is replaced by a sprite when showGlyph is 6.
     */
    public final void drawMarkedLines(Graphics g, char[] chars, short[][] lineInfos, int originX, int originYBaseline, int textWidth, int anchor, int startIndex, int lineCount, int showGlyph) {
        int x = originX, y = originYBaseline + glyphHeight;
        boolean inMark = false;
        int endIndex = startIndex + lineCount;
        if (endIndex > lineInfos.length) endIndex = lineInfos.length;
        int mark = 0;

        if ((anchor & 8) != 0) {
            x += textWidth;
        } else if ((anchor & 1) != 0) {
            x += textWidth / 2;
        }

        for (int i = startIndex; i < endIndex; i++) {
            if (lineInfos[i][2]!=0) {
                for (int l = lineInfos[i][0]; l < lineInfos[i][1]+1; l++) {
                    if (chars[l] == '~') {
                        // The character after '~' must be a digit; otherwise parsing throws
                        // NumberFormatException, and a '~' at the end of a line's range reads the
                        // next character or fails past the array. The last '~' in the line sets
                        // mark.
                        mark = Integer.valueOf(""+chars[l+1]).intValue();
                        inMark = true;
                    }
                }
                if (inMark) {
                    // Marked lines draw nothing unless showGlyph is 6, and marks outside 1..8 also
                    // draw nothing; the line's text is never drawn in either case.
                    switch (showGlyph) {
                    case 6: {
                        // draw the marker sprite instead of the line
                        switch (mark) {
                        case 1:
                            MainCanvas.digitSprites.drawFrame(g, 0, x, y, 0);
                            break;
                        case 2:
                            MainCanvas.digitSprites.drawFrame(g, 1, x, y, 0);
                            break;
                        case 3:
                            MainCanvas.digitSprites.drawFrame(g, 2, x, y, 0);
                            break;
                        case 4:
                            MainCanvas.digitSprites.drawFrame(g, 3, x, y, 0);
                            break;
                        case 5:
                            MainCanvas.digitSprites.drawFrame(g, 4, x, y, 0);
                            break;
                        case 6:
                            MainCanvas.digitSprites.drawFrame(g, 5, x, y, 0);
                            break;
                        case 7:
                            MainCanvas.digitSprites.drawFrame(g, 6, x, y, 0);
                            break;
                        case 8:
                            MainCanvas.digitSprites.drawFrame(g, 7, x, y, 0);
                        } break; }
                    }
                    inMark = false;
                } else {
                    drawLine(g, chars, x, y, anchor, lineInfos[i]);
                }
            }
            y += lineGap + glyphHeight;
        }
    }

    /**
     * Splits input text into multiple lines based on width constraint.
     */
    public final String[] splitLines(String str, int width) {
        Vector<String> stringVector = new Vector<String>();
        int strLen = str.length();
        int strWidth = 0;
        int startIndex = 0;
        int endIndex = 0;
        int breakIndex = 0;

        while (true) {
            if (strWidth >= width || endIndex >= strLen) {
                // With no break point found since the line start, the line is cut at the current
                // character. A width smaller than one character can then yield empty pieces and
                // loop forever.
                if (breakIndex == startIndex || endIndex >= strLen) {
                    breakIndex = endIndex;
                }

                stringVector.addElement(str.substring(startIndex, breakIndex).replace('\n', ' '));

                if (endIndex >= strLen) {
                    String[] result = new String[stringVector.size()];
                    for (int i = 0; i < stringVector.size(); ++i) {
                        result[i] = stringVector.elementAt(i);
                    }
                    return result;
                }
                startIndex = breakIndex;
                strWidth = 0;
                endIndex = breakIndex;
            }

            char currentChar = str.charAt(endIndex);
            // A newline counts as a full width, which forces a break right after it; it is then
            // replaced by a space in the output.
            int currentWidth = (currentChar == '\n') ? width : charWidth(currentChar);

            if (currentChar == ' ' || currentChar == '\n') {
                breakIndex = endIndex + 1;
            }
            strWidth += currentWidth;
            ++endIndex;
        }
    }

}
