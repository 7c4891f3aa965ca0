/*
 * Static stopwatch slots keyed by index, each holding a start time and a pause timestamp, where 0
 * means running. init must run first: getElapsed, shiftStart and reset index the arrays without a
 * null check, while pause, resume and isRunning test for null and do nothing or return false
 * before init.
 */
package app.util;

public final class Timers
{
    private static long[] startTimes;
    private static long[] pausedAt;
    
    public static void init(final int n) {
        // Always 18 slots, so valid timer indices are 0 to 17.
        Timers.startTimes = new long[18];
        Timers.pausedAt = new long[18];
    }
    
    public static final long getElapsed(final int timer) {
        // While paused, elapsed time is frozen at the moment of the pause.
        if (Timers.pausedAt[timer] != 0L) {
            return Timers.pausedAt[timer] - Timers.startTimes[timer];
        }
        return System.currentTimeMillis() - Timers.startTimes[timer];
    }
    
    public static final void pause(final int timer) {
        if (Timers.pausedAt != null && Timers.pausedAt[timer] == 0L) {
            Timers.pausedAt[timer] = System.currentTimeMillis();
        }
    }
    
    public static final void shiftStart(final int timer, final long delta) {
        Timers.startTimes[timer] += delta;
    }
    
    public static final void resume(final int timer) {
        if (Timers.pausedAt != null && Timers.pausedAt[timer] != 0L) {
            // Moving the start forward by the paused span keeps that span out of the elapsed time:
            // started at 1000, paused at 1500 and resumed at 2500 gives a start of 2000, so at
            // 3000 the elapsed time is 1000.
            Timers.startTimes[timer] += System.currentTimeMillis() - Timers.pausedAt[timer];
            Timers.pausedAt[timer] = 0L;
        }
    }
    
    public static final boolean isRunning(final int timer) {
        return Timers.pausedAt != null && Timers.pausedAt[timer] == 0L;
    }
    
    public static final void reset(final int timer) {
        Timers.startTimes[timer] = System.currentTimeMillis();
        Timers.pausedAt[timer] = 0L;
    }
}
