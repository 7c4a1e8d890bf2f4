// Stand-in for Google Play services' Task (com.google.android.gms.tasks): the stand-ins hand out tasks that
// are already complete (see Tasks).
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    /** Returns the result, or throws the failure if it is an exceptionType. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** The listener runs on the main thread. */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
