/*
 * Turns key codes into characters. Outside text mode, each press or release queues an event into a
 * 60-slot ring buffer: type 0 for a press, 1 for a release, with the key's digit, '*' or '#', or
 * Mid.keyCodeToChar's character. readChar drains this queue one entry at a time. In text mode,
 * digit keys instead cycle through per-key letter sets and edit textBuffer directly, updating
 * MainCanvas.pressCount and Dialog.caretOffset; other keys are still queued and releases are
 * ignored. setTextMode must enable text mode before any digit tap, since it creates textBuffer.
 */
package app.menu;

import z.playw.junglympics.Mid;

public final class  MultiTapInput {
    /**
     * Set to -1 so the first tap can never count as a repeat of an earlier key.
     */
    private int              lastKeyIndex = -1;
    public  boolean          enabled  = true;
    public  boolean          holdEnabled  = true;
    private char[][]         keyChars;
    private short            writeIndex;
    private short            readIndex;
    private byte[]           eventTypeQueue;
    private char[]           eventCharQueue;
    public  boolean          hasEvents  = false;
    private boolean          textMode  = false;
    public byte eventType;
    public char eventChar;

    private int              maxLength  = 0;
    private int              tapCount  = 0;
    private long             lastTapTime;
    public StringBuffer      textBuffer;

    public MultiTapInput(String keysRaw) {
        loadKeyMap(keysRaw);
    }

    private void loadKeyMap(String keysRaw) {
        // One letter set per digit key 0-9, so keysRaw must split on '^' into at least ten pieces.
        char[][] keyMap = new char[10][];
        String[] keys = MainCanvas.splitString(keysRaw, '^');
        for ( int i = 0; i < keyMap.length; i++ ) {
            String key = keys[i];
            keyMap[i] = new char[key.length()];
            if ( key != null ) {
                for ( int j = 0; j < keys[i].length(); j++ )
                    keyMap[i][j] = keys[i].charAt(j);

            }
            else {
                keyMap[i] = new char[0];
            }
        }

        initQueues(keyMap, 60);
        
        textMode = false;
        tapCount = 0;
        textBuffer = null;
    }

    public final synchronized void clearEvents() {
        // Discards every queued event by moving the read position up to the write position.
        readIndex = writeIndex;
        hasEvents = false;
    }

    private void initQueues(char[][] keyMap, int queueSize) {
        keyChars = keyMap;
        writeIndex = 0;
        readIndex = 0;
        eventTypeQueue = new byte[queueSize];
        eventCharQueue = new char[queueSize];
        hasEvents = false;
    }

    public final synchronized char readChar() {
        if ( !hasEvents ) {
            // '\b' means no event; eventType and eventChar keep their previous values in that
            // case.
            return '\b';
        }
        eventType = eventTypeQueue[readIndex];
        eventChar = eventCharQueue[readIndex];
        advanceRead();
        
        return eventChar;
    }

    public final synchronized void onKeyPress(int keycode) {
        if ( !enabled ) {
            return;
        }
        char ch;
        int key;
        if ( textMode ) {
            handleTap(keycode);
        } else {
            if ( (key = keyToDigit(keycode)) != -1 ) {
                // The digit index selects from "0123456789*#"; for example the '*' key gives index
                // 10 and queues '*'.
                ch = "0123456789*#".charAt(key);
                enqueue((byte) 0, ch);
            } else {
                // Mid.keyCodeToChar returning '\b' means the key has no character, so nothing is
                // queued.
                if ( (ch = Mid.keyCodeToChar(keycode)) == '\b') {
                    return;
                }
                enqueue((byte) 0, ch);
            }
        }
    }

    public final synchronized void onKeyRelease(int keycode) {
        // Releases are dropped when holdEnabled is off or when text mode is on.
        if ( !holdEnabled | textMode ) {
            return;
        }
        int key;
        char ch;
        if ( (key = keyToDigit(keycode)) != -1 ) {
            ch = "0123456789*#".charAt(key);
            enqueue((byte) 1, ch);
        } else {
            if ( (ch = Mid.keyCodeToChar(keycode)) == '\b')
                return;
            enqueue((byte) 1, ch);
        }
    }



    private synchronized void handleTap(int keycode) {
        int key;
        char ch;
        if ( (key = keyToDigit(keycode)) != -1 ) {
            // In text mode, '*' and '#' map to indices 10 and 11, which lie beyond the ten letter
            // sets, so cycleChar ignores them.
            cycleChar(key);
        } else {
            ch = Mid.keyCodeToChar(keycode);
            if ( ch != '\b') {
                enqueue((byte) 0, ch);
            }
        }
    }

    private void cycleChar(int key) {
        long time = System.currentTimeMillis();
        if ( key >= 0 && key < keyChars.length && keyChars[key].length > 0 ) {
            // a repeated press of the same key within a second replaces the last character with the next one
            if ( (key != lastKeyIndex) || (lastTapTime + 1000L <= time) || !(keyChars[key].length > 1) ) {
                tapCount = 0;
                // When the buffer is full, the last character is dropped, so a new letter replaces
                // the final one instead of growing the text.
                if ( textBuffer.length() >= maxLength ) {
                    textBuffer.deleteCharAt(maxLength - 1);
                }
            } else {
                deleteLastChar();
                tapCount = (tapCount + 1) % keyChars[key].length;
            }
            textBuffer.append(keyChars[key][tapCount]);
            // The caret moves only when the text grew past the previous length, not when a cycling
            // tap replaced a character; it is placed at twice the text length.
            if ( textBuffer.length() > MainCanvas.pressCount ) {
                Dialog.caretOffset = MainCanvas.keypad.textBuffer.toString().length() * 2;
            }
            MainCanvas.pressCount = textBuffer.length();
            lastTapTime = time;
            lastKeyIndex = key;
        }
    }

    private static int keyToDigit(int keycode) {
        switch (keycode){
            // These are the character codes of '0' to '9', which are the standard keypad key codes
            // on this platform.
            case 48: return 0;
            case 49: return 1;
            case 50: return 2;
            case 51: return 3;
            case 52: return 4;
            case 53: return 5;
            case 54: return 6;
            case 55: return 7;
            case 56: return 8;
            case 57: return 9;
            case '*': return 10; // ASCII code for *
            case '#': return 11; // ASCII code for #
            default: return -1;
        }
    }

    private void deleteLastChar() {
        if ( textBuffer.length() > 0 ) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
        }
    }

    /**
     * Adds a key event to the event queue.
     */
    private void enqueue(byte type, char c) {
        eventTypeQueue[writeIndex] = type;
        eventCharQueue[writeIndex] = c;
        // The write position wraps to 0 at the end of the 60-slot arrays.
        if ( ++writeIndex == eventCharQueue.length ) {
            writeIndex = 0;
        }
        hasEvents = true;
    }

    private void advanceRead() {
        if ( ++readIndex == eventCharQueue.length ) {
            readIndex = 0;
        }
        // hasEvents turns false once the reader has caught up with the writer.
        hasEvents = readIndex != writeIndex;
    }

    public final void setTextMode(boolean textMode, int maxLength) {
        this.textMode = textMode;
        this.maxLength = maxLength;
        // The buffer is created once and kept when text mode is later turned off and on again, so
        // typed text survives a mode switch.
        if ( this.textMode && textBuffer == null ) {
            textBuffer = new StringBuffer();
        }
    }

}
