package com.selranex.socketjw;

/**
 * Adding pending also adds sent; subtraction never clamps: pending 5, drainPending(8) gives -3.
 */
public final class AlternateCounter extends ConcurrentCounter {
        @Override
        final public int addPending(int count) {
            return super.addBoth(count);
        }

        @Override
        final public int drainPending(int count) {
            return super.addPending(-count);
        }

        @Override
        final public int addOrDrain(int count, boolean drain) {
            return super.addPending(-count);
        }
    }
