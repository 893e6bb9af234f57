// Stand-in for Google Play services' Task: not the real library. Only completed tasks exist here
// (Tasks.forResult / Tasks.forException).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
