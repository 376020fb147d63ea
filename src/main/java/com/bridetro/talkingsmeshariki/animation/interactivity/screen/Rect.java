package com.bridetro.talkingsmeshariki.animation.interactivity.screen;

/**
 * A plain integer rectangle with no unit of its own: grid cells for the regions of
 * AnimationSet.xml, pixels for the utensil layers. Edges are half-open.
 */
public class Rect {

    // The interactivity grid is 10 columns by 15 rows; a cell's key is x + 10 * y.
    private static final int GRID_COLUMNS = 10;
    /**
     * These bounds are used for clipping in getCells only. intersectsWith is not clipped.
     */
    private static final int GRID_ROWS = 15;

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Keys of the grid cells covered by this rect, clipped to the grid so that a column past the
     * last one does not alias into the next row.
     */
    public int[] getCells() {
        int fromX = Math.max(x, 0);
        // For example, x = 8 with width 4 keeps columns 8 and 9. Unclipped, column 10 of row 0
        // would give key 10, the same as column 0 of row 1.
        int toX = Math.min(x + width, GRID_COLUMNS);
        int fromY = Math.max(y, 0);
        int toY = Math.min(y + height, GRID_ROWS);
        // A rect that is empty or lies wholly off the grid covers no cells.
        if (fromX >= toX || fromY >= toY) {
            return new int[0];
        }

        int[] cells = new int[(toX - fromX) * (toY - fromY)];
        int i = 0;
        for (int cy = fromY; cy < toY; cy++) {
            for (int cx = fromX; cx < toX; cx++) {
                cells[i++] = cx + GRID_COLUMNS * cy;
            }
        }
        return cells;
    }

    public boolean intersectsWith(float px, float py) {
        // A point exactly on the right or bottom edge is outside.
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
