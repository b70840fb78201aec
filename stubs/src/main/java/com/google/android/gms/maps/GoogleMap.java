// Stand-in for Google Maps, which no registry serves: it keeps state so the app's map screen runs, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds markers, camera and listeners. Camera moves apply at once; nothing fires the listeners on
 * its own, so a test calls performMarkerClick / performCameraIdle to play the user's part.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private CameraUpdate lastCameraUpdate;
    private boolean lastCameraUpdateAnimated;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private int widthPx = 320;
    private int heightPx = 480;
    private float density = 1f;

    public GoogleMap() {}

    // ---- what the app calls ----

    public Marker addMarker(MarkerOptions options) {
        markers.removeIf(Marker::isRemoved);
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) marker.remove();
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        apply(update, false);
    }

    public void animateCamera(CameraUpdate update) {
        apply(update, true);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, widthPx, heightPx, density);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    // ---- for tests ----

    /** Markers currently on the map (added and not removed), in the order they were added. */
    public List<Marker> getMarkers() {
        List<Marker> live = new ArrayList<>();
        for (Marker marker : markers) if (!marker.isRemoved()) live.add(marker);
        return Collections.unmodifiableList(live);
    }

    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    public boolean wasLastCameraUpdateAnimated() {
        return lastCameraUpdateAnimated;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnCameraIdleListener getOnCameraIdleListener() {
        return onCameraIdleListener;
    }

    /** Calls the stored marker click listener; false when none is set. */
    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    /** Calls the stored camera idle listener, if any. */
    public void performCameraIdle() {
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    /** Sets the camera directly, as if the user had panned or zoomed. */
    public void setCameraPosition(CameraPosition position) {
        cameraPosition = position;
    }

    /** Viewport size in pixels and screen density, used by the projection and bounds fitting. */
    public void setViewport(int widthPx, int heightPx, float density) {
        if (widthPx > 0) this.widthPx = widthPx;
        if (heightPx > 0) this.heightPx = heightPx;
        if (density > 0) this.density = density;
    }

    // ---- internals ----

    private void apply(CameraUpdate update, boolean animated) {
        lastCameraUpdate = update;
        lastCameraUpdateAnimated = animated;
        LatLng target = cameraPosition.target;
        float zoom = cameraPosition.zoom;
        if (update.getBounds() != null) {
            target = update.getBounds().getCenter();
            zoom = fitZoom(update.getBounds(), update.getPadding());
        }
        if (update.getTarget() != null) target = update.getTarget();
        if (update.getZoom() != null) zoom = update.getZoom();
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        cameraPosition = new CameraPosition(target, zoom);
    }

    /** Largest zoom at which the bounds fit inside the viewport less the padding on each side. */
    private float fitZoom(LatLngBounds bounds, int padding) {
        double dx = Projection.worldX(bounds.northeast) - Projection.worldX(bounds.southwest);
        double dy = Projection.worldY(bounds.southwest) - Projection.worldY(bounds.northeast);
        double w = Math.max(1, widthPx - 2 * padding);
        double h = Math.max(1, heightPx - 2 * padding);
        double base = 256.0 * density;
        double zx = dx > 0 ? Math.log(w / (dx * base)) / Math.log(2) : MAX_ZOOM;
        double zy = dy > 0 ? Math.log(h / (dy * base)) / Math.log(2) : MAX_ZOOM;
        return (float) Math.min(zx, zy);
    }
}
