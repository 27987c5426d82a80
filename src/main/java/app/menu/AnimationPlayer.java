/*
 * Draws one animation of an AnimationTrack with timing measured from the player's own start. The
 * first play call after construction or reset records startTime, and every later call passes the
 * elapsed time to track.drawAnimated. A result of -1 marks the animation as ended; with loop set,
 * the player then resets so the next call starts again from elapsed zero. isFinished reads the
 * last stored result. The frame and box lookups map the same elapsed time to a frame through the
 * track.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

public final class  AnimationPlayer {
    public static int        UNSET = -1;
    public        long       startTime;
    public        int        result;
    public AnimationTrack    track;

    public AnimationPlayer(AnimationTrack track) {
        this.track = track;
        this.startTime = UNSET;
    }

    public final int play(Graphics g, int animation, long time, int x, int y, boolean loop) {
        // An animation of -1 returns -1 without drawing and without storing a result, so
        // isFinished keeps reporting the previous call.
        if ( animation != -1 )
            return play(g, animation, time, x, y, 0, loop);
        else
            return -1;
    }

    public final int play(Graphics g, int animation, long time, int x, int y, int transform, boolean loop) {
        // Only the first call after construction or reset latches the start, so later calls
        // measure elapsed time from that moment.
        if ( this.startTime == UNSET )
            this.startTime = time;
        this.result = this.track.drawAnimated(g, animation, time - this.startTime, x, y, transform, loop);
        // On a looping end, reset clears startTime and sets result to 0, so this call still
        // returns -1 while isFinished reports false.
        if ( this.result == -1 && loop ) {
            reset();
        }
        return this.result;
    }

    public final void reset() {
        this.startTime = UNSET;
        this.result = 0;
    }

    public final boolean isFinished() {
        if ( this.result == -1 )
            return true;
        else
            return false;
    }

    public final int frameIndex(int animation, long time, boolean loop) {
        // Elapsed time is turned into an index into the track's frame list, and frameOf maps that
        // index to the frame it names.
        int index = this.track.frameIndexFor(animation, time - this.startTime, loop);
        return this.track.frameOf(index);
    }

    public final short[] currentBoxesA(long time, int animation, boolean loop) {
        if ( !this.track.hasBoxesA() )
            return null;
        // Before the first play call, elapsed time 0 is used, so the boxes of the animation's
        // opening frame are returned; null means the track has no such boxes.
        if ( this.startTime == UNSET )
            return this.track.boxesA[this.track.frameIndexFor(animation, 0L, loop)];
        else
            return this.track.boxesA[this.track.frameIndexFor(animation, time - this.startTime, loop)];
    }

    public final short[] currentBoxesB(long time, int animation, boolean loop) {
        if ( !this.track.hasBoxesB() )
            return null;
        if ( this.startTime == UNSET )
            return this.track.boxesB[this.track.frameIndexFor(animation, 0L, loop)];
        else
            return this.track.boxesB[this.track.frameIndexFor(animation, time - this.startTime, loop)];
    }
    
}
