package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.junglympics.Mid;

public class ThrowTest {

    /** Locks the angle near 45 degrees, holds fire for the power and releases: returns the distance. */
    private static double throwShot(long holdMs) throws Exception {
        assertEquals(2, DeviceInfo.getEvent());
        Game.press(Game.FIRE);
        // From 6, wait 500 ms so the angle swings to near 45 degrees before the second press locks
        // it.
        assertEquals(6, DeviceInfo.getDisplayState());
        Thread.sleep(500);
        Game.press(Game.FIRE);
        Mid.canvas.keyPressed(Game.FIRE);
        Thread.sleep(holdMs);
        Mid.canvas.keyReleased(Game.FIRE);
        Game.waitFor("the landing", new Game.Check() { public boolean ok() { return DeviceInfo.getDisplayState() == 7; } });
        Game.press(Game.FIRE);
        Game.waitMenu(12);
        return Double.parseDouble(DeviceInfo.getScore());
    }

    /**
     * A full-power throw by the fifth athlete lands far enough for a medal and is recorded, and a
     * bronze table tops with the gold line, not with a bonus round's entries; a throw with no power
     * falls short of the 7.5 m bronze line: no medal, a loss.
     */
    @Test
    public void throwEndsWithADistanceAndARecord() throws Exception {
        Game.toMainMenu();
        // Seed three entries so the new throw must still land at row 1 of event 2's table.
        MainCanvas.scores.fillEntries(3, "PLAYER", 20);
        Game.press(Game.FIRE);
        Game.waitMenu(1);
        Game.press(Game.FIRE);
        Game.waitMenu(7);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        // LEFT from the default picks the fifth athlete, zero-based type 4.
        assertEquals(4, MainCanvas.playerType);
        Game.press(Game.FIRE);
        Game.trainEvent(2);
        double metres = throwShot(2000);
        assertTrue("distance " + metres, metres > 7.5 && metres < 11.3);
        assertEquals(DeviceInfo.getScore(), MainCanvas.scores.getRecordTable(2)[1][0]);
        // Medal thresholds: 9.5 m or more gold (1), 8.5 m silver (2), else bronze (3); 9.0 m gives
        // 2.
        assertEquals(metres >= 9.5 ? 1 : metres >= 8.5 ? 2 : 3, Mid.canvas.medalIndex);
        assertEquals(0, DeviceInfo.getOutcome());
        Field score = DeviceInfo.class.getDeclaredField("score");
        score.setAccessible(true);
        // Force an 8 m score so the paint draws a bronze-range table.
        score.set(null, "8");
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true));
        // Capture the paint trace; finally restores stdout even if paint throws.
        try {
            Mid.canvas.paint(Image.createImage(240, 320).getGraphics());
        } finally {
            System.setOut(out);
        }
        assertTrue(trace.toString(), trace.toString().indexOf("1111111111111111111111111==========>9.5") >= 0);
        Game.press(Game.FIRE);
        Game.trainEvent(2);
        metres = throwShot(0);
        assertTrue("distance " + metres, metres < 7.5);
        assertEquals(-1, Mid.canvas.medalIndex);
        assertEquals(1, DeviceInfo.getOutcome());
    }

    /** Without drag the shot lands where 2 v^2 sin(a) cos(a) / g says, and peaks at v^2 sin(a)^2 / 2g. */
    @Test
    public void dragFreeFlightLandsAtTheRange() {
        final double[] landed = new double[3];
        Pendulum p = new Pendulum();
        p.addListener(new PendulumListener() {
            public void onUpdate(double x, double y) { }
            public void onStateChange(double[] state) { System.arraycopy(state, 0, landed, 0, 3); }
        });
        p.setInitialSpeed(10.0);
        p.setLaunchAngle(Math.toRadians(40));
        p.launch();
        // At most 1000 steps, so a shot that never stops fails instead of hanging.
        for (int i = 0; i < 1000 && !p.stopped; i++) p.step();
        // With v = 10, v^2 = 100: 200 * 0.643 * 0.766 / 9.81 gives about 10.04 m.
        double range = 2 * 100 * Math.sin(Math.toRadians(40)) * Math.cos(Math.toRadians(40)) / 9.81;
        assertEquals(range, landed[0], range * 0.01);
        // 100 * 0.413 / 19.62 gives a peak of about 2.11 m.
        double peak = 100 * Math.pow(Math.sin(Math.toRadians(40)), 2) / (2 * 9.81);
        assertEquals(peak, landed[2], peak * 0.01);
    }
}
