package app.menu;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.junglympics.Mid;

/**
 * Name order runs a_ before b_, and b_ starts from the main menu that a_ leaves behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** A fresh store: logo and loading, language menu, sound question, slides, main menu. */
    @Test
    public void a_startReachesTheMainMenu() throws Exception {
        Game.boot();
        Game.waitMenu(5);
        assertEquals(0, Mid.language);
        // The loading screen of a first start, before any language is chosen, is drawn in English
        Method drawLoading = MainCanvas.class.getDeclaredMethod("drawLoading", Graphics.class);
        // drawLoading is private and static, so it is called by reflection with a null receiver.
        drawLoading.setAccessible(true);
        // Keep the loaded texts so they can be restored after faking a first start.
        String[] texts = MainCanvas.langText;
        MainCanvas.langText = null;
        Mid.language = -1;
        drawLoading.invoke(null, Image.createImage(240, 320).getGraphics());
        // Entry 37 is where drawLoading puts the loading caption.
        assertEquals("LOADING", MainCanvas.langText[37]);
        Mid.language = 0;
        MainCanvas.langText = texts;
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMenu(4);
        assertEquals(1, Mid.language);
        assertEquals("SON", MainCanvas.langText[4].substring(0, 3));
        // With Show-Slides and Slides-From-Menu the slides come next, and back leaves them for the main menu
        Mid.showSlides = Mid.slidesFromMenu = true;
        Game.press(Game.FIRE);
        assertEquals(5, MainCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
        // Cleared so the flags do not leak into the next test.
        Mid.showSlides = Mid.slidesFromMenu = false;
        // Seven entries, so six DOWN presses in b_ reach the last one, exit.
        assertEquals(7, MainCanvas.currentMenu.length);
        Game.press(Game.DOWN);
        assertEquals(1, MainCanvas.cursorIndex);
        Game.press(Game.UP);
        assertEquals(0, MainCanvas.cursorIndex);
    }

    /** Exit asks first: no stays in the main menu; with slides on exit they show, and yes ends the game loop. */
    @Test
    public void b_exitAsksThenEnds() throws Exception {
        for (int i = 0; i < 6; i++) Game.press(Game.DOWN);
        // Fire is held until the confirm dialog is up, and only then released.
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        Mid.canvas.keyReleased(Game.FIRE);
        // SOFT_RIGHT answers no; SOFT_LEFT below answers yes.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
        Mid.slidesOnExit = true;
        for (int i = 0; i < 6; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(5, MainCanvas.state);
        assertEquals(MainCanvas.langText[29], MainCanvas.slides[0].title);
        Mid.canvas.keyPressed(Game.SOFT_RIGHT);
        Game.waitDialog();
        Mid.canvas.keyReleased(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the end", new Game.Check() { public boolean ok() { return !MainCanvas.running; } });
    }
}
