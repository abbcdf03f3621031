// Stand-in for Play services' OnCompleteListener, which is not served here.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
