// Stand-in for Google Maps' Marker (see README, stubs/): shown as its icon and title in a view.
package com.google.android.gms.maps.model;

import android.widget.TextView;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final TextView view;

    public Marker(MarkerOptions options, TextView view) {
        this.position = options.position;
        this.title = options.title;
        this.view = view;
        view.setText(title);
        setIcon(options.icon);
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setCompoundDrawablesWithIntrinsicBounds(icon == null ? 0 : icon.resourceId, 0, 0, 0);
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
