package com.zendevia.mayak;

import android.content.Context;
import android.location.Location;
import android.os.Message;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.mayak.model.RemoteModel;
import com.zendevia.mayak.value.Response;
import com.zendevia.mayak.value.User;

/**
 * Handles V_GET_USERS (fetch users), P_UPDATE_LOCATION (store location), V_UPDATE_USER (upload own
 * location) and V_SIGN (forward as P_SIGN); replies P_GET_USERS with users, P_CONNECTION_ERROR on
 * I/O error, P_SERVER_ERROR on other errors.
 */
@Presenter.InboxLayer(nameInt = 1)
public class RemotePresenter implements Presenter.InboxLayerInterface, PresenterProtocol{
	private static final String TAG = RemotePresenter.class.getSimpleName();
	private Location [] locations;
	private Location mCurrentLocation;
	private User mUserForUpdatingLocation;

	
	
	
	public boolean handleMessage(Message msg) {
		//if is online
		boolean isOnline = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ONLINE, false);
		Response response;
		switch (msg.what){
		case V_GET_USERS: // get users
			if(isOnline) {
				if(msg.obj != null) {
					// A null obj reuses the last locations received.
					locations = (Location[])msg.obj;
				}
				if(locations != null) {
					response = RemoteModel.getUsers(locations);
					if(response.getError() != null) {
						//send error message
						Presenter.getInst().sendOutboxMessage(response.getError().getErrorCode() == com.zendevia.mayak.value.Error.NUMBER_IO_EXCEPTION ? P_CONNECTION_ERROR : P_SERVER_ERROR, response.getError());
					}else {
						Presenter.getInst().sendOutboxMessage(P_GET_USERS, response.getUserList());
					}
				}
			}
			return true;
		case P_UPDATE_LOCATION: // new location
			Location loc = (Location)msg.obj;
			// A null location keeps the previous one.
			mCurrentLocation = loc == null ? mCurrentLocation : loc;
			break;
		case V_UPDATE_USER: // update location
			if(isOnline) {
				initUser();
				response = RemoteModel.updateUser(mUserForUpdatingLocation);
				if(response.getError() != null) {
					//send error message
					Presenter.getInst().sendOutboxMessage(response.getError().getErrorCode() == com.zendevia.mayak.value.Error.NUMBER_IO_EXCEPTION ? P_CONNECTION_ERROR : P_SERVER_ERROR, response.getError());
				}else {
					PreferencesManager.getInst().put(PreferenceConstant.PREFS_KEY_ID, response.getSelfId());
				}
			}
			return true;
		case V_SIGN: // toast from another thread
			Presenter.getInst().sendOutboxMessage(P_SIGN);
		}
		// P_UPDATE_LOCATION and V_SIGN, and unknown messages, return false.
		return false;
	}
	private void initUser() {
		//set id
		PreferencesManager pfm = PreferencesManager.getInst();
		// -1 until a successful update stores the server's id under PREFS_KEY_ID.
		mUserForUpdatingLocation.setId(pfm.get(PreferenceConstant.PREFS_KEY_ID, -1L));
		//set status tupe
		mUserForUpdatingLocation.setType(pfm.get(PreferenceConstant.PREFS_KEY_TYPE, 1));
		
		//set status text
		mUserForUpdatingLocation.setText(pfm.get(PreferenceConstant.PREFS_KEY_TEXT, "\u041c\u0430\u044f\u043a"));
		
		mUserForUpdatingLocation.setLocation(mCurrentLocation);
	}
	@Override
	public void init(Context context) {
		//set default location
		mCurrentLocation = new Location("stub");
		mCurrentLocation.setLatitude(0);
		mCurrentLocation.setLongitude(0);
		// Message 5 needs init to have run, since initUser fills this User.
		mUserForUpdatingLocation = new User();
	}
	@Override
	public int[] getStatus() {
		return null;
	}
	
}
