// Stand-in for Google Maps, which no registry serves: it keeps state so the app's map screen runs, and draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Wraps the bitmap a marker icon was made from. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the bitmap passed to BitmapDescriptorFactory.fromBitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
