// Stand-in for Play services' Task, for the Firebase stand-ins: a task that has already completed; a completion
// listener added to it runs at once.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final Exception mException;

    private Task(Exception exception) {
        mException = exception;
    }

    public static <TResult> Task<TResult> failed(Exception exception) {
        return new Task<>(exception);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
