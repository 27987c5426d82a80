package app.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.junglympics.Mid;

public class StartTest {

    /** A fresh store: logo and loading, language menu, sound question, title, main menu. */
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Game.boot();
        Game.waitMenu(5);
        assertEquals(0, Mid.language);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMenu(4);
        assertEquals(1, Mid.language);
        assertEquals("SON", MainCanvas.langText[4].substring(0, 3));
        Game.press(Game.FIRE);
        Game.waitFor("title", new Game.Check() { public boolean ok() { return MainCanvas.state == 3; } });
        Game.press(Game.FIRE);
        Game.waitMenu(0);
        assertEquals(7, MainCanvas.currentMenu.length);
        Game.press(Game.DOWN);
        assertEquals(1, MainCanvas.cursorIndex);
        Game.press(Game.UP);
        assertEquals(0, MainCanvas.cursorIndex);
    }
}
