// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (not available
// here): keeps the position and title it is given; there is no map to draw on.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
