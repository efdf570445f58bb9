// Stand-in for Google Maps' GoogleMap (see README, stubs/): markers are tappable views in the
// fragment's map area, the camera is a remembered position.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps markers as text views in the fragment's marker layer and the camera as a stored position
 * that moveCamera replaces; a map click reports the camera target, not the tapped point as Google
 * Maps does, and a marker listener's return value is ignored.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final SupportMapFragment fragment;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    void click() {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(cameraPosition.target);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        TextView view = new TextView(fragment.markerLayer.getContext());
        Marker marker = new Marker(options, view);
        view.setOnClickListener(v -> {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        });
        fragment.markerLayer.addView(view);
        return marker;
    }

    public void clear() {
        fragment.markerLayer.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** No location dot is drawn by this stand-in. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }
}
