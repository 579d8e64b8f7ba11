/*
 * Wraps one private SharedPreferences file in a single instance. AsyncApplication must call
 * initInstance before any getInst, which returns null until then. Each overload picks the stored
 * type from the static type of the default or value, so a key must always be read with the type it
 * was written with.
 */
package com.zendevia.asyncmvp.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendevia.asyncmvp.utils.AsyncMvpConstants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Typed access to the app's shared preferences file.
 */
public class PreferencesManager {

	/**
	 * Marks a class that holds preference keys.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface KeysPreference {
	}

	private static PreferencesManager instance;
	private final SharedPreferences mPreferences;

	private PreferencesManager(Context context) {
		mPreferences = context.getSharedPreferences(AsyncMvpConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	static void initInstance(Context context) {
		instance = new PreferencesManager(context);
	}

	public static PreferencesManager getInst() {
		return instance;
	}

	/**
	 * Example: a long id stored with put(key, 5L) must be read as get(key, -1L); get(key, -1)
	 * picks getInt, and SharedPreferences throws ClassCastException for a long.
	 */
	public boolean get(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public int get(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public long get(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public String get(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void put(String key, boolean value) {
		// commit writes before returning; its success flag is ignored.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void put(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void put(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}

	public void put(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
