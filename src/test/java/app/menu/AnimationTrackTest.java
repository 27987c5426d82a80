package app.menu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Timing rules of AnimationTrack, on a sheet built here (no image, so no emulator needed). */
public class AnimationTrackTest {

    /** Records the source x of the last region drawn: frame 0 sits at x 0, frame 1 at x 10. */
    private static final class RecordingGraphics extends Graphics {
        /**
         * -1 until drawRegion runs, so a test can tell "nothing drawn" apart from frame 0 at x 0.
         */
        int srcX = -1;

        public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
            srcX = x;
        }
    }

    /** Animation 0: steps 0 (frame 1, 100 ms) and 1 (frame 0, 200 ms). Animation 1: step 2 (frame 1, 50 ms). */
    private static AnimationTrack track() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4);
        out.writeShort(2);
        // Six shorts per frame, starting with the source x: frame 0 has x 0 and frame 1 has x 10,
        // which is what srcX reports.
        short[] frames = {0, 0, 10, 10, 5, 5, 10, 0, 10, 10, 5, 5};
        for (int i = 0; i < frames.length; i++)
            out.writeShort(frames[i]);
        // Two animations, each a step count followed by (frame, ms) pairs: 2 steps (1,100)
        // (0,200), then 1 step (1,50).
        short[] anims = {2, 2, 1, 100, 0, 200, 1, 1, 50};
        for (int i = 0; i < anims.length; i++)
            out.writeShort(anims[i]);
        out.writeByte(0);
        out.writeInt(0);
        return new AnimationTrack(bytes.toByteArray(), -1, false);
    }

    @Test
    public void loopWrapsAndOnceHoldsTheLastStep() throws IOException {
        AnimationTrack t = track();
        // A time before the start still gives the first step.
        assertEquals(0, t.frameIndexFor(0, -5L, true));
        assertEquals(0, t.frameIndexFor(0, 99L, true));
        assertEquals(1, t.frameIndexFor(0, 100L, true));
        // 300 ms is one full loop (100 + 200), so it wraps back to step 0.
        assertEquals(0, t.frameIndexFor(0, 300L, true));
        // 1150 mod 300 = 250, which is past the 100 ms step, so step 1.
        assertEquals(1, t.frameIndexFor(0, 1150L, true));
        assertEquals(1, t.frameIndexFor(0, 300L, false));
        assertEquals(1, t.frameIndexFor(0, 100000L, false));
        // Step indices run across all animations, so animation 1's only step is 2, not 0.
        assertEquals(2, t.frameIndexFor(1, 60L, false));
        assertEquals(1, t.frameOf(t.frameIndexFor(1, 60L, false)));
    }

    @Test
    public void drawAnimatedReturnsMinusOneOnceTheEndIsReached() throws IOException {
        AnimationTrack t = track();
        RecordingGraphics g = new RecordingGraphics();
        // 299 ms is still inside step 1, which shows frame 0, so -1 is not returned yet.
        assertEquals(1, t.drawAnimated(g, 0, 299L, 0, 0, 0, false));
        assertEquals(0, g.srcX);
        assertEquals(-1, t.drawAnimated(g, 0, 300L, 0, 0, 0, false));
        assertEquals(0, g.srcX);    // held at the last step (frame 0)
        assertEquals(-1, t.drawAnimated(g, 0, 300L, 0, 0, 0, true));
        assertEquals(10, g.srcX);   // wrapped to the first step (frame 1)
    }
}
