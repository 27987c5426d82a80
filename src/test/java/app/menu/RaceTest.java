package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.junglympics.Mid;

public class RaceTest {

    /** Pause and resume keep the race; quit abandons it back to event select. Then a race run by taps is won and its time recorded, and the medal leads to the shooting round. */
    @Test
    public void raceRunsToAResultAndItsRecord() throws Exception {
        Game.toMainMenu();
        Game.startTrainingEvent(0);
        assertEquals(1, DeviceInfo.getDisplayState());
        Game.toStart();
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(11);
        Game.press(Game.FIRE);
        assertEquals(2, MainCanvas.state);
        assertEquals(6, DeviceInfo.getDisplayState());
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(11);
        Game.press(Game.DOWN);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitFor("the quit question", new Game.Check() { public boolean ok() { return MainCanvas.activeDialog != null; } });
        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(9);

        Game.startSelected();
        Game.runRace();
        assertEquals(7, DeviceInfo.getDisplayState());
        assertEquals(1, DeviceInfo.getMedal());
        assertEquals(0, DeviceInfo.getOutcome());
        long time = Long.parseLong(DeviceInfo.getScore());
        assertTrue("time " + time, time > 500 && time < 5000);
        assertEquals(DeviceInfo.getScore(), MainCanvas.scores.getRecordTable(0)[1][0]);
        assertEquals(time, DeviceInfo.ranking[0]);
        assertTrue(DeviceInfo.ranking[1] >= time && DeviceInfo.ranking[2] >= DeviceInfo.ranking[1]);
        Game.press(Game.FIRE);
        assertEquals(3, DeviceInfo.getEvent());
        assertNotNull((Selector) MainCanvas.engine.currentScreen);
    }
}
