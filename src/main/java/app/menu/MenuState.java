package app.menu;

/**
 * Plain holder for a menu's selection and scroll state; -1 in lastIndex and focusIndex marks
 * unset.
 */
public final class  MenuState {
    public   int  selectedIndex;
    public   int  lastIndex;
    public   int  scrollOffset;
    public   int  repeatCount;
    public   boolean  dirty;
    public   int  focusIndex;
    public   int  firstVisible;
    public   int  lastVisible;
    public   int  rowHeight;
    // Key frame of an AnimationPlayer2 track: the 70 ms frame it is reached at, the point, the
    // sprite animation, an event (> 0 pauses) and the mirror flag.
    public   int  frame;
    public   int  x;
    public   int  y;
    public   int  animation;
    public   int  event;
    public   boolean  flipped;
    
    public MenuState() {
        selectedIndex = 0;
        lastIndex = -1;
        scrollOffset = 0;
        repeatCount = 0;
        dirty = false;
        focusIndex = -1;
    }
}
