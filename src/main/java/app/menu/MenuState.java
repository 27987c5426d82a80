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
    
    public MenuState() {
        selectedIndex = 0;
        lastIndex = -1;
        scrollOffset = 0;
        repeatCount = 0;
        dirty = false;
        focusIndex = -1;
    }
}
