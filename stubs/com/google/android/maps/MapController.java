// Stand-in for the Google Maps v1 add-on, which can't be had here: moves and zooms a MapView at once.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(zoomLevel, mMapView.getMaxZoomLevel()));
		mMapView.requestLayout();
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public boolean zoomIn() {
		int zoom = mMapView.mZoom;
		return setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mMapView.mZoom;
		return setZoom(zoom - 1) != zoom;
	}

	public void animateTo(GeoPoint point) {
		// This stub jumps straight to the point, whereas Maps v1 animates a pan to it.
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.requestLayout();
		mMapView.invalidate();
	}
}
