// Stand-in for Google Maps, which no registry serves: it keeps state so the app's map screen runs, and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Plain Web Mercator maths: the world is 256 dp wide at zoom 0 and doubles per zoom level, and the
 * camera target sits at the centre of a viewport of the given pixel size.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double world = 256.0 * density * Math.pow(2, camera.zoom);
        double x = (worldX(location) - worldX(camera.target)) * world + widthPx / 2.0;
        double y = (worldY(location) - worldY(camera.target)) * world + heightPx / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** 0..1 across the world, west to east. */
    static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    /** 0..1 down the world, north to south (latitude held inside the Mercator limit). */
    static double worldY(LatLng p) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, p.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
