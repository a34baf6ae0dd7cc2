// Stand-in for Play services' OnCompleteListener, for the Firebase stand-ins' Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
