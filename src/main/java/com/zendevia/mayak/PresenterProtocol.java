/*
 * Integer message codes that views and presenters pass through Presenter inboxes, extending the
 * library's protocol and constants. The activities send V_ codes and react to P_ codes.
 */
package com.zendevia.mayak;

import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.asyncmvp.utils.AsyncMvpConstants;

public interface PresenterProtocol extends Presenter.PresenterProtocol, 
AsyncMvpConstants
{

	/* Presenter messages */
	int P_ERROR = 2;
	int P_SIGN = 10;
	/* View messages */
	int V_SIGN = 11;
	int V_UPDATE_USER = 5;
	
	int V_GET_USERS = 3;
	
	int P_GET_USERS = 4;
	
	int SERVER_ERROR = 17;
	
	int CONNECTION_ERROR = 18;
	
	int DEVICE_IS_CONNECTED = 308;
	
	
}
