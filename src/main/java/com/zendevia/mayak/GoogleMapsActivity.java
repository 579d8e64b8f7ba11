/*
 * Map screen that shows other users as pins and the current user's own pin, opens a popup for a
 * tapped pin, and offers support and share emails. onCreate subscribes to the Presenter, loads pin
 * bitmaps and the overlay, and centres on the last known fix. onResume and revalidate request
 * users through V_GET_USERS, and handleMessage stores the returned list in the overlay and
 * location updates in mUserLocation. MapOverlay then draws the pins from mBitmap and keeps the
 * hovered pin and its popup in step with each new list.
 */
package com.zendevia.mayak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.asyncmvp.utils.AsyncMvpConstants;
import com.zendevia.mayak.value.User;

import java.util.ArrayList;
import java.util.List;

/**
 * handleMessage consumes the location and user-list messages; revalidate is the RecheckMapView
 * callback; the DialogInterface click handles the share dialog items.
 */
public class GoogleMapsActivity extends MapActivity implements Handler.Callback, RecheckMapView.RevalidateListener,
        DialogInterface.OnClickListener, PresenterProtocol {
    private final static String TAG = GoogleMapsActivity.class.getSimpleName();
    private final static int SHARE_DIALOG_ID = 2;
    private final Paint paint;
    /**
     * Four normal/selected pairs: index t*2 is the normal pin for t, t*2+1 its highlighted form,
     * and pair 0 is the user's own pin.
     */
    private final Bitmap[] mBitmap;
    private final int[] mBitmapResIds;
    /**
     * Captured once in onCreate and reused by the overlay's drawing, hit testing and revalidate.
     */
    private Projection mProjection;
    private MapOverlay mMapOverlay;
    /**
     * Stays at 0,0 until a P_UPDATE_LOCATION arrives; the showme button centres on it.
     */
    private Location mUserLocation;
    private RecheckMapView mRecheckMapView;

    /**
     * Offsets from a pin bitmap's top-left corner to its tip, taken from bitmap 0 and applied to
     * every pin, to hit tests and to the popup offset.
     */
    public static int sBmpY;
    public static int sBmpX;

    public GoogleMapsActivity() {
        paint = new Paint();
        mBitmap = new Bitmap[8];
        mBitmapResIds = new int[] { R.drawable.current_point, R.drawable.current_point_hover, R.drawable.neutral_item_type,
                R.drawable.neutral_item_type_selected, R.drawable.love_item_type, R.drawable.love_item_type_selected,
                R.drawable.event_item_type, R.drawable.event_item_type_selected };
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.google_maps);
        Presenter.getInst().subscribe(this);
        mUserLocation = new Location("");
        mUserLocation.setLongitude(0);
        mUserLocation.setLatitude(0);
        mRecheckMapView = (RecheckMapView) findViewById(R.id.map_view);
        mRecheckMapView.revalidateListener = this;
        mMapOverlay = new MapOverlay(this);
        mRecheckMapView.getOverlays().add(mMapOverlay);
        mProjection = mRecheckMapView.getProjection();
        // Built-in zoom buttons appear only on devices without multitouch zoom.
        mRecheckMapView.setBuiltInZoomControls(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));
        Resources r = getResources();
        for (int i = 0; i < mBitmap.length; i++)
            this.mBitmap[i] = ((BitmapDrawable) r.getDrawable(mBitmapResIds[i])).getBitmap();
        sBmpX = mBitmap[0].getWidth() / 2;
        // The tip sits 4/61 of the height above the bottom; for a 61 px bitmap, 61 -
        // (int)(61/61f*4f) = 57.
        sBmpY = mBitmap[0].getHeight() - (int) (mBitmap[0].getHeight() / 61f * 4f);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location myLocationN = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (myLocation != null || myLocationN != null) {
            // A GPS fix is preferred, with the network fix as fallback.
            myLocation = myLocation == null ? myLocationN : myLocation;
            GeoPoint point = new GeoPoint((int) (myLocation.getLatitude() * 1E6),
                    (int) (myLocation.getLongitude() * 1E6));
            // Only a map zoomed out below level 7 is moved, and then to at most level 16.
            if (this.mRecheckMapView.getZoomLevel() < 7) {
                int zoom = this.mRecheckMapView.getMaxZoomLevel();
                this.mRecheckMapView.getController().setZoom(zoom > 16 ? 16 : zoom);
                this.mRecheckMapView.getController().animateTo(point);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Presenter.getInst().sendInboxMessage(AsyncMvpConstants.V_ENABLE_LOCATION_UPDATES);
    }

    @Override
    protected void onDestroy() {
        mRecheckMapView.quit();
        // Unsubscribing stops Presenter messages from reaching a destroyed activity.
        Presenter.getInst().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        boolean isonline = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ONLINE, false);
        // The showme button is visible only while the online preference is set.
        findViewById(R.id.showme).setVisibility(isonline ? View.VISIBLE : View.GONE);
        Presenter.getInst().sendInboxMessage(V_GET_USERS);
        super.onResume();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.showme:
                // GeoPoint takes microdegrees: latitude 52.5 becomes 52500000.
                GeoPoint point = new GeoPoint((int) (mUserLocation.getLatitude() * 1E6),
                        (int) (mUserLocation.getLongitude() * 1E6));
                this.mRecheckMapView.animateTo(point);
                break;
            case R.id.info:
                showDialog(SHARE_DIALOG_ID);
                break;
            case R.id.sign:
                ((LighthouseGroupActivity)getParent()).startChildActivity("InfoActivity", new Intent(this, InfoAboutUserActivity.class));
            default:
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Indices follow the item order in onCreateDialog: 0 is support, 1 is share.
            case 0:
                sendEmail(PreferenceConstant.supportSubject, null, PreferenceConstant.supportEmails);
                break;
            case 1:
                // With no emails argument, the share intent has an empty recipient array.
                sendEmail(PreferenceConstant.shareSubject, PreferenceConstant.shareBody);
                break;
            default:
                break;
        }
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setCancelable(true)
                .setItems(new CharSequence[] { getResources().getString(R.string.dialog_support),
                        getResources().getString(R.string.dialog_share) }, this);
        return builder.create();
    }

    class MapOverlay extends Overlay implements GestureDetector.OnGestureListener {
        /**
         * handleMessage replaces the whole list; draw empties it while offline.
         */
        public List<User> users = new ArrayList<User>();
        /**
         * Matched by id in draw, so the hover survives a list refresh that brings new User
         * objects.
         */
        User currentUserHover = null;
        private final GestureDetector mGestureDetector;
        private final View mPopUp;

        public MapOverlay(Context context) {
            super();
            mGestureDetector = new GestureDetector(this);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPopUp = inflater.inflate(R.layout.map_popup, null);
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            // 0L is the default own-user id when none is stored.
            long id = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ID, 0L);
            boolean isonline = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ONLINE, false);
            if (!isonline)
                users.clear();

            Point point = new Point();
            boolean isUserWithHoverDissappear = true;
            for (User user : users) {
                mProjection.toPixels(locationToGeopoint(user.getLocation()), point);
                // The own pin uses pair 0; others use their type, so getType() 2 selects
                // mBitmap[4], the love pin.
                canvas.drawBitmap(mBitmap[(user.getId() == id ? 0 : user.getType()) * 2], point.x - sBmpX, point.y - sBmpY, paint);
                if (currentUserHover != null)
                    if (currentUserHover.getId() == user.getId()) {
                        isUserWithHoverDissappear = false;
                        currentUserHover = user;
                        revalidatePinPopUp();
                    }
            }

            // A hovered user missing from the new list loses both the hover and the popup.
            if (isUserWithHoverDissappear) {
                currentUserHover = null;
                clearPopup();
            }
            // The highlighted pin is drawn after the loop so it sits above the normal pins.
            if (currentUserHover != null) {
                mProjection.toPixels(locationToGeopoint(currentUserHover.getLocation()), point);
                canvas.drawBitmap(
                        mBitmap[(currentUserHover.getId() == id ? 0 : currentUserHover.getType()) * 2 + 1],
                        point.x - sBmpX,
                        point.y - sBmpY, paint);
            }
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
            // The gesture detector is fed so that onSingleTapUp fires, and default overlay
            // handling still runs.
            mGestureDetector.onTouchEvent(e);
            return super.onTouchEvent(e, mapView);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The popup is removed first; where pins overlap, the last matching user in the list
            // wins.
            clearPopup();
            boolean inPlaceTouth = false;
            for (User user : users) {
                if (inPlaceTouch(user, e)) {
                    currentUserHover = user;
                    inPlaceTouth = true;
                }
            }
            if (!inPlaceTouth)
                currentUserHover = null;
            if (currentUserHover != null) {
                GeoPoint geopoint = locationToGeopoint(currentUserHover.getLocation());
                // The popup is anchored bottom-centre at the pin's geopoint and raised by sBmpY so
                // it sits at the pin's top.
                MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                        MapView.LayoutParams.WRAP_CONTENT, geopoint, 0, -sBmpY,
                        MapView.LayoutParams.BOTTOM_CENTER);
                mRecheckMapView.addView(mPopUp, mapParams);
            }
            revalidatePinPopUp();
            // Returning false leaves the tap unconsumed for the map.
            return false;
        }


        private void revalidatePinPopUp() {
            if (currentUserHover != null) {
                TextView textView = (TextView) mPopUp.findViewById(R.id.name_place);
                textView.setText(currentUserHover.getText());
            }
        }

        public void clearPopup() {
            mRecheckMapView.removeView(mPopUp);
        }

        private boolean inPlaceTouch(User place, MotionEvent e) {
            Point screenP = new Point();
            mProjection.toPixels(locationToGeopoint(place.getLocation()), screenP);
            // A hit needs a tap within sBmpX horizontally and above the tip by less than sBmpY.
            // With sBmpX 20 and sBmpY 57, a tip at (100,200) and a tap at (110,160) give 10<20,
            // 40<57 and 160<200, so it is a hit.
            return (Math.abs(screenP.x - e.getX()) < sBmpX) && ((screenP.y - e.getY()) < sBmpY) && e.getY() < screenP.y;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case AsyncMvpConstants.P_UPDATE_LOCATION:
                Location loc = (Location) msg.obj;
                // A null location keeps the previous one.
                this.mUserLocation = loc == null ? this.mUserLocation : loc;
                return true;
            case P_GET_USERS:
                List<User> list = (List<User>) msg.obj;
                // A null list becomes empty so that draw and onSingleTapUp can iterate.
                this.mMapOverlay.users = list == null ? new ArrayList<User>() : list;
                return true;
            default:
                return false;
        }
    }

    public void revalidate(GeoPoint geoPoint) {
        // The geo point under the view's bottom-right pixel is paired with the given point to
        // bound the users request.
        GeoPoint downRight = mProjection.fromPixels(this.mRecheckMapView.getWidth(), this.mRecheckMapView.getHeight());
        Presenter.getInst().sendInboxMessage(V_GET_USERS,
                new Location[] { geopointToLocation(geoPoint), geopointToLocation(downRight) });
    }

    public static Location geopointToLocation(GeoPoint geoPoint) {
        Location location = new Location("");
        location.setLatitude(geoPoint.getLatitudeE6() * 1E-6);
        location.setLongitude(geoPoint.getLongitudeE6() * 1E-6);
        return location;
    }

    public static GeoPoint locationToGeopoint(Location location) {
        // The int cast truncates toward zero, the inverse of geopointToLocation up to microdegree
        // precision.
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    private void sendEmail(String subject, String mBody, String... emails) {
        Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to email-capable apps; mBody may be null for
        // support mail.
        mEmailIntent.setType("message/rfc822");
        mEmailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mEmailIntent.putExtra(Intent.EXTRA_TEXT, mBody);
        try {
            startActivityForResult(Intent.createChooser(mEmailIntent,
                    getResources().getString(R.string.intent_chooser_title)), 0);
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the intent, a toast appears instead of a crash.
            Toast.makeText(GoogleMapsActivity.this, R.string.intent_chooser_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
