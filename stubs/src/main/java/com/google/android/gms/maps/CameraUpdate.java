// Stand-in for Google Maps, which no registry serves: it keeps state so the app's map screen runs, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** What a camera move asks for: a target and zoom, or bounds with padding. Unset parts are null. */
public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    public LatLng getTarget() { return target; }
    public Float getZoom() { return zoom; }
    public LatLngBounds getBounds() { return bounds; }
    public int getPadding() { return padding; }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + ", bounds=" + bounds + ", padding=" + padding + "}";
    }
}
