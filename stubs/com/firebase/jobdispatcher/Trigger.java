// Stand-in for Firebase JobDispatcher's Trigger (see README, stubs/): when the job may start, in
// seconds from scheduling; this stand-in starts it at the window's start.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
