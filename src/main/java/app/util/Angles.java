package app.util;

// Integer angles for CLDC 1.1, which has no atan/atan2: tenths of a degree, screen y pointing down.
public final class Angles
{
    // atan(k/16) in tenths of a degree, k = 0..16
    private static final short[] ATAN = { 0, 36, 71, 107, 141, 175, 207, 239, 266, 293, 320, 344, 369, 391, 410, 430, 450 };

    // the direction of (x,y) from the +x axis toward +y, in tenths of a degree, 0..3599
    private static int angleOf(final int x, final int y) {
        final int ax = Math.abs(x);
        final int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = ax >= ay ? ATAN[(int) ((long) ay * 16 / ax)] : 900 - ATAN[(int) ((long) ax * 16 / ay)];
        if (x < 0) {
            a = 1800 - a;
        }
        if (y < 0) {
            a = 3600 - a;
        }
        return a % 3600;
    }

    // the clockwise turn from vector (ax,ay) to vector (bx,by), in tenths of a degree, 0..3599
    public static int angleBetween(final int ax, final int ay, final int bx, final int by) {
        return (angleOf(bx, by) - angleOf(ax, ay) + 3600) % 3600;
    }

    public static int toDegrees(final int tenths) {
        return tenths / 10 % 360;
    }
}
