/*
 * Rasterizes a segment into integer points with an error accumulator that never needs division.
 * There is a shallow case, where |dy| < |dx| and x is the main axis, and a steep case, where y is
 * the main axis. When the segment runs backwards along the main axis, the endpoints are swapped so
 * the loop always steps forward, and points are written from the back so the result still runs
 * from the first point to the second. The result has one {x, y} pair per main-axis step plus one,
 * so a zero-length segment yields a single point.
 */
package app.menu;

public final class  LineRaster {
    private static int[]      sinTable  = {0, 871, 1736, 2588, 3420, 4226, 5000, 5735, 6428, 7071, 7660, 8192, 8660, 9060, 9397, 9659, 9848, 9962, 10000};
    private static int[]      cosTable  = {10000, 9962, 9848, 9659, 9379, 9060, 8660, 8192, 7660, 7071, 6428, 5735, 5000, 4226, 3420, 2588, 1736, 871, 0};
    private static int[]      tanTable  = {0, 875, 1763, 2679, 3640, 4663, 5774, 7002, 8390, 10000, 11918, 14281, 17321, 21445, 27475, 37321, 56713, 114301, 65536};

    public LineRaster() {}

    /**
     * Returns the points of the line from (x1, y1) to (x2, y2) using Bresenham's algorithm,
     * ordered from the first point to the second.
     */
    public static short[][] computeLinePoints(int x1, int y1, int x2, int y2) {
        int stepX, stepY;
        boolean swap = false;
        int dx = x2 - x1;
        int dy;
        int tmp;

        // Shallow case, traced for (0,0)-(4,2): dx=4, absDY=2, half=2. The error grows by 2 per
        // step and y rises when it passes 2, giving (0,0),(1,0),(2,1),(3,1) and then the endpoint
        // (4,2).
        if (Math.abs(dy = y2 - y1) < Math.abs(dx) ) {
            // Swapping endpoints keeps x increasing; swap makes the loop fill indices dx-k so the
            // output order is unchanged.
            if (dx < 0) {
                swap = true;
                tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
                dx = -dx;
                dy = -dy;
            }
            stepY = (dy < 0) ? -1 : 1;
            int absDY = Math.abs(dy);
            int half = dx >> 1;
            int error = 0;
            int x = x1;
            int y = y1;
            short[][] coordsLine = new short[dx + 1][2];
            for (int k = 0; k < dx; k += 1) {
                // Coordinates are cast to short, so values outside the short range wrap.
                coordsLine[(swap ? dx - k : k)][0] = (short)x;
                coordsLine[(swap ? dx - k : k)][1] = (short)y;
                x++;
                error += absDY;
                if (error > half) {
                    error -= dx;
                    y += stepY;
                }
            }
            // The loop stops one step short, so the far endpoint is written exactly. After a swap
            // x2,y2 hold the caller's first point, which belongs at index 0.
            coordsLine[(swap) ? 0 : coordsLine.length - 1][0] = (short) x2;
            coordsLine[(swap) ? 0 : coordsLine.length - 1][1] = (short) y2;
            return coordsLine;
        }
        // Steep case, |dy| >= |dx| including a zero-length segment: y is stepped and swapped to
        // increase, and x follows the error term.
        if (dy < 0) {
            swap = true;
            tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            dx = -dx;
            dy = -dy;
        }
        stepX = (dx < 0) ? -1 : 1;
        int absDX = Math.abs(dx);
        int half = dy >> 1;
        int error = 0;
        int x = x1;
        int y = y1;
        // One slot per y step plus the endpoint; with dy=0 this is a single point, filled only by
        // the endpoint writes below.
        short[][] coordsLine = new short[dy + 1][2];
        for (int k = 0; k < dy; k += 1) {
            coordsLine[(swap ? dy - k : k)][0] = (short)x;
            coordsLine[(swap ? dy - k : k)][1] = (short)y;
            y++;
            error += absDX;
            if (error > half) {
                error -= dy;
                x += stepX;
            }
        }
        coordsLine[(swap) ? 0 : coordsLine.length - 1][0] = (short) x2;
        coordsLine[(swap) ? 0 : coordsLine.length - 1][1] = (short) y2;
        return coordsLine;
    }
}
