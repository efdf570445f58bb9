// Stand-in for Firebase JobDispatcher's RetryStrategy (see README, stubs/).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();

    private RetryStrategy() {
    }
}
