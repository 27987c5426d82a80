package app.menu;

import javax.microedition.lcdui.Graphics;

public final class Dialog
{
    public int screenId = 0;

    // Dialogue type
    public int screenType = 0;
    public TextLayout textRenderer;
    private boolean running;
    public char[] text = new char[0];
    public short[][] glyphRows;
    public MainCanvas game;
    public char[] title = new char[0];
    // Horizontal margin: 0 for type 0, 2 for framed dialogues
    public int marginX = 0;
    // Height of the title area, 0 when there is none
    public int titleHeight = 0;
    public int boxWidth = 0;
    public int boxHeight = 0;
    // Y positions of the scroll arrows
    public int topArrowY = 0;
    public int bottomArrowY = 0;
    public int arrowRowHeight = 0;
    public int contentX = 0;
    public int contentY = 0;
    // Text area width
    public int contentWidth = 0;
    // Text area height
    public int contentHeight = 0;
    // Y position of the masked input line
    public int maskedInputY = 0;
    /** Scroll direction held by a key: 1 up, 2 down, -1 none */
    public int pendingScroll = -1;
    // Whether a dialogue is scrollable
    public boolean scrollable = false;
    // Scroll offset in pixels (dialogs)
    public int scrollOffset = 0;
    // How many rows can be drawn at any time (dialogs)
    public int visibleRows = 0;
    public int menuFlags;
    public Dialog parentScreen;
    public StringBuffer masked;
    public long maskTimer;
    public static boolean prefillPending = false;
    public static int tabIndex = 0;
    public static boolean[] tabScrollable = new boolean[3];
    public int choice = 0;
    public static int maxLength;
    public static int caretOffset = 4;
    /**Ypos of the input text*/
    public static int inputLineY = 280;


    private Dialog(int screenId, int screenType, char[] text, char[] title,
            TextLayout textRenderer, MainCanvas game, int menuFlags)
    {
        this.screenId = screenId;
        this.screenType = screenType;
        this.text = text;
        this.title = title;
        // Allowed actions for the dialogue
        this.menuFlags = (byte)menuFlags;
        this.textRenderer = textRenderer;
        this.game = game;
        parentScreen = MainCanvas.activeDialog;
        scrollable = false;
        switch (screenType)
        {
            case 0:
                marginX = 0;
                titleHeight = 0;
                break;

            case 6:
            case 1:
            case 2:
            case 11:
                marginX = 2;
                titleHeight = (MainCanvas.activeFont.glyphHeight
                + MainCanvas.activeFont.glyphHeight);
                break;

            case 3:
                marginX = 2;
                titleHeight = 0;
                break;
        }
        boxWidth = 240 - (marginX << 1);
        boxHeight = 320 - (titleHeight >> 1) - 65 - 20;
        topArrowY = titleHeight + 2 - 4;
        bottomArrowY = titleHeight + boxHeight + 2;
        arrowRowHeight = MainCanvas.rowOffset;
        contentX = marginX + 2 + 20;
        contentY = topArrowY + arrowRowHeight + 2 + 25;
        contentWidth = boxWidth - 8 - 34;
        contentHeight = boxHeight - 4 - (arrowRowHeight << 1) - 4;
        // Line breaks needed to make the text fit within the drawing area
        glyphRows = textRenderer.wrapLines(text, contentWidth - (contentWidth >> 4));
        int textHeight = glyphRows.length * (textRenderer.glyphHeight
        + textRenderer.lineGap) - textRenderer.lineGap;
        pendingScroll = -1;
        // The text doesn't fit within the drawing area
        if (textHeight > contentHeight)
        {
            // This enables the scrolling
            scrollable = true;
        }
        // It is the number of rows that can fit within the drawing area
        visibleRows = contentHeight / (textRenderer.glyphHeight + textRenderer.lineGap);
        switch (screenType)
        {
            case 2:
                contentY += ((contentHeight - textHeight - 16 - 8) >> 1);
                maskedInputY = contentY + textHeight + 8;
                if (screenId == 8)
                {
                    masked = new StringBuffer();
                    maskTimer = 50000;
                }
                break;
        }

    }

    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        if (screenType == 0)
        {
            graphics.setColor(0xFF000000);

            if (screenId == 9)
            {
                graphics.setClip(0, 0, game.getWidth(), game.getHeight());
                graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
            }
            else
            {
                graphics.fillRect(0, 0, 240, 320);
            }
        }
        else if (screenId != 3)
        {
            MainCanvas.drawBackground(graphics);
        }
        if (title != null
            && title.length != 0
            && !title.equals("")
            && screenId != 9)
        {
            graphics.setClip(0, 0, 240, 320);
            MainCanvas.activeFont.drawWrappedChars(graphics, title, 0,
            4,
            240,
            MainCanvas.activeFont.glyphHeight * 2,
            3);
        }
        graphics.setClip(contentX, contentY, contentWidth, contentHeight);
        switch (screenId)
        {
            case 0:
            case 1:
            case 2:
                if (scrollable)
                {
                    textRenderer.drawLines(graphics, text, glyphRows,
                            contentX,
                            contentY + 2 - (scrollOffset %
                            (textRenderer.glyphHeight + textRenderer.lineGap)),
                            contentWidth,
                            1,
                            scrollOffset /
                            (textRenderer.glyphHeight + textRenderer.lineGap),
                            visibleRows + 2);
                }
                else
                {
                    textRenderer.drawWrappedChars(graphics, text,
                            contentX, contentY, contentWidth, contentHeight,
                            3);
                }
                break;

            case 3:
            case 8:
                if (screenId != 3)
                {
                    textRenderer.drawWrappedChars(graphics, text, contentX,
                            contentY + (textRenderer.lineGap >> 1),
                            contentWidth, contentHeight,
                            17);
                }
                break;

            case 6:
                // Draws marked lines
                textRenderer.drawMarkedLines(graphics, text, glyphRows,
                contentX, contentY - (scrollOffset
                % (textRenderer.glyphHeight + textRenderer.lineGap)),
                contentWidth, 1,
                scrollOffset / (textRenderer.glyphHeight
                + textRenderer.lineGap),
                visibleRows + 2, 6);
                break;

            case 9:
                graphics.setClip(0, 0, game.getWidth(), game.getHeight());
                textRenderer.drawLines(graphics, text, glyphRows,
                contentX, contentY + 2
                - (scrollOffset %
                (textRenderer.glyphHeight + textRenderer.lineGap)),
                game.getWidth(), 1,
                scrollOffset / (textRenderer.glyphHeight + textRenderer.lineGap),
                visibleRows + 2);
                break;

            case 10:
                graphics.setClip(0, 0, 240, 320);
                if (tabIndex > 0)
                {
                    MainCanvas.arrowSheet.drawAnimated(graphics, 3, System.currentTimeMillis(),
                            30, contentY + 5, 0, true);
                }
                if (tabIndex < 2)
                {
                    MainCanvas.arrowSheet.drawAnimated(graphics, 2, System.currentTimeMillis(),
                            210, contentY + 5, 0, true);
                }
                break;

            case 11:
                textRenderer.drawMarkedLines(graphics, text, glyphRows,
                    contentX, contentY -
                    (scrollOffset %
                    (textRenderer.glyphHeight + textRenderer.lineGap)),
                    contentWidth, 1,
                    scrollOffset / (textRenderer.glyphHeight + textRenderer.lineGap),
                    visibleRows + 2, 11);
                break;

            case 12:
                if (TextPanel.current.visible
                || !TextPanel.current.isIconSlideDone()) TextPanel.current.draw(graphics);
                break;

        }
        graphics.setClip(0, 0, 240, 320);
        switch (screenId)
        {
            case 3:
            case 13:
                if (prefillPending)
                {
                    MainCanvas.keypad.textBuffer.append(MainCanvas.slotNames[MainCanvas.frameIndex]);
                    prefillPending = false;
                }
                if (MainCanvas.keypad.textBuffer.toString().length() >= 0)
                {
                    if (MainCanvas.keypad.textBuffer.length() > 0)
                    {
                        // Draws the typed text
                        textRenderer.drawWrapped(graphics, MainCanvas.keypad.textBuffer.toString(),
                        4, inputLineY - 3, contentWidth, contentHeight,
                        17);
                    }
                    graphics.setColor(255, 0, 0);
                    if (MainCanvas.blinkOn)
                    {
                        // Draws an underscore after the last character of input string
                        textRenderer.drawWrapped(graphics, "_",
                        MainCanvas.keypad.textBuffer.toString().length() * 4,
                        inputLineY, contentWidth, contentHeight, 17);
                        MainCanvas.blinkCounter += 1;
                        if (MainCanvas.blinkCounter >= 30)
                        {
                            MainCanvas.blinkOn = false;
                        }
                    }
                    else
                    {
                        MainCanvas.blinkCounter -= 1;
                        if (MainCanvas.blinkCounter <= 0)
                        {
                            MainCanvas.blinkOn = true;
                        }
                    }
                }
                MainCanvas.drawSoftkeysBoth(graphics);
                break;

            case 8:
                graphics.drawRect(4, maskedInputY, 231, 15);
                System.out.println("inside recttttttttttttt11111111111111");
                drawMasked(graphics, MainCanvas.keypad.textBuffer.toString());
                break;
        }
        if (scrollable)
        {
            // Draws arrows for scrolling
            graphics.setClip(0, 0, 240, 320);
            int scrollEnd = ((glyphRows.length - visibleRows) * (textRenderer.glyphHeight + textRenderer.lineGap));
            if (scrollOffset + 2 < scrollEnd)
            {
                MainCanvas.arrowSheet.drawAnimated(graphics, 0, System.currentTimeMillis(),
                120 - (MainCanvas.arrowSheet.getFrameWidth(0) >> 1),
                bottomArrowY + 40, 0, true);
            }
            if (scrollOffset - 2 >= 0)
            {
                MainCanvas.arrowSheet.drawAnimated(graphics, 1, System.currentTimeMillis(),
                120 - (MainCanvas.arrowSheet.getFrameWidth(0) >> 1), topArrowY, 0, true);
            }
        }
        if (screenId != 2
        && screenId != 9
        && screenId != 13
        && screenId != 3)
        {
            graphics.setClip(0, 0, 240, 320);
            MainCanvas.drawSoftkeysFor(graphics, menuFlags);
        }
    }

    public static int runScreen(int screenId, int screenType, char[] text,
            char[] title, TextLayout textRenderer, MainCanvas game, int menuFlags)
    {
        MainCanvas.activeDialog = new Dialog(screenId, screenType,
        text, title, textRenderer, game, menuFlags);
        MainCanvas.activeDialog.loop();
        int result =
        (MainCanvas.activeDialog != null) ? MainCanvas.activeDialog.choice : 0;
        // Free the created dialog instance from the heap
        MainCanvas.activeDialog = null;

        // Notifies Garbage Collector
        System.gc();
        return result;
    }

    public static String promptText(char[] text, char[] title,
            TextLayout textRenderer, MainCanvas game, int maxLength, int type)
    {
        Dialog.maxLength = maxLength;
        prefillPending = true;
        MainCanvas.keypad.setTextMode(true, type);

        // Clears previous input from text buffer
        if (MainCanvas.keypad.textBuffer.length() >= 0)
        {
            MainCanvas.keypad.textBuffer.delete(
            0, MainCanvas.keypad.textBuffer.length());
        }
        // Creates the dialogue
        MainCanvas.activeDialog =
        new Dialog(3,
        2,
        text, title, textRenderer, game,
        4);

        MainCanvas.activeDialog.loop();

        MainCanvas.keypad.setTextMode(false, 0);

        // Resets
        MainCanvas.activeDialog = null;

        // Notifies Garbage Collector
        System.gc();

        return MainCanvas.keypad.textBuffer.toString();
    }

    private void handleState()
    {
        // Handles scrolling while a key is held
        if (scrollable)
        {
            if (pendingScroll == 1)
            {
                scrollUp(2);
            }
            else if (pendingScroll == 2)
            {
                scrollDown(2);
            }
        }
        switch (screenId)
        {
            case 3:
            case 8:
            case 13:
                if (MainCanvas.keypad.textBuffer.length() == 0)
                {
                    menuFlags = 4;
                }
                else if (MainCanvas.keypad.textBuffer.length() < maxLength)
                {
                    menuFlags = 8;
                }
                else
                {
                    if (MainCanvas.keypad.textBuffer.length() < maxLength) return;
                    menuFlags = 9;
                }
                break;
        }
    }

    private void processInput()
    {
        if (MainCanvas.keypad == null) return;
        while (MainCanvas.keypad.hasEvents)
        {
            pendingScroll = -1;
            char key = MainCanvas.keypad.readChar();
            switch (MainCanvas.keypad.eventType)
            {
                case 0:
                    switch (key)
                    {
                        case '\0':
                            switch (screenId)
                            {
                                case 0:
                                    if ((menuFlags & 1) == 1) running = false;
                                    break;

                                case 1:
                                case 12:
                                    choice = 1;
                                    running = false;
                                    break;

                                case 3:
                                case 8:
                                    choice = 1;
                                    running = false;
                                    MainCanvas.overlayShown = false;
                                    if (MainCanvas.keypad.textBuffer.toString().length() != 0)
                                    {
                                        MainCanvas.setPlayerName(
                                        MainCanvas.keypad.textBuffer.toString(),
                                        MainCanvas.frameIndex, false);
                                    }
                                    MainCanvas.directionHeld = false;
                                    break;
                            }
                            break;

                        case '\u0001':
                            switch (screenId)
                            {
                                case 0:
                                case 4:
                                case 5:
                                case 6:
                                case 10:
                                case 11:
                                    if ((menuFlags & 4) == 4)
                                    {
                                        running = false;
                                        MainCanvas.activeDialog = parentScreen;
                                    }
                                    break;

                                case 1:
                                case 12:
                                    choice = 2;
                                    running = false;
                                    break;

                                case 3:
                                case 8:
                                    if (MainCanvas.keypad.textBuffer.length() > 0)
                                    {
                                        deleteChar();
                                    }
                                    break;

                                case 7:
                                    if ((menuFlags & 4) == 4)
                                    {
                                        running = false;
                                        MainCanvas.activeDialog = parentScreen;
                                    }
                                    break;
                            }
                            break;

                        case '\u0002':
                        case '5':
                            switch (screenId)
                            {
                                case 0:
                                    if ((menuFlags & 1) == 1) running = false;
                                    break;

                                case 3:
                                case 8:
                                    choice = 1;
                                    running = false;
                                    MainCanvas.overlayShown = false;
                                    if (MainCanvas.keypad.textBuffer.toString().length() != 0)
                                    {
                                        MainCanvas.setPlayerName(
                                        MainCanvas.keypad.textBuffer.toString(),
                                        MainCanvas.frameIndex, false);
                                    }
                                    MainCanvas.directionHeld = false;
                                    break;
                            }
                            break;

                        // Previous tab
                        case '\u0003':
                        case '4':
                            if (screenId == 10 && tabIndex > 0)
                            {
                                tabIndex--;
                                scrollOffset = 0;
                                scrollable = tabScrollable[tabIndex];
                            }
                            break;

                        // Next tab
                        case '\u0004':
                        case '6':
                            if (screenId == 10 && tabIndex < 2)
                            {
                                tabIndex++;
                                scrollOffset = 0;
                                scrollable = tabScrollable[tabIndex];
                            }
                            break;

                        // Scroll up
                        case '\u0005':
                        case '2':
                            if (scrollable)
                            {
                                pendingScroll = 1;
                                scrollUp(2);
                            }
                            break;

                        // Scroll down
                        case '\u0006':
                        case '8':
                            if (scrollable)
                            {
                                pendingScroll = 2;
                                scrollDown(2);
                            }
                            break;

                        // Delete last character
                        case '\t':
                            if ((screenId == 8
                            || screenId == 3)
                            && MainCanvas.keypad.textBuffer.length() > 0)
                            {
                                deleteChar();
                            }
                            break;
                    }
                    break;

                case 1:
                    pendingScroll = -1;
                    break;
            }
        }
        MainCanvas.keypad.eventType = -100;
    }

    private void deleteChar()
    {
        if (MainCanvas.keypad.textBuffer.length() > 0)
        {
            MainCanvas.keypad.textBuffer.deleteCharAt(MainCanvas.keypad.textBuffer.length() - 1);
            caretOffset -= 4;
        }
        else
        {
            running = false;
            MainCanvas.overlayShown = false;
        }
    }

    private void scrollDown(int offset)
    {
        scrollOffset += offset;
        if (scrollOffset >= ((glyphRows.length - visibleRows)
        * (textRenderer.glyphHeight + textRenderer.lineGap)))
        {
            scrollOffset = ((glyphRows.length - visibleRows)
            * (textRenderer.glyphHeight + textRenderer.lineGap));
        }
    }

    private void scrollUp(int offset)
    {
        scrollOffset -= offset;
        if (scrollOffset < 0)
        {
            scrollOffset = 0;
        }
    }

    // Shows the typed text masked with '*', keeping the newest character visible for a while
    private void drawMasked(Graphics graphics, String currentInput)
    {
        int maskedLen = masked.length();
        int inputLen = currentInput.length();
        if (inputLen < maskedLen)
        {
            if (masked.length() > 0) masked.deleteCharAt(maskedLen - 1);
        }
        else if (maskedLen + 1 == inputLen)
        {
            if (masked.length() > 0)
            {
                masked.deleteCharAt(maskedLen - 1);
                masked.insert(maskedLen - 1, '*');
            }
            masked.append(currentInput.charAt(inputLen - 1));

            maskTimer = 50000;
        }
        else if (maskTimer < 0)
        {
            if (masked.length() > 0)
            {
                masked.deleteCharAt(maskedLen - 1);
                masked.insert(maskedLen - 1, '*');
            }
            maskTimer = 50000;
        }
        else if (masked.length() > 0 && masked.charAt(maskedLen - 1) != '*')
        {
            if (masked.charAt(maskedLen - 1) != currentInput.charAt(inputLen - 1))
            {
                masked.deleteCharAt(maskedLen - 1);
                masked.insert(maskedLen - 1, currentInput.charAt(inputLen - 1));
                maskTimer = 50000;
            }
            else
            {
                maskTimer -= 1000;
            }
        }
        if (masked.length() > 0)
        {
            textRenderer.drawWrapped(graphics,
            masked.toString(),
            4,
            maskedInputY,
            contentWidth,
            contentHeight,
            17);
        }
    }

    private void loop()
    {
        MainCanvas.keypad.clearEvents();
        MainCanvas.lastFrameTime = System.currentTimeMillis();
        MainCanvas.accumulator = 0;
        // If false the loop will end
        running = true;
        while (running && MainCanvas.running)
        {
            // If true it will paint the screen
            MainCanvas.rendered = false;
            MainCanvas.accumulator += MainCanvas.elapsedMillis();
            while (MainCanvas.accumulator > 30 && running)
            {
                MainCanvas.rendered = true;
                handleState();
                MainCanvas.accumulator -= 30;
            }
            if (MainCanvas.rendered)
            {
                game.repaint();
                game.serviceRepaints();
            }
            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException error)
            {
                error.printStackTrace();
            }
            processInput();
        }
        // Dispose pending events
        MainCanvas.keypad.clearEvents();
    }

}
