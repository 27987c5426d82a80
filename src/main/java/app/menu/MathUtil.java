package app.menu;

import java.util.Random;

/**
 * Fixed-point (8 fractional bits), box and random helpers; CLDC 1.1 has no Math.exp, so exp is
 * summed here.
 */
public final class MathUtil {

    private static Random random = new Random();

    /**
     * 8 fractional bits: 1 becomes 256.
     */
    public static int toFixed(int n) { return n << 8; }
    /**
     * The arithmetic shift rounds down: 384 gives 1 and -1 gives -1.
     */
    public static int toPixel(int f) { return f >> 8; }

    /** Moves a box {x1, y1, x2, y2} by (x, y) in place. */
    public static void offsetBox(short[] box, int x, int y) {
        box[0] += x; box[2] += x;
        box[1] += y; box[3] += y;
    }

    /** Boxes {x1, y1, x2, y2} overlap when they share at least one pixel. */
    public static boolean rectsOverlap(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** 0 .. n-1; 0 for n <= 0. */
    public static int randomBelow(int n) {
        if (n <= 0) return 0;
        // Clearing the sign bit keeps the remainder non-negative.
        return (random.nextInt() >>> 1) % n;
    }

    /** a .. b inclusive. */
    public static int randomBetween(int a, int b) { return a + randomBelow(b - a + 1); }

    /** e^x: halves x until it is small, sums the series, then squares back. */
    public static double exp(double x) {
        int halvings = 0;
        // With |x| at most 0.5 the series converges quickly. Each halving is undone by one
        // squaring, since e^x = (e^(x/2))^2.
        while (x > 0.5 || x < -0.5) { x /= 2; halvings++; }
        double sum = 1.0, term = 1.0;
        for (int i = 1; i < 12; i++) { term *= x / i; sum += term; }
        while (halvings-- > 0) sum *= sum;
        return sum;
    }
}
