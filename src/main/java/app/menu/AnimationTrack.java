package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from an .ajo file: frames cut from one PNG, animations made of timed steps,
 * and optional collision boxes per step.
 *
 * .ajo layout, big-endian (DataInputStream):
 * <pre>
 * int   sheetOffset          where the sheet part starts, from the start of the file (4 = plain sheet)
 * ...                        a font puts its metrics and character table here (read by TextLayout):
 *                            byte glyphHeight, lineGap, charSpacing, spaceWidth; short count;
 *                            count x (char code, short glyph frame)
 * -- at sheetOffset --
 * short frameCount           per frame 6 shorts: x, y, w, h (region in the image),
 *                            ax, ay (anchor inside the frame)
 * short animCount            per animation: short stepCount; per step: short frame, short durationMs
 * byte  flags                bit 0 = boxesA present, bit 1 = boxesB present; then for every global
 *                            step 4 shorts x1, y1, x2, y2 (all boxesA, then all boxesB)
 * int   pngLength            followed by the PNG bytes
 * </pre>
 * Steps are numbered across the whole sheet: animation 0's steps first.
 */
public final class AnimationTrack {
    /** Per global step {x1, y1, x2, y2} relative to the anchor; null when the sheet has none. */
    public short[][] boxesA, boxesB;

    private Image image;
    private short[] frames;        // 6 shorts per frame: x, y, w, h, ax, ay
    private short[] animFirst;     // global number of each animation's first step
    private short[] animSteps;     // step count of each animation
    private int[] animTotal;       // total duration of each animation in ms
    private short[] stepFrame;     // frame of each global step
    private short[] stepTime;      // duration of each global step in ms
    private int animation;

    /**
     * @param data        the whole .ajo file
     * @param index       unused: a file holds one sheet (callers pass -1)
     * @param createImage whether to decode the PNG (false leaves the sheet without an image)
     */
    public AnimationTrack(byte[] data, int index, boolean createImage) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The offset counts from the start of the file and the int just read used 4 bytes, so
            // this lands on the sheet part. A plain sheet stores 4 and skips nothing; a font's
            // metrics and table are passed over here.
            dis.skipBytes(dis.readInt() - 4);

            int count = dis.readShort();
            frames = new short[count * 6];
            for (int i = 0; i < frames.length; i++)
                frames[i] = dis.readShort();

            count = dis.readShort();
            animFirst = new short[count];
            animSteps = new short[count];
            animTotal = new int[count];
            // The header gives no total step count, so steps go into buffers that double as needed
            // and are trimmed to the exact count after the loop.
            short[] frameBuf = new short[16];
            short[] timeBuf = new short[16];
            int steps = 0;
            for (int a = 0; a < count; a++) {
                animFirst[a] = (short) steps;
                animSteps[a] = dis.readShort();
                for (int s = 0; s < animSteps[a]; s++, steps++) {
                    // Both buffers grow together, so they always have the same length.
                    if (steps == frameBuf.length) {
                        frameBuf = grow(frameBuf);
                        timeBuf = grow(timeBuf);
                    }
                    frameBuf[steps] = dis.readShort();
                    timeBuf[steps] = dis.readShort();
                    // The total is the sum of the step durations, e.g. 100 + 100 + 200 = 400 ms.
                    animTotal[a] += timeBuf[steps];
                }
            }
            stepFrame = new short[steps];
            stepTime = new short[steps];
            System.arraycopy(frameBuf, 0, stepFrame, 0, steps);
            System.arraycopy(timeBuf, 0, stepTime, 0, steps);

            // The flags come after the steps because each box list holds one box per global step.
            int flags = dis.readByte();
            if ((flags & 1) != 0)
                boxesA = readBoxes(dis, steps);
            if ((flags & 2) != 0)
                boxesB = readBoxes(dis, steps);

            int length = dis.readInt();
            // The PNG starts right after pngLength, at the number of bytes read so far
            // (data.length minus what is left unread).
            if (createImage)
                image = Image.createImage(data, data.length - bais.available(), length);
        } catch (IOException e) {
            // A truncated file ends in an EOF here and is rethrown unchecked.
            throw new IllegalArgumentException("bad .ajo data: " + e);
        }
    }

    private static short[] grow(short[] a) {
        // Capacity doubles: 16, 32, 64 and so on.
        short[] b = new short[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static short[][] readBoxes(DataInputStream dis, int steps) throws IOException {
        // The boxes are indexed by global step, like stepFrame.
        short[][] boxes = new short[steps][4];
        for (int i = 0; i < steps; i++)
            for (int j = 0; j < 4; j++)
                boxes[i][j] = dis.readShort();
        return boxes;
    }

    public final boolean hasBoxesA() {
        return boxesA != null;
    }

    public final boolean hasBoxesB() {
        return boxesB != null;
    }

    public final void setAnimation(int a) {
        animation = a;
    }

    public final int getFrameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    public final int getFrameHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    /**
     * Draws a frame with its anchor on (x, y). transform is a Sprite.TRANS_* value: bit 1 mirrors
     * x, bit 0 mirrors y, bit 2 then swaps the axes, and the anchor moves with the pixels.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        int f = frame * 6;
        // Mirroring measures the anchor from the other edge. For example, w 20 with ax 5 gives 15.
        int ax = (transform & 2) != 0 ? frames[f + 2] - frames[f + 4] : frames[f + 4];
        int ay = (transform & 1) != 0 ? frames[f + 3] - frames[f + 5] : frames[f + 5];
        // The swap comes after the mirroring, so a rotated frame's anchor follows its mirrored
        // position.
        if ((transform & 4) != 0) {
            int t = ax;
            ax = ay;
            ay = t;
        }
        g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], transform,
                x - ax, y - ay, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The global step shown at time ms into animation anim: wrapped when loop, else held at the
     * last step. A negative time, or an animation lasting 0 ms, gives its first step.
     */
    public final int frameIndexFor(int anim, long time, boolean loop) {
        int first = animFirst[anim];
        int total = animTotal[anim];
        if (time < 0L || total <= 0)
            return first;
        if (loop)
            time %= total;
        else if (time >= total)
            return first + animSteps[anim] - 1;
        int step = first;
        // Each step's duration is subtracted until time goes negative. Steps 100, 100, 200 at time
        // 150 stop on the second step. Steps of 0 ms are passed over. Since time is below the
        // total here, the loop stays inside the animation.
        while ((time -= stepTime[step]) >= 0L)
            step++;
        return step;
    }

    public final int frameOf(int step) {
        return stepFrame[step];
    }

    /**
     * Draws the frame of animation anim at time ms. Returns -1 once time has reached the
     * animation's total duration (also when loop, which still draws the wrapped step), else the
     * global step drawn.
     */
    public final int drawAnimated(Graphics g, int anim, long time, int x, int y, int transform, boolean loop) {
        int step = frameIndexFor(anim, time, loop);
        drawFrame(g, stepFrame[step], x, y, transform);
        // This returns -1 even when looping, so callers can tell that one full pass has ended.
        return time >= animTotal[anim] ? -1 : step;
    }
}
