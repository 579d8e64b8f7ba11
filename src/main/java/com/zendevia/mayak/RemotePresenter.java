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
 * Handles 3 (fetch users), 403 (store location), 5 (upload own location) and 11 (forward as 10);
 * replies 4 with users, 104 on I/O error, 105 on other errors.
 */
@Presenter.InboxLayer(nameInt = 1)
public class RemotePresenter implements Presenter.InboxLayerInterface, PresenterProtocol{
	private static final String TAG = RemotePresenter.class.getSimpleName();
	private Location [] locations;
	private Location mCurrentLocation;
	private User mUserForUpdatingLocation;

	
	
	
	public boolean handleMessage(Message msg) {
		//if is online
		boolean isOnline = PreferencesManager.getInst().get("isonline", false);
		Response response;
		switch (msg.what){
		case 3: // get users
			if(isOnline) {
				if(msg.obj != null) {
					// A null obj reuses the last locations received.
					locations = (Location[])msg.obj;
				}
				if(locations != null) {
					response = RemoteModel.getUsers(locations);
					if(response.getError() != null) {
						//send error message
						Presenter.getInst().sendOutboxMessage(response.getError().getErrorCode() == com.zendevia.mayak.value.Error.NUMBER_IO_EXCEPTION ? 104 : 105, response.getError());
					}else {
						Presenter.getInst().sendOutboxMessage(4, response.getUserList());
					}
				}
			}
			return true;
		case 403: // new location
			Location loc = (Location)msg.obj;
			// A null location keeps the previous one.
			mCurrentLocation = loc == null ? mCurrentLocation : loc;
			break;
		case 5: // update location
			if(isOnline) {
				initUser();
				response = RemoteModel.updateUser(mUserForUpdatingLocation);
				if(response.getError() != null) {
					//send error message
					Presenter.getInst().sendOutboxMessage(response.getError().getErrorCode() == com.zendevia.mayak.value.Error.NUMBER_IO_EXCEPTION ? 104 : 105, response.getError());
				}else {
					PreferencesManager.getInst().put("id", response.getSelfId());
				}
			}
			return true;
		case 11: // toast from another thread
			Presenter.getInst().sendOutboxMessage(10);
		}
		// Messages 403 and 11, and unknown ones, return false.
		return false;
	}
	private void initUser() {
		//set id
		PreferencesManager pfm = PreferencesManager.getInst();
		// -1 until a successful update stores the server's id under "id".
		mUserForUpdatingLocation.setId(pfm.get("id", -1L));
		//set status tupe
		mUserForUpdatingLocation.setType(pfm.get("type", 1));
		
		//set status text
		mUserForUpdatingLocation.setText(pfm.get("text", "\u041c\u0430\u044f\u043a"));
		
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
