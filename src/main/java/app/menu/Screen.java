/*
 * Fixes the screen at 240x320, derives the centre x and a margin four pixels under the shorter
 * side, then constructs the TextPanel, which reads these static sizes.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

public final class Screen {
    
    public static int        screenWidth;
    public static int        screenHeight;
    public static int  centerX;
    public        int   margin;
    
    public Screen() {
        screenWidth = 240;
        screenHeight = 320;
        centerX = screenWidth / 2;
        margin = Math.min( screenWidth, screenHeight) - 4;
        new TextPanel();
    }
    
    public static void clipToScreen(Graphics g) { g.setClip(0, 0, screenWidth, screenHeight); }
    
}
