/*
 * Plays a keyframed animation against wall-clock time. advance turns elapsed milliseconds into 70
 * ms frames and steps each track to its next key once that key's frame is reached. It then
 * rasterises a line to the following key, and updateTrack picks the point matching the frame's
 * progress. Height-0 tracks steer the DeviceInfo camera, and paint draws the other tracks through
 * their sprite players.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer2
{
    public AnimationData data;
    public short[][][] curves;
    public int[] segmentLengths;
    public byte[] keyIndex;
    public short[] curveIndex;
    public int[] segmentDurations;
    public int frameIndex;
    public boolean paused;
    public int frameCount;
    public long startTime;
    public long pauseStart;
    public long pausedTime;
    /**
     * Last key event seen on a height-0 track; a positive value triggers one pause/resume pair in
     * advance and is then reset to -1.
     */
    private int pendingCameraEvent = -1;
    private int pendingSpriteEvent = -1;

    public AnimationPlayer2(AnimationData data, int currentFrame, MainCanvas game)
    {
        this.data = data;
        startTime = -1;
        frameCount = this.data.length;
        frameIndex = -1;
        segmentLengths = new int[this.data.tracks.length];
        curves = new short[this.data.tracks.length][][];
        keyIndex = new byte[this.data.tracks.length];
        curveIndex = new short[this.data.tracks.length];
        segmentDurations = new int[this.data.tracks.length];
        // -1 means no key has been reached yet; advance moves to key 0 once frameIndex reaches its
        // frame, and until then updateTrack and paint skip the track.
        for (int i = 0; i < keyIndex.length; i++) keyIndex[i] = -1;
        pausedTime = 0;
    }

    public final boolean advance(long now)
    {
        if (paused) return true;
        if (startTime == -1) startTime = now;
        // Example: now 1700, startTime 1000 and pausedTime 0 give 700 / 70 = frame 10.
        frameIndex = (int)((now - (startTime + pausedTime)) / 70);
        for (int i = 0; i < data.tracks.length; i++)
        {
            // At most one key step per track per call; if several keys are passed at once, later
            // calls catch up one key each.
            if (keyIndex[i] < data.tracks[i].cells.length - 1
                    && frameIndex >= data.tracks[i].cells[keyIndex[i] + 1].frame)
            {
                keyIndex[i]++;
                // Height-0 tracks store their key's event in pendingCameraEvent; all other tracks
                // use pendingSpriteEvent.
                if (data.tracks[i].height == 0) pendingCameraEvent = data.tracks[i].cells[keyIndex[i]].event;
                else pendingSpriteEvent = data.tracks[i].cells[keyIndex[i]].event;
                if (keyIndex[i] < data.tracks[i].cells.length - 1)
                {
                    curves[i] = LineRaster.computeLinePoints(
                            data.tracks[i].cells[keyIndex[i]].x, data.tracks[i].cells[keyIndex[i]].y,
                            data.tracks[i].cells[keyIndex[i] + 1].x, data.tracks[i].cells[keyIndex[i] + 1].y);
                    segmentDurations[i] = data.tracks[i].cells[keyIndex[i] + 1].frame - data.tracks[i].cells[keyIndex[i]].frame;
                    // Curve points per frame, by integer division: 50 points over 10 frames gives
                    // 5.
                    segmentLengths[i] = curves[i].length / (data.tracks[i].cells[keyIndex[i] + 1].frame - data.tracks[i].cells[keyIndex[i]].frame);
                }
                else
                {
                    // Final key: a one-point curve holds the track at that key's position.
                    curves[i] = new short[1][2];
                    curves[i][0][0] = (short)data.tracks[i].cells[keyIndex[i]].x;
                    curves[i][0][1] = (short)data.tracks[i].cells[keyIndex[i]].y;
                    segmentLengths[i] = 0;
                }
                curveIndex[i] = 0;
            }
            // Runs on every call, not only on key steps, so the position moves between keys.
            updateTrack(data.tracks[i], i);
        }

        if (pendingCameraEvent > 0)
        {
            // Both calls use the same now, so pausedTime grows by zero; the pair leaves paused
            // false and pauseStart at now.
            pause(now);
            resume(now);
            pendingCameraEvent = -1;
        }
        if (pendingSpriteEvent > 0)
        {
            pause(now);
            resume(now);
            pendingSpriteEvent = -1;
        }
        if (frameIndex >= frameCount) return false;
        return true;
    }

    /**
     * Picks the point on the track's current segment for the current frame.
     * A track with height 0 also moves the view, clamped to the level bounds.
     * @param track track to update
     * @param trackIndex position of the track in the animation
     */
    private void updateTrack(GridData track, int trackIndex)
    {
        if (keyIndex[trackIndex] == -1) return;

        // Example: key at frame 10, next key at 20, an 11-point curve and frameIndex 15 give (5 *
        // 10) / 10 = point 5.
        if (keyIndex[trackIndex] == track.cells.length - 1) curveIndex[trackIndex] = 0;
        else curveIndex[trackIndex] = (short)
        (((frameIndex - track.cells[keyIndex[trackIndex]].frame)
        * (curves[trackIndex].length - 1))
        / segmentDurations[trackIndex]);
        // A late call can pass the segment's end frame; its last point is held until the next key.
        if (curveIndex[trackIndex] >= curves[trackIndex].length) curveIndex[trackIndex] = (short)(curves[trackIndex].length - 1);

        if (track.height == 0)
        {
            // Subtracting 120 and 160 puts the view origin up and left of the track point, so that
            // point sits at (120, 160) in view space.
            DeviceInfo.cameraX = curves[trackIndex][curveIndex[trackIndex]][0] - 120;
            DeviceInfo.cameraY = curves[trackIndex][curveIndex[trackIndex]][1] - 160;

            DeviceInfo.cameraX = (DeviceInfo.cameraX < DeviceInfo.cameraMinX) ? DeviceInfo.cameraMinX : DeviceInfo.cameraX;
            DeviceInfo.cameraX = (DeviceInfo.cameraX > DeviceInfo.cameraMaxX) ? DeviceInfo.cameraMaxX : DeviceInfo.cameraX;
            // Y is only capped at the bottom so the view never extends past worldHeight; no lower
            // bound is applied here.
            DeviceInfo.cameraY = (DeviceInfo.cameraY + DeviceInfo.viewHeight > DeviceInfo.worldHeight
            ) ? DeviceInfo.worldHeight - DeviceInfo.viewHeight : DeviceInfo.cameraY;
        }
    }

    /**
     * Draws every sprite track at its current position, offset by the view origin.
     * @param graphics target graphics
     * @param viewX view origin x
     * @param viewY view origin y
     */
    public final void paint(Graphics graphics, int viewX, int viewY)
    {
        for (int trackCounter = 0; trackCounter < data.tracks.length; trackCounter++)
        {
            if (data.tracks[trackCounter].height != 0
            && keyIndex[trackCounter] > -1)
            {
                try
                {
                    if (data.sprites[trackCounter] != null)
                    {
                        // A flipped key passes 2, otherwise 0; an exception is printed and the
                        // remaining tracks still draw.
                        data.sprites[trackCounter].play(
                            graphics,
                            data.tracks[trackCounter].cells[keyIndex[trackCounter]].animation,
                            System.currentTimeMillis(),
                            curves[trackCounter][curveIndex[trackCounter]][0] - viewX,
                            curves[trackCounter][curveIndex[trackCounter]][1] - viewY,
                            (data.tracks[trackCounter].cells[keyIndex[trackCounter]].flipped)
                            ? 2 : 0,
                            true);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void pause(long time)
    {
        pauseStart = time;
        paused = true;
    }

    private void resume(long time)
    {
        // Adds the paused span so frameIndex ignores it: pausing at 1000 and resuming at 1500 adds
        // 500.
        pausedTime += time - pauseStart;
        paused = false;
    }

}
