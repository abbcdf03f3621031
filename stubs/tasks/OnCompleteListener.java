// Stand-in for Play services' OnCompleteListener, which is not served here.
package tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
