// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not
// available here): an outcome handed to a callback when it is known.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
