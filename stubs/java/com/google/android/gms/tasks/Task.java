/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which this build cannot use (an AAR).
 * A task here is already complete when it is handed out: it holds a result or an exception, and its listeners
 * are called on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that succeeded with this result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    /** A task that failed with this exception. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(null, exception);
    }

    public boolean isSuccessful() {
        // No task here can be pending or cancelled, so success is just the absence of an
        // exception.
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        // A failed task throws IllegalStateException here, where Play services throws
        // RuntimeExecutionException.
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null)
            post(new Runnable() {
                public void run() {
                    listener.onSuccess(result);
                }
            });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null)
            post(new Runnable() {
                public void run() {
                    listener.onFailure(exception);
                }
            });
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
