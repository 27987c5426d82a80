package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/**
 * Race event: the run through the menus, then hurdle, opponent, camera and map rules on objects
 * built here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /** Pause (soft key or hiding) and resume keep the race; quit abandons it back to event select. Then a race run by taps is won and its time recorded, and the medal leads to the shooting round. */
    @Test
    public void a_raceRunsToAResultAndItsRecord() throws Exception {
        Game.toMainMenu();
        Game.startTrainingEvent(0);
        // Display state 1 is the fly-over.
        assertEquals(1, DeviceInfo.getDisplayState());
        Game.toStart();
        // SOFT_RIGHT during the race pauses into menu 11.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(11);
        Game.press(Game.FIRE);
        assertEquals(2, MainCanvas.state);
        assertEquals(6, DeviceInfo.getDisplayState());
        Game.hideAndShow();
        Game.quitFromPause();
        // Quitting returns to the training event select, menu 9.
        Game.waitMenu(9);

        Game.startSelected();
        Game.runRace();
        assertEquals(7, DeviceInfo.getDisplayState());
        // Every racer crossed the zone-6 finish column once: one label each
        assertEquals(5, DeviceInfo.labelCount);
        assertEquals(1, DeviceInfo.getMedal());
        assertEquals(0, DeviceInfo.getOutcome());
        long time = Long.parseLong(DeviceInfo.getScore());
        // Time in ms; taps alone should finish between 0.5 s and 5 s.
        assertTrue("time " + time, time > 500 && time < 5000);
        assertEquals(DeviceInfo.getScore(), MainCanvas.scores.getRecordTable(0)[1][0]);
        // The ranking is ordered fastest first, and the winner holds slot 0.
        assertEquals(time, DeviceInfo.ranking[0]);
        assertTrue(DeviceInfo.ranking[1] >= time && DeviceInfo.ranking[2] >= DeviceInfo.ranking[1]);
        Game.press(Game.FIRE);
        assertEquals(3, DeviceInfo.getEvent());
        assertNotNull((Selector) MainCanvas.engine.currentScreen);
    }

    private static Actor racer(Actor a, int id, int x, int y, String sheet) throws Exception {
        a.setActorId(id);
        // Positions are held in fixed point.
        a.tileX = MathUtil.toFixed(x);
        a.tileY = MathUtil.toFixed(y);
        a.setAnimationPlayer(0, new AnimationPlayer(new AnimationTrack(MainCanvas.loadResource(sheet), -1, true)));
        return a;
    }

    /** Builds level 0's map and makes it the event's current map. */
    private static TileMap level() throws Exception {
        TileMap level = new TileMap(0);
        // The event's map is a private static field, so it is set by reflection.
        Field map = DeviceInfo.class.getDeclaredField("map");
        map.setAccessible(true);
        map.set(null, level);
        return level;
    }

    private static int speed(OpponentPlayer o) throws Exception {
        Field f = OpponentPlayer.class.getDeclaredField("speed");
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * A hurdle acts only on the racer of its lane (id % 5; in training that id less 3): it stops
     * the player, and a jumping player clears it for good. Opponents take their speed from the
     * table column of their difficulty as they pass a quarter, a third, half and three quarters.
     */
    @Test
    public void b_hurdleLanesAndOpponentSpeedSteps() throws Exception {
        Game.boot();
        level();
        DeviceInfo.setMode(1);
        // Id 7 has lane 7 % 5 = 2 in championship mode, so it acts on id 2 but not on id 1.
        ItemPickup hurdle = (ItemPickup) racer(new ItemPickup(3, null), 7, 100, 192, "hurdle.ajo");
        Actor other = racer(new Actor(1), 1, 100, 192, "athlete.ajo");
        hurdle.checkItem(0, other);
        assertEquals(0, other.hurdleHit);
        Actor player = racer(new Actor(1), 2, 100, 192, "athlete.ajo");
        hurdle.checkItem(0, player);
        assertEquals(1, player.hurdleHit);
        // Variant 1 marks a hurdle that was hit.
        assertEquals(1, hurdle.variant);
        DeviceInfo.setMode(0);
        // Id 8 in training is lane 8 % 5 - 3 = 0, so it acts on id 0.
        ItemPickup training = (ItemPickup) racer(new ItemPickup(3, null), 8, 100, 192, "hurdle.ajo");
        Actor jumper = racer(new Actor(1), 0, 100, 192, "athlete.ajo");
        jumper.jumping = true;
        training.checkItem(0, jumper);
        assertEquals(0, jumper.hurdleHit);
        // Variant 2 marks a hurdle cleared by a jump.
        assertEquals(2, training.variant);

        OpponentPlayer o = (OpponentPlayer) racer(new OpponentPlayer(2), 1, 16, 160, "athlete.ajo");
        o.difficulty = 1;
        int[] xs = {16, 90, 130, 190};
        // Speeds from the difficulty 1 column, one after each update at the matching x.
        int[] expected = {2, 5, 4, 5};
        for (int i = 0; i < xs.length; i++) {
            o.tileX = MathUtil.toFixed(xs[i]);
            o.update(0);
            assertEquals("at x " + xs[i], expected[i], speed(o));
        }
    }

    /** The fly-over camera centres its key frames but stays inside the level, also when a late frame passes a segment's end. */
    @Test
    public void c_flyOverCameraStaysInTheLevel() {
        AnimationData data = new AnimationData();
        // Key frames at 0, 10 and 20 move 1000 in x and 600 in y per segment.
        data.length = 30;
        data.tracks = new GridData[] {new GridData()};
        data.sprites = new AnimationPlayer[1];
        data.tracks[0].cells = new MenuState[3];
        for (int i = 0; i < 3; i++) {
            data.tracks[0].cells[i] = new MenuState();
            data.tracks[0].cells[i].frame = i * 10;
            data.tracks[0].cells[i].x = i * 1000;
            data.tracks[0].cells[i].y = i * 600;
        }
        // World height equals view height, so the camera y can only be 0.
        DeviceInfo.cameraMinX = 0;
        DeviceInfo.cameraMaxX = 240;
        DeviceInfo.worldHeight = 320;
        DeviceInfo.viewHeight = 320;
        AnimationPlayer2 flyOver = new AnimationPlayer2(data, 0, null);
        flyOver.advance(0);
        assertEquals(0, DeviceInfo.cameraX);
        flyOver.advance(1470);
        // The centred x would pass the right edge, so it is clamped to cameraMaxX, 240.
        assertEquals(240, DeviceInfo.cameraX);
        assertEquals(0, DeviceInfo.cameraY);
        // Past the data's end, advance returns false.
        assertFalse(flyOver.advance(2170));
    }

    /** In the level map a move into the blocking zone-6 column is pushed back out of it, and a transformed tile is drawn unclipped. */
    @Test
    public void d_levelBlocksMovesAndDrawsTransformedTiles() throws Exception {
        Game.boot();
        TileMap level = level();
        Actor a = racer(new OpponentPlayer(2), 1, 100, 160, "athlete.ajo");
        // Puts the box's right edge at 238; a 4 px move would reach 242, inside the blocking
        // column.
        a.tileX += MathUtil.toFixed(238 - a.getBox(0, 0)[2]);
        a.moveBy(MathUtil.toFixed(4), 0, 0);
        assertEquals(239, a.getBox(0, 0)[2]);

        final int[] clip = new int[4];
        final boolean[] shown = new boolean[1];
        // Flag 2 gives tile 1 of layer 0 a transform.
        level.tileFlags[0][1] = 2;
        level.drawLayers(new Graphics() {
            public void setClip(int x, int y, int w, int h) { clip[0] = x; clip[1] = y; clip[2] = w; clip[3] = h; }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                // Records whether the draw point fell inside the last clip set.
                shown[0] = x >= clip[0] && y >= clip[1] && x < clip[0] + clip[2] && y < clip[1] + clip[3];
            }
        }, 0, 0);
        assertTrue(shown[0]);
    }
}
