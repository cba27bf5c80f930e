// Stand-in for Play services' Task, as the push stand-in hands it out: only what Push calls.
// It is complete when made; listeners run later on the main thread, as the real one's do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    // a task that succeeded has no exception
    public Exception getException() {
        return null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
