package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.junglympics.Mid;

public class ThrowTest {

    /** Angle locked near 45 degrees, power held and released: the shot lands and is recorded. */
    @Test
    public void throwEndsWithADistanceAndARecord() throws Exception {
        Game.toMainMenu();
        Game.startTrainingEvent(2);
        assertEquals(2, DeviceInfo.getEvent());
        Game.press(Game.FIRE);
        assertEquals(6, DeviceInfo.getDisplayState());
        Thread.sleep(500);
        Game.press(Game.FIRE);
        Mid.canvas.keyPressed(Game.FIRE);
        Thread.sleep(2000);
        Mid.canvas.keyReleased(Game.FIRE);
        Game.waitFor("the landing", new Game.Check() { public boolean ok() { return DeviceInfo.getDisplayState() == 7; } });
        double metres = Double.parseDouble(DeviceInfo.getScore());
        assertTrue("distance " + metres, metres > 1.0 && metres < 11.3);
        assertEquals(DeviceInfo.getScore(), MainCanvas.scores.getRecordTable(2)[1][0]);
        Game.press(Game.FIRE);
        Game.waitMenu(12);
        Game.press(Game.FIRE);
        Game.waitMenu(8);
    }

    /** Without drag the shot lands where 2 v^2 sin(a) cos(a) / g says. */
    @Test
    public void dragFreeFlightLandsAtTheRange() {
        final double[] landed = new double[1];
        Pendulum p = new Pendulum();
        p.addListener(new PendulumListener() {
            public void onUpdate(double x, double y) { }
            public void onStateChange(double[] state) { landed[0] = state[0]; }
        });
        p.setInitialSpeed(10.0);
        p.setLaunchAngle(Math.toRadians(40));
        p.launch();
        for (int i = 0; i < 1000 && !p.stopped; i++) p.step();
        double range = 2 * 100 * Math.sin(Math.toRadians(40)) * Math.cos(Math.toRadians(40)) / 9.81;
        assertEquals(range, landed[0], range * 0.01);
    }
}
