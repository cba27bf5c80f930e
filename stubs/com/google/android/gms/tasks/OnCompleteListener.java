// Stand-in for Play services' OnCompleteListener, for the Task stand-in beside it.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
