/*
 * Holds an animation's frame length, keyframe tracks and per-track sprite players.
 */
package app.menu;

public final class AnimationData
{
    public short length;
    public GridData[] tracks;
    public AnimationPlayer[] sprites;
}
