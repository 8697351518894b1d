package com.selranex.socketjw;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ConcurrentCounter {
        // the updaters look up the counter fields by name
        private static final AtomicIntegerFieldUpdater<ConcurrentCounter> pendingUpdater = AtomicIntegerFieldUpdater.newUpdater(ConcurrentCounter.class, "d");
        private static final AtomicIntegerFieldUpdater<ConcurrentCounter> sentUpdater = AtomicIntegerFieldUpdater.newUpdater(ConcurrentCounter.class, "e");
        private static final AtomicIntegerFieldUpdater<ConcurrentCounter> ackedUpdater = AtomicIntegerFieldUpdater.newUpdater(ConcurrentCounter.class, "f");

        /**
         * Each counter field must stay a volatile int with this exact name, or newUpdater fails
         * when the class initializes.
         */
        private volatile int d = 0;
        private volatile int e = 0;
        private volatile int f = 0;
        private Object lock = new Object();

        public ConcurrentCounter() {
            this(0);
        }

        private ConcurrentCounter(int initial) {
            synchronized (lock) {
                pendingUpdater.getAndSet(this, 0);
            }
        }

        public int addPending(int count){
            return pendingUpdater.addAndGet(this, count);
        }

        final public int swapSent(int count){
            return sentUpdater.getAndSet(this, count);
        }

        /**
         * Two separate atomic steps; a reader can see sent updated before pending.
         */
        final public int addBoth(int count){
            sentUpdater.addAndGet(this, count);
            return pendingUpdater.addAndGet(this, count);
        }

        /**
         * Subtracts and clamps at zero by adding back the shortfall: pending 5, drain 8 gives -3,
         * then +3 leaves 0. Under concurrent updates the loop repeats until the result is
         * non-negative.
         */
        public int drainPending(int count){
            int ret = pendingUpdater.addAndGet(this, -count);
            while  (ret < 0)
            {
                ret = pendingUpdater.addAndGet(this, -ret);
            }
            return ret;
        }

        /**
         * drain true clamps at zero; false subtracts without clamping: pending 2, count 5 gives
         * -3.
         */
        public int addOrDrain(int count, boolean drain){
            if (drain)
                return drainPending(count);
            else
                return addPending(-count);
        }

        final public int getPending(){
            return pendingUpdater.get(this);
        }

        /**
         * Returns the acked total and resets it to zero in one atomic step.
         */
        final public int takeAcked(int count) {
            return ackedUpdater.getAndSet(this, 0);
        }

        final public int addAcked(int count) {
            return ackedUpdater.addAndGet(this, count);
        }
    }
