// Stand-in for the Google Maps v1 add-on, which can't be had here: Web Mercator pixels of the view.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/** Pixel of the point, relative to the view's top-left. */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double[] centre = world(mMapView.mCenter);
		double[] p = world(in);
		out.set((int) Math.round(p[0] - centre[0] + mMapView.getWidth() / 2.0),
				(int) Math.round(p[1] - centre[1] + mMapView.getHeight() / 2.0));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double[] centre = world(mMapView.mCenter);
		double size = worldSize();
		double wx = centre[0] + x - mMapView.getWidth() / 2.0;
		double wy = centre[1] + y - mMapView.getHeight() / 2.0;
		double lng = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	private double worldSize() {
		return 256.0 * (1 << mMapView.getZoomLevel());
	}

	private double[] world(GeoPoint p) {
		double size = worldSize();
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return new double[] { (p.getLongitudeE6() / 1E6 + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}
}
