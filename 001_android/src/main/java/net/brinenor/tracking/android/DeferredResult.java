/*
 * Implements a one-shot future whose result is set by complete or fail, or ended early by cancel.
 * The result is read either by blocking get calls or by a callback run on the main thread. All
 * state is guarded by the object's own lock. Blocked readers wait on a lazily created semaphore
 * that is opened for all of them once the result is set. The callback is taken out of its field
 * under the lock and posted after the lock is released, so it fires at most once.
 */
package net.brinenor.tracking.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A deferred result that can be fulfilled later.
 *
 * @param <V> The result type returned by {@link #get()}
 */
final class DeferredResult<V> implements Future<V> {
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread completes the
     * result.
     */
    static final class CallbackHandler extends Handler {
        private CallbackHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            Outcome<?> outcome = (Outcome<?>)msg.obj;
            if (outcome != null) {
                outcome.deliver();
            }
        }
    }

    /**
     * Bundles the value, error and callback into the message, so the handler needs no reference
     * back to the future.
     */
    static final class Outcome<V> {
        private V value;
        private Exception error;
        private ResultCallback<V> callback;
        private Outcome(V value, Exception error, ResultCallback<V> callback) {
            this.value = value;
            this.error = error;
            this.callback = callback;
        }

        private static <V> Outcome<V> create(V value, Exception error, ResultCallback<V> callback) {
            return new Outcome<V>(value, error, callback);
        }

        private void deliver() {
            callback.onResult(value, error);
        }

    }

    private final Handler handler;
    /**
     * cancelled and done together mean finished, and only the first of complete, fail or cancel
     * sets either one.
     */
    private boolean cancelled;
    private boolean done;
    private V value;
    private Exception exception;
    private Semaphore semaphore;
    private ResultCallback<V> callback;

    /**
     * Default constructor.
     */
    DeferredResult() {
        this.handler = new CallbackHandler();
        this.cancelled = false;
        this.done = false;
        this.value = null;
        this.exception = null;
        this.semaphore = null;
        this.callback = null;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        ResultCallback<V> localCallback;
        synchronized (this) {
            if (isDone()) {
                return false;
            }

            // Cancellation is stored as an exception, so a later get() throws an
            // ExecutionException wrapping a CancellationException.
            this.cancelled = true;
            this.exception = new CancellationException();
            this.value = null;

            releaseWaiters();
            // The callback is removed under the lock and posted after the lock is released.
            localCallback = takeCallback();
        }

        notifyCallback(localCallback);
        return true;
    }

    @Override
    public final V get() throws InterruptedException, ExecutionException {
        Semaphore semaphore;
        synchronized (this) {
            if (isDone()) {
                return getResult();
            }

            // Because the semaphore is created under the lock, a concurrent setResult either sees
            // it and releases it, or has already set done so that this branch is never reached.
            semaphore = ensureSemaphore();
        }

        // Blocks outside the lock so that complete, fail or cancel can take the lock and release
        // the permits.
        semaphore.acquire();
        return getResult();
    }

    @Override
    public final V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        Semaphore localSemaphore;

        synchronized (this) {
            if (isDone()) {
                return getResult();
            }
            localSemaphore = ensureSemaphore();
        }

        // tryAcquire returns false if the wait runs out before the result is set.
        if (!localSemaphore.tryAcquire(timeout, unit)) {
            throw new TimeoutException();
        }
        return getResult();
    }

    private V getResult() throws ExecutionException {
        // An exception takes precedence over the value; fail and cancel both leave the value null.
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return value;
    }

    @Override
    public final boolean isCancelled() {
        synchronized (this) {
            return cancelled;
        }
    }

    @Override
    public final boolean isDone() {
        synchronized (this) {
            return done || cancelled;
        }
    }

    @Override
    public final Future<V> setCallback(ResultCallback<V> callback) {
        ResultCallback<V> localCallback;
        synchronized (this) {
            // Only one callback is kept, and a second call before completion replaces the first.
            // If the result is already in, the callback is posted right away.
            this.callback = callback;

            if (isDone()) {
                localCallback = takeCallback();
            } else {
                localCallback = null;
            }
        }

        notifyCallback(localCallback);

        return this;
    }

    /**
     * Set the result that is completed.
     *
     * @param value The result.
     */
    final void complete(V value) {
        setResult(value, null);
    }

    /**
     * Fail the result.
     *
     * @param ex The exception indicates the reason.
     */
    final void fail(Exception ex) {
        setResult(null, ex);
    }

    private void setResult(V value, Exception exception) {
        ResultCallback<V> localCallback;
        synchronized (this) {
            // Later complete or fail calls are ignored, and so is any completion after cancel.
            if (isDone()) {
                return;
            }

            done = true;
            this.value = value;
            this.exception = exception;

            releaseWaiters();
            localCallback = takeCallback();
        }

        notifyCallback(localCallback);
    }

    private ResultCallback<V> takeCallback() {
        ResultCallback<V> localCallback = callback;
        callback = null;
        return localCallback;
    }

    private void notifyCallback(ResultCallback<V> localCallback) {
        if (localCallback != null) {
            // The callback will be delivered on the main thread.
            handler.sendMessage(handler.obtainMessage(0,
                    Outcome.create(value, exception, localCallback)));
        }
    }

    private Semaphore ensureSemaphore() {
        if (semaphore == null) {
            semaphore = new Semaphore(0);
        }
        return semaphore;
    }

    private void releaseWaiters() {
        if (semaphore != null) {
            // Enough permits for every waiter. Cleared after release so the semaphore is never
            // reused; later get() calls return via isDone.
            semaphore.release(Integer.MAX_VALUE);
            semaphore = null;
        }
    }
}
