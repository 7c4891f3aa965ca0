package app.util;

public final class Timers
{
    private static long[] startTimes;
    private static long[] endTimes;
    
    public static void init(final int n) {
        Timers.startTimes = new long[18];
        Timers.endTimes = new long[18];
    }
    
    public static final long getElapsed(final int n) {
        if (Timers.endTimes[n] != 0L) {
            return Timers.endTimes[n] - Timers.startTimes[n];
        }
        return System.currentTimeMillis() - Timers.startTimes[n];
    }
    
    public static final void start(final int n) {
        if (Timers.endTimes != null && Timers.endTimes[n] == 0L) {
            Timers.endTimes[n] = System.currentTimeMillis();
        }
    }
    
    public static final void addElapsed(final int n, final long n2) {
        final long[] startTimes = Timers.startTimes;
        startTimes[n] += n2;
    }
    
    public static final void stop(final int n) {
        if (Timers.endTimes != null && Timers.endTimes[n] != 0L) {
            final long currentTimeMillis = System.currentTimeMillis();
            final long[] startTimes = Timers.startTimes;
            startTimes[n] += currentTimeMillis - Timers.endTimes[n];
            Timers.endTimes[n] = 0L;
        }
    }
    
    public static final boolean isRunning(final int n) {
        return Timers.endTimes != null && Timers.endTimes[n] == 0L;
    }
    
    public static final void reset(final int n) {
        Timers.startTimes[n] = System.currentTimeMillis();
        Timers.endTimes[n] = 0L;
    }
}
