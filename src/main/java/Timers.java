public final class Timers {

    /**
     * Period in ms for each timer index. The array reference is final, but setPeriod can change
     * its entries.
     */
    private static final long periods[] = {
        60 * 1000,
        50 * 1000,
        10 * 1000,
        3 * 60 * 1000,
        5 * 1000,
        15 * 1000,
        20 * 1000,
        10 * 1000,
        12 * 1000,
        15 * 1000,
        10 * 1000,
        30 * 1000,
        60 * 1000,
        60 * 1000,
        1 * 1000,
        30 * 1000,
        10 * 1000,
        1 * 1000,
        30 * 1000,
        60 * 1000,
        5 * 1000,
    };
    /**
     * 0 means the timer at that index is inactive.
     */
    private static final long startTimes[] = new long[periods.length];
    /**
     * Smallest remaining ms seen by isDue. Starting a timer sets it to 0 so the waiting thread
     * checks again.
     */
    protected static long minRemaining = 1;

    public static final void setStartTime(int timer, long time) {
        if (timer > -1 && timer < startTimes.length) {
            synchronized (ConnectionLoop.thread) {
                // Wakes the waiting thread only when an inactive timer gets a positive start time.
                if (time > 0 && startTimes[timer] == 0) {
                    ConnectionLoop.thread.notifyAll();
                    minRemaining = 0;
                }
                startTimes[timer] = time;
            }
        }
    }

    public static final long getStartTime(int timer) {
        return startTimes[timer];
    }

    public static final void setPeriod(int timer, long period) {
        if (timer > -1 && timer < periods.length) {
            synchronized (ConnectionLoop.thread) {
                // notifyAll is legal here only because the monitor of ConnectionLoop.thread is
                // held.
                periods[timer] = period;
                ConnectionLoop.thread.notifyAll();
            }
        }
    }

    public static final boolean isDue(final int timer) {
        synchronized (ConnectionLoop.thread) {
            // A timer with start 0 or period 0 is never due. Start 1000 and period 5000 are due
            // from 6001.
            if (startTimes[timer] > 0 && periods[timer] != 0) {
                final long remaining = (startTimes[timer] + periods[timer]) - System.currentTimeMillis();
                if (remaining < 0) {
                    return true;
                } else {
                    minRemaining = minRemaining > remaining ? remaining : minRemaining;
                }
            }
            return false;
        }
    }

    /**
     * null clears every timer; otherwise the indices listed in exceptions keep their start times.
     */
    public static final void resetTimer(int[] exceptions) {
        synchronized (ConnectionLoop.thread) {
            if (exceptions == null) {
                for (int i = startTimes.length; --i >= 0;) {
                    startTimes[i] = 0;
                }
            } else {
                for (int i = startTimes.length; --i >= 0;) {
                    boolean isRelevant = true;
                    for (int j = 0; j < exceptions.length; ++j) {
                        if (i == exceptions[j]) {
                            isRelevant = false;
                        }
                    }
                    if (isRelevant) {
                        startTimes[i] = 0;
                    }
                }
            }
        }
    }
}
