// Stand-in for Play services' Task, which is not served here: a task that is already complete.
package com.google.android.play.core.tasks;

public class Task<T> {

    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    /** The task is complete, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }
}
