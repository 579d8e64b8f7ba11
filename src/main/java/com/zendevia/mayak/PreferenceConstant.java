/*
 * Holds preference key names and share and support texts. initInstance fills the static text
 * fields from resources, so they stay null until it has been called with a Context.
 */
package com.zendevia.mayak;

import android.content.Context;
import android.content.res.Resources;

import com.zendevia.asyncmvp.core.AsyncApplication;
import com.zendevia.asyncmvp.core.PreferencesManager;

@PreferencesManager.KeysPreference
@AsyncApplication.InitInstance
public class PreferenceConstant {
	
	public static String supportSubject;
	public static String[] supportEmails;
	public static String shareSubject;
	public static String shareBody;
	
	public static void initInstance(Context context) {
		Resources resources = context.getResources();
		supportSubject = resources.getString(R.string.support_subject);
		supportEmails = resources.getStringArray(R.array.support_emails);
		shareSubject = resources.getString(R.string.share_subject);
		shareBody = resources.getString(R.string.share_body);
	}
	
	public static final String PREFS_KEY_ONLINE  = "isonline";
	public static final String PREFS_KEY_TYPE = "type";
	public static final String PREFS_KEY_ID = "id";
	public static final String PREFS_KEY_LAT = "lat";
	public static final String PREFS_KEY_LNG = "lng";
	public static final String PREFS_KEY_ACC = "acc";
	public static final String PREFS_KEY_TEXT = "text";
	public static final String PREFS_KEY_IS_CONNECTED = "is_connected";
	public static final String PREFS_KEY_FIRST_START = "firststart";
	/**
	 * One key per status type, indexed by type minus 1; for example, type 3 is saved under
	 * "text3". The arrays of the activity iterate over this array's length of three.
	 */
	public static final String[] TEXT_ARRAY = new String[]{"text1", "text2", "text3"};
}
