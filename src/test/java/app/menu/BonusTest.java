package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.junglympics.Mid;

/** The bonus rounds after a race medal: the shooting qualifier (3) and the archery round (4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest {

    /**
     * Reads a private numeric field by name, whatever its boxed type.
     */
    private static int read(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(o)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Briefing round() {
        return MainCanvas.engine.currentScreen;
    }

    private static void fire() throws InterruptedException {
        Mid.canvas.keyPressed(Game.FIRE);
        Mid.canvas.keyReleased(Game.FIRE);
        // Fires without the 120 ms wait of Game.press.
        Thread.sleep(60);
    }

    /** Steps the instructions (the last is the key prompt) until play starts. */
    private static void skipBriefing() throws Exception {
        while (Briefing.waitingKey) Game.press(Game.FIRE);
        // Play has started once the round is no longer open.
        assertTrue(!round().open);
    }

    /** Wins the race of the engine just started, goes on to the qualifier and hits one fruit. */
    private static Selector qualifierWithAHit() throws Exception {
        Game.runRace();
        Game.press(Game.FIRE);
        assertEquals(3, DeviceInfo.getEvent());
        Selector s = (Selector) round();
        skipBriefing();
        hitFruit(s);
        return s;
    }

    /** Waits for the end of play: the round opens its score panel. */
    private static void waitScore() throws Exception {
        Game.waitFor("the score panel", new Game.Check() { public boolean ok() { return round().open && !Briefing.waitingKey; } });
        Thread.sleep(100);
    }

    /** Moves the crosshair to the column of a flying fruit and fires once the fruit is under it. */
    private static void hitFruit(Selector s) throws Exception {
        Field f = Selector.class.getDeclaredField("shotSlots");
        f.setAccessible(true);
        int before = s.score;
        // Gives up after 30 s, and the score assert then fails.
        long end = System.currentTimeMillis() + 30000;
        while (s.score == before && System.currentTimeMillis() < end) {
            int[][] slots = (int[][]) f.get(s);
            int column = read(s, "aimColumn");
            for (int i = 0; i < 3; i++) {
                // Only slots passing all these checks are targets; column -1 means the slot has
                // none.
                if (slots[i][2] != 1 || slots[i][3] != 0 || slots[i][5] != 0 || slots[i][8] == -1) continue;
                if (slots[i][8] != column) {
                    Game.press(slots[i][8] < column ? Game.UP : Game.DOWN);
                } else if (Math.abs(slots[i][0] - read(s, "targetX")) < 6 && Math.abs(slots[i][1] - read(s, "targetY")) < 6) {
                    fire();
                }
                // Acts on the first usable slot only, then polls again.
                break;
            }
            Thread.sleep(5);
        }
        assertEquals("a fruit hit", before + 1, s.score);
    }

    /** Steers the drifting aim to dx, dy from the target's centre and shoots; returns the points. */
    private static int shootAt(ArcheryGame a, int dx, int dy) throws Exception {
        int before = a.score;
        // Vertical centre of the target image; 120 is its horizontal centre.
        int cy = read(a, "targetTop") + ArcheryGame.imgTarget.getHeight() / 2;
        for (int i = 0; i < 100; i++) {
            int x = read(a, "_aimCenterX") - 120 - dx, y = read(a, "_aimCenterY") - cy - dy;
            // Stops steering within 2 px.
            if (Math.abs(x) <= 2 && Math.abs(y) <= 2) break;
            // Steers along the axis that is further off; a positive x means the aim is right of
            // the goal, so LEFT.
            Game.press(Math.abs(x) > Math.abs(y) ? (x > 0 ? Game.LEFT : Game.RIGHT) : (y > 0 ? Game.UP : Game.DOWN));
        }
        final ArcheryGame g = a;
        final int left = read(a, "chanceLeft");
        fire();
        // The shot is over once an arrow has been used.
        Game.waitFor("the arrow", new Game.Check() { public boolean ok() { return read(g, "chanceLeft") < left; } });
        return a.score - before;
    }

    /** From a result table: a training race won and a qualifier of 15 hits, which opens archery. */
    private static ArcheryGame toArchery() throws Exception {
        Game.press(Game.FIRE);
        Game.trainEvent(0);
        Selector s = qualifierWithAHit();
        // 14 plus the next hit makes the 15 hits that qualify.
        s.score = 14;
        hitFruit(s);
        waitScore();
        assertEquals(1, s.result);
        Game.press(Game.FIRE);
        assertEquals(4, DeviceInfo.getEvent());
        ArcheryGame a = (ArcheryGame) round();
        skipBriefing();
        return a;
    }

    /**
     * Training: a race medal leads to the qualifier; a hit scores, the last shot ends the round,
     * the medal screen offers a retry, and the right soft key goes back to the race's result.
     */
    @Test
    public void a_qualifierMissedRetriesOrReturnsToTheRace() throws Exception {
        Game.toMainMenu();
        Game.startTrainingEvent(0);
        Selector s = qualifierWithAHit();
        // With the hit already made, 29 more shots bring the total to 30, and the last one ends
        // the round; 1 hit is below 15, so result is -1.
        for (int i = 0; i < 29; i++) fire();
        waitScore();
        assertEquals(-1, s.result);
        Game.press(Game.FIRE);
        assertTrue(s.medalShown);
        s.paint(Image.createImage(240, 320).getGraphics());
        Game.press(Game.FIRE);
        assertTrue(Briefing.waitingKey);
        // The retry starts from a score of 0.
        assertEquals(0, s.score);
        skipBriefing();
        for (int i = 0; i < 30; i++) fire();
        waitScore();
        Game.press(Game.FIRE);
        // SOFT_RIGHT on the medal screen returns to the race's result.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(12);
        assertEquals(0, DeviceInfo.getEvent());
    }

    /**
     * A qualifier of 15 hits goes on to archery; the rings score 10 at the centre down to 7 three
     * rings out; 80 points win gold. A second round has its own arrows, and a shot outside every
     * ring scores nothing but uses its arrow.
     */
    @Test
    public void b_qualifiedRoundLeadsToArchery() throws Exception {
        ArcheryGame a = toArchery();
        assertEquals(10, shootAt(a, 0, 0));
        // 35 px from the centre is three rings out, which scores 7.
        assertEquals(7, shootAt(a, 35, 0));
        // 70 plus a 10 at the centre reaches the 80 that wins gold.
        a.score = 70;
        shootAt(a, 0, 0);
        waitScore();
        assertEquals(1, a.result);
        Game.press(Game.FIRE);
        Game.waitMenu(12);
        assertEquals(0, DeviceInfo.getEvent());
        // The tiers step down by 10 from the target; a fourth tier is no medal
        int[][] tiers = {{80, 1}, {79, 2}, {70, 2}, {69, 3}, {60, 3}, {59, -1}, {49, -1}};
        for (int i = 0; i < tiers.length; i++) {
            a.score = tiers[i][0];
            a.pickMedal();
            assertEquals("score " + tiers[i][0], tiers[i][1], a.result);
        }
        a = toArchery();
        Field aim = ArcheryGame.class.getDeclaredField("_aimCenterX");
        aim.setAccessible(true);
        // Aim x 10 is 110 px left of the centre at 120.
        aim.setInt(a, 10);
        int dy = read(a, "_aimCenterY") - read(a, "targetTop") - ArcheryGame.imgTarget.getHeight() / 2;
        // dx -110 holds the aim at x 10, outside every ring.
        assertEquals(0, shootAt(a, -110, dy));
        Field popups = ArcheryGame.class.getDeclaredField("popupScore");
        popups.setAccessible(true);
        // The third value of the last popup is the points shown, here 0.
        assertEquals(0, ((int[]) ((Vector) popups.get(a)).lastElement())[2]);
        aim.setInt(a, 120);
        a.score = 80;
        shootAt(a, 0, dy);
        waitScore();
        Game.press(Game.FIRE);
        Game.waitMenu(12);
    }

    /** Championship (unlocked by the training win): both rounds record their score and end on the medal screen. */
    @Test
    public void c_championshipRoundsShowTheirMedalScreens() throws Exception {
        Game.press(Game.FIRE);
        Game.waitMenu(8);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitMenu(10);
        Game.startSelected();
        Selector s = qualifierWithAHit();
        // 19 plus one hit gives the 20 that is recorded below.
        s.score = 19;
        hitFruit(s);
        // 2 hits plus 28 shots make 30 shots, which ends the round.
        for (int i = 0; i < 28; i++) fire();
        waitScore();
        Game.press(Game.FIRE);
        assertTrue(s.medalShown);
        s.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(1, s.result);
        // Row 1, column 0 is the best score.
        assertEquals("20", MainCanvas.scores.getRecordTable(3)[1][0]);
        Game.press(Game.FIRE);
        ArcheryGame a = (ArcheryGame) round();
        skipBriefing();
        // Starts at 90, so the gold result holds whatever the arrows add.
        a.score = 90;
        while (read(a, "chanceLeft") > 0) shootAt(a, 0, 0);
        waitScore();
        Game.press(Game.FIRE);
        assertTrue(a.medalShown);
        a.paintOverlay(Image.createImage(240, 320).getGraphics());
        assertEquals(1, a.result);
        assertEquals(String.valueOf(a.score), MainCanvas.scores.getRecordTable(4)[1][0]);
        Game.press(Game.FIRE);
        Game.waitMenu(12);
    }

    /** Hiding the canvas pauses a round too; resume goes back to it, quit closes it and returns to event select. */
    @Test
    public void d_roundPausesResumesAndQuits() throws Exception {
        Game.press(Game.FIRE);
        Game.waitMenu(8);
        Game.press(Game.FIRE);
        Game.waitMenu(10);
        Game.startSelected();
        Game.runRace();
        Game.press(Game.FIRE);
        Briefing s = round();
        Game.hideAndShow();
        Game.press(Game.FIRE);
        // Resuming puts the game back in state 2 with the same round.
        assertEquals(2, MainCanvas.state);
        assertEquals(s, round());
        Game.hideAndShow();
        Game.quitFromPause();
        Game.waitMenu(10);
        assertTrue(!s.open && Briefing.finished);
    }
}
