/*
 * A map view that turns flings, scrolls, zoom-button presses, the first layout and programmatic
 * moves into a screen pixel position. It converts that position to a GeoPoint through the map
 * projection and passes it to setOnQueue. setOnQueue debounces the points on a dedicated looper
 * thread, where run hands the latest one to the RevalidateListener and asks for a redraw. The
 * handler, gesture detector and projection are created only by the (Context, AttributeSet)
 * constructor.
 */
package com.zendevia.mayak;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class RecheckMapView extends MapView implements GestureDetector.OnGestureListener, Runnable, ZoomButtonsController.OnZoomListener {
	@SuppressWarnings("unused")
	private static final String TAG = RecheckMapView.class.getSimpleName();

	/**
	 * Fling end positions are clamped to this box, in pixels measured from the fling's start at
	 * 0,0.
	 */
	private static int MIN_X = -400;
	private static int MAX_X = 400;
	private static int MIN_Y = -400;
	private static int MAX_Y = 400;

	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	private MapController mMapController;
	private Projection mProjection;
	private Handler mHandler;
	/**
	 * Written on the UI thread by setOnQueue and read on the handler thread by run, hence
	 * volatile.
	 */
	private volatile GeoPoint mInQueueGeoPoint;
	
	public RevalidateListener revalidateListener;
	
	public RecheckMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	private void init(Context context) {
		HandlerThread ht = new HandlerThread("recheck map");
		ht.start();
		mHandler = new Handler(ht.getLooper());
		
		mScroller = new Scroller(getContext());
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(false);
		getController();
		mProjection = getProjection();	
		mMapController = getController();
		
		setBuiltInZoomControls(true);
		getZoomButtonsController().setOnZoomListener(this);
	}

	public RecheckMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public RecheckMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public void onShowPress(MotionEvent e) { }

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mScroller.abortAnimation();
		// The cast binds to the negated velocity before the halving, so a velocity of -301.7
		// becomes 301 and then 150.
		int velX = (int) -velocityX/2; 
		int velY = (int) -velocityY/2;
		mScroller.fling(0, 0, velX, velY, MIN_X, MAX_X, MIN_Y, MAX_Y);
		setOnQueue(mProjection.fromPixels(mScroller.getFinalX(), mScroller.getFinalY()));
		
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The scroll distance itself is converted as a pixel position; it is not added to any
		// earlier position.
		setOnQueue(mProjection.fromPixels((int)distanceX, (int)distanceY));

		return true;
	}

	public boolean onSingleTapUp(MotionEvent ev) {

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	// Replaces any pending point and reports it after a delay
	public void setOnQueue(GeoPoint geoPoint) {
			// Removing the queued run first means a burst of calls within 1.5 seconds yields a
			// single report, carrying only the last point.
			mHandler.removeCallbacks(this);
			mInQueueGeoPoint = geoPoint;
			mHandler.postDelayed(this, 1500);
		
	}
	
	/**
	 * Returns 0 when either point is null; otherwise returns the Location distance in metres.
	 */
	private float distanceBetweenGeoPoint(GeoPoint Pfrom, GeoPoint Pto) {
		float d = 0;
		if(Pfrom != null && Pto != null) {
			Location from, to;
			from = translateGeoPointToLocation(Pfrom);
			to = translateGeoPointToLocation(Pto);

			d = from.distanceTo(to);
		}
		return d;
	}
	
	private Location translateGeoPointToLocation(GeoPoint p) {
		Location l = new Location("");
		l.setLatitude(p.getLatitudeE6()/1E6);
		l.setLongitude(p.getLongitudeE6()/1E6);
		
		return l;
	}
	
	/**
	 * Runs on the recheck map thread, so it redraws with postInvalidate; without a listener, the
	 * point is dropped.
	 */
	public void run() {
		if(revalidateListener != null) {
			revalidateListener.revalidate(mInQueueGeoPoint);
			postInvalidate();
		}
	}
	
	public static interface RevalidateListener {
		public void revalidate(GeoPoint geoPoint);
	}

	public void onVisibilityChanged(boolean visible) {

		
	}
 
	public void onZoom(boolean zoomIn) {
		int zoomLevelFrom = getZoomLevel();
		int zoomLevelTo = 0;
		int dx = 0;
		int dy = 0;
		if(zoomIn) {
			mMapController.zoomIn();
			zoomLevelTo = getZoomLevel();
			int diff = zoomLevelTo - zoomLevelFrom;
			// Each gained level adds a quarter of the view, halved per extra level: on a 480×800
			// view, one level gives 120,200 and two levels give 180,300.
			for(int i = diff; i > 0; i--) {
				dx = dx + getWidth()/((1<<(i-1))*4);
				dy = dy + getHeight()/((1<<(i-1))*4);
			}
		} else {
			mMapController.zoomOut();
			zoomLevelTo = getZoomLevel();
			int diff = zoomLevelFrom - zoomLevelTo;
			// Each lost level subtracts half the view, doubled per extra level: on a 480×800 view,
			// one level gives -240,-400 and two give -720,-1200.
			for(int i = diff; i > 0; i--) {
				dx = dx - getWidth()*(1 << (i-1))/2;
				dy = dy - getHeight()*(1 << (i-1))/2;
			}
		}
					
		setOnQueue(mProjection.fromPixels(dx
				, dy));
	}
	

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a layout that happens before any point is queued reports the top-left corner.
		if(mInQueueGeoPoint == null) {
			setOnQueue(mProjection.fromPixels(0, 0));
		}
	}
	
	public void animateTo(GeoPoint geoPoint) {
		mMapController.animateTo(geoPoint);
		Point p = new Point();
		mProjection.toPixels(geoPoint, p);
		// Half the view is subtracted so the queued pixel is the top-left corner of a view centred
		// on the target; a target at 500,600 on a 480×800 view gives 260,200.
		setOnQueue(mProjection.fromPixels(p.x - getWidth()/2, p.y - getHeight()/2));
	}
	
	/** Ends the looper thread and drops its pending point; the activity calls it at destroy. */
	public void quit() {
		mHandler.getLooper().quit();
	}

	public void setCenter(GeoPoint geoPoint) {
		mMapController.setCenter(geoPoint);
		Point p = new Point();
		mProjection.toPixels(geoPoint, p);
		setOnQueue(mProjection.fromPixels(p.x - getWidth()/2, p.y - getHeight()/2));
	}    
}
