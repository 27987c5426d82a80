/*
 * Holds a grid's width and height together with its MenuState cells.
 */
package app.menu;

public final class GridData {

    public int width;
    public int height;
    public MenuState[] cells;
}
