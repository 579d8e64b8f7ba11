// Stand-in for the Google Maps v1 add-on, which can't be had here. It draws no tiles: a plain
// background, the overlays over it and its children at their GeoPoints. A drag moves the centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final Projection mProjection = new Projection(this);
	private final MapController mController = new MapController(this);
	private ZoomButtonsController mZoomButtonsController;
	private float mLastX;
	private float mLastY;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, String apiKey) {
		// The API key is ignored here; in Maps v1 it is what lets the view load map tiles.
		this(context, null, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public MapController getController() {
		return mController;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return 21;
	}

	/** The stand-in shows no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (mZoomButtonsController == null)
			mZoomButtonsController = new ZoomButtonsController(this);
		return mZoomButtonsController;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			mProjection.toPixels(params.point, p);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = p.x + params.x - (params.alignment == LayoutParams.BOTTOM_CENTER ? w / 2 : 0);
			int y = p.y + params.y - (params.alignment == LayoutParams.BOTTOM_CENTER ? h : 0);
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false, getDrawingTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(ev, this))
				return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			Point c = mProjection.toPixels(mCenter, null);
			mController.setCenter(mProjection.fromPixels(c.x - (int) (ev.getX() - mLastX), c.y - (int) (ev.getY() - mLastY)));
		}
		mLastX = ev.getX();
		mLastY = ev.getY();
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
