// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (not available
// here): takes the position and title it is given and keeps neither; there is no map to draw on.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
