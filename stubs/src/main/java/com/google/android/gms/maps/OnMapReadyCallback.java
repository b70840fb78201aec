// Stand-in for Google Maps, which no registry serves: it keeps state so the app's map screen runs, and draws nothing.
package com.google.android.gms.maps;

/** Called once the map is ready; see SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
