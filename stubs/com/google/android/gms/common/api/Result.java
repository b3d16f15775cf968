// Stand-in for Google Play services' com.google.android.gms.common.api.Result (not available
// here): the outcome of a Play services call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
