package com.zenrilor.messaging.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by hand with set. Threads waiting in get wake up once it is set or
 * cancelled; only the first completion counts.
 */
public class SettableFuture<T> implements ListenableFuture<T> {

    private boolean mDone;
    private boolean mCancelled;
    private T mValue;

    /**
     * Completes the future with the value. Returns false when it was already done or cancelled.
     */
    public synchronized boolean set(T value) {
        if (mDone) {
            return false;
        }
        mValue = value;
        mDone = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (mDone) {
            return false;
        }
        mCancelled = true;
        mDone = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!mDone) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!mDone) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private T result() {
        if (mCancelled) {
            throw new CancellationException();
        }
        return mValue;
    }
}
